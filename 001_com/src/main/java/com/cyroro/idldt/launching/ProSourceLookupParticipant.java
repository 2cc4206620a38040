/*
 * Supplies the name that source lookup searches for: the file path of an IDL stack frame, which
 * the computed containers then resolve.
 */
package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.debug.internal.model.IDLStackFrame;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class ProSourceLookupParticipant extends AbstractSourceLookupParticipant {

	@Override
	public String getSourceName(Object object) throws CoreException {
		String source = null;
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, ">ProSourceLookupParticipant::getSourceName");
		
		// Any object other than an IDL stack frame yields null, leaving it without a source name.
		if (object instanceof IDLStackFrame) {
			source = ((IDLStackFrame)object).getFilePath();
		}
		
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "<ProSourceLookupParticipant::getSourceName returns "+source);
		
		return source;
	}

}
