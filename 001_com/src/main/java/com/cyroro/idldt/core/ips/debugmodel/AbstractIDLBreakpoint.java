package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.UpdateBreakpoint;
import com.cyroro.jdml.ips.BreakpointDTO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * Abstract implementation of a IDL breakpoint. The class creates a breakpoint
 * on a line number.
 */

public abstract class AbstractIDLBreakpoint extends LineBreakpoint implements IIDLBreakpoint {

	// breakpoint attributes
	protected static final String DOM_OFFSET		 			= "DOM_OFFSET";
	protected static final String RUN_TO_LINE					= "RUN_TO_LINE";
	public static final String EXTERNAL_FILE_PATH 				= "EXTERNAL_FILE_PATH";
	protected static final String BREAK_ON_RECOMPILE	 		= "ON_RECOMPILE";
	protected static final String BREAK_ONCE 					= "BREAK_ONCE";
	protected static final String BREAK_CONDITION 				= "BREAK_CONDITION";
	protected static final String BREAK_AFTER_COUNT 			= "BREAK_AFTER_COUNT";
	protected static final String ROUTINE_INFO 					= "ROUTINE_INFO";

	/**
	 * IDLBreakpoint identifier.
	 */
	public static final String IDL_LINE_EXTERNAL_BREAKPOINT_MARKER = "com.cyroro.idldt.core.marker.IDLExternalLineBreakpoint";
	/**
	 * Built lazily from the marker attributes and then reused by every queued breakpoint command.
	 * The setters clear it so the next command rebuilds it from current values.
	 */
	protected BreakpointDTO m_dto; // our breakpoint data out-bound object

	/**
	 * Flag to indicate whether this breakpoint is a run-to-line breakpoint
	 */
	private boolean m_isRunToLine;

	/**
	 * Additional string information for this breakpoint.
	 */
	protected String m_additionalInfo = null;

	/**
	 * Default constructor, creates a breakpoint without a marker.
	 */
	public AbstractIDLBreakpoint() {
		super();
		m_isRunToLine = false;
	}

	/**
	 * Sets the base attributes of this breakpoint
	 */
	protected void setBaseAttributes(IMarker marker, final String modelIdentifier,
										 			 final Boolean enabled, final int lineNumber,
										 			 final int domOffset,
										 			 final String routineName)
			throws CoreException {

		// Existing marker attributes are merged rather than replaced. A fresh map is used only
		// when the marker has none.
		Map<String, Object> attributes= marker.getAttributes();
		if (attributes == null) {
			attributes= new HashMap<String, Object>(4);
		}

		attributes.put(IBreakpoint.ID, modelIdentifier);
		attributes.put(IBreakpoint.ENABLED, enabled);
		attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		attributes.put(DOM_OFFSET, new Integer(domOffset));

		// for speed lookup if possible, initialise the routine name
		attributes.put(ROUTINE_INFO, routineName);
		marker.setAttributes(attributes);
	}

	/**
	 * Sets conditional attributes of a breakpoint.
	 * This method in only useful if the breakpoint supports
	 * conditional breakpoints.
	 */
	protected void setConditionalAttributes(IMarker marker, final boolean breakOnRecompile,
													    	final boolean breakOnce,
													    	final String breakCondition,
													    	final int breakAfterCount)
			throws CoreException {

		Map<String, Object> attributes= marker.getAttributes();
		if (attributes == null) {
			attributes= new HashMap<String, Object>(4);
		}

		attributes.put(BREAK_ON_RECOMPILE, new Boolean(breakOnRecompile));
		attributes.put(BREAK_ONCE, new Boolean(breakOnce));
		attributes.put(BREAK_CONDITION, breakCondition);
		attributes.put(BREAK_AFTER_COUNT, new Integer(breakAfterCount));

		marker.setAttributes(attributes);
	}

	/**
	 * Sets RunToLine attributes of a IDLDT breakpoint.
	 */
	protected void setRunToLineAttributes(IMarker marker) throws CoreException {

		Map<String, Object> attributes = marker.getAttributes();
		if (attributes == null) {
			attributes= new HashMap<String, Object>(2);
		}

		// Not persisted, so the run-to-line breakpoint is not saved with the workspace. The flag
		// below lives only in this object, not in the marker.
		attributes.put(IBreakpoint.PERSISTED, Boolean.FALSE);
		attributes.put(RUN_TO_LINE, true);
		marker.setAttributes(attributes);

		m_isRunToLine = true;
	}

	/**
	 * Return the model identifier associated with the
	 * breakpoint instances. It uniquely identify the
	 * debug model.
	 *
	 * @return the model identifier associated with instances
	 */
	public String getModelIdentifier() {
		return "idl.debugModel";
	}

	/**
	 * Returns the character offset in the text buffer of the breakpoint.
	 *
	 * @return int character offset
	 */
	public int getDOMOffset() {
		// Returns -1 when the marker is missing or has no offset.
		return getAttribute(DOM_OFFSET, -1);
	}

	private BreakpointDTO getDTO() {
		if (m_dto == null) {
			// The path is canonicalized so the interpreter receives the same form that matches()
			// compares against.
			m_dto = new BreakpointDTO(	getCanonicalName(getFilePath()),
										getLine(),
										getOnRecompile(),
										getBreakOnce(),
										getBreakCondition(),
										getBreakAfter());
		}
		return m_dto;
	}

	/**
	 * Answers the line number for this breakpoint
	 */
	public int getLine() {
		try {
			return getLineNumber();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		// Returns 0 when the line number cannot be read.
		return 0;
	}

	/**
	 * Set of the line number for this breakpoint
	 */
	public void setLine(int newLine) {
		// Clears the cached DTO so the new line goes out with the next command.
		m_dto = null;
		putAttribute(IMarker.LINE_NUMBER, newLine);
	}

	/**
	 * Answers the file path.  If the resource is a file,
	 * it returns its OS location, otherwise it answers
	 * the external path.
	 */
	public String getFilePath() {
	    // For a workspace file, returns its OS location, or null if it has none. Otherwise returns
	    // the external path with '/' replaced by the platform separator, for example "lib/a.pro"
	    // becomes "lib\a.pro" on Windows. Returns "" if there is no external path.
	    IResource r = getResource();
		if (r instanceof org.eclipse.core.resources.IFile) {
			IPath path = r.getLocation();
			return path != null ? path.toOSString() : null;

		} else {
		    return getExternalPath() == null ? ("") : (getExternalPath().replace('/', File.separatorChar));
		}
	}

	/**
	 * Answers the external path.
	 */
	public String getExternalPath() {
		return getAttribute(EXTERNAL_FILE_PATH, null);
	}

	/**
	 * Answers the break after count.
	 */
	public int getBreakAfter() {
		return getAttribute(BREAK_AFTER_COUNT, 0);
	}

	public void setBreakAfter(int count) {
		putAttribute(BREAK_AFTER_COUNT, count);
		m_dto = null;
	}

	/**
	 * Answers the break condition.
	 */
	public String getBreakCondition() {
		return getAttribute(BREAK_CONDITION, null);
	}

	public void setBreakCondition(String condition) {
		putAttribute(BREAK_CONDITION, condition);
		m_dto = null;
	}

	/**
	 * Answers if it is a break once breakpoint.
	 */
	public boolean getBreakOnce() {
		return getAttribute(BREAK_ONCE, false);
	}

	public void setBreakOnce(boolean breakOnce) {
		putAttribute(BREAK_ONCE, breakOnce);
		m_dto = null;
	}

	/**
	 * Answers if it is a break on recompile breakpoint.
	 */
	public boolean getOnRecompile() {
		return getAttribute(BREAK_ON_RECOMPILE, false);
	}

	public void setOnRecompile(boolean onRecompile) {
		putAttribute(BREAK_ON_RECOMPILE, onRecompile);
		m_dto = null;
	}

	protected IResource getResource() {
		return getMarker().getResource();
	}

	public boolean isRunToLine() {
		return m_isRunToLine;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IBreakpoint#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) throws CoreException {
		super.setEnabled(enabled);
	}

	// ============================================================
	//	BEGIN IIDLBreakpoint
	// ============================================================
	public void installBreakpoint(IDLDebugTarget in_debugTarget) {
		// Each of these four methods queues an UpdateBreakpoint with its own action code and the
		// cached DTO. Nothing is sent directly from here.
		IPS.commands().queueCommand(new UpdateBreakpoint(1, getDTO()));
	}

	public void removeBreakpoint(IDLDebugTarget in_debugTarget) {
		IPS.commands().queueCommand(new UpdateBreakpoint(2, getDTO()));
	}

	public void enableBreakpoint(IDLDebugTarget in_debugTarget) {
		IPS.commands().queueCommand(new UpdateBreakpoint(4, getDTO()));
	}


	public void disableBreakpoint(IDLDebugTarget in_debugTarget) {
		IPS.commands().queueCommand(new UpdateBreakpoint(8, getDTO()));
	}
	// ============================================================
	//	END IIDLBreakpoint
	// ============================================================


	/**
	 * Gets the full pathname of the canonical pathname from a filename.
	 * If it is not found, it just uses what was passed in
	 *
	 * @param in_name		The filename
	 * @return				The canonical pathname or the filename that was passed in
	 */
	protected String getCanonicalName(String in_name) {
		// Null maps to "" so callers never see null. An empty name is returned unchanged, because
		// canonicalizing "" would resolve to the current directory.
		if (in_name == null)
			return "";

		else if (in_name.length() == 0)
			return in_name;

		try {
			File file = new File(in_name);
			// Canonicalization resolves "." and ".." and links. On IOException the input is
			// returned as given.
			String canonical_name = file.getCanonicalFile().getAbsolutePath();
			return canonical_name;
		}
		catch (IOException e) {
			return in_name;
		}
	}

	/**
	 * Does this breakpoint correspond with a given filename and line number?
	 *
	 * @param in_filename 	full pathname
	 * @return					true if line number and filename match
	 */
	public boolean matches(String in_filename, int in_lineNumber) {
		try {
			String this_fname = getCanonicalName(getOSFilePath());
			String passedin_fname = getCanonicalName(in_filename);

			// The line must match exactly, but file names are compared ignoring case, so
			// "C:\X\A.pro" matches "c:\x\a.pro". Any exception counts as no match.
			if ((in_lineNumber == getLine()) &&
					(passedin_fname.equalsIgnoreCase(this_fname))) {
				return true;
			}
		}
		catch(Throwable e) {
			return false;
		}

		return false;
	}

	/**
	 * The path to the associated editor/file
	 */
	public abstract String getOSFilePath();

	/**
	 * Format breakpoints to be a little more readable in the breakpoint view.
	 */
	public String toString() {
		// Gives, for example, "a.pro [line: 12]".
		return getToStringResourceName() + getToStringLineNumber();
	}

	/**
	 * Returns resource name for toString.
	 */
	protected String getToStringResourceName() {
		return getMarker().getResource().getName();
	}

	/**
	 * Return line number for toString.
	 */
	protected String getToStringLineNumber() {
		return " [line: " + getLine() + "]";
	}

	/**
	 * Writes only when the marker exists; otherwise the value is dropped silently. A CoreException
	 * is printed, not thrown.
	 */
	private void putAttribute(String attributeName, int value) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			try {
				m.setAttribute(attributeName, value);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void putAttribute(String attributeName, boolean value) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			try {
				m.setAttribute(attributeName, value);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void putAttribute(String attributeName, String value) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			try {
				m.setAttribute(attributeName, value);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the default when there is no existing marker.
	 */
	private int getAttribute(String attributeName, int defaultValue) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}

	private boolean getAttribute(String attributeName, boolean defaultValue) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}

	private String getAttribute(String attributeName, String defaultValue) {
		IMarker m = getMarker();
		if (m != null && m.exists()) {
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Return routine name for toString.
	 */
	protected String getToStringExtraInformation() {
		String routineName = getAttribute(ROUTINE_INFO, "");

		// Have we determined the routine name yet?
		if (routineName.equals("")) {
			// The looked-up name is stored back on the marker. If the lookup yields "", it is
			// looked up again on the next call.
			routineName = getRoutineNameFromDOM();
			putAttribute(ROUTINE_INFO, routineName);
		}

		// Adds " - name", or nothing when no routine name is known.
		return (routineName.equals("") ? "" : (" - " + routineName));
	}

	/**
	 * Returns the routine name.
	 */
	protected abstract String getRoutineNameFromDOM();

}
