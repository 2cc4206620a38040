/*
 * Holds one compile error message with its CompileErrorContext, which is either passed in or built
 * from a file name, line and character number. The file path, line and character getters all read
 * from that context.
 */
package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.jdml.ips.CompileErrorContext;

public class CompilerError implements ICompilerError {

	private String m_err;
	private CompileErrorContext m_context;

	public CompilerError(String err, CompileErrorContext ctx) {
		m_context = ctx;
		m_err = err;
	}

	public CompilerError(String err, String fname, int lineno, int charno) {
		// The context constructor takes line, then character, then file name, which is not the
		// order this constructor's parameters use.
		m_context = new CompileErrorContext(lineno, charno, fname);
		m_err = err;
	}

	@Override
	public CompileErrorContext getContext() {
		return m_context;
	}

	@Override
	public String getErrorMessage() {
		return m_err;
	}

	@Override
	public String getFilepath() {
		return m_context.getNativeFilePath();
	}

	@Override
	public int getLineNumber() {
		return m_context.getLineNumber();
	}

	@Override
	public int getCharNumber() {
		return m_context.getCharNumber();
	}

	@Override
	public String toString() {
		return "CompilerError [\"" + m_err + "\" ctx:" + m_context + "]";
	}

}
