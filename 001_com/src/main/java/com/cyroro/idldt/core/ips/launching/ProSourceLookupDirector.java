package com.cyroro.idldt.core.ips.launching;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.utils.Tracer;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.internal.ui.InstructionPointerManager;

@SuppressWarnings("restriction")
public class ProSourceLookupDirector extends AbstractSourceLookupDirector
{
	/**
	 * Registers the only participant this director consults; without it every lookup that reaches
	 * the superclass finds no source.
	 */
	public void initializeParticipants()
	{
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"=ProSourceLookupDirector::initializeParticipants");
		addParticipants(new ISourceLookupParticipant[]
		{ 
			new ProSourceLookupParticipant()
			});
	}

	/**
	 * Returns the source element for the given object. Stack frames without
	 * file and line information have no source element.
	 * 
	 * @param obj
	 *            the object to look up
	 * @return the source element, or null if there is none
	 */
	@Override
	public Object getSourceElement(Object obj)
	{
		// Frames with no usable file are answered here and never reach the participants.
		if (obj instanceof IDLStackFrame && !frameHasFile((IDLStackFrame)obj)) 
		{
			// Clear the instruction pointer, since this frame has no source to point into.
			InstructionPointerManager.getDefault().removeAnnotations(((IDLStackFrame)obj).getThread());
			return null;
		} else {
			return super.getSourceElement(obj);
		}
	}
	
	/**
	 * Does the frame contain file and line information?
	 * 
	 * @param f
	 *            the frame
	 * @return true if file and line information are valid, else false
	 */
	private boolean frameHasFile(IDLStackFrame f)
	{
		// A line number of zero or less counts as no position, even when a path is set.
		if (f.getLineNumber() <= 0)
			return false;

		String fPath = f.getFilePath();

		if (fPath == null)
			return false;

		// Terminal and command line input carry a path but no file to open. Comparison ignores
		// case, so "/DEV/TTY" is also rejected.
		if (fPath.compareToIgnoreCase("/dev/tty") == 0)
			return false;

		if (fPath.compareToIgnoreCase("<Command Input Line>") == 0)
			return false;

		return true;
	}
}
