package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Everything after a " $" line continuation up to the end of the line is a comment in IDL. Works
 * only right after fFlagRule matched the continuation; the flag is reset on each use.
 */
public class ProContinuationCommentRule implements IRule
{
	IToken fToken;
	PatternFlagRule fFlagRule;

	public ProContinuationCommentRule(IToken token, PatternFlagRule flagRule)
	{
		fToken = token;
		fFlagRule = flagRule;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		if (fFlagRule.getColumn() < 0)
			return Token.UNDEFINED;
		fFlagRule.reset();

		int count = 0;
		int c = scanner.read();
		while (c != ICharacterScanner.EOF && c != '\r' && c != '\n')
		{
			count++;
			c = scanner.read();
		}
		// The line break stays for the whitespace rule.
		scanner.unread();
		if (count == 0)
			return Token.UNDEFINED;
		return fToken;
	}
}
