package com.cyroro.idldt.core.internal.parser;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDoc;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLParameter;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.internal.parser.IDLLexer.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Builds the code model of one IDL source file: routines with their parameters, keywords and
 * IDLdoc, named structures with their fields, system variables, assigned variables and the
 * main-program flag. Statements are followed only as far as the model needs (block nesting,
 * assignments, structure definitions). A syntax error is reported and parsing goes on: a routine
 * left open ends where the next PRO or FUNCTION starts.
 */
public class IDLParser implements IDLParserTokenTypes
{
	private final IDLLexer m_lexer;
	private final IIDLCompilationUnit m_cu;
	private String m_filename;
	/** tokens read ahead of m_tok, comments included */
	private final ArrayList<Token> m_buffer = new ArrayList<Token>();
	private Token m_tok;
	private Token m_prev;
	/** the last token consumed that was neither a comment nor a line end */
	private Token m_lastCode;
	/** comments met since m_lastCode */
	private final ArrayList<Token> m_comments = new ArrayList<Token>();
	private IIDLRoutine m_routine;
	/** the routine whose IDLdoc block is still to be looked for, and the comments above it */
	private IIDLRoutine m_docRoutine;
	private List<Token> m_above;
	/** open BEGIN, CASE and SWITCH blocks */
	private int m_depth;
	private final HashSet<String> m_sysVars = new HashSet<String>();
	private final HashSet<String> m_scopeVars = new HashSet<String>();

	public IDLParser(IDLLexer lexer, IIDLCompilationUnit cu)
	{
		m_lexer = lexer;
		m_cu = cu;
	}

	/**
	 * Sets the file name that syntax error messages start with.
	 */
	public void setFilename(String filename)
	{
		m_filename = filename;
	}

	/**
	 * Parses the whole file into the compilation unit.
	 */
	public void compilationUnit()
	{
		consume();
		boolean atStart = true;
		int parens = 0;
		Token lvalue = null;
		while (m_tok.type != EOF)
		{
			Token t = m_tok;
			boolean compileOpt = atStart && t.type == IDENTIFIER
					&& t.text.equalsIgnoreCase("compile_opt");
			if (t.type != NEWLINE)
			{
				if (m_docRoutine != null)
					resolveDoc();
				if (m_routine == null && t.type != PRO && t.type != FUNC && t.type != FORWARD
						&& t.type != END && !compileOpt)
					m_cu.setHasMainProg(true);
			}
			boolean keepLvalue = false;
			switch (t.type)
			{
			case NEWLINE:
				consume();
				atStart = true;
				parens = 0;
				break;
			case PRO: case FUNC:
				routineHeader();
				break;
			case FORWARD:
				skipLine();
				break;
			case BEGIN:
				m_depth++;
				consume();
				atStart = true;
				break;
			case CASE: case SWITCH:
				m_depth++;
				consume();
				atStart = false;
				break;
			case THEN: case ELSE: case DO: case OF: case REPEAT: case FOR:
				consume();
				atStart = true;
				break;
			case FOREACH:
				consume();
				if (m_tok.type == IDENTIFIER)
					scopeVariable(m_tok);
				atStart = false;
				break;
			case END: case ENDIF: case ENDELSE: case ENDFOR: case ENDFOREACH: case ENDWHILE:
			case ENDREP: case ENDCASE: case ENDSWITCH:
				consume();
				if (m_depth > 0)
					m_depth--;
				else if (t.type == END && m_routine != null)
					endRoutine(t);
				else if (t.type != END)
					reportError(t, t.text + " without a block to close");
				atStart = false;
				break;
			case LBRACE:
				structure();
				atStart = false;
				break;
			case COLON:
				consume();
				if (m_tok.type == COLON && m_tok.offset == t.end())
					consume(); // a Class::Method name
				else if (parens == 0)
					atStart = true; // after a statement label or a case label
				break;
			case EQUAL:
				if (parens == 0 && lvalue != null)
					scopeVariable(lvalue);
				consume();
				atStart = false;
				break;
			case IDENTIFIER:
				if (compileOpt)
				{
					skipLine();
					break;
				}
				if (atStart && t.text.equalsIgnoreCase("common") && la(1).type == IDENTIFIER)
				{
					common();
					break;
				}
				if (atStart && t.text.charAt(0) != '!')
				{
					lvalue = t;
					keepLvalue = true;
				}
				// fall through
			default:
				// An assignment target is a name followed by subscripts and field names; a + or -
				// right before '=' makes a compound assignment.
				keepLvalue |= parens > 0 || t.type == PERIOD || t.type == LBRACKET
						|| t.type == LPAREN
						|| (t.type == IDENTIFIER && m_prev != null && m_prev.type == PERIOD)
						|| ((t.type == PLUS || t.type == MINUS) && la(1).type == EQUAL);
				if (t.type == LPAREN || t.type == LBRACKET)
					parens++;
				else if ((t.type == RPAREN || t.type == RBRACKET) && parens > 0)
					parens--;
				consume();
				atStart = false;
			}
			if (!keepLvalue)
				lvalue = null;
		}
		if (m_routine != null)
		{
			reportError(m_tok, "END expected");
			endRoutine(m_lastCode);
		}
	}

	/**
	 * PRO or FUNCTION, the name (Class::Method for methods), then parameters and KEYWORD=variable
	 * pairs separated by commas, up to the line end.
	 */
	private void routineHeader()
	{
		Token kw = m_tok;
		if (m_routine != null)
		{
			reportError(kw, "END expected before " + kw.text);
			endRoutine(m_lastCode);
		}
		else if (m_depth > 0)
			reportError(kw, "END expected before " + kw.text);
		m_depth = 0;
		List<Token> above = ownLineComments();
		consume();
		String name = "";
		int nameOffset = m_tok.offset;
		int nameEnd = nameOffset;
		if (m_tok.type == IDENTIFIER)
		{
			name = m_tok.text;
			nameEnd = m_tok.end();
			consume();
			if (m_tok.type == COLON && la(1).type == COLON && la(2).type == IDENTIFIER)
			{
				consume();
				consume();
				name += "::" + m_tok.text;
				nameEnd = m_tok.end();
				consume();
			}
		}
		else
			reportError(m_tok, "routine name expected");
		m_routine = m_cu.createRoutine(name, kw.type == FUNC, kw.offset, nameEnd - kw.offset,
				nameOffset, nameEnd - nameOffset);
		m_docRoutine = m_routine;
		m_above = above;
		while (m_tok.type == COMMA && la(1).type == IDENTIFIER)
		{
			consume();
			Token p = m_tok;
			consume();
			if (m_tok.type == EQUAL && la(1).type == IDENTIFIER)
			{
				consume();
				m_routine.createKeyword(p.text, m_tok.text, p.offset, m_tok.end() - p.offset,
						p.offset, p.text.length());
				consume();
			}
			else
				m_routine.createParameter(p.text, p.offset, p.text.length(), p.offset,
						p.text.length());
		}
		if (m_tok.type != NEWLINE && m_tok.type != EOF)
			reportError(m_tok, "unexpected '" + m_tok.text + "' in the declaration of " + name);
		skipLine();
	}

	private void endRoutine(Token last)
	{
		if (m_docRoutine != null)
			resolveDoc();
		m_routine.setLength(last.end() - m_routine.getSourceRange().getOffset());
		m_routine = null;
		m_depth = 0;
	}

	/**
	 * Gives the routine a doc node when an IDLdoc block (";+" to ";-") follows its declaration
	 * or, failing that, stands right above it.
	 */
	private void resolveDoc()
	{
		String comment = docBlock(ownLineComments());
		if (comment == null)
			comment = docBlock(m_above);
		if (comment != null)
		{
			IIDLDoc doc = m_docRoutine.createDoc();
			doc.setComment(comment);
			StringBuilder args = new StringBuilder();
			for (IIDLParameter p : m_docRoutine.getParameters())
				args.append(args.length() > 0 ? ", " : "").append(p.getElementName());
			for (IIDLKeyword k : m_docRoutine.getKeywords())
				args.append(args.length() > 0 ? ", " : "").append(k.getElementName()).append('=')
						.append(k.getVariableName());
			String name = m_docRoutine.getElementName();
			if (m_docRoutine.isFunction())
				doc.setSyntax("Result = " + name + "(" + args + ")");
			else
				doc.setSyntax(args.length() > 0 ? name + ", " + args : name);
		}
		m_docRoutine = null;
		m_above = null;
	}

	/**
	 * @return the text between the ";+" and ";-" lines, without the ';' of each line, or null
	 */
	private static String docBlock(List<Token> comments)
	{
		StringBuilder text = null;
		for (Token c : comments)
		{
			String line = c.text.substring(1);
			if (text == null)
			{
				if (line.startsWith("+"))
					text = new StringBuilder();
			}
			else if (line.startsWith("-"))
				return text.toString();
			else
				text.append(line).append('\n');
		}
		return null;
	}

	/**
	 * @return the comments since the last code token that stand on lines of their own
	 */
	private List<Token> ownLineComments()
	{
		ArrayList<Token> list = new ArrayList<Token>();
		for (Token c : m_comments)
			if (m_lastCode == null || c.line > m_lastCode.line)
				list.add(c);
		return list;
	}

	/**
	 * A structure in braces. A named one with members, {name, INHERITS super, field: value, ...},
	 * is a definition and goes into the model; {name} alone only refers to one. Structures in
	 * field values are parsed the same way.
	 */
	private void structure()
	{
		Token open = m_tok;
		consume();
		IIDLStructure s = null;
		boolean member = true;
		if (m_tok.type == IDENTIFIER && (la(1).type == COMMA || la(1).type == RBRACE))
		{
			Token name = m_tok;
			consume();
			if (m_tok.type == COMMA)
				s = m_cu.createStructure(name.text, open.offset, 0, name.offset, name.text.length());
			member = false;
		}
		while (member || m_tok.type == COMMA)
		{
			if (!member)
				consume();
			member = false;
			Token f = m_tok;
			if (f.type == INHERITS && la(1).type == IDENTIFIER)
			{
				consume();
				Token sup = m_tok;
				consume();
				if (s != null)
					s.createField(null, null, true, sup.text, f.offset, sup.end() - f.offset,
							sup.offset, sup.text.length());
			}
			else if (f.type == IDENTIFIER && la(1).type == COLON)
			{
				consume();
				consume();
				int start = m_tok.offset;
				int end = value();
				if (s != null)
					s.createField(f.text, m_lexer.getText(start, Math.max(start, end)).trim(), false,
							null, f.offset, end - f.offset, f.offset, f.text.length());
			}
			else
			{
				reportError(f, "structure field expected");
				value();
			}
		}
		int end = m_lastCode.end();
		if (m_tok.type == RBRACE)
		{
			end = m_tok.end();
			consume();
		}
		else
			reportError(m_tok, "'}' expected");
		if (s != null)
			s.setLength(end - open.offset);
	}

	/**
	 * Skips a field value up to the ',' or '}' that ends it.
	 * @return the end offset of the value's last token
	 */
	private int value()
	{
		int end = m_tok.offset;
		int depth = 0;
		while (m_tok.type != NEWLINE && m_tok.type != EOF
				&& !(depth == 0 && (m_tok.type == COMMA || m_tok.type == RBRACE)))
		{
			if (m_tok.type == LBRACE)
			{
				structure();
				end = m_lastCode.end();
				continue;
			}
			if (m_tok.type == LPAREN || m_tok.type == LBRACKET)
				depth++;
			else if ((m_tok.type == RPAREN || m_tok.type == RBRACKET) && depth > 0)
				depth--;
			end = m_tok.end();
			consume();
		}
		return end;
	}

	/**
	 * COMMON block, var1, var2, ...
	 */
	private void common()
	{
		consume();
		consume();
		while (m_tok.type == COMMA && la(1).type == IDENTIFIER)
		{
			consume();
			scopeVariable(m_tok);
			consume();
		}
	}

	private void scopeVariable(Token t)
	{
		if (m_scopeVars.add(t.text.toUpperCase()))
			m_cu.createScopeVariable(t.text);
	}

	private void skipLine()
	{
		while (m_tok.type != NEWLINE && m_tok.type != EOF)
			consume();
	}

	/**
	 * @return the k-th token after the current one, comments not counted
	 */
	private Token la(int k)
	{
		for (int i = 0, n = 0;; i++)
		{
			if (i == m_buffer.size())
				m_buffer.add(m_lexer.nextToken());
			Token t = m_buffer.get(i);
			if (t.type == EOF || (t.type != COMMENT && ++n == k))
				return t;
		}
	}

	/**
	 * Moves to the next token that is not a comment, collecting the comments passed and the
	 * system variables met.
	 */
	private void consume()
	{
		if (m_tok != null && m_tok.type != NEWLINE)
		{
			m_lastCode = m_tok;
			m_comments.clear();
		}
		m_prev = m_tok;
		do
		{
			m_tok = m_buffer.isEmpty() ? m_lexer.nextToken() : m_buffer.remove(0);
			if (m_tok.type == COMMENT)
				m_comments.add(m_tok);
		}
		while (m_tok.type == COMMENT);
		if (m_tok.type == IDENTIFIER && m_tok.text.charAt(0) == '!'
				&& m_sysVars.add(m_tok.text.toUpperCase()))
			m_cu.createSystemVariable(m_tok.text);
	}

	private void reportError(Token t, String message)
	{
		System.err.println((m_filename != null ? m_filename + ":" : "") + t.line + ": " + message);
	}
}
