/*
 * Read-only view of one compile error: its context, source file path, line, character position and
 * message.
 */
package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.CompileErrorContext;

public interface ICompilerError
{
	public CompileErrorContext getContext();

	public String getFilepath();

	public int getLineNumber();

	public int getCharNumber();

	public String getErrorMessage();
}
