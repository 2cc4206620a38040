package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * This class compiles and runs the IDL code in the active editor.
 * If it is a main program then we run ".go" otherwise we run
 * the procedure whose name matches the editor's title.
 **/

public class RunAction extends CompileRunAction {

  /**
   * Returns the canonical absolute form of a file name. An empty name is returned unchanged, and
   * so is any name whose canonical form cannot be resolved because of an IOException.
   */
  protected String getCanonicalName(String in_name) {
    /*
      Return the canonical version of an absolute
      file name.
     */
    if (in_name.length() == 0)
      return in_name;

    try {
      File file = new File(in_name);
      String canonical_name = file.getCanonicalFile().getAbsolutePath();
      return canonical_name;
    } catch (IOException e) {
      return in_name;
    }
  }

  public void run(IAction action) {
    super.run(action);

    if(m_editor == null)
    	return;
    
    File file = getEditorsFile(m_editor);
    if(file == null)
    	return;
    // This is always true, so the file is always compiled before the run command is queued.
    boolean needsCompile = true; 
    if ( file.canRead() ) {

      String command = null;
      
      if (needsCompile) {

        IPath path = null;
        if ( ( path = getEditorsPath(m_editor) ) == null ) {
          return;
        }
        
        String filename = getCanonicalName(path.toOSString());
        // Pick the quote character that does not appear in the file name. For example,
        // /data/it's.pro becomes .compile "/data/it's.pro".
        char quote = filename.indexOf('\'') >= 0 ? '"' : '\'';
        command = ".compile "+quote+filename+quote;
        IPS.commands().queueSilentExecuteString(command);
      }

      if (isMainProgram()) {
        command = ".go";
      }
      else {
      	// run the procedure whose name matches the editor's title
      	command = getProcedureNameFromTitle(m_editor);
      }
         
      // The command is echoed after the prompt so it shows as if typed. It is then queued with the
      // flag that updates the debug model.
      IPS.proxy().echoAfterPrompt(command);
      IPS.commands().queueSilentExecuteString(command, true);
    }
  }

	protected void setMenuText() {
		if ((m_action != null) && (m_editor != null)) {
			String procedureName = getProcedureNameFromTitle(m_editor);
			
			m_action.setText(Messages.RunAction_MenuItem
					+ (procedureName == null ? "" : " " + procedureName));
			m_action.setToolTipText(Messages.RunAction_MenuItem
					+ (procedureName == null ? "" : " " + procedureName));
			// The item text and tooltip get the title without its extension, for example "Run
			// myproc" for myproc.pro.
			m_action.setEnabled(procedureName != null);
		}
	}
	private IPath getEditorsPath( IEditorPart editorPart) {

		IEditorInput editorInput = editorPart.getEditorInput();
		return 	 editorInput != null ? IDLEditorUtilities.getEditorsAbsolutePath(editorInput) : null;

	  }
	  
	private File getEditorsFile( IEditorPart activeEditor )
	  {
	    IPath path = getEditorsPath(activeEditor);
	    return  path != null ? path.toFile() : null;
	  }
		  
	// Returns the editor's title without its file extension.
	private String getProcedureNameFromTitle(IEditorPart activeEditor) {
		String fileName = activeEditor.getTitle();
		int dot = fileName.lastIndexOf('.');
		// For example, "a.b.pro" gives "a.b", and a title with no dot is returned whole.
		return dot==-1?fileName:fileName.substring(0,dot);
	}
  
}
