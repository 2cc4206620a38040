/*
 * Starts in-place renaming of a single selected IDL variable in the view's tree. update enables
 * the action only when exactly one element is selected and that element is an IRenameVariable that
 * supports rename. run takes that element, and doActionPerformed marks it as renaming, asks the
 * viewer to edit its first column, and clears the mark afterwards. fEditing stops a second run
 * from starting while one is still inside performEdit.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IRenameVariable;
import com.cyroro.idldt.ui.Messages;

import java.util.Iterator;

import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Action that renames a IDL variable.
 *
 * 
 */
public class RenameVariableAction extends SelectionProviderAction {
	
	/**
	 * variable associated with action
	 */
	protected IDLVariable fVariable;
	
	private IDLVariablesView fView;
	
	/**
	 * Guards against re-entry during performEdit and is reset once the edit call returns.
	 */
	private boolean fEditing = false;
	
  public RenameVariableAction(IDLVariablesView view) {
  	super(view.getViewer(), Messages.IDLVariableView_RenameVariableMenuText);
  	setDescription(Messages.IDLVariableView_RenameVariableToolTip);
  	setImageDescriptor(null);
  	setHoverImageDescriptor(null);
  	setDisabledImageDescriptor(null);  
  	fView = view;
  }
  /**
   * Starts renaming the given variable unless an edit is already in progress
   */
  protected void doActionPerformed(IDLVariable variable) {
  	if(fEditing){
  		return;
  	}
  	fEditing = true;
  	fVariable = variable;
  	performEdit();
  	fEditing = false;
  }
  
  /**
   * Performs editing on the selected variable
   * @return true
   */
  private boolean performEdit(){
  	TreeModelViewer v = (TreeModelViewer)fView.getViewer();
  	// The renaming flag is set only for the duration of the editElement call.
  	fVariable.setRenaming(true);
  	v.editElement(fVariable, 0);
  	fVariable.setRenaming(false);
  	return true;
  }
  protected void update(IStructuredSelection sel){
  	Iterator<?> iter = sel.iterator();
    if (iter.hasNext()) {
      Object object = iter.next();
      if (object instanceof IRenameVariable) {
      	IRenameVariable varMod = (IRenameVariable)object;
        if (!varMod.supportsRename()) {
          setEnabled(false);
          return;
        }
      	// A second selected element disables the action, since only one variable is renamed at a
      	// time.
      	setEnabled(!iter.hasNext());
        return;
      }
    }
    setEnabled(false);
  }
  @Override
  public void run() {
    Iterator<?> iterator = getStructuredSelection().iterator();
    // Relies on update having enabled the action only for a single selection, so next yields that
    // one variable.
    doActionPerformed((IDLVariable)iterator.next());
  }
  @Override
  public void selectionChanged(IStructuredSelection sel) {
    update(sel);
  }

}
