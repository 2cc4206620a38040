/*
 * Reads one whole identifier with the given word detector, upper-cases it and looks it up in a
 * fixed set of IDL reserved words. On a hit it returns the token held by the code scanner passed
 * to the constructor. Otherwise it pushes back every character it read, so the next rule starts at
 * the same place.
 */
package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Gives the scanner's reserved word token to IDL reserved words, matched whole and ignoring case.
 */
public class ProReservedWordsRule implements IRule
{
	/**
	 * Words are stored upper-case and the lookup upper-cases the word first, so "EndIf" becomes
	 * "ENDIF" and matches.
	 */
	public static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(
		"AND", "BEGIN", "BREAK", "CASE", "COMMON", "COMPILE_OPT", "CONTINUE", "DO", "ELSE", "END",
		"ENDCASE", "ENDELSE", "ENDFOR", "ENDFOREACH", "ENDIF", "ENDREP", "ENDSWITCH", "ENDWHILE",
		"EQ", "FOR", "FOREACH", "FORWARD_FUNCTION", "FUNCTION", "GE", "GOTO", "GT", "IF",
		"INHERITS", "LE", "LT", "MOD", "NE", "NOT", "OF", "ON_IOERROR", "OR", "PRO", "REPEAT",
		"SWITCH", "THEN", "UNTIL", "WHILE", "XOR"));

	ProCodeScanner m_scanner;
	IWordDetector m_detector;
	/**
	 * Reused across calls and cleared at the start of each word; it holds the characters of the
	 * word being read.
	 */
	StringBuffer m_buffer = new StringBuffer();

	public ProReservedWordsRule(ProCodeScanner scanner, IWordDetector detector)
	{
		m_scanner = scanner;
		m_detector = detector;
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		if (c == ICharacterScanner.EOF || !m_detector.isWordStart((char)c))
		{
			// At EOF the unread still balances the read, so the scanner is left where it started.
			scanner.unread();
			return Token.UNDEFINED;
		}
		m_buffer.setLength(0);
		do {
			m_buffer.append((char)c);
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && m_detector.isWordPart((char)c));
		// Pushes back the character read past the word's end (a non-word character or EOF), so the
		// buffer length equals the characters still consumed.
		scanner.unread();

		if (RESERVED_WORDS.contains(m_buffer.toString().toUpperCase()))
			return m_scanner.reservedWordToken;

		// A word that is not reserved, such as "print", is given back with one unread per buffered
		// character, leaving the scanner where evaluate began.
		for (int i = 0; i < m_buffer.length(); i++)
			scanner.unread();
		return Token.UNDEFINED;
	}
}
