package com.cyroro.jdml;

/**
 * Class that holds the CompileErrorContext data that is returned by the various JCompileErrorEvent.
 * The object is created in the JSON buffer processor and passed to the dispatcher where it set to
 * the proper CompileErrorEvent by method specifying it in the constructor.
 */
public class CompileErrorContext {
	private int m_lineNumber;
	private int m_charNumber;
	private String m_nativeFilePath;
	
	public CompileErrorContext(int lineNo, int charNo, String nfp) {
		m_lineNumber = lineNo;
		m_charNumber = charNo;
		m_nativeFilePath = nfp;
	}
	//Copy constructor; a null source leaves the default values.
	public CompileErrorContext(CompileErrorContext ctx) {
		if(ctx !=null) {
			// Reading the source's private fields is allowed inside the class; no field is
			// reassigned later, so the copy stays equal to it.
			m_lineNumber = ctx.m_lineNumber;
			m_charNumber = ctx.m_charNumber;
			m_nativeFilePath = ctx.m_nativeFilePath;
		}
	}
	
	public int getCharNumber() {
		return m_charNumber;
	}
	public int getLineNumber() {
		return m_lineNumber;
	}
	public String getNativeFilePath() {
		return m_nativeFilePath;
	}
	
	@Override
	public String toString() {
		// Gives e.g. CompileErrorContext ["a.java" line=3 char=7]; a null path prints as "null"
		// inside the quotes.
		StringBuilder ctx = new StringBuilder("CompileErrorContext [\"");
		ctx.append(m_nativeFilePath).append("\"");
		ctx.append(" line=").append(m_lineNumber);
		ctx.append(" char=").append(m_charNumber);
		ctx.append("]");
		return ctx.toString();
	}
	
	
	
}
