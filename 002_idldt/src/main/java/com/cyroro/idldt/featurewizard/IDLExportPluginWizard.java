/*
 * Runs a one-page export wizard. init finds the IDL project behind the selection and its feature
 * properties, and the page collects an output directory. performFinish saves that directory into
 * the properties, then builds the update site in a forked, cancelable operation. The page stays
 * incomplete, which keeps Finish disabled, while there is no IDL project or the directory is
 * invalid. After the build, a warning lists referenced projects that were left out, and a failure
 * is reported from the builder's stored exception.
 */
package com.cyroro.idldt.featurewizard;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.project.NewProjectWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Exports the selected IDL project, with the IDL projects it references, as an Eclipse feature
 * and its plug-ins in an update site. The feature properties are the project's
 * IDLProjectPluginProperties; page 1 asks for the output location, which is stored with them.
 */
public class IDLExportPluginWizard extends Wizard implements IExportWizard {
	/**
	 * Set from the first selected resource; both the builder's constructor and createUpdateSite
	 * are given it.
	 */
	private IProject project;
	/**
	 * Null unless the selected project has the IDL nature; the page treats null as an error, which
	 * keeps performFinish from running with it.
	 */
	private IDLProjectPluginProperties props;
	/**
	 * Created by the page's createControl; performFinish reads it, and Finish is only reachable
	 * once that page exists and is complete.
	 */
	private Text outputText;

	public IDLExportPluginWizard() {
		setWindowTitle(Messages.IDLPluginWizard_WizardTitle);
		setNeedsProgressMonitor(true);
	}

	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		/* The project of the first selected resource; without one, props stays null */
		final IResource resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource != null) {
			project = resource.getProject();
			try {
				// hasNature throws CoreException for a closed or missing project, which is caught
				// below and leaves props null.
				if (project.hasNature(IDLProjectNature.IDL_NATURE_ID)) {
					props = ((IDLProjectNature) project.getNature(IDLProjectNature.IDL_NATURE_ID))
							.getIDLProjectFeatureProperties();
				}
			} catch (final CoreException e) {
				/* a closed project is not an IDL project we can export */
			}
		}
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("IDLPluginWizardPage1") { //$NON-NLS-1$
			public void createControl(final Composite parent) {
				setTitle(Messages.IDLPluginWizard_Page1Title);
				setDescription(Messages.IDLPluginWizard_Description);
				final Composite base = new Composite(parent, SWT.NONE);
				// Three columns: the label, the text field stretching horizontally, and the Browse
				// button.
				base.setLayout(new GridLayout(3, false));
				new Label(base, SWT.NONE).setText(Messages.IDLPluginWizard_OuputLocationLabel);
				outputText = new Text(base, SWT.SINGLE | SWT.BORDER);
				outputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				final Button browse = new Button(base, SWT.PUSH);
				browse.setText(Messages.NewProjWiz_BrowseButton);
				browse.addListener(SWT.Selection, e -> {
					final DirectoryDialog dialog = new DirectoryDialog(getShell());
					// The dialog opens at the typed directory; a null result means it was
					// cancelled, so the field is left unchanged.
					dialog.setFilterPath(outputText.getText());
					final String dir = dialog.open();
					if (dir != null)
						outputText.setText(dir);
				});
				// Added before the text is filled in, so setting the stored location just below
				// also runs validate.
				outputText.addModifyListener(e -> validate());
				if (props != null)
					outputText.setText(props.getFeatureOutputLocation());
				// Needed when props is null, since then no text is set, the listener never fires,
				// and the error would not show.
				validate();
				setControl(base);
			}

			private void validate() {
				String error = null;
				// Checks run in order and only the first problem is shown; any non-null result
				// from validateDirectory counts as an invalid directory.
				if (props == null)
					error = Messages.IDLExportPluginWizard_NonIDLProject;
				else if (NewProjectWizardPage.validateDirectory(outputText.getText()) != null)
					error = Messages.IDLPluginWizard_IDLInvalidDir;
				setErrorMessage(error);
				setPageComplete(error == null);
			}
		});
	}

	@Override
	public boolean performFinish() {
		// Stored before the build, so the location stays with the properties even if the build
		// fails or is cancelled.
		props.setFeatureOutputLocation(outputText.getText());
		final UpdateSiteBuilder builder = new UpdateSiteBuilder(project);
		try {
			// Forked to a separate thread and cancelable; the monitor handed to createUpdateSite
			// is the wizard's progress bar.
			getContainer().run(true, true, (final IProgressMonitor monitor) -> builder
					.createUpdateSite(monitor, project));
		} catch (final InvocationTargetException | InterruptedException e) {
			/* createUpdateSite keeps its own exceptions for getException */
			return false;
		}
		// The warning comes before the success check, so left-out projects are reported whether or
		// not the build succeeded.
		final String nonIDLProjects = builder.getNonIDLProjectList();
		if (nonIDLProjects.length() > 0) {
			MessageDialog.openWarning(getShell(), Messages.IDLExportPluginWizard_PluginsNotIncludedTitle,
					Messages.IDLExportPluginWizard_PluginsNotIncludedMessage + nonIDLProjects);
		}
		// Returning false keeps the wizard open after the error dialog.
		if (!builder.success()) {
			MessageDialog.openError(getShell(), Messages.UpdateSiteBuilder_ErrorDialogTitle,
					builder.getException().toString());
			return false;
		}
		return true;
	}
}
