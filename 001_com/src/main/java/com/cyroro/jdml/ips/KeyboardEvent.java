package com.cyroro.jdml.ips;

/**
 * A single key typed at the command line: the SWT key code and the character it produced. It is
 * handed to IDL as the answer to a keyboard or more request.
 */
public class KeyboardEvent
{
    private final int m_keyCode;

    private final char m_character;

    public KeyboardEvent(int keyCode, char character)
    {
        m_keyCode = keyCode;
        m_character = character;
    }

    public int getKeyCode()
    {
        return m_keyCode;
    }

    public char getCharacter()
    {
        return m_character;
    }
}
