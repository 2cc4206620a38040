/*
 * A one-page wizard. The page collects the project name and location, and performFinish passes
 * them to IDLProjectNature.createIDLProject.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.internal.ui.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The new IDL project wizard: creates a project with the IDL nature and builder, added to the
 * IDL path.
 */
public class NewProjectWizard extends Wizard implements INewWizard
{
	private NewProjectWizardPage page;

	public NewProjectWizard()
	{
		setWindowTitle(Messages.NewProjWiz_Title);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	public void addPages()
	{
		// The page is created here, so performFinish relies on addPages having run first.
		page = new NewProjectWizardPage();
		addPage(page);
	}

	public boolean performFinish()
	{
		IProject project = IDLProjectNature.createIDLProject(page.getProjectName(), page.getLocationPath(), true);
		// A null project means creation failed. The nature's own message is shown if it has one,
		// else a generic one, and returning false keeps the wizard open so the user can change the
		// input.
		if (project == null)
		{
			String error = IDLProjectNature.getProjectCreationErrorMessage();
			page.setErrorMessage((error != null && error.length() > 0) ? error : Messages.NewProjWiz_MsgError);
			return false;
		}
		return true;
	}
}
