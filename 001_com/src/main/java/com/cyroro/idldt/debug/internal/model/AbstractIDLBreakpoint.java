package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.internal.interp.commands.UpdateBreakpointCommand;
import com.cyroro.idldt.debug.model.IIDLBreakpoint;
import com.cyroro.jdml.BreakpointDTO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * Abstract implementation of an IDL breakpoint.
 */
public abstract class AbstractIDLBreakpoint extends LineBreakpoint implements IIDLBreakpoint {
	// The character offset for performing breakpoint compares with the DOM.
	protected static final String DOM_OFFSET = "DOM_OFFSET"; //$NON-NLS-1$
	// Is this breakpoint the run-to-line breakpoint?
	protected static final String RUN_TO_LINE = "RUN_TO_LINE"; //$NON-NLS-1$
	// The path to this breakpoint if it's a reference to an external file
	// with no associated resource.
	public static final String EXTERNAL_FILE_PATH = "EXTERNAL_FILE_PATH"; //$NON-NLS-1$
	// If set to true, this breakpoint is installed on all routines that match
	// when they are recompiled.
	protected static final String BREAK_ON_RECOMPILE = "ON_RECOMPILE"; //$NON-NLS-1$
	// If set to true, this breakpoint is only triggered once.
	protected static final String BREAK_ONCE = "BREAK_ONCE"; //$NON-NLS-1$
	// A condition on which to break.
	protected static final String BREAK_CONDITION = "BREAK_CONDITION"; //$NON-NLS-1$
	// The number of times the breakpoint should be hit before breaking.
	// Note that this can be combined with a break condition (e.g., break 
	// after a condition is setup).
	protected static final String BREAK_AFTER_COUNT = "BREAK_AFTER_COUNT"; //$NON-NLS-1$
	// Information about the routine, if one exists.
	protected static final String ROUTINE_INFO = "ROUTINE_INFO";
	
	// Line breakpoint marker
	public static final String IDL_LINE_BREAKPOINT_MARKER = "com.cyroro.idldt.core.marker.IDLLineBreakpoint"; //$NON-NLS-1$
	
	// External breakpoint marker
	public static final String IDL_LINE_EXTERNAL_BREAKPOINT_MARKER = "com.cyroro.idldt.core.marker.IDLExternalLineBreakpoint"; //$NON-NLS-1$
	
	// A copy of the breakpoint data.
	protected BreakpointDTO m_dto;
	// Indicates whether or not this breakpoint's placement has been changed
	// internally by IDL.
	private boolean m_changedByIDL;
	// Indicates whether this breakpoint is the run-to-line breakpoint.
	private boolean m_isRunToLine;
	
	// Optional cached data, to avoid accesses off to the DOM.
	protected String m_additionalInfo = null;
	
	/**
	 * Creates a new instance of an IDL breakpoint.
	 */
	public AbstractIDLBreakpoint() {
		super();
		this.m_changedByIDL = false;
		this.m_isRunToLine = false;
	}
	
	/**
	 * Setup basic attributes for the breakpoint.
	 * @param marker
	 */
	protected void setBaseAttributes(IMarker marker, String modelIdentifier, Boolean enabled, int newLine, int domOffset, String routineInfo) throws CoreException {
		// Get the current attributes
		Map<String, Comparable> attributes = marker.getAttributes();
		
		// A marker with no attributes yields null, so an empty map is started. Reading first and
		// writing the merged map back keeps any attributes already on the marker.
		if(attributes == null)
			attributes = new HashMap<String, Comparable>(4);
		
		// ID and ENABLED are the standard breakpoint keys. The remaining keys are this class's
		// own.
		attributes.put(ID, modelIdentifier);
		attributes.put(ENABLED, enabled);
		attributes.put(IMarker.LINE_NUMBER, new Integer(newLine));
		// getDOMOffset falls back to -1 whenever this attribute is missing.
		attributes.put(DOM_OFFSET, new Integer(domOffset));
		attributes.put(ROUTINE_INFO, routineInfo);
		
		marker.setAttributes(attributes);
	}
	
	/**
	 * Setup any break-on-condition attributes for the breakpoint.
	 * @param marker
	 * @param breakOnRecompile
	 * @param breakOnce
	 * @param breakCondition
	 * @param behaviorCount
	 * @throws CoreException
	 */
	protected void setConditionalAttributes(IMarker marker, boolean breakOnRecompile, boolean breakOnce, String breakCondition, int behaviorCount) throws CoreException {
		// Get the current attributes
		Map<String, Comparable> attributes = marker.getAttributes();
		
		// As in setBaseAttributes, existing attributes are merged rather than replaced.
		if(attributes == null)
			attributes = new HashMap<String, Comparable>(4);
		
		// These writes do not clear m_dto. A DTO that is already cached keeps its earlier values.
		attributes.put(BREAK_ON_RECOMPILE, new Boolean(breakOnRecompile));
		attributes.put(BREAK_ONCE, new Boolean(breakOnce));
		attributes.put(BREAK_CONDITION, breakCondition);
		// getBreakAfter reads this value and falls back to 0 when it is absent.
		attributes.put(BREAK_AFTER_COUNT, new Integer(behaviorCount));
		
		marker.setAttributes(attributes);
	}
	
	/**
	 * Setup the run-to-line attributes for the breakpoint.
	 * 
	 * @param marker
	 * @throws CoreException
	 */
	protected void setRunToLineAttributes(IMarker marker) throws CoreException {
		// Get the current attributes
		Map<String, Comparable> attributes = marker.getAttributes();
		
		if(attributes == null)
			attributes = new HashMap<String, Comparable>(2);
		
		// Clear out any persistence
		attributes.put(PERSISTED, Boolean.FALSE);
		
		// The marker attribute and m_isRunToLine are set together. isRunToLine reads only the
		// field.
		attributes.put(RUN_TO_LINE, Boolean.TRUE);
		
		marker.setAttributes(attributes);
		
		// Only this method sets the flag and nothing here resets it. An instance that never passed
		// through this method is never run-to-line.
		m_isRunToLine = true;
	}
	
	/**
	 * Gets the current model identifier for the breakpoint.
	 */
	public String getModelIdentifier() {
		// IDLBreakpointManager queries the breakpoint manager by this identifier, so the two
		// strings must stay identical.
		return "idl.debugModel";
	}
	
	/**
	 * Gets the character offset into the file for which the breakpoint is
	 * currently tracking.
	 */
	public int getDOMOffset() {
		// Returns -1 when the attribute is unset or there is no marker.
		return getAttribute(DOM_OFFSET, -1);
	}
	
	/**
	 * Gets a data transfer object representing the breakpoint.
	 */
	private BreakpointDTO getDTO() {
		// If we haven't yet constructed the DTO, do so now.
		if(m_dto == null)
		{
			// Built lazily from the current marker attributes and cached. The setters clear the
			// cache.
			m_dto = new BreakpointDTO(getCanonicalName(getFilePath()), getLine(), getOnRecompile(), getBreakOnce(), getBreakCondition(), getBreakAfter());
		}
		
		return m_dto;
	}
	
	/**
	 * Gets the line being tracked (one-based).
	 * @return
	 */
	public int getLine() {
		try {
			return getLineNumber();
		} catch (CoreException e) {
			// TODO log
			e.printStackTrace();
		}
		
		// Returned when the marker cannot be read. Real lines start at 1, so 0 means unknown.
		return 0;
	}
	
	/**
	 * Sets the line being tracked (one-based).
	 * @param newLine
	 */
	public void setLine(int newLine) {
		// Invalidates the DTO
		m_dto = null;
		// Silently does nothing when the breakpoint has no marker.
		putAttribute(IMarker.LINE_NUMBER, newLine);
	}
	
	/**
	 * Sets an indicator that this breakpoint was moved internally by IDL.
	 * @param changedByIDL
	 */
	public void setChangedByIDL(boolean changedByIDL) {
		this.m_changedByIDL = changedByIDL;
	}
	
	/**
	 * Gets an indicator that this breakpoint may no longer be located on the 
	 * line originally specified by the user as IDL changed its location.
	 */
	public boolean wasChangedByIDL() {
		return this.m_changedByIDL;
	}
	
	/**
	 * Gets the path to the file that this breakpoint is tracking in the DOM.
	 */
	public String getFilePath() {
		// Workspace files use their file-system location. Any other resource falls back to the
		// EXTERNAL_FILE_PATH attribute, with '/' turned into the platform separator. For example,
		// "C:/data/a.pro" becomes "C:\data\a.pro" on Windows.
		IResource r = getResource(); 
		if(r instanceof IFile)
		{
			IPath path = r.getLocation();
			// Null when the file has no local location.
			return path != null ? path.toOSString() : null;
		}
		else
			return getExternalPath().replace('/', File.separatorChar);
	}
	
	/**
	 * Gets the path to the file external to the workspace that this breakpoint
	 * tracks.
	 */
	public String getExternalPath() {
		// Null when the attribute was never set.
		return getAttribute(EXTERNAL_FILE_PATH,null);
	}
	
	/**
	 * Gets the count off after which the breakpoint will be hit.
	 */
	public int getBreakAfter() {
		// Defaults to 0 when unset.
		return getAttribute(BREAK_AFTER_COUNT, 0);
	}
	
	/**
	 * Sets the number of times the breakpoint will be
	 * hit before actually breaking into the environment.
	 * 
	 * @param count
	 */
	public void setBreakAfter(int count) {
		putAttribute(BREAK_AFTER_COUNT, count);
		m_dto = null;
	}
	
	/**
	 * Gets the conditional breaking statement associated with this breakpoint.
	 */
	public String getBreakCondition() {
		return getAttribute(BREAK_CONDITION,null);
	}
	
	/**
	 * Sets the conditional break statement associated with the breakpoint.
	 * @param condition
	 */
	public void setBreakCondition(String condition) {
		putAttribute(BREAK_CONDITION, condition);
		m_dto = null;
	}
	
	/**
	 * Gets an indicator that the breakpoint should only be triggered once and 
	 * then the breakpoint should be removed.
	 */
	public boolean getBreakOnce() {
		return getAttribute(BREAK_ONCE,false);
	}
	
	/**
	 * Sets an indicator that the breakpoint should only be triggered once. Once
	 * triggered, the breakpoint will self-destruct.
	 * @param onlyOnce
	 */
	public void setBreakOnce(boolean onlyOnce) {
		putAttribute(BREAK_ONCE, onlyOnce);
		m_dto = null;
	}
	
	/**
	 * Gets an indicator that the breakpoint should be set on recompile.
	 */
	public boolean getOnRecompile() {
		return getAttribute(BREAK_ON_RECOMPILE,false);
	}
	
	/**
	 * Sets an indicator that the breakpoint should be set on any routine
	 * it matches during a recompile.
	 * @param setOnRecompile
	 */
	public void setOnRecompile(boolean setOnRecompile) {
		putAttribute(BREAK_ON_RECOMPILE, setOnRecompile);
		
		// Invalidate the DTO
		m_dto = null;
	}
	
	/**
	 * Gets an IResource equivalent to this breakpoint. This could be an IFile
	 * or an IFolder (for DOM routines).
	 */
	protected IResource getResource() {
	    // This is the file for workspace breakpoints, otherwise whatever resource the marker was
	    // created on.
	    return getMarker().getResource();
	}
	
	public boolean isRunToLine() {
		return this.m_isRunToLine;
	}
	
	/**
	 * Sets an indicator as to whether or not the breakpoint is enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) throws CoreException {
		super.setEnabled(enabled);
	}
	
	// Command proxy methods
	public void installBreakpoint(IDLDebugTarget target) {
		// Installing and enabling queue the same command code. Every command carries the cached
		// DTO.
		target.getIDLProcess().queueCommand(new UpdateBreakpointCommand(1, getDTO()));
	}
	
	public void removeBreakpoint(IDLDebugTarget target) {
		target.getIDLProcess().queueCommand(new UpdateBreakpointCommand(4, getDTO()));
	}
	
	public void enableBreakpoint(IDLDebugTarget target) {
		target.getIDLProcess().queueCommand(new UpdateBreakpointCommand(1, getDTO()));
	}
	
	public void disableBreakpoint(IDLDebugTarget target) {
		target.getIDLProcess().queueCommand(new UpdateBreakpointCommand(2, getDTO()));
	}
	
	/**
	 * A Win/Unix de-symlinker.
	 */
	protected String getCanonicalName(String in_name) {
		// An empty name is returned untouched. new File("") would otherwise resolve to the
		// process's current directory. in_name must not be null.
		if (in_name.length() == 0) 
			return in_name;

		try {
			File file = new File(in_name);
			// Resolves symlinks and "." / ".." segments. For example, "/home/u/./src/../a.pro"
			// becomes "/home/u/a.pro". On IOException the input is returned unchanged.
			String canonical_name = file.getCanonicalFile().getAbsolutePath();
			return canonical_name;

		} catch (IOException e) {
			return in_name;
		}
	}
	
	/**
	 * Answers true if the breakpoint resides on the specified file and line.
	 * @param inFileName
	 * @param inLineNumber
	 * @return
	 */
	public boolean matches(String inFileName, int inLineNumber) {
		try {
			// Both names are canonicalized, and the file comparison ignores case, so "C:\A.PRO"
			// matches "c:\a.pro". Any Throwable, such as from a null path, yields false.
			String this_fname = getCanonicalName(getOSFilePath());
			String passedin_fname = getCanonicalName(inFileName);
			
		if (inLineNumber != getLine() || !passedin_fname.equalsIgnoreCase(this_fname))
			return false;
		else
			return true;
		}
		catch (Throwable ndpe) {
			return false;
		}
	}

	public abstract String getOSFilePath();
	
	public String toString()
	{
		// Produces text such as "a.pro [line: 12]".
		return getToStringResourceName()+ getToStringLineNumber();
	}
	
	protected String getToStringResourceName()
	{
		return ((IMarker)getMarker()).getResource().getName();
	}
	
	protected String getToStringLineNumber()
	{
		return " [line: " + getLine() + "]";
	}
	
	/**
	 * Utility method for adding an "int" attribute to our corresponding marker
	 * @param attributeName
	 * @param value
	 */
	private void putAttribute(String attributeName, int value)
	{
		// Without a marker the write is dropped. A CoreException is printed and swallowed, so
		// callers never see a failure.
		IMarker m = getMarker();
		if(m != null){
			try{
				m.setAttribute(attributeName, value);
				} catch(CoreException e){e.printStackTrace();}
		}
		
	}
	
	/**
	 * Utility method for adding a "boolean" attribute to our corresponding marker
	 * @param attributeName
	 * @param value
	 */
	private void putAttribute(String attributeName, boolean value)
	{
		IMarker m = getMarker();
		if(m != null){
			try{
				m.setAttribute(attributeName, value);
				} catch(CoreException e){e.printStackTrace();}
		}
		
	}
	
	/**
	 * Utility method for adding a "String" attribute to our corresponding marker
	 * @param attributeName
	 * @param value
	 */
	private void putAttribute(String attributeName, String value)
	{
		IMarker m = getMarker();
		if(m != null){
			try{
				m.setAttribute(attributeName, value);
			} catch(CoreException e){e.printStackTrace();}
		}
		
	}
	
	
	/**
	 * Utility method for getting an "int" attribute from our corresponding marker, see {@link IMarker#getAttribute(String, int)}
	 * @param attributeName
	 * @param defaultValue
	 * @return
	 */
	private int getAttribute(String attributeName, int defaultValue)
	{
		IMarker m = getMarker();
		if(m != null){
			// Without a marker the caller's default is returned.
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * Utility method for getting a "boolean" attribute from our corresponding marker, see {@link IMarker#getAttribute(String, boolean)}
	 * @param attributeName
	 * @param defaultValue
	 * @return
	 */
	private boolean getAttribute(String attributeName, boolean defaultValue)
	{
		IMarker m = getMarker();
		if(m != null){
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * Utility method for getting a "String" attribute from our corresponding marker, see {@link IMarker#getAttribute(String, String)}
	 * @param attributeName
	 * @param defaultValue
	 * @return
	 */
	private String getAttribute(String attributeName, String defaultValue)
	{
		IMarker m = getMarker();
		if(m != null){
			return m.getAttribute(attributeName, defaultValue);
		}
		return defaultValue;
	}
	
	
	/**
	 * Gets any additional information about the breakpoint that may or may
	 * not exist. This could be the name of the associated routine, for
	 * example.
	 * @return
	 */
	protected String getToStringExtraInformation() {
		
		// First check our marker attributes for the information
		String extra = getAttribute(ROUTINE_INFO, "");
		
		// If it wasn't already set, DETERMINE and set that information at the same time. 
		if(extra.equals(""))
		{
			// The DOM is consulted only while the stored value is empty, and the result is cached
			// on the marker. If the DOM also returns "", the lookup repeats on every call.
			extra = getRoutineNameFromDOM();
			putAttribute(ROUTINE_INFO, extra);
		}
		// For example, routine "myproc" gives " - myproc". No routine gives "".
		return extra.equals("") ? "" : " - " + extra;
	}
	
	/**
	 * Processes the DOM and attempts to determine if the breakpoint exists
	 * within a routine. If it does, the routine name is back. If not, the
	 * empty string "" is returned.
	 * @return
	 */
	protected abstract String getRoutineNameFromDOM();
	
}
