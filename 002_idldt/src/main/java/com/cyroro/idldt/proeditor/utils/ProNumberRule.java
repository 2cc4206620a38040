/*
 * Number rule for IDL literals that accepts an optional leading '.', then digits and dots, then a
 * type suffix or exponent marker through includeSuffix, which ProStringRule also calls for quoted
 * octal and hex literals. When the inherited fColumn is not -1, only a number whose first
 * character is at that column matches.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.Token;

/**
 * This number rule will first consume the number, then the '.', then will loop
 * back and consume more numbers.
 */
public class ProNumberRule extends NumberRule
{

	public ProNumberRule(IToken token)
	{
		super(token);
	}
	
	/**
	 * Consumes at most one suffix: B, S, L or LL, U alone or followed by L, LL or S, and with
	 * allowFloat an exponent marker D or E plus an optional sign (the exponent digits are not read
	 * here). Any other character is unread; e.g. "12ul" consumes "ul".
	 */
	public static void includeSuffix(ICharacterScanner scanner, boolean allowFloat) {
		
		int c = scanner.read();
		
		switch(c) {
		// byte or short suffix
		case 'B':
		case 'b':
		case 's':
		case 'S':
			return;
		case 'L':
		case 'l':
			c = scanner.read();
			if(c != 'L' && c != 'l')
				scanner.unread();
			return;
		case 'U':
		case 'u':
			c = scanner.read();
			if(c == 'L' || c == 'l' || c == 's' || c == 'S') {
				c = scanner.read();
				if(c != 'L' && c != 'l') {
					scanner.unread();
				}
			} else {
				// highlight U
				scanner.unread();
			}
			return;
		case 'D':
		case 'd':
		case 'E':
		case 'e':
			// Includes optional float exponent
			if(allowFloat) {
				c = scanner.read();
				if(c != '+' && c != '-')
					scanner.unread();
				break;
			}
		default:
			scanner.unread();
			return;
		}
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		int rewind = 1;
		// scanner.getColumn() - 1 is the column of the character just read.
		if (c == '.' && (fColumn == -1 || fColumn == scanner.getColumn() - 1))
		{
			c = scanner.read();
			rewind++;
		}
		if (Character.isDigit((char) c)
				&& (fColumn == -1 || fColumn == scanner.getColumn() - 1))
		{
			do {
				c = scanner.read();
			} while (Character.isDigit((char) c) || c == '.');
			scanner.unread();
			
			includeSuffix(scanner, true);
			
			return fToken;
		}
		
		while (rewind > 0) {
			scanner.unread();
			--rewind;
		}
			
		return Token.UNDEFINED;
	}
}
