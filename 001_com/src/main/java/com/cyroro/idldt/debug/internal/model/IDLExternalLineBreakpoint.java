/*
 * Models a line breakpoint whose script lies outside the workspace, so its marker hangs on the
 * workspace root and the script's path is kept as a marker attribute. The creating constructor
 * builds the marker inside a workspace runnable under the root's marker rule, writing path,
 * message, base and conditional attributes, plus run-to-line attributes when requested.
 * changeMarkerLineNumber rewrites the message and routine info the same way after the line moves.
 * Routine names come from parsing the external file through the active DOM manager at the
 * breakpoint's offset.
 */
package com.cyroro.idldt.debug.internal.model;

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
 * Implements {@link IIDLBreakpoint IIDLBreakpoint} for use when the script file for the breakpoint is outside of the ECLIPSE workspace,
 * as when a breakpoint is set at the command line.
 * 
 */
public class IDLExternalLineBreakpoint extends AbstractIDLBreakpoint
{
    
    /**
     * Holds the workspace root, assigned only by the creating constructor; the no-argument
     * constructor leaves it null.
     */
    protected IResource m_resource;
    
    /**
     * Creates no marker and leaves m_resource null.
     */
    public IDLExternalLineBreakpoint()
    {
    }
 
    public IDLExternalLineBreakpoint(IPath path, int lineNumber, int offset)
            throws CoreException
    {
        // Delegates with isRunToLine false, producing an ordinary user breakpoint.
        this(path, lineNumber, offset, false);
    }

    public IDLExternalLineBreakpoint(final IPath path, final int lineNumber,
            final int offset, final boolean isRunToLine) throws CoreException
    {
        // An external file has no workspace resource of its own, so the root carries the marker.
        final IResource resource = ResourcesPlugin.getWorkspace().getRoot();
        m_resource = resource;
        
        IWorkspaceRunnable runnable = new IWorkspaceRunnable() {

            public void run(IProgressMonitor monitor) throws CoreException
            {
                IMarker marker = resource
                        .createMarker("com.cyroro.idldt.core.marker.IDLExternalLineBreakpoint"); //$NON-NLS-1$
                // A null path stores an empty string, and so does a path whose canonical form
                // cannot be resolved.
                marker.setAttribute("EXTERNAL_FILE_PATH", (path == null) ? "" : getCanonicalPath(path)); //$NON-NLS-1$ //$NON-NLS-2$
                marker.setAttribute(
                        IMarker.MESSAGE,
                        "External Line Breakpoint: " + (path == null ? "" : path.toFile().getName()) + " [line: " + lineNumber + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                setMarker(marker);
                setBaseAttributes(marker, getModelIdentifier(),
                        Boolean.TRUE,
                        lineNumber, offset, getRoutineNameFromDOM());
                setConditionalAttributes(marker, false, false, null, 0);
                if (isRunToLine)
                {
                    // Only temporary run-to-line breakpoints get these extra attributes.
                    setRunToLineAttributes(marker);
                }
            }
            
            // Получает канонический путь
            private String getCanonicalPath(IPath p)
            {
                String s;
                try
                {
                    // The canonical form removes relative segments such as "..", so two spellings
                    // of one file store the same string.
                    s = p.toFile().getCanonicalPath();
                }
                catch (IOException e)
                {
                    s = ""; //$NON-NLS-1$
                }
                return s;
            }

        };
        // Marker creation and every attribute write run as one workspace operation under the
        // root's marker rule.
        run(getMarkerRule(resource), runnable);
        
    }
    
    /**
     * Updates the marker message and routine information for the given line.
     */
    public void changeMarkerLineNumber(final int lineNumber)
    {
        final IMarker marker = getMarker();
        
        final IWorkspaceRunnable wr= new IWorkspaceRunnable() {
            
            public void run(final IProgressMonitor monitor) throws CoreException
            {
                String resource_name = ""; //$NON-NLS-1$
                // With m_resource null the message shows an empty file name, e.g. "External Line
                // Breakpoint:  [line: 12]".
                if (m_resource != null)
                {
                    resource_name = new File(getFilePath()).getName();
                }
                marker.setAttribute(
                        IMarker.MESSAGE,
                        "External Line Breakpoint: " + resource_name + " [line: " + lineNumber + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                marker.setAttribute("ROUTINE_INFO", getRoutineNameFromDOM()); //$NON-NLS-1$
            }
        };
        
        try
        {
            // A DebugException from the workspace operation is caught and the method returns
            // normally.
            this.run(getMarkerRule(m_resource),wr);
        }
        catch(DebugException de)
        {
            
        }        
    }

    /* (non-Javadoc)
     * @see AbstractIDLBreakpoint#getOSFilePath()
     */
    @Override
    public String getOSFilePath()
    {
        // The stored file path already is an OS path, so it is returned unchanged.
        return getFilePath();
    }
    
   
    @Override
    public String toString()
    {
        return getToStringResourceName() + getToStringLineNumber() + getToStringExtraInformation();
    }
    
    /* (non-Javadoc)
     * @see AbstractIDLBreakpoint#getToStringResourceName()
     */
    @Override
    protected String getToStringResourceName()
    {
        // The full path is shown, since no project-relative name exists for an external file.
        return getFilePath();
    }

    
    /* (non-Javadoc)
     * @see AbstractIDLBreakpoint#getRoutineNameFromDOM()
     */
    @Override
    protected String getRoutineNameFromDOM()
    {
        File file = new File(getOSFilePath());
        String routineName = ""; //$NON-NLS-1$
        // The name stays empty unless the file exists, the offset is non-negative, a DOM manager
        // is active and it yields a compilation unit; an offset of -1, for example, returns "".
        if(file.exists())
        {
            int offset = getDOMOffset();
            if(offset >= 0)
            {
                IIDLDOMManager dm = IDLDOMManager.getActiveManager();
                if(dm != null)
                {
                    IIDLCompilationUnit cu = dm.getCompilationUnit(file);
                    if(cu != null)
                    {
                        IDOMNode node = cu.getElementAt(offset);
                        routineName = node.getElementName();
                    }
                }
            }
        }
        return routineName;
    }

}
