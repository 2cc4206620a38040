/*
 * Carries the location of a compile error, namely the line, the character position and the native
 * file path, with a string form for logging.
 */
package com.cyroro.jdml.ips;

public class CompileErrorContext {
    private int m_lineNumber;
    private int m_charNumber;
    private String m_nativeFilePath;

	public CompileErrorContext(
			int lineNo,
			int charNo,
			String nfp)
	{
		m_lineNumber = lineNo;
		m_charNumber = charNo;
		m_nativeFilePath = nfp;
	}

	public CompileErrorContext(CompileErrorContext ctx)
	{
		// A null source leaves every field at its default, so the copy holds 0, 0 and null.
		if (ctx != null)
		{
			m_lineNumber = ctx.m_lineNumber;
			m_charNumber = ctx.m_charNumber;
			m_nativeFilePath = ctx.m_nativeFilePath;
		}
	}

	public int getCharNumber()
	{
		return m_charNumber;
	}

	public int getLineNumber()
	{
		return m_lineNumber;
	}

	public String getNativeFilePath() {
		return m_nativeFilePath;
	}

	public String toString() {
		return new StringBuilder("CompileErrorContext [")
			.append("\"").append(m_nativeFilePath).append("\"")
			.append(" line=").append(m_lineNumber)
			.append(" char=").append(m_charNumber)
			.append("]").toString();
	}
}
