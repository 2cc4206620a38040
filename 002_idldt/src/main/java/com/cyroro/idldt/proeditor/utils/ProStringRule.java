/*
 * Rule for IDL quoted text. It returns the number token for quoted literals such as "17 or '1F'x
 * and the string token otherwise. A string ends at its closing quote or at the line end, and the
 * line break or end of input is left unread.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class ProStringRule implements IRule
{
	IToken m_tokenString;
	IToken m_tokenNumber;
	
	public ProStringRule(IToken tokenString, IToken tokenNumber)
	{
		m_tokenString = tokenString;
		m_tokenNumber = tokenNumber;
	}
	
	private boolean isOctal(char c)
	{
		if(c == '0' || c== '1' || c== '2' || c== '3' || c== '4' || c== '5' || c== '6' || c== '7')
			return true;
		return false;
	}
	
	/**
	 * A double quote directly followed by an octal digit is an octal number literal; its digits
	 * are consumed, then an integer suffix with no exponent.
	 */
	private IToken handleDoubleQuote(ICharacterScanner scanner)
	{
		// check for EOF immediately following "
		int c = scanner.read();
		if (c == ICharacterScanner.EOF) {
			// nothing follows quote
			scanner.unread();
			return m_tokenString;
		}

		if (isOctal((char) c)) {
			// e.g. "0A - consume remainder
			do {
				c = scanner.read();
			} while (isOctal((char) c));

			scanner.unread(); // back up over non-octal char
			
			// handle suffixes
			ProNumberRule.includeSuffix(scanner, false);
			
			return m_tokenNumber;
		}

		// c is checked before the next read, so an empty string "" ends right after its second
		// quote.
		do {
			if (c == '\"') {
				return m_tokenString;
			}

			c = scanner.read();
		} while (c != ICharacterScanner.EOF && c != '\r' && c != '\n');

		scanner.unread();

		return m_tokenString;
	}

	private IToken handleSingleQuote(ICharacterScanner scanner)
	{
		while (true) {
			int c = scanner.read();

			if (c == ICharacterScanner.EOF || c == '\r' || c == '\n') {
				scanner.unread();

				return m_tokenString;
			} else if (c == '\'') {
				// check for {0|xX}[0-9a-fA-F]+' or {0|oO}[0-7]+'
				c = scanner.read();
				// A closing quote followed by x, X, o or O marks a hex or octal literal; that
				// letter and any integer suffix are consumed.
				if (c == 'x' || c == 'X' || c == 'o' || c == 'O') {
					ProNumberRule.includeSuffix(scanner, false);
					
					return m_tokenNumber;
				} else {
					// un-read anything that isn't x, X, o, O after '
					scanner.unread();
				}

				return m_tokenString;
			}
		}
	}
	
	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		if(c == '\"')
			return handleDoubleQuote(scanner);
		else if(c == '\'')
			return handleSingleQuote(scanner);
		else
			scanner.unread();
		return Token.UNDEFINED;
	}
}
