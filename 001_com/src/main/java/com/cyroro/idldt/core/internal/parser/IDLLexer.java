package com.cyroro.idldt.core.internal.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Splits IDL source into tokens. Offsets are character offsets into the text decoded with the
 * platform charset, the same way the DOM reads files back for IDLdoc. A '$' after code joins
 * the next line that is neither blank nor only a comment (the rest of its own line is ignored),
 * and '&' separates statements like a line end. Operator characters that have no token type of
 * their own are skipped.
 */
public class IDLLexer implements IDLParserTokenTypes
{
	/**
	 * One token: its type, text, character offset and line (1-based).
	 */
	public static class Token
	{
		public final int type;
		public final String text;
		public final int offset;
		public final int line;

		Token(int type, String text, int offset, int line)
		{
			this.type = type;
			this.text = text;
			this.offset = offset;
			this.line = line;
		}

		public int end()
		{
			return offset + text.length();
		}
	}

	private static final HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static
	{
		String[] words = { "end", "pro", "function", "if", "then", "begin", "endif", "else",
				"endelse", "for", "do", "endfor", "foreach", "endforeach", "while", "endwhile",
				"repeat", "endrep", "until", "case", "of", "endcase", "switch", "endswitch",
				"forward_function", "inherits" };
		int[] types = { END, PRO, FUNC, IF, THEN, BEGIN, ENDIF, ELSE, ENDELSE, FOR, DO, ENDFOR,
				FOREACH, ENDFOREACH, WHILE, ENDWHILE, REPEAT, ENDREP, UNTIL, CASE, OF, ENDCASE,
				SWITCH, ENDSWITCH, FORWARD, INHERITS };
		for (int i = 0; i < words.length; i++)
			KEYWORDS.put(words[i], types[i]);
	}

	private final String m_text;
	private int m_pos;
	private int m_line = 1;

	/**
	 * Reads the whole stream; the caller closes it.
	 */
	public IDLLexer(InputStream in) throws IOException
	{
		m_text = new String(in.readAllBytes());
	}

	/**
	 * @return the source text between two offsets
	 */
	public String getText(int start, int end)
	{
		return m_text.substring(start, end);
	}

	/**
	 * @return the next token; EOF at the end of the text, and again on every later call
	 */
	public Token nextToken()
	{
		int len = m_text.length();
		while (m_pos < len)
		{
			int start = m_pos;
			char c = m_text.charAt(m_pos);
			char next = (m_pos + 1 < len) ? m_text.charAt(m_pos + 1) : 0;
			switch (c)
			{
			case ' ': case '\t': case '\f':
				m_pos++;
				continue;
			case '\r': case '\n':
				m_pos += (c == '\r' && next == '\n') ? 2 : 1;
				return token(NEWLINE, start, m_line++);
			case '&':
				m_pos += (next == '&') ? 2 : 1;
				return token(next == '&' ? LOGICAL_AND : NEWLINE, start, m_line);
			case ';':
				return token(COMMENT, start, toLineEnd());
			case '@':
				return token(BATCH, start, toLineEnd());
			case '$':
				if (!continuation())
				{
					m_pos++;
					return token(DOLLAR, start, m_line);
				}
				continue;
			case '\'': case '"':
				return quoted(c);
			case ',': m_pos++; return token(COMMA, start, m_line);
			case ':': m_pos++; return token(COLON, start, m_line);
			case '=': m_pos++; return token(EQUAL, start, m_line);
			case '(': m_pos++; return token(LPAREN, start, m_line);
			case ')': m_pos++; return token(RPAREN, start, m_line);
			case '[': m_pos++; return token(LBRACKET, start, m_line);
			case ']': m_pos++; return token(RBRACKET, start, m_line);
			case '{': m_pos++; return token(LBRACE, start, m_line);
			case '}': m_pos++; return token(RBRACE, start, m_line);
			case '+': m_pos++; return token(PLUS, start, m_line);
			case '-': m_pos++; return token(MINUS, start, m_line);
			default:
			}
			if (Character.isDigit(c) || (c == '.' && Character.isDigit(next)))
				return number();
			if (c == '.')
			{
				m_pos++;
				return token(PERIOD, start, m_line);
			}
			if (Character.isLetter(c) || c == '_' || c == '!')
			{
				m_pos++;
				while (m_pos < len && (isIdentChar(m_text.charAt(m_pos))
						|| (m_text.charAt(m_pos) == '$' && m_pos + 1 < len
								&& isIdentChar(m_text.charAt(m_pos + 1)))))
					m_pos++;
				String word = m_text.substring(start, m_pos).toLowerCase(Locale.ROOT);
				Integer type = (c == '!') ? null : KEYWORDS.get(word);
				if (word.equals("!null"))
					type = BANGNULL;
				return token(type != null ? type : IDENTIFIER, start, m_line);
			}
			m_pos++; // an operator character without a token type of its own
		}
		return new Token(EOF, "", len, m_line);
	}

	private Token token(int type, int start, int line)
	{
		return new Token(type, m_text.substring(start, m_pos), start, line);
	}

	private static boolean isIdentChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private boolean at(int i, String chars)
	{
		return i >= 0 && i < m_text.length() && chars.indexOf(m_text.charAt(i)) >= 0;
	}

	/**
	 * Moves to the end of the line, leaving the line break, and returns the current line.
	 */
	private int toLineEnd()
	{
		while (m_pos < m_text.length() && !at(m_pos, "\r\n"))
			m_pos++;
		return m_line;
	}

	/**
	 * Skips a '$' line continuation: the rest of the line, its line break and the blank or
	 * comment lines after it.
	 * @return false, leaving the position unchanged, for a '$' that starts its line (a shell
	 *         command)
	 */
	private boolean continuation()
	{
		int i = m_pos - 1;
		while (at(i, " \t\f"))
			i--;
		if (i < 0 || at(i, "\r\n"))
			return false;
		do
		{
			toLineEnd();
			if (at(m_pos, "\r"))
				m_pos++;
			if (at(m_pos, "\n"))
				m_pos++;
			m_line++;
			i = m_pos;
			while (at(i, " \t\f"))
				i++;
		}
		while (at(i, ";\r\n"));
		return true;
	}

	/**
	 * Skips a run of type suffix letters, unless more identifier characters follow them.
	 */
	private void suffix(String letters)
	{
		int i = m_pos;
		while (at(i, letters))
			i++;
		if (i >= m_text.length() || !isIdentChar(m_text.charAt(i)))
			m_pos = i;
	}

	/**
	 * A string in ' or " (a doubled quote stands for itself; an unclosed string ends with the
	 * line), a based constant such as '7FF'X, '17'O or '101'B, or an octal number such as "17.
	 */
	private Token quoted(char quote)
	{
		int start = m_pos++;
		if (quote == '"' && at(m_pos, "01234567"))
		{
			while (at(m_pos, "01234567"))
				m_pos++;
			suffix("bBsSlLuU");
			if (m_pos >= m_text.length()
					|| !(m_text.charAt(m_pos) == '"' || isIdentChar(m_text.charAt(m_pos))))
				return token(OCTAL_NUMBER, start, m_line);
			m_pos = start + 1;
		}
		while (m_pos < m_text.length() && !at(m_pos, "\r\n"))
		{
			if (m_text.charAt(m_pos++) == quote)
			{
				if (!at(m_pos, String.valueOf(quote)))
				{
					if (at(m_pos, "xXoObB"))
					{
						int end = m_pos++;
						suffix("bBsSlLuU");
						if (m_pos >= m_text.length() || !isIdentChar(m_text.charAt(m_pos)))
							return token(CONSTANT, start, m_line);
						m_pos = end;
					}
					break;
				}
				m_pos++;
			}
		}
		return token(STRING, start, m_line);
	}

	/**
	 * A decimal number with optional fraction, exponent and type suffix, or a 0x hex number.
	 */
	private Token number()
	{
		int start = m_pos;
		String hex = "0123456789abcdefABCDEF";
		if (at(m_pos, "0") && at(m_pos + 1, "xX") && at(m_pos + 2, hex))
		{
			m_pos += 2;
			while (at(m_pos, hex))
				m_pos++;
			suffix("bBsSlLuU");
			return token(CONSTANT, start, m_line);
		}
		while (at(m_pos, "0123456789"))
			m_pos++;
		if (at(m_pos, "."))
		{
			m_pos++;
			while (at(m_pos, "0123456789"))
				m_pos++;
		}
		if (at(m_pos, "eEdD") && (at(m_pos + 1, "0123456789")
				|| (at(m_pos + 1, "+-") && at(m_pos + 2, "0123456789"))))
		{
			m_pos += 2;
			while (at(m_pos, "0123456789"))
				m_pos++;
		}
		suffix("bBsSlLuUdDeE");
		return token(CONSTANT, start, m_line);
	}
}
