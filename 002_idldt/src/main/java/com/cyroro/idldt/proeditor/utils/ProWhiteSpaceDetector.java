package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Blanks, tabs and line breaks are whitespace in IDL source.
 */
public class ProWhiteSpaceDetector implements IWhitespaceDetector
{
	public boolean isWhitespace(char c)
	{
		return Character.isWhitespace(c);
	}
}
