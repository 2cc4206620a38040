package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Colors the method name after "->" as a function call when '(' follows it, else as a procedure
 * call. Takes the Class::method form too. Works only right after fFlagRule matched the arrow; the
 * flag is reset on each use.
 */
public class ProMethodRule implements IRule
{
	IWordDetector fDetector;
	IToken fProcedureToken;
	IToken fFunctionToken;
	PatternFlagRule fFlagRule;

	public ProMethodRule(IWordDetector detector, IToken procedureToken, IToken functionToken, PatternFlagRule flagRule)
	{
		fDetector = detector;
		fProcedureToken = procedureToken;
		fFunctionToken = functionToken;
		fFlagRule = flagRule;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		if (fFlagRule.getColumn() < 0)
			return Token.UNDEFINED;
		fFlagRule.reset();

		int c = scanner.read();
		if (c == ICharacterScanner.EOF || !fDetector.isWordStart((char)c))
		{
			scanner.unread();
			return Token.UNDEFINED;
		}
		do {
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && fDetector.isWordPart((char)c));

		// Class::method
		if (c == ':')
		{
			c = scanner.read();
			if (c == ':')
			{
				c = scanner.read();
				while (c != ICharacterScanner.EOF && fDetector.isWordPart((char)c))
					c = scanner.read();
			}
			else
			{
				scanner.unread();
				c = ':';
			}
		}
		scanner.unread();

		return (peekPastBlanks(scanner) == '(') ? fFunctionToken : fProcedureToken;
	}

	/**
	 * Returns the first character after blanks; the lookahead is pushed back again, so a caller
	 * can tell a function call by '('.
	 */
	static int peekPastBlanks(ICharacterScanner scanner)
	{
		int c;
		int ahead = 0;
		do {
			c = scanner.read();
			ahead++;
		} while (c == ' ' || c == '\t');
		while (ahead > 0) {
			scanner.unread();
			ahead--;
		}
		return c;
	}
}
