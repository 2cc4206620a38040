package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.part.FileEditorInput;

public class RunIDLProjectAction implements IWorkbenchWindowActionDelegate,IPropertyListener {

  /**
   * This is a temporary IDL variable used while running. It holds the current directory until the
   * value is copied into !IDLDT_TEMPDIR, and then it is deleted.
   */
  protected static final String SAVE_DIR_VAR_NAME = "_IDLDT$_RUN$_CURRENT_DIR";
  
  private IWorkbenchWindow m_window;
  private IStructuredSelection m_selection;
  
  protected ProEditor m_editor;
  protected IAction m_action;

  /**
   * This job does nothing and reports OK when there is no project or the project has no non-blank
   * run command.
   */
  private class RunIDLProjectJob extends Job {
    
    IProject m_project;
    
    public RunIDLProjectJob(String name,IProject project) {
      super(name);
      m_project = project;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      if ( m_project == null )
        return Status.OK_STATUS;
      
      String command = getRunCommand(m_project);
      if ( command == null )
        return Status.OK_STATUS;
      
      preRunLogic(m_project);
      executeRunCommand(m_project,command);

      return Status.OK_STATUS;
    }   
  }

  /**
   * A CoreException from the build is returned as the job's status, otherwise OK is returned. The
   * result is therefore always set, which ends the polling loop in preRunLogic.
   */
  private class BuildIDLProjectJob extends Job {
    
    protected IProject m_project;
    
    public BuildIDLProjectJob(String name, IProject project) {
      super(name);
      m_project = project;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      try {
        m_project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
      }
      catch (CoreException e) {
        return e.getStatus();
      }
      
      return org.eclipse.core.runtime.Status.OK_STATUS;
    }
    
  }
  
  public void dispose() {
  }

  /**
   * The enablement set here is only provisional. setMenuTextAndActionEnablement runs last and
   * decides the final state from the selected project's run command.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    m_selection = null;
    m_action = action;
    
    if ( selection instanceof IStructuredSelection ) {
      IStructuredSelection ss = (IStructuredSelection)selection;
      m_selection = ss;
      action.setEnabled(true);
    }
    else {
      action.setEnabled(false);
    }

    doSetActiveEditor();
    setMenuTextAndActionEnablement(action);
  }
  
  /**
   * A CoreException while reading the nature is treated as false.
   */
  protected boolean isRunBeginsWithReset(IProject project) {
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      return nature.getIDLProjectProperties().isRunBeginsWithReset();
    } catch (CoreException e) {
      return false;
    }
  }
  
  protected boolean isBuildInSeparateProcess(IProject project) {
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      return nature.getIDLProjectProperties().isBuildInSeparateSession();
    } catch (CoreException e) {
      return false;
    }
  }
  
  protected boolean getRunBeginsWithBuild(IProject project) {
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      return nature.getIDLProjectProperties().getRunBeginsWithBuild();
    } catch (CoreException e) {
      return false;
    }
  }
  
  /**
   * A run command that is blank or only whitespace is returned as null. A null here disables the
   * action and makes the run job skip.
   */
  protected String getRunCommand(IProject project) {
    String runCommand = null;
    
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      if ( nature == null )
        return null;
      runCommand = nature.getIDLProjectProperties().getRunCommand();
      if ( runCommand != null ) {
        runCommand = runCommand.trim();
        if ( runCommand.length() == 0 )
          runCommand = null;
      }
    } catch (CoreException e) {
    }
    
    return runCommand;
  }
  
  public void run(IAction action) {
    IProject project = getSelectedProject();
    // The project may be null. The job checks for that before doing anything.
    RunIDLProjectJob job = new RunIDLProjectJob(Messages.RunIDLProjectAction_RunProject,project);
    job.schedule();
  }

  // executes the pre-run logic.  can include doing a build and
  // issuing a reset if the build is in a separate process
  protected void preRunLogic(IProject project) {
    
    // build project before running if required
    boolean run_begins_build = getRunBeginsWithBuild(project);
    if ( run_begins_build ) {
      final String nameStr = Messages.RunIDLProjectAction_BuildProject+project.getName();
      Job job = new BuildIDLProjectJob(nameStr,project);
      job.schedule();
      try {
        // Poll every 100 ms until the build job has a result. This ensures the build finishes
        // before the reset, restore or run commands are queued. An interrupt ends the wait early.
        while(job.getResult() == null) {
          Thread.sleep(100);
        }
      } catch (InterruptedException e) {
      }
      
      
      // if the build is in a separate process and if we are resetting,
      // then reset before running
      boolean build_in_separate_process = isBuildInSeparateProcess(project);
      // On the build path, the session is reset only when the build ran in a separate session.
      if ( build_in_separate_process ) {
        boolean reset = isRunBeginsWithReset(project);
        if ( reset ) {
          executeAndWaitForFinish(".RESET_SESSION",true);
          writeToConsole(Messages.RunIDLProjectAction_IssuedCommandReset);
        }
      }

      // if the build creates a restore file, run a restore command before running
      boolean build_creates_restore = getBuildCreatesSaveFile(project);
      if ( build_creates_restore ) {
        // if we created a .sav file during the build, then we 
        // need to issue a restore to get it into the 'main'
        // IDL process for the running of the scripts
        String filename = getSaveFileName(project);
        // escape any single quotes in the filename
        filename = filename.replaceAll("'", "''");
        // Single quotes are doubled so the name stays inside one IDL string literal. For example,
        // it's.sav becomes 'it''s.sav'.
        String command = "RESTORE, '"+filename+"'";
        executeAndWaitForFinish(command);
      }
    }
    else {
      // reset the session before running if required
      boolean reset = isRunBeginsWithReset(project);
      if ( reset ) {
        // tell it to update the debug model
        executeAndWaitForFinish(".RESET_SESSION",true);
        writeToConsole(Messages.RunIDLProjectAction_IssuedCommandReset);
      }
    }
  }
  
  // gets the filename that the save file will be written to
  protected String getSaveFileName(IProject project) {
    String fname = null;
    
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      fname = nature.getIDLProjectProperties().getSaveFileOutputPath();
    }
    catch (CoreException e) {
    }
    
    return fname;
  }
  
  // returns true if the build creates a new save(restore) file
  protected boolean getBuildCreatesSaveFile(IProject project) {
    boolean result = false;
    
    try {
      IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
      result = nature.getIDLProjectProperties().isCreateSaveFile();
    } catch (CoreException e) {
    }
    
    return result;
  }
  
  // queues the given command on the main IDL process, flagged to wait
  // for it to finish
  public static void executeAndWaitForFinish(String s) {
    executeAndWaitForFinish(s,false);
  }
  
  // queues the given command on the main IDL process, flagged to wait
  // for it to finish
  public static void executeAndWaitForFinish(String s,boolean updateDebugModel) {
    SilentExecuteString cmd = new SilentExecuteString(s,updateDebugModel,true);
    IPS.commands().queueCommand(cmd);
  }
  
  /**
   * These commands are queued in order, and the order matters. RETALL returns to the main level
   * first. The current directory is then saved into !IDLDT_TEMPDIR before changing to the project
   * directory. Once the run command has been queued, the final CD goes back through that saved
   * value.
   */
  protected void executeRunCommand(IProject project,String run_command) {
    String command = null;

    // issue a retall
    command = "RETALL";
    IPS.commands().queueSilentExecuteString(command);
    
    // cache the current directory before CDing
    command = "CD, CURRENT="+SAVE_DIR_VAR_NAME;
    IPS.commands().queueSilentExecuteString(command);
    
    // activate the TEMPDIR variable and cache the value
    command = "DEFSYSV, '!IDLDT_TEMPDIR', ''";
    // The system variable is defined before it is assigned to, so the assignment below has
    // something to write into.
    IPS.commands().queueSilentExecuteString(command);
    command = "!IDLDT_TEMPDIR="+SAVE_DIR_VAR_NAME;
    IPS.commands().queueSilentExecuteString(command);
    command = "DELVAR,"+SAVE_DIR_VAR_NAME;
    IPS.commands().queueSilentExecuteString(command);

    // cd to project directory
    IPath path = project.getLocation();
    String projectDir = path.toOSString();
    // escape any single quotes in the filename
    projectDir = projectDir.replaceAll("'", "''");
    command = "CD, '"+projectDir+"'";
    IPS.commands().queueSilentExecuteString(command);

    // run the run_command specified in the properties
    // and update the debug model
    IPS.commands().queueSilentExecuteString(run_command,true);
    
    // restore original directory
    command = "CD, !IDLDT_TEMPDIR";
    IPS.commands().queueSilentExecuteString(command);
    
  }

  public void init(IWorkbenchWindow window) {
    m_window = window;
  }

  /**
   * A project is returned only for a single selected IProject that has the IDL nature. Selecting
   * several items, or a single item that is not such a project, gives null. With no selection, the
   * project of the active editor's workspace file is used instead, without checking its nature.
   */
  protected IProject getSelectedProject() {
    IProject result = null;
    try {
      if ( m_selection != null && ! m_selection.isEmpty() ) {

        // only get run commands for the project when only one item is selected

        if ( m_selection.size() > 1 ) {
          return null;
        }

        Iterator<Object> iterator = m_selection.iterator();

        if ( iterator.hasNext() ) {
          Object item = iterator.next();

          if ( item instanceof IProject ) {
            IProject project = (IProject)item;
            IDLProjectNature nature = (IDLProjectNature)project.getNature("com.cyroro.idldt.core.IDLNature");
            if ( nature != null )
              result = project;
          }
        }
      }
      else {
        // if no items are selected, try to use the active 
        // editor to get the selected project
        if ( m_editor != null ) {
          if ( m_editor.getEditorInput() instanceof FileEditorInput ) {
            IFile file = ((FileEditorInput)m_editor.getEditorInput()).getFile();
            result = file.getProject();
          }
        }
      }
    } catch (CoreException e) {
    }
    
    return result;
  }
  
  protected void setMenuTextAndActionEnablement(IAction action) {
    IProject project = getSelectedProject();
    
    // The project name is appended only when a project was found.
    action.setText(Messages.RunIDLProjectAction_RunProject + (project == null ? "" : " " + project.getName()));
    
    String runCommand = null;
    if ( project != null ) {
      runCommand = getRunCommand(project);
    }
    
    // The action is enabled only when a project is found and it has a non-blank run command.
    action.setEnabled(runCommand != null);
  }

  /**
   * This keeps the property listener attached only to the current ProEditor. When the active
   * editor changes or is not a ProEditor, the listener is removed from the old editor, so title
   * events come from one editor only.
   */
  private void doSetActiveEditor() {
    
    if (m_window == null){
      m_editor = null;
      return;
    }
    
    IWorkbenchPage activePage = m_window.getActivePage();
    IEditorPart activeEditor = activePage != null ?
                               activePage.getActiveEditor() : null;

    if ( ! (activeEditor instanceof ProEditor) ) {
      if ( m_editor != null )
        m_editor.removePropertyListener(this);
      m_editor = null;
      return;
    }
    
    if ( activeEditor != m_editor ) {
      if (m_editor != null)
        m_editor.removePropertyListener(this);
      m_editor = (ProEditor)activeEditor;
      m_editor.addPropertyListener(this);
    }
  }
  
  public void propertyChanged(Object source, int propId) {
    // A title change can change the project taken from the editor, so the text and enablement are
    // recomputed.
    if ( propId == ProEditor.PROP_TITLE ) {
      setMenuTextAndActionEnablement(m_action);
    }    
  }
  
  protected void writeToConsole(String consoleOutput) {

    String newline = System.getProperty("line.separator");
    IPS.proxy().getLogWindowHandler().idlOutput(0,consoleOutput+newline);
  }
  
  
}
