package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.debug.model.IIDLBreakpoint;

import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * This class acts as a flat wrapper around the breakpoint manager. It
 * provides an easy interface for conducting common breakpoint manipulations.
 */
public class IDLBreakpointManager {

	/**
	 * Gets the debug plugin's breakpoint manager.
	 * @return
	 */
	public static IBreakpointManager getBreakpointManager() {
		return DebugPlugin.getDefault().getBreakpointManager();
	}
	
	/**
	 * Gets the breakpoint associated with the specified marker. If no such
	 * breakpoint could be found, null is returned.
	 * @param marker
	 * @return
	 */
	public static IBreakpoint getBreakpoint(IMarker marker) {
		return getBreakpointManager().getBreakpoint(marker);
	}
	
	/**
	 * Gets all registered IDL breakpoints.
	 * @return
	 */
	public static IBreakpoint[] getIDLBreakpoints() {
		IBreakpointManager mgr = getBreakpointManager();
		// This must equal AbstractIDLBreakpoint.getModelIdentifier, or the IDL breakpoints will
		// not be returned.
		return mgr.getBreakpoints("idl.debugModel");
	}
	
	/**
	 * Gets all breakpoints associated with the specified file.
	 * @param fileName
	 * @return
	 */
	public static IIDLBreakpoint[] getAllFromFile(String fileName) {
		// Query the breakpoint manager for all IDL breakpoints
		IBreakpoint[] breakpoints = getIDLBreakpoints();
		
		// For each breakpoint...
		Vector<IIDLBreakpoint> v = new Vector<IIDLBreakpoint>(breakpoints.length);
		// fileName must not be null. Paths match exactly apart from case, with no
		// canonicalization, unlike matches().
		for(int i = 0; i < breakpoints.length; ++i) {
			// The cast assumes everything registered under the IDL model identifier implements
			// IIDLBreakpoint. Anything else throws ClassCastException.
			IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];
			
			// ...if they're equal... 
			if(fileName.compareToIgnoreCase(bp.getFilePath()) == 0)
				// ...add it
				v.add(bp);
		}
		
		// Get a properly-sized array to return
		return (IIDLBreakpoint[])v.toArray(new IIDLBreakpoint[v.size()]);
	}
	
	/**
	 * Searches through the breakpoints and finds any that match the specified
	 * file and lines. If no such breakpoint is found, null is returned.
	 * 
	 * @param file the OS path and name of the file
	 * @param line the line number (one based) 
	 */
	public static IIDLBreakpoint findByFileLine(String file, int line) {
		IIDLBreakpoint match = null;
		
		// Get all breakpoints (IDL only)
		IBreakpoint[] breakpoints = getIDLBreakpoints();
		
		// Search thru until we find one
		for(int i = 0; i < breakpoints.length; ++i) {
			IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];
			
			// Do they match?
			if(bp.matches(file, line)) {
				// Match!
				match = bp;
				// The first match in the manager's order wins. Later breakpoints on the same file
				// and line are ignored.
				break;
			}
		}
		
		return match;
	}
	
	/**
	 * Searches through the breakpoints for any that match the specified
	 * file and lines. If none matches, the run-to-line breakpoint of the
	 * given debug target is checked and returned if it matches.
	 * 
	 * @param file the OS path and name of the file
	 * @param line the line number (one based) 
	 */
	public static IIDLBreakpoint findByFileLine(IDLDebugTarget debugTarget, String file, int line) {
		IIDLBreakpoint match;
		
		// Registered breakpoints take precedence. The run-to-line breakpoint is checked only when
		// none matches.
		if((match = findByFileLine(file, line)) != null)
			return match;
		
		// Additionally, check the run-to-line breakpoint for the target.
		IIDLBreakpoint runToLineBreakpoint = debugTarget.getRunToLineBreakpoint();
		// The target may have no run-to-line breakpoint. Null is then returned if nothing else
		// matched.
		if(runToLineBreakpoint != null && runToLineBreakpoint.matches(file, line)) {
			match = runToLineBreakpoint;
		}
		
		return match;
	}
}
