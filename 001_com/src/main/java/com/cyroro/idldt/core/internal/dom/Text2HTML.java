/*
 * Turns a routine's raw documentation text into an HTML string. getHTML splits the text into
 * lines, and if any token matches an RST routine tag it hands the whole job to
 * RestructuredTextDOMTree. Otherwise it builds the subhead tag set and walks the lines, writing
 * blank paragraphs, h1 headings and pre blocks. looksLike2Columns stores its split in m_col1 and
 * m_col2, which the caller reads straight afterwards. The buffer and line fields are reused on
 * each call.
 */
package com.cyroro.idldt.core.internal.dom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class Text2HTML {

	StringBuffer m_htmlBuffer = new StringBuffer();
	ArrayList<String> m_rawLines;

	final String newline = System.getProperty("line.separator"); //$NON-NLS-1$
	String m_col1, m_col2;

	HashSet<String> m_subheadset;

	IDLRoutine m_idlRoutine;

	public Text2HTML(IDLRoutine idlRoutine) {
		this.m_idlRoutine = idlRoutine;
	}

	public String getHTML(String rawText) {
		this.m_htmlBuffer.setLength(0);
		// Passing false keeps leading indentation, which first4CharsAreWhitespace later relies on.
		this.m_rawLines = makeLines(rawText, false);

		if (this.looksLikeRSTFormat()) {
			this.generate_HTML_using_RST_algorithm();
		} else {
			// Entries must match the first token lowercased, with colons removed and the "@" kept,
			// so "@Param:" matches as "@param".
			m_subheadset = new HashSet<String>();
			m_subheadset.add("@param"); //$NON-NLS-1$
			m_subheadset.add("@keyword"); //$NON-NLS-1$
			m_subheadset.add("@field"); //$NON-NLS-1$
			m_subheadset.add("@key"); //$NON-NLS-1$
			m_subheadset.add("@property"); //$NON-NLS-1$
			this.generate_HTML_using_generic_algorithm();
		}
		return this.m_htmlBuffer.toString();
	}

	/**
	 * @return true if any token of the raw text is a known RST routine tag
	 */
	protected boolean looksLikeRSTFormat() {
		for (int i = 0; i < this.m_rawLines.size(); i++) {
			String line = this.m_rawLines.get(i);

			// Tabs become spaces so that splitting on a single space also separates tab-delimited
			// tokens.
			line = line.replaceAll("\t", " "); //$NON-NLS-1$ //$NON-NLS-2$
			String[] tokens = line.split(" "); //$NON-NLS-1$

			for (int j = 0; j < tokens.length; j++) {
				if (RestructuredTextDOMTree.getRoutineTagTreeSet().contains(
						tokens[j].toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	protected void generate_HTML_using_RST_algorithm() {
		RestructuredTextDOMTree tree = new RestructuredTextDOMTree(
				this.m_idlRoutine, this.m_rawLines);
		// The buffer is replaced by the tree's own buffer rather than appended to.
		this.m_htmlBuffer = tree.getHTMLStringBuffer();
	}

	protected void generate_HTML_using_generic_algorithm() {
		for (int i = 0; i < this.m_rawLines.size(); i++) {
			String line = this.m_rawLines.get(i);

			if (allWhitespace(line)) {
				addBlankRowL();
			} else if (looksLike2Columns(line)) {
				addRowL(m_col1, m_col2);
			} else {
				addSpanningRowL(line);
			}
		}
	}

	protected void addBlankRowL() {
		m_htmlBuffer
				.append("<p class=\"subhead\">&nbsp;</p>" + newline); //$NON-NLS-1$
	}

	protected void addRowL(String theCol1, String theCol2) {
		String col1 = theCol1;
		String col2 = theCol2;

		if (col1 != null && col1.length() > 0) {
			m_htmlBuffer.append("<h1>" + col1 + "</h1>" + newline); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The heading is written only for a non-empty first column, so spanning rows produce just
		// a pre block.
		if ((col1 != null) && (col2.length() > 0)) {
			// Drop two of the leading spaces from indented text
			if (col2.length() > 3 && col2.charAt(0) == ' ' && col2.charAt(1) == ' '
					&& col2.charAt(2) == ' ') {
				col2 = col2.substring(2);
			}
			m_htmlBuffer.append("<pre class=\"generic\">" + col2 + "</pre>" //$NON-NLS-1$ //$NON-NLS-2$
					+ newline);
		}
	}

	protected void addSpanningRowL(String row) {
		addRowL("", row); //$NON-NLS-1$
	}

	protected boolean allWhitespace(String line) {
		if (line.trim().length() == 0) {
			return true;
		}
		return false;
	}

	protected boolean looksLike2Columns(String theRow) {
		String row = theRow;
		StringTokenizer st = new StringTokenizer(row, " \t"); //$NON-NLS-1$
		String tok;
		boolean bYes2Columns = false;

		if (st.hasMoreTokens()) {
			tok = st.nextToken();
			// Example: "@param x the value" gives m_col1 "param" and m_col2 "<b
			// class="subhead">x</b> the value ", with the tokens rejoined by single spaces and a
			// trailing space.
			if (false == first4CharsAreWhitespace(row)
					&& (tok.endsWith(":") || tok.startsWith("@"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				tok = tok.replaceAll(":", ""); //$NON-NLS-1$ //$NON-NLS-2$
				String sav_tok = tok.toLowerCase();
				tok = tok.replaceFirst("@", ""); //$NON-NLS-1$ //$NON-NLS-2$
				bYes2Columns = true;
				m_col1 = tok;
				m_col2 = ""; //$NON-NLS-1$
				if (st.hasMoreTokens()) {
					if (m_subheadset.contains(sav_tok)) {
						m_col2 += "<b class=\"subhead\">" + st.nextToken() + "</b> "; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						m_col2 += st.nextToken() + " "; //$NON-NLS-1$
					}
				}
				while (st.hasMoreTokens()) {
					m_col2 += st.nextToken() + " "; //$NON-NLS-1$
				}
			}
		}
		// A line indented by four whitespace characters goes into the second column unchanged,
		// with its spacing kept.
		if (!bYes2Columns && first4CharsAreWhitespace(row)) {
			bYes2Columns = true;
			m_col1 = ""; //$NON-NLS-1$
			m_col2 = row;
		}
		// Example: "See also these:" fails the first test because "See" has no colon, so here it
		// becomes m_col1 "<b>See also these</b>", with all colons removed.
		if (!bYes2Columns && looksLikeOneColumnHeader(row)) {
			bYes2Columns = true;
			row = row.replaceAll(":", ""); //$NON-NLS-1$ //$NON-NLS-2$
			m_col1 = "<b>" + row + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
			m_col2 = ""; //$NON-NLS-1$
		}
		return bYes2Columns;
	}

	protected boolean looksLikeOneColumnHeader(String row) {
		boolean result = false;

		if (false == first4CharsAreWhitespace(row)) {
			if (lineEndsWithOneColon(row)) {
				result = true;
			}
		}
		return result;
	}

	protected boolean lineEndsWithOneColon(String row) {
		String lastToken = getLastToken(row);

		// A trailing double colon is not treated as a header.
		if (lastToken.endsWith("::")) //$NON-NLS-1$
		{
			return false;
		}
		if (lastToken.endsWith(":")) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}

	protected String getLastToken(String row) {
		StringTokenizer st = new StringTokenizer(row, " \t"); //$NON-NLS-1$
		// An empty or all-whitespace row yields "", which ends with neither colon form.
		String tok = ""; //$NON-NLS-1$

		while (st.hasMoreTokens()) {
			tok = st.nextToken();
		}
		return tok;
	}

	protected boolean first4CharsAreWhitespace(String row) {
		if (row.length() >= 4) {
			if (Character.isWhitespace(row.charAt(0))
					&& Character.isWhitespace(row.charAt(1))
					&& Character.isWhitespace(row.charAt(2))
					&& Character.isWhitespace(row.charAt(3))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits only on '\n' and drops every '\r', so CRLF text splits cleanly. The final segment is
	 * always added, so empty content gives one empty line and a trailing newline gives a trailing
	 * empty line.
	 */
	protected ArrayList<String> makeLines(String content, boolean bTrimLeadingAndTrailing) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuffer line = new StringBuffer();

		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);

			if (c == '\n') {
				if (bTrimLeadingAndTrailing) {
					lines.add(line.toString().trim());
				} else {
					lines.add(line.toString());
				}
				line.delete(0, line.length());
			} else if (c == '\r') {
				continue;
			} else {
				line.append(c);
			}
		}
		if (bTrimLeadingAndTrailing) {
			lines.add(line.toString().trim());
		} else {
			lines.add(line.toString());
		}
		return lines;
	}

}
