package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches a fixed pattern such as "->" and records the column just after it, so the rule that
 * follows it in the scanner knows the pattern came right before. The follower reads getColumn and
 * calls reset.
 */
public class PatternFlagRule implements IRule
{
	String fPattern;
	IToken fToken;
	int fColumn = -1;

	public PatternFlagRule(String pattern, IToken token)
	{
		fPattern = pattern;
		fToken = token;
	}

	/**
	 * Column just after the last match, or -1 when no match is pending.
	 */
	public int getColumn()
	{
		return fColumn;
	}

	public void reset()
	{
		fColumn = -1;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		// A flag left from a match that was not followed by its rule goes stale once the scanner
		// has moved on.
		if (fColumn >= 0 && scanner.getColumn() != fColumn)
			reset();

		int n = 0;
		while (n < fPattern.length())
		{
			int c = scanner.read();
			n++;
			if (c != fPattern.charAt(n - 1))
			{
				while (n > 0) {
					scanner.unread();
					n--;
				}
				return Token.UNDEFINED;
			}
		}
		fColumn = scanner.getColumn();
		return fToken;
	}
}
