/*
 * Wizard page that collects the project name, the extension name, the procedure name, the
 * extension path and the save-file location, and checks them as the user types. init loads the
 * last save-file location from the wizard's dialog settings, and createControl builds the form and
 * fills in defaults. Each change to the project, procedure or save-path field, and each directory
 * picked with Browse, reruns validateProperties, which sets the error message and whether the page
 * is complete. The wizard reads the fields through the getters and calls saveState after a
 * successful finish, which writes the save path back to the section that init reads. The getters
 * read the widgets directly, so they can only be used after createControl.
 */
package com.cyroro.idldt.enviextension;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.project.NewProjectWizardPage;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * New ENVI Extension Wizard
 */
public class NewENVIExtensionWizardPage extends WizardPage
	{

	/** The name of this page in the workbench. */
	private static final String PAGE_NAME = "NewENVIExtensionWizardPage";
	
	/** For saving the path to create the extension files. */
	private static final String SETTINGS_SAVEFILEPATH = "ENVIExtension_SaveFilePath";
	
	/**
	 * Builds EXTENSION_HOME with the platform separator, giving for example
	 * "<home>/.idl/envi/<directory>" on Unix.
	 */
	private static final char SC = File.separatorChar;
	
	/** The default extensions directory in the user home. */
	protected static final String EXTENSION_HOME =
		System.getProperty("user.home") + SC + ".idl" + SC + "envi" + SC + Messages.NewENVIExtensionWizard_Directory;

	/** The default project name. */
	private static final String DEFAULT_PROJECT_NAME = "My Extension";
	
	/** The default name of the extension. */
	private static final String DEFAULT_EXTENSION_NAME = "My Extension";
	
	/** The default procedure name. */
	private static final String DEFAULT_PROCEDURE_NAME = "my_extension";

	private Text projectNameText;
	private Text extensionNameText;
	private Text procedureNameText;
	private Text extensionPathText;
	Text saveFilePathText;
	/**
	 * Stays empty unless init finds a saved value; section.get can return null, which
	 * createControl also treats as no value.
	 */
	private String m_saveFilePath = "";
	
	/**
	 * Constructor for NewENVIExtensionWizardPage.
	 * @param pageName
	 * @param wizard
	 */
	public NewENVIExtensionWizardPage(String pageName,
		IWizard wizard)
		{
		super(pageName);
		// The wizard is set before init because getDialogSettings reaches the settings through the
		// wizard, and it returns null when no wizard is set.
		setWizard(wizard);
		init();
		}

	/**
	 * Constructor for NewENVIExtensionWizardPage.
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	public NewENVIExtensionWizardPage(String pageName, String title, ImageDescriptor titleImage)
		{
		super(pageName, title, titleImage);
		// No wizard is set on this path, so init finds no dialog settings and no saved save-file
		// path is loaded.
		init();
		}
	
	private void init()
		{
		setTitle(Messages.NewENVIExtensionWizard_Title);
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin(
			"com.cyroro.idldt.ui", "icons/ENVI_Icon_wizard.png");
		setImageDescriptor(imageDesc);
		
		// Dialog Setting
		IDialogSettings dialogSettings = getDialogSettings();
		if (dialogSettings != null)
			{
			IDialogSettings section = dialogSettings.getSection(PAGE_NAME);
			if (section != null)
				m_saveFilePath = section.get(SETTINGS_SAVEFILEPATH);
			}
		}

	public void createControl(Composite parent)
		{
		// Create and configure the panel that will serve as
		// the content area for this page
		Composite base = new Composite(parent, SWT.NONE);
		// Each row is a label in the first column and a field in the second; labels that span both
		// columns with no text act as blank spacer rows.
		GridLayout gridLayout = new GridLayout(2, false);
		base.setLayout(gridLayout);
		
		Label label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_ProjectLabel);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(gridData);
		
		projectNameText = new Text(base, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		projectNameText.setLayoutData(gridData);
		projectNameText.setText(DEFAULT_PROJECT_NAME);
		projectNameText.selectAll();
		// Only the project, procedure and save-path fields are validated on change; the extension
		// name and the extension path are never checked.
		projectNameText.addListener(SWT.Modify, new TextFieldListener());
		
		label = new Label(base, SWT.LEFT);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		label.setLayoutData(gridData);

		label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_ExtensionLabel);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(gridData);
		
		extensionNameText = new Text(base, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		extensionNameText.setLayoutData(gridData);
		extensionNameText.setText(DEFAULT_EXTENSION_NAME);
		
		label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_ProcedureLabel);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(gridData);
		
		procedureNameText = new Text(base, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		procedureNameText.setLayoutData(gridData);
		procedureNameText.setText(DEFAULT_PROCEDURE_NAME);
		procedureNameText.addListener(SWT.Modify, new TextFieldListener());
				
		label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_ExtensionPathLabel);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(gridData);
		
		extensionPathText = new Text(base, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		extensionPathText.setLayoutData(gridData);
		
		// Blank cell in the first column, so the example text that follows lines up under the
		// extension path field.
		label = new Label(base, SWT.LEFT);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		
		label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_ExtensionPathExample);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gridData);
		label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
				
		label = new Label(base, SWT.LEFT);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		label.setLayoutData(gridData);
		
		label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewENVIExtensionWizard_SaveFileLocation);
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		label.setLayoutData(gridData);

		// A nested two-column grid with zero margins puts the save-path field and the Browse
		// button on one row across both outer columns.
		Composite saveBase = new Composite(base, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		saveBase.setLayoutData(gridData);
		gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		saveBase.setLayout(gridLayout);
		
		saveFilePathText = new Text(saveBase, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		saveFilePathText.setLayoutData(gridData);
		
		// Falls back to EXTENSION_HOME when no save path was stored or the stored one is empty.
		saveFilePathText.setText(m_saveFilePath != null && m_saveFilePath.length() > 0 ? m_saveFilePath : EXTENSION_HOME);
		saveFilePathText.addListener(SWT.Modify, new TextFieldListener());
		
		Button browse = new Button(saveBase, SWT.PUSH);
		browse.setText(Messages.NewENVIExtensionWizard_BrowseButton);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		browse.setLayoutData(gridData);
	
		browse.addListener(SWT.Selection, new BrowseListener(browse.getShell()));

		// Validates once at creation, so Finish starts disabled if a default is already invalid,
		// for example when a project named "My Extension" already exists.
		validateProperties();
		
		setControl(base);
		}
	
	@Override
	public void performHelp()
		{
        IDLHelpUtilities.helpTopic("ENVIEXTENSION");
		}

	
	public String getProjectName()
		{
		return projectNameText.getText();
		}
	
	public String getExtensionName()
		{
		return extensionNameText.getText();
		}
	
	public String getProcedureName()
		{
		return procedureNameText.getText();
		}
	
	public String getExtensionPath()
		{
		return extensionPathText.getText();
		}

	public String getSaveFilePath()
		{
		return saveFilePathText.getText();
		}
	
	protected void setSaveFilePath(String path)
		{
		saveFilePathText.setText(path);
		}
	
	/**
	 * Writes into the PAGE_NAME section, creating it if needed, which is the same section init
	 * reads the next time the page is built.
	 */
	public void saveState()
		{
		// Save the user's last save file location.
		IDialogSettings dialogSettings = getDialogSettings();
		if (dialogSettings != null)
			{
			IDialogSettings section = dialogSettings.getSection(PAGE_NAME);
			if (section == null)
				section = dialogSettings.addNewSection(PAGE_NAME);
			
			section.put(SETTINGS_SAVEFILEPATH, saveFilePathText.getText());
			}
		}
		
	/**
	 * Validate the values in the widgets.
	 */
	void validateProperties()
		{
		// Make sure this gets reset.
		setMessage(Messages.NewENVIExtensionWizard_MsgCreate, WizardPage.NONE);
		// The && chain short-circuits, so the checks run in the order project, procedure, save
		// location, and only the first failure sets a message; the NONE reset above is needed
		// because each check decides its result from the current message type.
		boolean valid = 
			validateProjectName() && validateProcedureName() && validateSaveFileLocation();

		setPageComplete(valid);
		}

	private boolean validateProjectName()
		{
		String name = getProjectName();
	
		if (name == null || name.length() <= 0)
			setMessage(Messages.NewENVIExtensionWizard_MsgEnterProject, WizardPage.ERROR);
		else
			{
			// Slashes in either direction are rejected first, then an existing project name, then
			// leading or trailing spaces; so " abc" fails on the spaces only when no project named
			// " abc" exists.
			if (name.indexOf('\\')!=-1 || name.indexOf('/')!=-1)
				setMessage(Messages.NewENVIExtensionWizard_MsgBadCharacterInName, WizardPage.ERROR);  
			else
				{
				// Check to see if there is already a project with this name.
				if (IDLProjectNature.doesProjectExist(name))
					setMessage(Messages.NewENVIExtensionWizard_MsgNameAlreadyUsed, WizardPage.ERROR);
				else if (!name.equals(name.trim()))
					setMessage(Messages.NewENVIExtensionWizard_MsgNameNoBeginEndSpaces, WizardPage.ERROR);
				}
			}

		// The result depends on the message type rather than on a local flag, so it is only
		// correct after validateProperties has reset the message.
		return getMessageType() != WizardPage.ERROR;	
		}
	
	private boolean validateProcedureName()
		{
		String name = getProcedureName();

		if (name == null || name.length() <= 0)
			setMessage(Messages.NewENVIExtensionWizard_MsgEnterProcedure, WizardPage.ERROR);
		else
			{
			if (!name.equals(name.trim()))
				setMessage(Messages.NewENVIExtensionWizard_MsgNameNoBeginEndSpaces, WizardPage.ERROR);
			else
				// check to see if the name is a valid IDL identifier.
				if (!ProWordDetector.isIDLIdentifier(name))
					setMessage(Messages.NewENVIExtensionWizard_MsgBadProcedureName, WizardPage.ERROR);
			}

		return getMessageType() != WizardPage.ERROR;	
		}
	
	private boolean validateSaveFileLocation()
		{
		String path = getSaveFilePath();
		// A null result means the directory is acceptable; any other value is shown on the page as
		// the error.
		String errmessage = NewProjectWizardPage.validateDirectory(path);
		if (errmessage != null)
			{
			setMessage(errmessage, WizardPage.ERROR);
			return false;
			}
		
		return true;
		}

	class TextFieldListener implements Listener
		{
		public void handleEvent(Event event)
			{
			// Only Modify listeners are registered with this class, so this check is just a guard.
			if (event.type == SWT.Modify)
				{
				// text has changed
				validateProperties();
				}
			}
		}
	

	/**
	 * Inner class to handle our browse functionality
	 */
	private class BrowseListener implements Listener 
		{
		// Shell to use for the DirectoryDialog.
		private Shell shell;

		public BrowseListener(Shell s) 
			{
			shell = s;
			}

		public void handleEvent(Event event) 
			{
			if (event.type == SWT.Selection) 
				{
				DirectoryDialog dialog = new DirectoryDialog(shell);
				dialog.setText(Messages.NewENVIExtensionWizard_BrowseDialogTitle);
				dialog.setMessage(Messages.NewENVIExtensionWizard_BrowseDialogInstructions);
				// Starts the dialog in the directory typed in the field, or in EXTENSION_HOME when
				// that path doesn't exist.
				dialog.setFilterPath(getBrowseDir());

				String path = dialog.open();
				// open returns null when the dialog is cancelled, and the field is then left
				// unchanged.
				if (path != null)
					{
					NewENVIExtensionWizardPage.this.setSaveFilePath(path);
					// Revalidates so the result for the chosen directory shows at once.
					validateProperties();
					}
				}
			}
	  
		// Determine where to start browsing for the save file directory,
		// based on the text field.
		private String getBrowseDir()
			{
			String s = saveFilePathText.getText();
			File f = new File(s);
			// A typed path that does not exist yet, such as a new folder name, makes browsing
			// start at EXTENSION_HOME instead.
			if (!f.exists())
				s = EXTENSION_HOME;
			return s;
			}

		}
	
	}
