package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;

/**
 * Line breakpoint for an external file (not in workspace).
 */
public class IDLExternalLineBreakpoint extends AbstractIDLBreakpoint
{
    
    //--------------------------------------------------------------------------
    // Contructors
    //--------------------------------------------------------------------------
    
    protected IResource m_resource;
    
    
    /**
     * This constructor creates an uninitialized line breakpoint.
     */
    public IDLExternalLineBreakpoint()
    {
    } 


    
    /**
     * Creates a line breakpoint (the breakpoint will be created with enabled 
     * state, true hit count and condition.
     */
    public IDLExternalLineBreakpoint(final IPath path, final int lineNumber, final int offset) 
        throws CoreException 
    {
        this(path, lineNumber, offset, false);
    }    
    
    
    
    /**
     * This constructor is the same as the one above but takes 'Run To Line' 
     * breakpoint into account - these have different properties.
     */
    public IDLExternalLineBreakpoint(final IPath path, 
                                     final int lineNumber, 
                                     final int offset,
                                     final boolean isRunToLine) 
        throws CoreException
    {
        // Whatever the path, the marker is attached to the workspace root and never to the file
        // itself. The file is recorded only in an attribute.
        final IResource resource = ResourcesPlugin.getWorkspace().getRoot();
        
        m_resource = resource;
        
        // Use the external breakpoint marker type on the workspace root.
        // This is essential so that the INTERNAL breakpoint DOESN'T GET physically attached!
        // The problem here is that if adding a breakpoint to any internal resources is tried
        // and resources that isn't handled anywhere in the UI then that Breakpoint becomes invisible
        final IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {
            public void run(final IProgressMonitor monitor) throws CoreException
            {
                final IMarker marker = 
                    resource.createMarker("com.cyroro.idldt.core.marker.IDLExternalLineBreakpoint");   
                
                // The canonical path is stored. It is an empty string when the path is null or
                // canonicalization fails.
                marker.setAttribute("EXTERNAL_FILE_PATH", 
                    path == null ? "" : getCanonicalPath(path));
                marker.setAttribute(
                    IMarker.MESSAGE, 
                    "Line Breakpoint: " + (path == null ? "" : path.toFile().getName()) + " [line: " + lineNumber + "]");
                // The marker, with its path attribute already set, is attached before
                // setBaseAttributes runs. That call's routine-name argument is computed from this
                // breakpoint's file path.
                setMarker(marker);
                
                setBaseAttributes (marker, 
                                   getModelIdentifier(), 
                                   Boolean.TRUE, 
                                   lineNumber, 
                                   offset, 
                                   getRoutineNameFromDOM());
                
                setConditionalAttributes (marker, false, false, null, 0);
                
                // Run-to-line attributes are added only for run-to-line breakpoints. Ordinary
                // breakpoints are created enabled and with no condition.
                if (isRunToLine)
                    setRunToLineAttributes(marker);
            }
            
            private String getCanonicalPath(final IPath p)
            {
                String s = null;
                try
                {
                    s = p.toFile().getCanonicalPath();
                } 
                catch (IOException e)
                {
                    s = "";
                }
                
                return s;
            }            
        };
        
         // Marker creation and all of its attributes run as a single runnable under the workspace
         // root's marker rule.
         run(getMarkerRule(resource), runnable);
    }

    
    
    //--------------------------------------------------------------------------
    // IBreakpoint implementation
    //--------------------------------------------------------------------------
    
    /*
     * (non-Javadoc)
     * @see com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint#changeMarkerLineNumber(int)
     */
    @Override
    public void changeMarkerLineNumber(final int lineNumber)
    {
        final IMarker marker = getMarker();

        final IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {
            public void run(final IProgressMonitor monitor) throws CoreException
            {
                String resource_name = "";
                
                // The resource is null only for a breakpoint built with the no-argument
                // constructor.
                if(m_resource != null)
                    resource_name = new File(getFilePath()).getName();
                
                marker.setAttribute(IMarker.MESSAGE, "Line Breakpoint: " +
                    resource_name + " [line: " + lineNumber + "]");
                // Only the message text and routine info are refreshed. The line attribute itself
                // is not changed here.
                marker.setAttribute("ROUTINE_INFO", getRoutineNameFromDOM());
            }
        };
        
        // A DebugException is swallowed, which leaves the marker with its previous message and
        // routine info.
        try
        {
            run (getMarkerRule(m_resource), runnable);
        } 
        catch (DebugException e)
        {
        }
    }
   
    
    
    
    /*
     * (non-Javadoc)
     * @see com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint#getOSFilePath()
     */
    @Override
    public String getOSFilePath()
    {
        // An external breakpoint's OS path is the stored file path itself.
        return getFilePath();
    }
    
    
    
    @Override
    public String toString()
    {
        return getToStringResourceName () +
               getToStringLineNumber()   +
               getToStringExtraInformation();
    }
    
    
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint#getToStringResourceName()
     */
    @Override
    protected String getToStringResourceName()
    {
        return getFilePath();
    }
    
    
   
    
    /**
     * @see com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint#getRoutineNameFromDOM()
     */
    @Override
    protected String getRoutineNameFromDOM()
    {
        final File file = new File(getOSFilePath());
        // The result is an empty string whenever the file does not exist, the DOM offset is
        // negative, or no DOM manager or compilation unit is available.
        String routineName = ""; // leave this BLANK, not NULL, consumers depend upon.

        if(file.exists())
        {
            final int offset = getDOMOffset();
            
            if (offset >= 0)
            {
                final IIDLDOMManager dm = IDLDOMManager.getActiveManager();
                if (dm != null)
                {
                    final IIDLCompilationUnit cu = dm.getCompilationUnit(file);
                    if (cu != null)
                    {
                        final IDOMNode node = cu.getElementAt(offset);
                        routineName = node.getElementName();
                    }
                }
            }
        }
        
        return routineName;
    }
 
    
}
