/*
 * Scanner rule that matches an operator or separator followed by an identifier, so that the span
 * from the operator through the identifier gets one token. On a mismatch it unreads every
 * character it consumed and returns Token.UNDEFINED, using backup to count them. m_buffer records
 * the characters read so the identifier can be compared with INHERITS and NOT.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class ProEquationRule implements IRule
{
	IToken m_token;
	protected StringBuffer m_buffer = new StringBuffer();

	public ProEquationRule(IToken token)
	{
		m_token = token;
	}
	
	/**
	 * Same operators as isVariableEnd, without ';', ')', '[', ':' and the line ends, but with '('
	 * added.
	 */
	private boolean isEquationBegin(char c) 
	{
		if(c == '=' || c == '+' || c == '-' || c == '/' || c == '*' || c == '#' ||
		   c == '>' || c == '<' || c == '^' || c == ',' || c == '{' || c == '(')
			return true;
		return false;
	}
	
	private boolean isVariableEnd(char c)
	{
		if(Character.isWhitespace(c))
			return true;
		if(c == '=' || c == '+' || c == '-' || c == '/' || c == '*' || c == '#' ||
		   c == '>' || c == '<' || c == '^' || c == ',' || c == '{' || c == ';' || 
		   c == ')' || c == '[' || c == ':' || c == '\r' || c == '\n' || c == '\uffff') // '\uffff' is EOF read as char
			return true;
		return false;			
	}	

	/**
	 * Matches an operator or separator followed by a variable name.
	 */
	public IToken evaluate(ICharacterScanner scanner)
	{
		m_buffer.setLength(0);
		char c = (char)scanner.read();
		m_buffer.append(c);
		// backup counts the characters consumed so far, so every failure path unreads exactly that
		// many.
		int backup = 1;
		int variableNameStart = 0;
		if(!isEquationBegin(c))
		{
			while(backup > 0) {
				scanner.unread();
				backup--;
			}					
			return Token.UNDEFINED;
		}
		
		// A doubled "++" or "--" that is not followed by an identifier start is returned as a
		// token of those two characters. If an identifier start follows, both characters stay
		// consumed and the identifier is matched as usual. A single '+' or '-' has its next
		// character unread.
		if(c=='+' || c=='-') {
			
			//may have ++/-- or leading WS
			char c1 = (char)scanner.read();
			backup++;
			if(c1 == c) {
				c = (char)scanner.read();
				scanner.unread();
				if(!ProWordDetector.isIDLIdentifierStart(c)) 
					return m_token;
			} else {
				scanner.unread();
				backup--;
			}

		}			
					
		//consume WS
		do {
			// Skips whitespace and '$' line continuations between the operator and the name,
			// appending them to m_buffer.
			c = (char)scanner.read();
			m_buffer.append(c);
			backup++;
		} while(Character.isWhitespace(c) || c == '$'); //$ for line continuation
		if(c == '\uffff')
		{
			while(backup > 0) {
				scanner.unread();
				backup--;
			}					
			return Token.UNDEFINED;
		}

		if(!ProWordDetector.isIDLIdentifierStart(c))
		{
			while(backup > 0) {
				scanner.unread();
				backup--;
			}					
			return Token.UNDEFINED;
		}

		// Index in m_buffer of the identifier's first character, used to extract the name once its
		// end has been found.
		variableNameStart = m_buffer.length() - 1;
		
		do {
			c = (char)scanner.read();
			m_buffer.append(c);
			backup++;
		}
		while(ProWordDetector.isIDLIdentifierCharacter(c));
		
		// Matches only when the identifier ends at a separator, whitespace, line end or end of
		// input; e.g. "= x;" consumes "= x" and unreads ';'.
		if(isVariableEnd(c)) {
			scanner.unread();
			m_buffer.deleteCharAt(m_buffer.length() - 1);
			// For INHERITS or NOT, the keyword's 8 or 3 characters are unread so the token covers
			// only the operator and whitespace; e.g. "=INHERITS " yields a token for "=" alone.
			String idString = m_buffer.substring(variableNameStart).toUpperCase();
			//=.. INHERITS
			if(idString.equals("INHERITS"))
			{
				for(int i = 0; i < 8; i++) {
					scanner.unread();
				}
			}
			else if(idString.equals("NOT"))
			{
				for(int i = 0; i < 3; i++) {
					scanner.unread();
				}
			}
			return m_token;
		}
		
		// An identifier followed by a character outside isVariableEnd's set undoes the whole
		// attempt.
		while(backup > 0) {
			scanner.unread();
			backup--;
		}					
		return Token.UNDEFINED;
	}	
}
