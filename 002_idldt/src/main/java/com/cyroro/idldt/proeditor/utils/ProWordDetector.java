package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Detects IDL identifiers: a letter or '_' first, then letters, digits, '_' and '$'. The static
 * character test also takes '!', which starts system variable names such as "!DPI".
 */
public class ProWordDetector implements IWordDetector
{
	public static boolean isIDLIdentifierStart(char c)
	{
		return Character.isLetter(c) || c == '_';
	}

	public static boolean isIDLIdentifierCharacter(char c)
	{
		return isNameCharacter(c) || c == '!';
	}

	private static boolean isNameCharacter(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	/**
	 * True for a non-empty name made of identifier characters that starts with an identifier
	 * start, e.g. "my_proc2"; false for null, "", "2x" or "a-b".
	 */
	public static boolean isIDLIdentifier(String name)
	{
		if (name == null || name.length() == 0 || !isIDLIdentifierStart(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++)
		{
			if (!isNameCharacter(name.charAt(i)))
				return false;
		}
		return true;
	}

	public boolean isWordStart(char c)
	{
		return isIDLIdentifierStart(c);
	}

	public boolean isWordPart(char c)
	{
		return isNameCharacter(c);
	}
}
