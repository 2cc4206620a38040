package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;

/** 
 * A breakpoint that registers a dynamic breakpoint within IDL at
 * a particular line and offset within a saved IDL file.  This means a line/offset of
 * "hello.pro" will activate within IDL if you open and execute the file named "hello.pro".
 */
public class IDLLineBreakpoint extends AbstractIDLBreakpoint 
{

	/** 
	 * A standard constructor, required when building from an existing marker.
	 */
	public IDLLineBreakpoint() {}
	
	/**
	* A construct which creates a line breakpoint on the given resource at the
	* given line number.  Equivalent to
	* <code>IDLLineBreakpoint(resource, lineNumber, offset, false)</code>.
	* 
	* @param resource - file to create the breakpoint in
	* @param lineNumber - line number to create the breakpoint at
	* @param offset - DOM offset of the statement at the lineNumber given.
	* @throws CoreException - if this method fails.
	*/
    public IDLLineBreakpoint(final IResource resource, final int lineNumber, 
                             final int offset)
            throws CoreException 
    {
		this(resource, lineNumber, offset, false);
	}

	/**
	 * This constructor actually creates the underlying marker, and sets up
	 * newly allocated breakpoints with standard settings and line/file-specific information.
	 * 
	 * @param resource - file to create the breakpoint in
	 * @param lineNumber - line number to create the breakpoint at
	 * @param offset - DOM offset of the statement at the lineNumber given.
	 * @param isRunToLine - true if this is the special break-at-line-upon-run breakpoint, which gets
	 * purged upon first suspending (after the first RUN instruction).
	 * @throws CoreException - if this method fails.
	 */
	public IDLLineBreakpoint(final IResource resource, final int lineNumber, 
			                 final int offset, final boolean isRunToLine)
		throws CoreException 
    {
		super();
		// Stored before the runnable runs, because later marker updates use this field for the
		// resource name and the scheduling rule. The no-argument constructor leaves it null.
		m_resource = resource;
		IWorkspaceRunnable wr = new IWorkspaceRunnable() 
		{
			public void run(IProgressMonitor monitor) throws CoreException 
            {
				// The marker type string must match the marker type this plugin declares.
				// Otherwise the marker cannot be created.
				IMarker marker = resource.createMarker("com.cyroro.idldt.core.marker.IDLLineBreakpoint"); //$NON-NLS-1$
				marker.setAttribute(IMarker.MESSAGE, "Line Breakpoint: " + //$NON-NLS-1$
					resource.getName() + " [line: " + lineNumber + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				setMarker(marker);
				// The line number and DOM offset come straight from the caller. The offset should
				// be the DOM offset of the statement on that line, since routine lookup uses it.
				setBaseAttributes(marker, getModelIdentifier(), Boolean.TRUE, lineNumber, offset, getRoutineNameFromDOM());
				setConditionalAttributes(marker, false, false, null, 0);
				// A run-to-line breakpoint is an ordinary line breakpoint plus extra attributes.
				// The debug target removes it after the first suspend.
				if (isRunToLine)
				{
				    setRunToLineAttributes(marker);
				}
			}
		};
		// Creating the marker and writing all its attributes happen in one workspace runnable
		// under the resource's marker rule. Listeners never see a marker that is only partly set
		// up.
		run(getMarkerRule(resource), wr);
	}
	
	/**
	 * Updates the marker on the fly, so that any changes (perhaps to make
	 * this breakpoint movable) are updated in the ruler.
	 * 
	 * @param lineNumber - the number to change to.
	 */
	public void changeMarkerLineNumber(final int lineNumber)
	{
		final IMarker marker = getMarker();
		IWorkspaceRunnable wr = new IWorkspaceRunnable() 
		{
			public void run(IProgressMonitor monitor) throws CoreException 
            {
			    // The name falls back to an empty string when no resource is stored, as happens
			    // when the breakpoint was built from an existing marker.
			    String resourceName = "";
		        if (m_resource != null && m_resource.getName() != null)
		    	{
		     	    resourceName = m_resource.getName();
		    	}
				marker.setAttribute(IMarker.MESSAGE, "Line Breakpoint: " + //$NON-NLS-1$
						resourceName + " [line: " + lineNumber + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				// The routine name is queried again, so the ruler shows the routine that now owns
				// the stored DOM offset. This method does not change the offset itself.
				marker.setAttribute("ROUTINE_INFO", getRoutineNameFromDOM()); //$NON-NLS-1$
			}
		};
		try
		{
			// If the update fails, the message and routine info keep their old values. The caller
			// is not told.
			run(getMarkerRule(m_resource), wr);
		}
		catch (DebugException e)
		{}

	}	

	/** @see IDLBreakpoint#getOSFilePath
	 */
	public String getOSFilePath() 
	{	
		return getResource().getLocation().toOSString();
	}
	
	/** The file resource that this line marker is on. */
	protected IResource m_resource;

	/**
	 * Returns a human-readable name of this breakpoint.
	 * @return A name of this breakpoint to be shown to the user.
	 */
	public String toString() 
	{
		return getToStringResourceName() + getToStringLineNumber() + getToStringExtraInformation();
	}
	
	/**
	 * Retrieves the name of the routine this breakpoint
	 * is in based on information it contains to query the DOM.
	 * 
	 * @return the name of the routine this breakpoint is in.
	 */
	protected String getRoutineNameFromDOM()
	{
	  IResource resource = getResource(); 
	  String routineName = "";
	    
      // Only files have a compilation unit in the DOM. Any other resource gives an empty routine
      // name.
      if (resource instanceof IFile)
      {
          int offset = getDOMOffset();
        
          // A negative offset means no statement is known, so the routine name stays empty.
          if (offset >= 0)
          {
              IIDLDOMManager domManager = IDLDOMManager.getActiveManager();
              if (domManager != null)
              {
                 IIDLCompilationUnit unit = domManager.getCompilationUnit((IFile) resource);
                 if (unit != null)
                 {
                     // The element that contains the offset names the routine. For example, an
                     // offset inside a procedure body gives that procedure's name.
                     IDOMNode elementAtLine = unit.getElementAt(offset);
       	             routineName = elementAtLine.getElementName();
                 }                 	 
              }
          }
      }
    
      // This is an empty string, never null, whenever the file, offset, DOM manager or compilation
      // unit is unavailable.
      return routineName;
	}    
}
