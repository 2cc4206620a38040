/*
 * Builds the property page for a project's IDL build settings: a single column of checkboxes and
 * text fields for the reset, separate-session, referenced-project, pre/post command, compile,
 * resolve and save-file options. createContents lays out the widgets and then populateDialog fills
 * them from the properties of the project's IDL nature. performOk writes every control back and
 * touches the project through the IDL project manager, while performDefaults refills the controls
 * from the default getters. Save-file name checks feed an ErrorStack whose newest message becomes
 * the page error and disables OK. A once-per-class query to the IDL session decides whether the
 * licensed save-file box may be enabled.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectBuildCommandsGenerator;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.IDLVariable;

import java.util.Stack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 *
 * This is the main page for the IDL Project builder options.
 *
 */
public class IDLProjectBuildPropertyPage extends PropertyPage
{
	/**
	 * Column count of the page's outer grid; the build composite fills just one of these cells.
	 */
	private final static int TOTAL_COLUMNS = 5;

	/**
	 * Static, so the licence query result is shared by every instance of this page and is asked at
	 * most once after it succeeds.
	 */
	private static boolean m_askedIDL = false;
	private static boolean m_bHaveDevKitLicense = false;
	Text m_textSaveFileName;
	Button m_buttonCreateSaveFile;
	private Button m_buttonLicensedSaveFile;
	Button m_browseButton;
	private Button m_button_build_inOPS;
	private Button resolveAllFiles;
	Text preBuildCommand;
	Text postBuildCommand;
	private Button restoreReferencedProjects;
	private Button compileProjectFilesButton;
	private Button executeResetBeforeBuild;
	private Link compileOrderLink;
	Button generateBuildScriptButton;

	/*
	 * For keeping track of multiple issues with one page so we can provide the
	 * appropriate master error message to the user to focus only on one error at
	 * a time.
	 */
	private boolean m_bRunCommandIsGood		= true;
	private boolean m_bBuildCommandIsGood	= true;
	private boolean m_bSaveFilenameIsGood	= true;
	private ErrorStack m_errorStack			= new ErrorStack();

	/**
	 * Holds distinct error messages in the order they were added, so the page can show one error
	 * at a time.
	 */
	protected class ErrorStack
	{
		private Stack<String> m_stack;

		public ErrorStack()
		{
			m_stack = new Stack<String>();
		}

		/**
		 * Ignores a message already present, so repeated checks of the same field never stack
		 * copies of it.
		 */
		public void addError(String msg)
		{
			if( m_stack.contains(msg) )
			{
				return;
			}
			m_stack.add(msg);
		}

		/**
		 * Removes the matching message if present; removing an absent message does nothing.
		 */
		public void removeError(String msg)
		{
			if( m_stack.contains(msg) )
			{
				m_stack.remove(msg);
			}
		}

		/**
		 * Pop followed by push returns the most recently added message and leaves the stack
		 * unchanged, like a peek.
		 */
		public String getTop()
		{
			String msg = m_stack.pop();
			m_stack.push(msg);
			return msg;
		}
	}

	/**
	 * Widgets must exist before populateDialog runs, because it writes stored values straight into
	 * the control fields.
	 */
	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyroro.idldt.ui.properties_idl_project_build"); //$NON-NLS-1$

		GridLayout overallLayout = new GridLayout();
		overallLayout.numColumns = TOTAL_COLUMNS;
		overallLayout.marginHeight = 10;
		overallLayout.marginWidth = 10;
		composite.setLayout(overallLayout);

		alternateCreateBuildCommandComposite(composite);

		populateDialog(false);
		return composite;
	}

	/**
	 * Page validity is all-or-nothing; when invalid, the newest error message is shown so the user
	 * deals with one problem at a time.
	 */
	protected void runMasterErrorCheck()
	{
		if (m_bRunCommandIsGood &&
			m_bBuildCommandIsGood &&
			m_bSaveFilenameIsGood )
		{
			setValid(true);
			setMessage(Messages.IDLProjectPropertyPage_IDLBuildProperties, IMessageProvider.NONE);
		}
		else
		{
			setValid(false);
			setMessage(m_errorStack.getTop(), IMessageProvider.ERROR);
		}
	}

	/**
	 * Clears this check's earlier error first and re-adds it only if it still applies. Example:
	 * box ticked and text "   " trims to length 0, so the error is added and OK is disabled;
	 * unticking clears it.
	 */
	protected void checkSaveFilenameError()
	{
		m_bSaveFilenameIsGood = true;
		m_errorStack.removeError(Messages.IDLProjectPropertyPage_MustSpecifyASaveFileName);
		setMessage(Messages.IDLProjectPropertyPage_IDLBuildProperties, IMessageProvider.NONE);

		if( m_buttonCreateSaveFile.getSelection() &&
			m_textSaveFileName.getText().trim().length() == 0 )
		{
			m_errorStack.addError(Messages.IDLProjectPropertyPage_MustSpecifyASaveFileName);
			m_bSaveFilenameIsGood = false;
		}

		runMasterErrorCheck();
	}

	/**
	 * A GC is created just to read the font's metrics and is disposed at once, since it holds
	 * native resources; the character count is then converted using the font's average character
	 * width.
	 */
	private int convertWidthOfCharToPixels(Font font, int chars)
	{
		GC gc = new GC(font.getDevice());
		gc.setFont(font);
		
		FontMetrics fm = gc.getFontMetrics();
		gc.dispose();
		return Dialog.convertWidthInCharsToPixels(fm, chars);
	}
	
	private void alternateCreateBuildCommandComposite(Composite parent)
	{
		GridData gridData;
		// Three average characters of the page font, used to indent the compile order link under
		// its checkbox.
		int indentWidth = convertWidthOfCharToPixels(parent.getFont(), 3);

		// Every control below is stacked in creation order in this one-column grid, so moving a
		// block of code moves it on the page.
		Composite composite = new Composite(parent, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		
		executeResetBeforeBuild = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		executeResetBeforeBuild.setLayoutData(gridData);
		executeResetBeforeBuild.setText(Messages.IDLProjectBuildPropertyPage_ExecuteResetBeforeBuildDescription);
		
		
		m_button_build_inOPS = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		m_button_build_inOPS.setLayoutData(gridData);
		m_button_build_inOPS.setText(Messages.IDLProjectPropertyPage_BuildSeparateSession);

		
		restoreReferencedProjects = new Button(composite, SWT.CHECK);
		restoreReferencedProjects.setText(Messages.IDLProjectBuildPropertyPage_RestoreReferencedSavedFilesDescription);
		GridData buildRefProjData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		restoreReferencedProjects.setLayoutData(buildRefProjData);
		
		
		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label preBuildLabel = new Label(composite, SWT.NONE);
		preBuildLabel.setText(Messages.IDLProjectBuildPropertyPage_PreCompileCommandDescription);
		GridData preBuildLabelData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		preBuildLabel.setLayoutData(preBuildLabelData);

		preBuildCommand = new Text(composite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		GridData preBuildCmdData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		preBuildCommand.setLayoutData(preBuildCmdData);
		
		separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gridData.heightHint = 10;
		separator.setLayoutData(gridData);
		
		
		compileProjectFilesButton = new Button(composite, SWT.CHECK);
		compileProjectFilesButton.setText(Messages.IDLProjectBuildPropertyPage_CompileProjectFilesDescription);
		GridData compileFilesData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		compileProjectFilesButton.setLayoutData(compileFilesData);
		
		// Only the initial state; populateDialog overwrites it with the stored or default value.
		compileProjectFilesButton.setSelection(true); // default hard-coded
		
		compileOrderLink = new Link(composite, SWT.NONE);
		// The message holds its own <a>...</a>. Any click on the link opens the compile order
		// property page through the listener below.
		compileOrderLink.setText(Messages.IDLProjectBuildPropertyPage_CompileOrderLinkDesciption);
		// Opens the compile order page inside the same properties dialog; the cast requires the
		// page's container to be a workbench preference container.
		compileOrderLink.addSelectionListener(new SelectionAdapter()
    	{
			public void widgetSelected(SelectionEvent e)
			{
				IWorkbenchPreferenceContainer container = ((IWorkbenchPreferenceContainer)getContainer());
				container.openPage("com.cyroro.idldt.ui.propertyPage.idl.compileorder", null);
			}
    	});
		GridData linkData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		linkData.horizontalIndent = indentWidth;
		compileOrderLink.setLayoutData(linkData);
		
		resolveAllFiles = new Button(composite, SWT.CHECK);

		GridData resolveOnErrorData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		resolveAllFiles.setText(Messages.IDLProjectBuildPropertyPage_ExecuteResolveAllDescription);
		resolveAllFiles.setLayoutData(resolveOnErrorData);

	

		separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label postBuildLabel = new Label(composite, SWT.NONE);
		postBuildLabel.setText(Messages.IDLProjectBuildPropertyPage_PostCompileCommandDescription);
		GridData postBuildLabelData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		postBuildLabel.setLayoutData(postBuildLabelData);

		postBuildCommand = new Text(composite, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		GridData postBuildCmdData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		postBuildCommand.setLayoutData(postBuildCmdData);

		separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gridData.heightHint = 10;
		separator.setLayoutData(gridData);


		createSaveFileProperties(composite);
		
		Label spacer = new Label(composite, SWT.NONE);
		GridData spacerLayout = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		spacer.setLayoutData(spacerLayout);
		
		generateBuildScriptButton = new Button(composite, SWT.NONE);
		generateBuildScriptButton.setText(Messages.IDLProjectBuildPropertyPage_CreateBuildScriptButtonText);
		// Saves the current settings first so the generator reads what the user just entered, then
		// shows the script.
		generateBuildScriptButton.addSelectionListener(new SelectionAdapter()
    	{
			
			public void widgetSelected(SelectionEvent e)
			{
				performOk();
				viewBuildScriptInEditor();
				
			}
    	});
		
		
	}
	
	/**
	 * Opens a PRO editor on an input with no backing file, then appends the full-build script
	 * generated for this project to the end of its document. If the editor cannot open, it returns
	 * silently and no script is generated.
	 */
	protected void viewBuildScriptInEditor()
	{
		// Open the generated script asynchronously on the UI thread
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				IEditorInput input = new NonExistentProEditorInput();
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

				try
				{
					page.openEditor(input, UIPlugin.ID_PRO_EDITOR);
				}
			
				catch (PartInitException e)
				{
					return;
				}
				
				// Relies on openEditor having made the new editor active, and on it being a text
				// editor.
				ITextEditor editor = (ITextEditor) page.getActiveEditor();
				IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				
				try
				{
					IDLProjectBuildCommandsGenerator g = new IDLProjectBuildCommandsGenerator((IProject)getElement(), true);
					g.generateCommandsFullBuild();
					// Replacing zero characters at the document's length inserts the script after
					// any existing text.
					doc.replace(doc.getLength(), 0, g.getViewableScript());
				}
				catch (BadLocationException e)
				{
					;
				}
			}
			
		});
		
	}

	/**
	 * Queries the IDL session only when one exists and is idle; if not, it returns without setting
	 * m_askedIDL, so the next page creation asks again.
	 */
	protected void determineIfDeveloperHasDevKitLicense()
	{
		if( m_askedIDL )
		{
			return;
		}
		
		IIPSProxy idl = IPS.proxy();
		if (idl == null || !idl.isIdle())
		{
			return;
		}

		HasDevkitLicense idlCmd = new HasDevkitLicense();
		IPS.commands().queueCommand(idlCmd);
		// The licence flag is set only when the command result equals 1; any other value leaves it
		// false.
		m_bHaveDevKitLicense = (idlCmd.getResult() == 1);
		m_askedIDL = true;
	}
	
	/**
	 * Runs a command that defines the system variable !IDLDT_TempLong and stores the licence check
	 * result in it; process then reads that variable back as an Integer.
	 */
	private static class HasDevkitLicense extends SilentExecuteString
	{
		int m_result;
		public HasDevkitLicense()
		{
			super("DEFSYSV, '!IDLDT_TempLong', 0L & !IDLDT_TempLong = LMGR('devkit',VERSION=Strmid(!Version.release,0,2))", false, true); //$NON-NLS-1$
		}
		
		public void process()
		{
			IPS_Access.get().IPS_ExecuteString(_command, true/*block*/, false/*ignore quitting*/, true/*recordCommand*/);
			IDLVariable var = IPS_Access.get().IPS_GetVar("!IDLDT_TempLong"); //$NON-NLS-1$
			m_result = (Integer)var.getValue();
		}
		
		public int getResult()
		{
			return m_result;
		}
	}

	/**
	 * Builds the save-file group: two checkboxes, the name field and a Browse button. The licence
	 * query runs here so that the flag is set before populateDialog calls setSaveFileEnablement.
	 */
	private void createSaveFileProperties(Composite parent)
	{
		final Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		group.setLayout(layout);

		m_buttonCreateSaveFile = createCheckbox(group, Messages.IDLProjectPropertyPage_CreateSaveFile);
		
		m_buttonLicensedSaveFile = createCheckbox(group, Messages.IDLProjectPropertyPage_LicensedSaveFile);
		
		determineIfDeveloperHasDevKitLicense();

		// Save File Name
		m_textSaveFileName = new Text(group, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.FILL;
		gd2.grabExcessHorizontalSpace = true;
		m_textSaveFileName.setLayoutData(gd2);
		m_textSaveFileName.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) 
			{
				checkSaveFilenameError();	
			}
		});

		IAdaptable obj = getElement ();
		IProject project = (IProject)obj;
		// The project's file-system location is captured once and used as the Browse dialog's
		// starting directory.
		final String startFilter = project.getLocation().toOSString();

		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = false;
		m_browseButton = new Button (group, SWT.NONE);
		m_browseButton.setText(Messages.IDLProjectPropertyPage_Browse);
		m_browseButton.setLayoutData(gd3);
		m_browseButton.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e) {
				switch (e.type)
				{
				case SWT.Selection:

					int flags = SWT.SAVE;

					FileDialog dialog = new FileDialog(m_browseButton.getShell(), flags);
					dialog.setText(Messages.IDLProjectPropertyPage_DialogTitleSaveFile);

					// Add a filter for the save() dialog
					String filterPath = startFilter;
					dialog.setFilterPath(filterPath);

					String extensions [] = { "*.sav" }; //$NON-NLS-1$
					dialog.setFilterExtensions (extensions);

					dialog.open();

					// Only the bare file name is returned here; the chosen directory comes from
					// getFilterPath below.
					String name = dialog.getFileName().trim();
					if( name != null &&
						name.length() > 0 )
					{
						// Include the path since it may not be clear what directory was selected otherwise
						// Use native OS file separator
						String path = dialog.getFilterPath();
						// Joins directory and name with the OS separator, e.g. path C:\proj and
						// name out.sav give C:\proj\out.sav on Windows. Setting the text then runs
						// the modify listener, which rechecks the name.
						if (path != null)
						{
							String sep = System.getProperty("file.separator");
							name = path + sep + name;
						}
						m_textSaveFileName.setText(name);		
					}
					break;
				}
			}
		});


		m_buttonCreateSaveFile.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				setSaveFileEnablement();
				// Re-checked on every change so unticking clears a previous name error.
				checkSaveFilenameError();
			}
		});
	}
	
	/**
	 * The name field and Browse follow the create-save-file box. The licensed box is enabled only
	 * when saving is on and either the devkit licence was found or the box is already ticked, so a
	 * ticked box can still be cleared without the licence; unticked without the licence it stays
	 * disabled.
	 */
	protected void setSaveFileEnablement()
	{
		boolean createSaveFile = m_buttonCreateSaveFile.getSelection();
		m_textSaveFileName.setEnabled(createSaveFile);
		m_browseButton.setEnabled(createSaveFile);
		boolean licensed = m_buttonLicensedSaveFile.getSelection();
		m_buttonLicensedSaveFile.setEnabled(createSaveFile && (m_bHaveDevKitLicense || licensed));
	}

	/**
	 * Each checkbox is set to fill and grab the row's horizontal space.
	 */
	private Button createCheckbox(Composite parent, String text)
	{
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 5;
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setLayoutData(gd);
		return button;
	}

	/**
	 * Picks each value from the default getters when useDefaults is true, otherwise from the
	 * stored properties; if the project has no IDL properties, the controls keep their current
	 * state.
	 */
	private void populateDialog(boolean useDefaults)
	{
		IDLProjectProperties	props = getProperties(getProject());

		if( props != null )
		{
			boolean		bBuildInOPS;
			boolean		bCreateSaveFile;
			String		saveFileName;
			boolean bLicensedSaveFile;
			boolean		resolveDependencies;
			String		preCompileCommand;
			String		postCompileCommand;
			boolean restoreReferencedProjects1;
			boolean compileProjectFiles;
			boolean buildBeginsWithReset;
			if( useDefaults )
			{
				bBuildInOPS 		= props.isDefaultBuildInSeparateSession();
				bCreateSaveFile		= props.isDefaultCreateSaveFile();
				saveFileName		= props.getDefaultSaveFileOutputPath();
				bLicensedSaveFile = props.isDefaultCreateLicensedSaveFile();
				resolveDependencies = props.getDefaultResolveDependencies();
				preCompileCommand	= props.getDefaultPreCompileCommand();
				postCompileCommand	= props.getDefaultPostCompileCommand();
				restoreReferencedProjects1 = props.getDefaultRestoreReferencedProjects();
				compileProjectFiles = props.getDefaultCompileProjectFiles();
				buildBeginsWithReset = props.getDefaultBuildExecuteResetSession();
			}
			else
			{
				bBuildInOPS 		= props.isBuildInSeparateSession();
				// The stored path is read without dot substitution, so the field shows the text as
				// the user entered it.
				saveFileName		=  props.getSaveFileOutputPathWithoutDotSubstitution();
				bLicensedSaveFile = props.isCreateLicensedSaveFile();
				bCreateSaveFile		= props.isCreateSaveFile();
				resolveDependencies = props.getResolveDependencies();
				preCompileCommand	= props.getPreCompileCommand();
				postCompileCommand	= props.getPostCompileCommand();
				restoreReferencedProjects1 = props.getRestoreReferencedProjects();
				compileProjectFiles = props.getCompileProjectFiles();
				buildBeginsWithReset = props.isBuildBeginsWithReset();
			}

			m_buttonCreateSaveFile.setSelection(bCreateSaveFile);
			m_buttonLicensedSaveFile.setSelection(bLicensedSaveFile);
			// Both checkbox selections must be set before this call, since enablement reads both
			// of them.
			setSaveFileEnablement();
			
			m_button_build_inOPS.setSelection(bBuildInOPS);
			m_textSaveFileName.setText(saveFileName);

			// The name is validated only when saving is on; an empty name with saving off is not
			// an error.
			if( m_buttonCreateSaveFile.getSelection() )
			{
				checkSaveFilenameError();
			}

			preBuildCommand.setText(preCompileCommand);
			postBuildCommand.setText(postCompileCommand);

			executeResetBeforeBuild.setSelection(buildBeginsWithReset);
 			restoreReferencedProjects.setSelection(restoreReferencedProjects1);
			compileProjectFilesButton.setSelection(compileProjectFiles);

			resolveAllFiles.setSelection(resolveDependencies);
		}
	}

	/**
	 * Performs help for this page
	 */
	public void performHelp()
	{
		IDLHelpUtilities.helpTopic("BUILDPROPERTIES"); //$NON-NLS-1$
	}

	/*
	 * @see IWorkbenchPropertyPage#performOk()
	 */
	@Override
	public boolean performOk()
	{
		IProject 				project			= getProject();
		IDLProjectProperties	props			= getProperties(project);

		if( props != null )
		{
			props.setBuildInSeparateSession			(m_button_build_inOPS.getSelection());
			props.setCreateSaveFile					(m_buttonCreateSaveFile.getSelection());
			props.setCreateLicensedSaveFile			(m_buttonLicensedSaveFile.getSelection());
			props.setSaveFileOutputPath				(m_textSaveFileName.getText());
			props.setResolveDependencies			(resolveAllFiles.getSelection());
			props.setPreCompileCommand				(preBuildCommand.getText());
			props.setPostCompileCommand				(postBuildCommand.getText());
 			props.setRestoreReferencedProjects			(restoreReferencedProjects.getSelection());
			props.setCompileProjectFiles            (compileProjectFilesButton.getSelection());
			props.setBuildBeginsWithReset			(executeResetBeforeBuild.getSelection());

			IIPSProxy idl = IPS.proxy();
			IIDLProjectManager projectManager = idl.getProjectManager();
			projectManager.touch(project);
		}

		return super.performOk();
	}

	/**
	 * Returns null when the nature lookup throws a CoreException; callers skip their work on null.
	 */
	private IDLProjectProperties getProperties(IProject proj)
	{
		IDLProjectProperties	props	= null;
		IDLProjectNature		nature	= null;

		try
		{
			nature	= (IDLProjectNature)proj.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
			props	= nature.getIDLProjectProperties();
		}
		catch(CoreException e)
		{
			props	= null;
		}
		return props;
	}

	private IProject getProject()
	{
		return (IProject)getElement(); 
	}

	/**
	 * Restores controls from the default values only; nothing is stored until performOk runs.
	 */
	@Override
	protected void performDefaults() {
		IDLProjectProperties	props	= getProperties(getProject());
		if( props != null )
		{
			populateDialog(true);
		}

		super.performDefaults();
	}

}
