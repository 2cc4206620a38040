/*
 * Collects compiler output lines and error contexts, then pairs them to report each compile error
 * to the GUI handler. addOutput and addContext are synchronized. parseCompileErrors assumes the
 * n-th error in the output matches the n-th context added, and it empties both buffers when done.
 */
package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.CompileErrorContext;

import java.util.AbstractList;
import java.util.ArrayList;

public class CompileErrorBuffer {

	private static final int INITIAL_CHARACTER_CAPACITY = 500;
	private static final int INITIAL_CONTEXTS_CAPACITY = 20;
	private AbstractList<CompileErrorContext> m_contexts = new ArrayList<CompileErrorContext>(INITIAL_CONTEXTS_CAPACITY);
	private StringBuffer m_output = null;
	
	public CompileErrorBuffer() {
		reset();
	}
	
	private void reset() {
		m_output = new StringBuffer(INITIAL_CHARACTER_CAPACITY);
		m_contexts.clear();
	}
	
	public final synchronized void addOutput(String s) {
		m_output.append(s + "\n");
	}
	
	public final synchronized void addContext(CompileErrorContext ctx) {
		m_contexts.add(ctx);
	}
	
	public void parseCompileErrors() {		
		int count = 0;
		String[] strs = m_output.toString().split("\n");
		String s2 = "";
		for(int i = 0; i < strs.length; i++) {
			boolean foundCaret = strs[i].endsWith("^");
			
			// Detect a compile error.
			if(!foundCaret && strs[i].indexOf("End of file") < 0) {
				continue;
			}
			
			// Spit out compile errors...
			CompileErrorContext ctx = m_contexts.get(count++);
			s2 = foundCaret ? "" : strs[i];
			// Error text runs from after the caret line, or from the End of file line itself, up
			// to a line starting with "  At:". For example, "^", "% Syntax error." and "  At: x"
			// give "% Syntax error. ", and the trailing space is then trimmed.
			i++;
			for(; i < strs.length; i++) {
				// Stop at the message context.
				if(strs[i].startsWith("  At:")) {
					break;
				}
				// These are formatted intentionally...
				s2 += strs[i] + " ";
			}			
			s2 = s2.replaceAll("\\. $", "\\.");
			CompilerError ce = new CompilerError(s2, ctx);
			IPS.proxy().getGUIHandler().handleCompileError(ce);
		}
		
		// This clears both buffers so the next batch starts empty.
		reset();
	}
	
}
