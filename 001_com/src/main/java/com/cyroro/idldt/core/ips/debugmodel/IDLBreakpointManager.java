/*
 * Looks up IDL breakpoints kept by the Eclipse debug platform's shared breakpoint manager,
 * selecting them by the "idl.debugModel" model identifier. Each lookup fetches the current
 * breakpoint list afresh, so the class holds no state. File-only lookups compare paths ignoring
 * case. File-and-line lookups can also fall back to a debug target's run-to-line breakpoint.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Handles management of breakpoints
 *
 */
public class IDLBreakpointManager {

    /**
     * BreakpointManager 
     */
     
    public static IBreakpointManager getBreakpointManager() {
        return DebugPlugin.getDefault().getBreakpointManager();
    }
    
    public static IBreakpoint getBreakpoint(IMarker marker) {
        return getBreakpointManager().getBreakpoint(marker);
    }
    
    public static IBreakpoint [] getIDLBreakpoints() {
        IBreakpointManager mgr = getBreakpointManager();
        return mgr.getBreakpoints("idl.debugModel"); //$NON-NLS-1$
    }    
    
    public static IIDLBreakpoint[] getAllFromFile(String fileName)
    {
        IBreakpoint[]        breakpoints = getIDLBreakpoints();
        Vector<IIDLBreakpoint> v           = new Vector<IIDLBreakpoint>(breakpoints.length);

        for(int i = 0; i < breakpoints.length; i++)
        {
            // The cast expects every breakpoint under this model identifier to implement
            // IIDLBreakpoint; any other type throws ClassCastException.
            IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];
            
            // Case is ignored, so "Foo.pro" matches "foo.pro"; a null fileName throws
            // NullPointerException.
            if(fileName.compareToIgnoreCase(bp.getFilePath()) == 0)
            {
                v.add(bp);
            }
        }

        // Returns an empty array, not null, when nothing matches.
        return v.toArray(new IIDLBreakpoint[v.size()]);        
    }
    
    /**
     * Returns any IDL breakpoints that match the give file and line
     * @param debugTarget whose run-to-line breakpoint is also checked
     * @param file to match
     * @param line to match
     * @return AbstractIDLBreakpoint that match file and line
     * null if not found
     */
    public static IIDLBreakpoint findByFileLine(IDLDebugTarget debugTarget, String file, int line) {
        // A registered breakpoint takes precedence; the target's run-to-line breakpoint is
        // consulted only when none matches.
        IIDLBreakpoint match = findByFileLine(file, line);
        if (match != null)
            return match;
        
        IIDLBreakpoint runToLineBreakpoint = debugTarget.getRunToLineBreakpoint();
        if (runToLineBreakpoint != null && runToLineBreakpoint.matches(file, line))
            return runToLineBreakpoint;
        
        return null;
    }
    
    public static IIDLBreakpoint findByFileLine(String file, int line)
    {
        IIDLBreakpoint match = null ;

        IBreakpoint[] breakpoints = getIDLBreakpoints();

        for(int i = 0; i < breakpoints.length; i++){
            IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];

            // The first match in the manager's order wins and any later ones are ignored; the
            // result stays null if none match.
            if (bp.matches(file, line)){
                match = bp;
                break;
            }
        }

        return match;
    }
    
}
