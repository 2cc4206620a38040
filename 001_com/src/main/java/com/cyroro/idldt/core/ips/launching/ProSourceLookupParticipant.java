package com.cyroro.idldt.core.ips.launching;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.utils.Tracer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

/**
 * the PRO Source Lookup Participant gives us the ability to get the filename of
 * a stack frame first element.
 * 
 */
public class ProSourceLookupParticipant extends AbstractSourceLookupParticipant
{
	/**
	 * Constructor.
	 */
	public ProSourceLookupParticipant()
	{
		super();
	}

	@Override
	public String getSourceName(Object object) throws CoreException
	{
		String filePath = null;
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				">ProSourceLookupParticipant::getSourceName");
		// Only IDL stack frames have a source name, and any other object yields null. The frame's
		// file path is returned unchanged, possibly null or empty, and becomes the lookup key for
		// each container.
		if (object instanceof IDLStackFrame)
		{
			IDLStackFrame sf = (IDLStackFrame) object;
			filePath = sf.getFilePath();
		}

		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"<ProSourceLookupParticipant::getSourceName returns "
						+ filePath);
		return filePath;
	}
}
