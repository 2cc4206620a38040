package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Catches system variables ("!DPI", with fields left to the field rule) and variables, that is
 * names followed by a single '=' or by '['. A variable named like a routine is then not colored
 * as a routine.
 */
public class IDLVariableRule implements IRule
{
	IWordDetector fDetector;
	IToken fToken;
	IToken fSysvarToken;

	public IDLVariableRule(IWordDetector detector, IToken token, IToken sysvarToken)
	{
		fDetector = detector;
		fToken = token;
		fSysvarToken = sysvarToken;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		int count = 1;
		boolean sysvar = c == '!';
		if (sysvar)
		{
			c = scanner.read();
			count++;
		}
		if (c == ICharacterScanner.EOF || !fDetector.isWordStart((char)c))
		{
			while (count > 0) {
				scanner.unread();
				count--;
			}
			return Token.UNDEFINED;
		}
		do {
			c = scanner.read();
			count++;
		} while (c != ICharacterScanner.EOF && fDetector.isWordPart((char)c));
		scanner.unread();
		count--;

		if (sysvar)
			return fSysvarToken;

		// Looks past blanks for '[' or a '=' that is not "=="; the lookahead is pushed back.
		int ahead = 0;
		do {
			c = scanner.read();
			ahead++;
		} while (c == ' ' || c == '\t');
		boolean isVariable = c == '[';
		if (c == '=')
		{
			c = scanner.read();
			ahead++;
			isVariable = c != '=';
		}
		while (ahead > 0) {
			scanner.unread();
			ahead--;
		}
		if (isVariable)
			return fToken;

		while (count > 0) {
			scanner.unread();
			count--;
		}
		return Token.UNDEFINED;
	}
}
