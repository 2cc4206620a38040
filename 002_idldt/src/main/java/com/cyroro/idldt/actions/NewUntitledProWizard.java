package com.cyroro.idldt.actions;

import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Opens a new untitled .pro file in the pro editor; the file gets its name when it is first saved.
 */
public class NewUntitledProWizard extends Wizard implements INewWizard {
	private IWorkbench m_workbench;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		m_workbench = workbench;
		setWindowTitle(Messages.NewUntitledProWizard_Title);
	}

	/**
	 * The wizard has no pages: finishing opens the editor at once.
	 */
	public boolean canFinish() {
		return true;
	}

	public boolean performFinish() {
		IWorkbenchPage page = m_workbench.getActiveWorkbenchWindow().getActivePage();
		if (page == null)
			return false;
		try {
			page.openEditor(new NonExistentProEditorInput(), UIPlugin.ID_PRO_EDITOR);
			return true;
		} catch (PartInitException e) {
			UIPlugin.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}
}
