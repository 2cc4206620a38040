package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Colors a keyword in a call: ", NAME=" (but not "==") or ", /NAME", also after '('. The token
 * spans the separator, any blanks and the name, and leaves the '=' for the next rule.
 */
public class ProKeywordRule implements IRule
{
	IToken m_token;

	public ProKeywordRule(IToken token)
	{
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		int backup = 1;
		if (c != ',' && c != '(')
		{
			scanner.unread();
			return Token.UNDEFINED;
		}

		do {
			c = scanner.read();
			backup++;
		} while (c == ' ' || c == '\t');

		boolean slash = c == '/';
		if (slash)
		{
			c = scanner.read();
			backup++;
		}

		if (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierStart((char)c))
		{
			do {
				c = scanner.read();
				backup++;
			} while (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierCharacter((char)c));
			// The character after the name is not part of the token.
			scanner.unread();
			backup--;
			if (slash)
				return m_token;

			// Looks past blanks for a single '='; the lookahead is pushed back again.
			int ahead = 0;
			do {
				c = scanner.read();
				ahead++;
			} while (c == ' ' || c == '\t');
			boolean isKeyword = false;
			if (c == '=')
			{
				c = scanner.read();
				ahead++;
				isKeyword = c != '=';
			}
			while (ahead > 0) {
				scanner.unread();
				ahead--;
			}
			if (isKeyword)
				return m_token;
		}

		while (backup > 0) {
			scanner.unread();
			backup--;
		}
		return Token.UNDEFINED;
	}
}
