/*
 * Handles the core's UI callbacks for an IDL session: opening files, recording compile errors as
 * workspace markers, modal dialogs, help topics, working-directory changes, resets and shutdown.
 * Dialogs that must return an answer run on the display thread through syncExec, while editor,
 * view and help work is posted with asyncExec. Compile-error markers are placed on the workspace
 * root and tied to a file only by their EXTERNAL_FILE_PATH attribute. handleCompileError adds
 * these markers and alertCompileFile removes the ones for a recompiled file, both in system jobs
 * under the root's marker rule.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.idldt.core.utils.StringUtils;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProblemsLabelDecorator;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.profiler.ProfilerStartAction;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.IDLViewUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.IModalDialogInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;

public class GUIHandler implements IGUIHandler 
{

  /**
   * Always confirms a reset without asking the user.
   */
  public boolean handleResetConfirm()
  {
    return true;
  }

  public boolean handleModalResponse( final IModalDialogInfo modalInfo )
  {
    // syncExec blocks until the runnable finishes, so the answer is read only after the dialog is
    // done.
    ModalResponseRunnable runnable = new ModalResponseRunnable( modalInfo );
    PlatformUI.getWorkbench().getDisplay().syncExec( runnable );
    return runnable.getAnswer();
  }

  /**
   * Guards the one-time retry in handleOpenFile. It is set while a lowercase .EDIT is pending, so
   * the next call opens the path even if it is still missing. It is cleared on every open, so each
   * later file gets its own retry.
   */
  private boolean   triedLowerCaseName = false;
  
  public void handleOpenFile( final String nativeFilePath )
  {
    String fullPath = nativeFilePath;

    IFileStore fs = EFS.getLocalFileSystem().getStore(new Path(fullPath));
    
    IFileInfo info = fs.fetchInfo();
    
    // For a missing file, only the name, not the folder, is lowercased and sent as a silent .EDIT
    // command, and this call returns without opening anything.
    if(!info.exists() && !triedLowerCaseName)
    {
      //try again with .edit lowercasename
      
      triedLowerCaseName = true;
      
      String fileName = info.getName().toLowerCase();
      String cmd = ".EDIT " + fileName; //$NON-NLS-1$
      IPS.commands().queueSilentExecuteString(cmd);
      return;
    }
    
    triedLowerCaseName = false;
    
    // The editor is opened on the display thread using the path exactly as it was passed in.
    PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
      
      public void run()
      {
        IDLEditorUtilities.openNativeFileInEditor(nativeFilePath);        
      }
    });
  }

  
  @SuppressWarnings("unchecked")
  public void handleCompileError(ICompilerError error)
  {
    CompileErrorContext ctx = error.getContext();
    String nfp = ctx.getNativeFilePath();

    @SuppressWarnings("rawtypes")
	Map<String,Object> attributes = new HashMap();

    // Markers go on the workspace root, not on a file resource; the attributes below are all that
    // identify the file.
    final IResource root = ResourcesPlugin.getWorkspace().getRoot();
    
    attributes.put( "EXTERNAL_FILE_PATH", nfp ); //$NON-NLS-1$
    
    // Set the local file path and name
    IPath path = new Path(nfp);
    // Example: for /data/proj/foo.pro, the folder is /data/proj and the name is foo.pro.
    String folder = path.removeLastSegments(1).removeTrailingSeparator().toString();
    attributes.put( "org.eclipse.ui.views.markers.path", folder ); //$NON-NLS-1$
    attributes.put( "org.eclipse.ui.views.markers.name", path.lastSegment() ); //$NON-NLS-1$
    
    attributes.put( IMarker.MESSAGE, error.getErrorMessage() );
    attributes.put( IMarker.SEVERITY, new Integer( IMarker.SEVERITY_ERROR ) );
    attributes.put( IMarker.PRIORITY, new Integer( IMarker.PRIORITY_HIGH ) );

    // Determine where the marker will go
    int line = ctx.getLineNumber();
    // Without a positive line number, the marker carries no line or character range.
    if ( line > 0 )
    {
      attributes.put( IMarker.LINE_NUMBER, new Integer( line ) );
      
      int charStart = ctx.getCharNumber();
      // A negative character number leaves only the line attribute.
      if ( charStart >= 0 )
      { 
        int offset = ProEditorUtilities.getOffsetAtLine( nfp, line - 1 );
        // The character number is made absolute by adding the line's offset minus one. For
        // example, a line offset of 100 and a character number of 5 give a charStart of 104 and a
        // charEnd of 106.
        charStart += ( offset - 1 );
        
        int count = ProEditorUtilities.getCharCount( nfp );
        
        int charEnd = charStart + 2;
        // charEnd is clamped to the file's character count. If that leaves charStart at or past
        // charEnd, charStart becomes charEnd - 1, so the range still spans one character.
        if ( charEnd > count )
          charEnd = count;

        if ( charStart >= charEnd )
          charStart = charEnd - 1;
        
        attributes.put( IMarker.CHAR_START, new Integer( charStart ) );
        attributes.put( IMarker.CHAR_END, new Integer( charEnd ) );
      }
    }

    // The marker is created later in a background job, which applies the prepared map in a single
    // setAttributes call.
    WorkspaceJob job = new WorkspaceJob( "Add compile error marker" ) {
        public IStatus runInWorkspace( IProgressMonitor monitor ) throws CoreException {
            IMarker marker = root.createMarker( "com.cyroro.idldt.ui.marker.IDLCompileErrorMarker" ); //$NON-NLS-1$
            marker.setAttributes( attributes );
            return Status.OK_STATUS;
        }
    };
    
    // The marker rule on the root serializes this job with other marker changes on the root, such
    // as the deletions in alertCompileFile.
    ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule( root ); 
    // System jobs are not shown in the progress UI.
    job.setSystem( true );
    job.setRule( rule );
    job.schedule();
    
    
    PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
        public void run() 
        {
          IDLViewUtilities.highlightView( IPageLayout.ID_PROBLEM_VIEW, true );     
        }});
    
    ProblemsLabelDecorator.update();
  }
  
  
@SuppressWarnings("unchecked")
public void alertCompileFile(String filePath)
  {
	  final IResource root= ResourcesPlugin.getWorkspace().getRoot();
	  if (root!=null){
		  WorkspaceJob job = new WorkspaceJob("Delete errors for newly compiled file"){
			  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		  		  // Finds only markers of exactly this type sitting on the root itself (subtypes
		  		  // excluded, depth zero), which is where handleCompileError puts them.
		  		  IMarker[] errors = root.findMarkers("com.cyroro.idldt.ui.marker.IDLCompileErrorMarker",false,IResource.DEPTH_ZERO); //$NON-NLS-1$
				  boolean hadError=false;
				  for (int i = 0; i<errors.length;i++){
					  IMarker curr = errors[i];
					  String path = curr.getAttribute("EXTERNAL_FILE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
					  // Paths are compared with equalsWindowsIgnoreCase, and every matching marker
					  // is deleted, not just the first.
					  if (StringUtils.equalsWindowsIgnoreCase(path,filePath)){ 
						  curr.delete();
						  hadError=true;
					  }
				  }
				  // The decorators are refreshed only when at least one marker was removed.
				  if (hadError){
					  ProblemsLabelDecorator.update();
				  }
				  return Status.OK_STATUS;
			  }			  
		  };
		  ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule( root ); 
		  job.setSystem( true);
		  job.setRule(rule);
		  job.schedule();
	  }
  }
  
  /**
   * Exits the IDE directly, without showing a dialog.
   */
  public void handleDeathHint()
  {
    IDLDTCorePlugin.performIDEExit();
  }
    
  public void handleIDLProcessGone() 
  {
    // Unless the fatal dialog is suppressed, an information-only message with no question and no
    // cancel is shown first. The IDE exits in both cases.
    if ( ! UIPlugin.isSuppressFatalDialogSet() )
    {
      IModalDialogInfo info = new IModalDialogInfo() {
        public String getMessage() 
        {
          return Messages.IDLProcessGoneText;
        }

        public String getTitle() 
        {
          return Messages.IDLProcessGoneTitle;
        }

        public int getSeverity() 
        {
          return 2;
        }

        public boolean isQuestion() 
        {
          return false;
        }
        
        public boolean hasCancel()
        {
          return false;
        }
      };
      ModalResponseRunnable runnable = new ModalResponseRunnable( info );
      PlatformUI.getWorkbench().getDisplay().syncExec( runnable );
    }

    IDLDTCorePlugin.performIDEExit();
  }
  

  public void handleHelpTopic(final String topic)
  {
	    // The topic is shown asynchronously, so this method returns before the help opens.
	    PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
	        public void run() 
	        {	
	        	IDLHelpUtilities.helpTopic( topic );
	        }});
  }


	/**
	 * Passes the new directory to the open-file dialog, the editor's filter path and the console
	 * status bar.
	 */
	public void handleWorkingDirChanged(String newDir) {
		OpenLocalFileAction.setFilterPath(newDir);
		ProEditor.setFilterPath(newDir);
		
		IDLConsoleViewer.updateStatusBarWorkingDirectory(newDir);
		
	}


	  /**
	   * Resets are forwarded only to the profiler.
	   */
	  public void handleReset()
	  {
	    ProfilerStartAction.handleReset();
	  }
	
}
