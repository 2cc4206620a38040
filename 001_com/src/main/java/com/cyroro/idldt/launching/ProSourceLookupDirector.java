/*
 * Source lookup director with one participant that searches by a stack frame's file path; it
 * refuses lookup for frames that have no real source file.
 */
package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.debug.internal.model.IDLStackFrame;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class ProSourceLookupDirector extends AbstractSourceLookupDirector {
	/**
	 * @see org.eclipse.debug.core.sourcelookup.ISourceLookupDirector#initializeParticipants()
	 */
	@Override
	public void initializeParticipants() {
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=ProSourceLookupDirector::initializeParticipants");
		
		addParticipants(new ISourceLookupParticipant[] { new ProSourceLookupParticipant() });
	}
	
	@Override
	public Object getSourceElement(Object element) {
		// Frames failing frameHasFile abort with OperationCanceledException before the
		// participants run; any other element goes through the default lookup.
		if (element instanceof IDLStackFrame) {
			if (!frameHasFile((IDLStackFrame)element)) {
				throw new OperationCanceledException();
			}
		}
		return super.getSourceElement(element);
	}
	
	private boolean frameHasFile(IDLStackFrame frame) {
		// A line of zero or less, or a path that is null, /dev/tty or the command input line,
		// means there is no file to open; path checks ignore case.
		if (frame.getLineNumber() <= 0) {
			return false;
		}
		String filePath = frame.getFilePath();
		if (filePath == null || filePath.compareToIgnoreCase("/dev/tty") == 0 || filePath.compareToIgnoreCase("<Command Input Line>") == 0) {
			return false;
		}
		return true;
	}
}
