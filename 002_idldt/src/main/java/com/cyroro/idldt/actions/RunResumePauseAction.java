/*
 * A single toolbar button that runs, resumes or pauses IDL code, with its mode kept in m_state.
 * The mode comes from the IDL debug target in queryDebugTarget, which runs when the debug context
 * changes or the server becomes ready, and the button's appearance is then updated on the UI
 * thread. In run mode the active ProEditor's file is compiled with ".compile", then either ".go"
 * or a procedure named after the editor title is queued. Selection events track the active
 * ProEditor, and in run mode the button is enabled only when one is present and the server is
 * ready.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.ToolBarImageMgr;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class RunResumePauseAction extends Action implements IDebugContextListener,ServerReadyListener,ISelectionListener {

  /**
   * The three button modes. STATE_RUN is the default until a debug target reports that it can
   * suspend or resume.
   */
  public enum BUTTON_STATE {STATE_RUN,STATE_RESUME,STATE_PAUSE};
  
  private WorkbenchWindow m_window;
  protected IEditorPart m_editor;
  protected BUTTON_STATE m_state = BUTTON_STATE.STATE_RUN;
  /**
   * Set only in serverReady and never cleared, so once the server is ready, run-mode enablement
   * depends only on m_editor.
   */
  protected boolean m_serverReady = false;
  
  public RunResumePauseAction() {
    super("");
    setId("com.cyroro.idldt.toolbar.RunPauseResume");
    setEnabled(false);
    init();
    synchronized (this) {
      // Either branch reaches serverReady, directly if the proxy is already initialized or later
      // through the listener, so the button's state is computed in both cases.
      if ( IPS.proxy().isInitialized() )
        serverReady();
      else
        IPS.proxy().addServerReadyListener(this);
    }
  }
  
  public void init() {   
    IWorkbench wb = UIPlugin.getDefault().getWorkbench();
    m_window = (WorkbenchWindow)wb.getActiveWorkbenchWindow();

    // With no active window no listeners are registered, and doSetActiveEditor then returns at
    // once, so m_editor stays null and the run mode stays disabled.
    if (m_window == null)
      return;

    IDebugContextService fContextService =
      DebugUITools.getDebugContextManager().getContextService(m_window);
    fContextService.addPostDebugContextListener(this);
    m_window.getSelectionService().addSelectionListener(this);
  }
  
  public void dispose() {
    if (m_window == null)
      return;
    
    IDebugContextService fContextService =
    DebugUITools.getDebugContextManager().getContextService(m_window);
    fContextService.removePostDebugContextListener(this);
    m_window.getSelectionService().removeSelectionListener(this);
  }
  
  private void doSetActiveEditor() {
    
    if (m_window == null)
      return;
    
    IWorkbenchPage activePage = m_window.getActivePage();
    IEditorPart activeEditor = activePage != null ?
                               activePage.getActiveEditor() : null;

    // Any other kind of editor, or no editor, clears m_editor, which disables run mode and makes
    // doRun return.
    if ( ! (activeEditor instanceof ProEditor) ) {
      m_editor = null;
      return;
    }
    
    if ( activeEditor != m_editor ) {
      m_editor = activeEditor;
    }
  }
    
  public void run() {
    doSetActiveEditor();
    if ( m_state == BUTTON_STATE.STATE_RUN ) {
      
      // ensureSaved is called before doRun because doRun compiles the file from its path on disk,
      // not from the editor buffer.
      if ( m_editor instanceof ProEditor ) {
        ((ProEditor)m_editor).ensureSaved();
      }
      doRun();
    }
    else if ( m_state == BUTTON_STATE.STATE_RESUME ) {
      // Resume and pause requests run on a new thread, so run() returns to its caller without
      // waiting for them.
      Thread t =
        new Thread(new IDLPauseResumeRequestRunnable(IDLPauseResumeRequestRunnable.PauseResumeEnum.RESUME_REQUEST));
      t.start();
    }
    else {
      Thread t =
        new Thread(new IDLPauseResumeRequestRunnable(IDLPauseResumeRequestRunnable.PauseResumeEnum.PAUSE_REQUEST));
      t.start();
    }
  }
  
  private void doRun() {

    if (m_editor == null)
      return;

    File file = getEditorsFile(m_editor);

    if (file == null)
      return;

    // needsCompile is always true, so a ".compile" is queued before every run.
    boolean needsCompile = true;
    if ( file.canRead() ) {

      String command = null;

      if (needsCompile) {

        IPath path = null;

        if ( ( path = getEditorsPath(m_editor) ) == null ) {
          return;
        }

        String filename = getCanonicalName(path.toOSString());
        // The path is wrapped in double quotes if it contains a single quote, otherwise in single
        // quotes, e.g. /tmp/it's.pro becomes .compile "/tmp/it's.pro".
        char quote = filename.indexOf('\'') >= 0 ? '"' : '\'';
        command = ".compile "+quote+filename+quote;
        IPS.commands().queueSilentExecuteString(command);
      }

      // Non-main files are run by name, e.g. a title of plot.pro queues the command plot.
      if (isMainProgram()) {
        command = ".go";
      }
      else {
        // run the procedure whose name matches the editor's title
        command = getProcedureNameFromTitle(m_editor);
      }

      IPS.proxy().echoAfterPrompt(command);
      IPS.commands().queueSilentExecuteString(command,true);
    }
  }
  
  // Returns the editor's title without its file extension.
  private String getProcedureNameFromTitle(IEditorPart activeEditor) {
    String fileName = activeEditor.getTitle();
    // Only the last dot is cut, e.g. "a.b.pro" gives "a.b", and a title with no dot is returned
    // unchanged.
    int dot = fileName.lastIndexOf('.');
    return dot==-1?fileName:fileName.substring(0,dot);
  }

  private boolean isMainProgram()
  {
    IEditorInput input = m_editor.getEditorInput();
    IIDLCompilationUnit cu =
      IDLEditorUtilities.getEditorsCompilationUnit(input);

    // If the editor input has no compilation unit, the editor text is parsed temporarily. If
    // neither gives one, the file is treated as not a main program.
    if ( cu == null ) {
      String contents = ProEditorUtilities.getEditorsText(m_editor);
      if ( contents != null ) {
        cu = IDLDOMManager.temporaryParseString(contents);
      }
    }
    
    if ( cu != null && cu.hasMainProg() ) {
      return true;
    }
    else {
      return false;
    }
  }

  private File getEditorsFile( IEditorPart activeEditor )
  {
    IPath path = getEditorsPath(activeEditor);
    return  path != null ? path.toFile() : null;
  }
  
  private IPath getEditorsPath( IEditorPart editorPart)
  {
    IEditorInput editorInput = editorPart.getEditorInput();
    return   editorInput != null ? IDLEditorUtilities.getEditorsAbsolutePath(editorInput) : null;
  }
  
  /**
   * Return the canonical version of an absolute file name.
   * @param in_name The file name. If it is empty or cannot be resolved
   *          the same name is returned.
   * @return The name's canonical name.
   */
  protected String getCanonicalName( String in_name )
  {
    if (in_name.length() == 0) return in_name;

    try
    {
      File file = new File(in_name);

      // getCanonicalFile resolves "." and ".." segments and symbolic links, so the same file
      // always gets the same ".compile" path.
      String canonical_name = file.getCanonicalFile().getAbsolutePath();

      return canonical_name;
    }
    catch (IOException e)
    {
      return in_name;
    }
  }
  
  public void queryDebugTarget() {
    try {
      IDLDebugTarget debugTarget = IPS.proxy().getDebugTarget();
      // canSuspend is checked first, so a target that can both suspend and resume shows pause.
      if ( debugTarget.canSuspend() )
        m_state = BUTTON_STATE.STATE_PAUSE;
      else if ( debugTarget.canResume() )
        m_state = BUTTON_STATE.STATE_RESUME;
      else
        m_state = BUTTON_STATE.STATE_RUN;
      
      // Posted with asyncExec because updateButtonAppearance needs the UI thread and this method
      // can be called from listener callbacks. If getting or querying the target throws, m_state
      // is left as it was and no update is posted.
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
        
        @Override
        public void run() {
          updateButtonAppearance();          
        }
      });
    }
    catch (Exception e) {
    }
  }
  
  /* requires the UI thread */
  void updateButtonAppearance() {
    switch ( m_state ) {
      case STATE_RESUME:
        ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_RESUME);
        this.setEnabled(true);
        break;
        
      case STATE_PAUSE:
        ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_PAUSE);
        this.setEnabled(true);
        break;
        
      default:
        ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_RUN);
        // In the run state, the button is enabled only while a ProEditor is active and the server is ready.
        this.setEnabled(m_serverReady && (m_editor != null));
    }
  }

  @Override
  public void debugContextChanged(DebugContextEvent event) {
    queryDebugTarget();
  }
  
  
  public void serverReady() {
    m_serverReady = true;
    queryDebugTarget();
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      
      @Override
      public void run() {
        // Both arguments are ignored by selectionChanged, which only re-reads the active editor
        // here on the UI thread.
        selectionChanged(null,null);
      }
    });
  }

  @Override
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    doSetActiveEditor();
    boolean isEnabled = (m_editor != null);
    // Returns early when editor presence already matches enablement, e.g. closing the editor while
    // the button is enabled gives false against true, so the code goes on to disable it.
    if ( isEnabled == this.isEnabled() )
      return;
    this.setEnabled(m_serverReady && (m_editor != null));
    ToolBarImageMgr.setRunResumePauseImageEnabled(this.isEnabled());
    updateButtonAppearance();
  }
}
