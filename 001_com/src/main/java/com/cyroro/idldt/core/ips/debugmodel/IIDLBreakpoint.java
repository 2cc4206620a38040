package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Breakpoint operations for IDL debug targets. The install, remove, enable and disable callbacks
 * each receive the target they apply to.
 */
public interface IIDLBreakpoint extends IBreakpoint {
	
	/**
	 * The OP_ values are powers of two (1, 2, 4), so each one is a separate bit and they can be
	 * combined in one mask.
	 */
	public static int OP_ENABLE 	= 1;
	public static int OP_DISABLE	= 2;
	public static int OP_CLEAR		= 4;
	
	/**
	 * called when the breakpoint is added to the debug target.
	 * 
	 * @param target
	 */
	public void installBreakpoint(IDLDebugTarget target);
	/**
	 * called when the breakpoint is removed from the debug target.
	 * 
	 * @param target
	 */
	public void removeBreakpoint(IDLDebugTarget target);
	/**
	 * called when the breakpoint is enabled
	 * 
	 * @param target
	 */
	public void enableBreakpoint(IDLDebugTarget target);
	/**
	 * called when the breakpoint is disabled
	 * 
	 * @param target
	 */
	public void disableBreakpoint(IDLDebugTarget target);
	
	/**
	 * getLine() is the debugger's line, which can differ from the marker's line after
	 * changeMarkerLineNumber.
	 */
	public int getLine();
	public int getDOMOffset();
	public String getFilePath();
	public String getExternalPath();
	
	public int getBreakAfter();
	public void setBreakAfter(int iteration);
	public String getBreakCondition();
	public void setBreakCondition(String condition);
	public boolean getBreakOnce();
	public void setBreakOnce(boolean flag);
	public boolean getOnRecompile();
	public void setOnRecompile(boolean flag);
	
	/**
	 * Set the debugger line number for generated breakpoints.
	 * This will leave the properties of the associated marker
	 * unchanged.
	 * 
	 */
	public void setLine(int line);
	/**
	 * Set the line number of the associated marker, but leave
	 * the line number of the breakpoint unchanged.  This will
	 * be called when the line number of a marker has changed
	 * because of a document change, but the active line number
	 * should remain the same.
	 * 
	 * @param line
	 */
	public void changeMarkerLineNumber(int line);
	
	public boolean matches(String filePath, int line);
	
	public boolean isRunToLine();
	
}
