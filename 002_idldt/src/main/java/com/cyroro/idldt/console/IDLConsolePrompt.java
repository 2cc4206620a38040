package com.cyroro.idldt.console;

/**
 * The prompt shown at the start of the console's command line, and the column of the last line at
 * which it was placed.
 */
public class IDLConsolePrompt {
	private String m_prompt;
	private int m_lineOffset;

	public IDLConsolePrompt(String prompt) {
		m_prompt = prompt;
	}

	public void setNewPromptString(String prompt) {
		m_prompt = prompt;
	}

	/**
	 * Sets the column of the last line where the prompt starts; 0 when the line was empty.
	 */
	public void setLineOffset(int lineOffset) {
		m_lineOffset = lineOffset;
	}

	public int getLineOffset() {
		return m_lineOffset;
	}

	public int getLength() {
		return m_prompt.length();
	}

	@Override
	public String toString() {
		return m_prompt;
	}
}
