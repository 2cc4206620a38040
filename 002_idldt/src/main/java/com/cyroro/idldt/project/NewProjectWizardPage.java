/*
 * Builds a form with a name field and a radio group that chooses between the workspace and an
 * external folder; the external choice enables a location field and a browse button. Edits of
 * either field, and selection events of the external button, run validate. Validate shows the
 * first error on the page and marks the page complete only when there is none. The wizard then
 * reads getProjectName and getLocationPath.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.internal.ui.Messages;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the new IDL project wizard: the project name and whether the project lives in the
 * workspace or in a folder elsewhere.
 */
public class NewProjectWizardPage extends WizardPage
{
	private Text nameText;
	private Button useWorkspaceButton;
	private Text locationText;
	private Button browseButton;

	public NewProjectWizardPage()
	{
		super("newIDLProjectPage"); //$NON-NLS-1$
		setTitle(Messages.NewProjWiz_Title);
		// The page stays incomplete until validate accepts a name, so Finish is disabled on an
		// empty form.
		setPageComplete(false);
	}

	public void createControl(Composite parent)
	{
		Composite base = new Composite(parent, SWT.NONE);
		base.setLayout(new GridLayout(2, false));

		new Label(base, SWT.NONE).setText(Messages.NewProjWiz_NameLabel);
		nameText = new Text(base, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.addModifyListener(e -> validate());

		Group group = new Group(base, SWT.NONE);
		group.setText(Messages.NewProjWiz_LocationGroupText);
		group.setLayout(new GridLayout(3, false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		group.setLayoutData(data);

		useWorkspaceButton = new Button(group, SWT.RADIO);
		useWorkspaceButton.setText(Messages.NewProjWiz_UseWorkspaceButtonText);
		useWorkspaceButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// The workspace is the default, which is why the location field and browse button start
		// disabled below.
		useWorkspaceButton.setSelection(true);
		Button useExternalButton = new Button(group, SWT.RADIO);
		useExternalButton.setText(Messages.NewProjWiz_UseExternalButtonText);
		useExternalButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// SWT sends Selection to a radio button both when it gains and when it loses selection, so
		// this one listener covers switching either way; getSelection tells which.
		useExternalButton.addListener(SWT.Selection, e -> {
			locationText.setEnabled(useExternalButton.getSelection());
			browseButton.setEnabled(useExternalButton.getSelection());
			validate();
		});

		new Label(group, SWT.NONE).setText(Messages.NewProjWiz_LocationLabel);
		locationText = new Text(group, SWT.SINGLE | SWT.BORDER);
		locationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		locationText.addModifyListener(e -> validate());
		locationText.setEnabled(false);
		browseButton = new Button(group, SWT.PUSH);
		browseButton.setText(Messages.NewProjWiz_BrowseButton);
		browseButton.setEnabled(false);
		browseButton.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(getShell());
			dialog.setText(Messages.NewProjWiz_BrowseDialogTitle);
			dialog.setMessage(Messages.NewProjWiz_BrowseDialogInstructions);
			// The dialog opens at the typed path. A cancelled dialog returns null and leaves the
			// field unchanged.
			dialog.setFilterPath(locationText.getText());
			String dir = dialog.open();
			// Setting the text fires the modify listener, so the chosen folder is validated at
			// once.
			if (dir != null)
				locationText.setText(dir);
		});

		setMessage(Messages.NewProjWiz_MsgCreate);
		setControl(base);
	}

	public String getProjectName()
	{
		return nameText.getText();
	}

	/**
	 * Returns the chosen folder, or null for the workspace's default location.
	 */
	public IPath getLocationPath()
	{
		return useWorkspaceButton.getSelection() ? null : new Path(locationText.getText());
	}

	void validate()
	{
		String error = validateName(getProjectName());
		// The folder is checked only for an external location and only after the name passed, so a
		// name error is shown first.
		if (error == null && !useWorkspaceButton.getSelection())
			error = validateDirectory(locationText.getText());
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	static String validateName(String name)
	{
		if (name.length() == 0)
			return Messages.NewProjWiz_MsgEnterName;
		// Either path separator would make the name a nested path.
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return Messages.NewProjWiz_MsgBadCharacterInName;
		// Rejects names with leading or trailing blanks, such as " proj" or "proj "; inner spaces
		// pass.
		if (!name.equals(name.trim()))
			return Messages.NewProjWiz_MsgNameNoBeginEndSpaces;
		if (IDLProjectNature.doesProjectExist(name))
			return Messages.NewProjWiz_MsgNameAlreadyUsed;
		return null;
	}

	/**
	 * Checks a folder chosen for project files: it must be a valid path whose nearest existing
	 * folder is a writable directory. Returns the error message, or null when the folder can be
	 * used.
	 */
	public static String validateDirectory(String path)
	{
		// Blank or unparseable input is refused before any file access.
		if (path == null || path.trim().length() == 0 || !Path.ROOT.isValidPath(path))
			return Messages.NewProjWiz_MsgLocationNotValid;
		File dir;
		try {
			// Canonical form resolves "." and ".." segments. Failing to compute it has its own
			// message.
			dir = new File(path).getCanonicalFile();
		} catch (IOException e) {
			return Messages.NewProjWiz_MsgErrorComputingCanonicalPath;
		}
		// Climbs to the nearest existing ancestor. A path such as /home/u/new/sub, whose last two
		// folders are missing, is judged by /home/u.
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		// Null means no ancestor exists at all. An existing plain file as the nearest ancestor is
		// refused too.
		if (dir == null || !dir.isDirectory())
			return Messages.NewProjWiz_MsgLocationNotValid;
		if (!dir.canWrite())
			return Messages.NewProjWiz_MsgNotWritable;
		return null;
	}
}
