/*
 * Deletes the selected variables of an IDLVariablesView after the user confirms. Selection changes
 * call update, which enables or disables the action from the first selected element. run passes
 * the whole selection to doActionPerformed, which keeps in fVariables only the variables that can
 * be renamed or deleted and then hands off to doDelete. doDelete shows one confirmation dialog
 * naming those variables, built by list, and calls deleteVariable on each one only if the user
 * agrees.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IDeleteVariable;
import com.cyroro.idldt.ui.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The action that removes a variable from the Variables View
 */
public class DeleteVariableAction extends SelectionProviderAction {
	/**
	 * IDLVariable(s) associated with action
	 */
	protected List<IDLVariable> fVariables = new ArrayList<>();
	
	/**
	 * View whose site supplies the shell for the confirmation dialog.
	 */
	private IDLVariablesView fView;
		
  public DeleteVariableAction(IDLVariablesView view) {
  	super(view.getViewer(),Messages.IDLVariableView_DeleteVariableMenuText);
  	ImageDescriptor deleteImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui","icons/delete.gif"); //$NON-NLS-1$ //$NON-NLS-2$
  	ImageDescriptor deleteImageDisabled = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.ui","icons/delete_disabled.gif"); //$NON-NLS-1$ //$NON-NLS-2$
  	setDescription(Messages.IDLVariableView_DeleteVariableToolTip);
  	setImageDescriptor(deleteImage);
  	setHoverImageDescriptor(deleteImage);
  	setDisabledImageDescriptor(deleteImageDisabled);  
  	fView = view;
  }
  /**
   * Collects the deletable variables of the selection and asks the user to confirm their deletion
   */
	protected void doActionPerformed(Iterator<?> variables) {
    // Cleared first so that variables collected by an earlier run are not deleted again.
    fVariables.clear();
    Shell shell = fView.getViewSite().getShell();
    while (variables.hasNext()) {
    	IDLVariable v = (IDLVariable)variables.next();
    	// Variables that refuse deletion are dropped without notice; if none remain, the dialog
    	// still opens, with an empty name list.
    	if (v.canBeRenamedOrDeleted()) { 
    		fVariables.add(v);
    	}
    }
    doDelete(shell);
  }
  private void doDelete(Shell shell) {
  	// query user delete 
  	boolean doit = 
  		MessageDialog.openConfirm(
  				shell, 
  				Messages.IDLVariableView_DeleteVariableConfirmTitle, 
  				Messages.bind(Messages.IDLVariableView_DeleteVariableConfirmMessage, DeleteVariableAction.list(fVariables)));
  	if (doit) {
  		for(IDLVariable v:fVariables){
  			v.deleteVariable();
  		}
  	}
 }
 /**
  * Joins the names with ", " and trims the trailing separator; for names a and b the builder holds
  * "a, b, " and deleting the last two characters yields "a, b". An empty list returns before the
  * trim, which would otherwise delete from index -2.
  */
 static public String list(java.util.List<IDLVariable> vars) {
 	if (vars.isEmpty()) return "";//$NON-NLS-1$
 	StringBuilder sb = new StringBuilder();
 	for(IDLVariable v:vars){
 		sb.append(v.getName() +", ");
 	}
 	sb.delete(sb.length()-2, sb.length());
 	return sb.toString();
 }
  /**
   * Only the first selected element decides. An IDeleteVariable that does not support delete
   * disables the action, any other first element enables it, and an empty selection disables it.
   */
  protected void update(IStructuredSelection sel){
  	Iterator<?> iter = sel.iterator();
    if (iter.hasNext()) {
      Object object = iter.next();
      if (object instanceof IDeleteVariable) {
      	IDeleteVariable varMod = (IDeleteVariable)object;
        if (!varMod.supportsDelete()) {
          setEnabled(false);
          return;
        }
      }
      setEnabled(true);
      return;
    }
    setEnabled(false);
  }
  @Override
  public void run() {
    // The full selection is passed, not just the first element, so every selected variable is
    // considered for deletion together.
    Iterator<?> iterator = getStructuredSelection().iterator();
    doActionPerformed(iterator);
  }
  @Override
  public void selectionChanged(IStructuredSelection sel) {
    update(sel);
  }
}
