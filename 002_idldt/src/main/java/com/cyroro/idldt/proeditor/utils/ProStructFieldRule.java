/*
 * Classifies a word as a procedure call, a function call or a plain name, such as a field or
 * method after '.' or '->'. It runs only when the shared PatternFlagRule reports a column, and it
 * resets that rule. It first scans back to the line start to decide whether a procedure call is
 * possible, then restores the position. Finally it reads the word and an optional "::name" part
 * and classifies them by the next character.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

public class ProStructFieldRule implements IRule
{
	IToken fDefaultToken;
	IToken fFunctionToken;
	IToken fProcedureToken;
	IWordDetector fDetector;
	PatternFlagRule fFlagRule;
	
	public ProStructFieldRule(IWordDetector detector, IToken defaultToken, IToken functionToken, IToken procedureToken, PatternFlagRule flagRule)
	{
		fDetector = detector;
		fDefaultToken = defaultToken;
		fFlagRule = flagRule;
		fProcedureToken = procedureToken;
		fFunctionToken = functionToken;
	}
	
	public IToken evaluate(ICharacterScanner scanner)
	{
		boolean isProcedure = true;
		
		boolean lookForExecutiveCommand = false;
		
		int column = fFlagRule.getColumn();
		
		// A negative column makes this rule decline without consuming anything.
		if(column < 0)
			return Token.UNDEFINED;
		
		fFlagRule.reset();
		int columnBack = scanner.getColumn();
		// Walks left one character per pass by unread, read, unread. A character other than a word
		// part, '.', '>', whitespace or a parenthesis rules out a procedure call, and so does a
		// '.' preceded by whitespace; e.g. "a = s.f" fails at '='.
		while(scanner.getColumn() > 0) // because of backing up and with-in structs.
		{
			scanner.unread();
			int ch = scanner.read();

			scanner.unread();
			
			boolean isWordPart = fDetector.isWordPart((char)ch);
			
			boolean isWhitespace = Character.isWhitespace((char)ch);
			
			if(lookForExecutiveCommand)
			{
				if(isWhitespace)
				{
					isProcedure = false;
					break;
				}
				
				lookForExecutiveCommand = false;
			}
			else if(ch == '.')
				lookForExecutiveCommand = true;
			
			if(!isWordPart && ch != '.' && ch != '>' && !isWhitespace && ch != '(' && ch != ')')
			{
				isProcedure = false;
				break;
			}
		}
		
		// getColumn may report -1 for an unknown column, and in that case the position is not
		// restored.
		if(columnBack >= 0)
		{
			while(scanner.getColumn() != columnBack) {
				scanner.read();
			}
		}
		
		int c = scanner.read();
		
		if(!fDetector.isWordStart((char)c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}			
		
		do {
			c = scanner.read();
		} while(fDetector.isWordPart((char)c));
		
		// A "::" after the word takes in the following word too, e.g. "parent::init". A single ':'
		// is pushed back and c is set to ':' again.
		if(c == ':') //look for inherited field
		{
			c = scanner.read();
			if(c == ':')
			{
				c = scanner.read();
				if(fDetector.isWordStart((char)c))
				{
					do {
						c = scanner.read();
					} while(fDetector.isWordPart((char)c));
				}
			}
			else
			{
				scanner.unread();
				c = ':';
			}
		}
		
		scanner.unread();

		// End of input or ',' (and, below, a line end or '&') give a procedure only if the
		// backward scan allowed one; '(' always gives a function.
		if(c == ICharacterScanner.EOF && isProcedure)
			return fProcedureToken;
		else if(c == ',' && isProcedure)
			return fProcedureToken;
		else if(c == '(')
			return fFunctionToken;
		else if(c == ' ')
		{
			// Looks past the spaces to the next non-blank character and then unreads them all. '('
			// gives a function and ',' gives a procedure, here without checking isProcedure.
			int i = 0;
			do {
				c = scanner.read();
				i++;
			} while(c != ICharacterScanner.EOF && Character.isWhitespace((char)c));
			while(i > 0) {
				scanner.unread();
				i--;
			}
			if(c == '(')
				return fFunctionToken;
			else if(c == ',')
				return fProcedureToken;
		}
		
		if((c == '\n' || c == '\r' || c == '&') && isProcedure)
			return fProcedureToken;
		
		return fDefaultToken;
	}
}
