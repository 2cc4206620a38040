package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.proeditor.utils.ProWordDetector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.custom.StyledText;

/**
 * Finds the IDL word around an offset, e.g. the routine name under the caret.
 */
public class ProWordFinder
{
	/**
	 * Returns the region of the word that touches offset, of length 0 between two non-word
	 * characters, or null when offset lies outside the document. With qualified set, ':' counts
	 * as a word character too, so "IDLgrModel::Init" is found whole; "!DPI" always is.
	 */
	public static IRegion findWord(IDocument document, int offset, boolean qualified)
	{
		try
		{
			int start = offset;
			while (start > 0 && isWordChar(document.getChar(start - 1), qualified))
				start--;
			int end = offset;
			int length = document.getLength();
			while (end < length && isWordChar(document.getChar(end), qualified))
				end++;
			return new Region(start, end - start);
		}
		catch (BadLocationException e)
		{
			return null;
		}
	}

	/**
	 * The same for the text of a StyledText, e.g. the console.
	 */
	public static IRegion findWord(StyledText text, int offset, boolean qualified)
	{
		int length = text.getCharCount();
		if (offset < 0 || offset > length)
			return null;
		String s = text.getText();
		int start = offset;
		while (start > 0 && isWordChar(s.charAt(start - 1), qualified))
			start--;
		int end = offset;
		while (end < length && isWordChar(s.charAt(end), qualified))
			end++;
		return new Region(start, end - start);
	}

	private static boolean isWordChar(char c, boolean qualified)
	{
		return ProWordDetector.isIDLIdentifierCharacter(c) || (qualified && c == ':');
	}
}
