/*
 * Creates an IDL project set up to build an ENVI extension, then writes a generated .pro file into
 * that project. init captures the workbench window and the dialog settings, and addPages creates
 * the single input page. performFinish runs createIDLProject, then createIDLCode, then saves the
 * page state, and it stops at the first failure, leaving an error message on the page.
 * createIDLCode uses the untitled .pro wizard to open an editor, fills that editor's document from
 * a template through addIDLCode, then saves the document as a project file and rebinds the editor
 * to it.
 */
package com.cyroro.idldt.enviextension;

import com.cyroro.idldt.actions.NewUntitledProWizard;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.proeditor.ProDocumentTemplateContext;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * ENVI Extension Wizard
 */
public class NewENVIExtensionWizard extends Wizard implements INewWizard
	{

	private static final String NEW_ENVI_EXTENSION_PAGE = "New ENVI Extension Page";

	/**
	 * Captured in init; createIDLCode needs it for the workbench and the active page, so init must
	 * run before performFinish.
	 */
	IWorkbenchWindow m_workbenchWindow;

	NewENVIExtensionWizardPage thePage;
	
	/**
	 * Constructor.
	 */
	public NewENVIExtensionWizard()
		{
		setWindowTitle(Messages.NewENVIExtensionWizard_Title);
		}

	public void init(IWorkbench workbench, IStructuredSelection selection)
		{
		m_workbenchWindow = workbench.getActiveWorkbenchWindow();
		setNeedsProgressMonitor(true);

		// Dialog setting
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// Reuses the section when it exists and otherwise creates it, so the page can find its
		// last save-file location on later runs of the wizard.
		IDialogSettings wizardSettings = workbenchSettings.getSection("NewENVIExtensionWizard");
		if (wizardSettings == null)
			{
			wizardSettings = workbenchSettings.addNewSection("NewENVIExtensionWizard");
			}
		
		setDialogSettings(wizardSettings);
		}

	@Override
	public void addPages()
		{
		thePage = new NewENVIExtensionWizardPage(NEW_ENVI_EXTENSION_PAGE, this);
		addPage(thePage);
		}

	@Override
	public boolean performFinish()
		{
		// Create the IDL Project
		IProject project = createIDLProject();
		// A null project means createIDLProject has already put an error on the page; returning
		// false keeps the wizard open so the user can correct the input.
		if (project == null)
			return false;
				
		if (!createIDLCode(project))
			return false;
		
		// Runs only after both steps succeed, so a failed attempt never stores its save-file
		// location.
		thePage.saveState();
		
		return true;
		}

	/**
	 * Create the IDL project.
	 */
	private IProject createIDLProject()
		{
		IProject project = IDLProjectNature.createIDLProject(
			thePage.getProjectName(), null, true);
		
		if (project == null)
			{
			String errmsg = IDLProjectNature.getProjectCreationErrorMessage();
			// Uses the nature's own error text when there is one, and the generic message when it
			// is null or empty.
			if (errmsg != null && errmsg.length() > 0)
				thePage.setMessage(errmsg, WizardPage.ERROR);
			else
				thePage.setMessage("Unable to create new ENVI Extension.", WizardPage.ERROR);	
			return null;
			}
		
		// Get the project properties from the IDL nature.
		IDLProjectProperties props = null;
	  	try
			{
	   		// If the nature can't be read, the CoreException is swallowed and the project is
	   		// returned without these build settings.
	   		IProjectNature nature = project.getNature("com.cyroro.idldt.core.IDLNature");
	   		if (nature != null && nature instanceof IDLProjectNature)
	   			{
	   			props = ((IDLProjectNature)nature).getIDLProjectProperties();
	   			props.setProjectPathManagement(true);
	   			}
			}
		catch (CoreException ignore) { }
		
		// Set some properties for the project.
		if (props != null)
			{
			props.setBuildBeginsWithReset(true);
			props.setCompileProjectFiles(true);
			props.setProjectPathManagement(true);
			props.setResolveDependencies(true);
			props.setRunCommand("e = ENVI()");
			props.setRunBeginsWithBuild(true);
			
			String saveFilePath = thePage.getSaveFilePath();
			// The check ignores case, so a path ending in ".SAV" is kept as it is; for example, a
			// path "/home/u/ext" with procedure "My_Ext" becomes "/home/u/ext/my_ext.sav".
			if (!saveFilePath.toLowerCase().endsWith(".sav"))
				{
				String idlProcedureName = thePage.getProcedureName();
				if (!saveFilePath.endsWith("/") && !saveFilePath.endsWith("\\"))
					saveFilePath += "/";
				saveFilePath += idlProcedureName.toLowerCase();
				saveFilePath += ".sav";
				}

			props.setSaveFileOutputPath(saveFilePath);
			}
		
		return project;
		}
	
	/**
	 * Create the extension's .pro file in the project.
	 * @param project the project to save the file in
	 */
	public boolean createIDLCode(IProject project)
		{
		String extensionName = thePage.getExtensionName();
		String idlProcedureName = thePage.getProcedureName();
		String procedureName = idlProcedureName.toLowerCase() + ".pro";
		String extensionPath = thePage.getExtensionPath();
		
        NewUntitledProWizard wizard = new NewUntitledProWizard();
        wizard.init(m_workbenchWindow.getWorkbench(), StructuredSelection.EMPTY);
        // A successful finish opens a new untitled .pro editor and makes it the active editor,
        // which the cast below relies on.
        if (!wizard.performFinish())
        	return false;
        
        // Get the document of the newly opened editor.
        IWorkbenchPage page = m_workbenchWindow.getActivePage();
        ProEditor editor = (ProEditor)page.getActiveEditor();
        IDocumentProvider provider = editor.getDocumentProvider();
        IDocument doc = provider.getDocument(editor.getEditorInput());
       
        // addIDLCode reports no failures, so an unchanged document length is the only sign that
        // the template produced nothing.
        int lengthBefore = doc.getLength();
        addIDLCode(doc, extensionName, idlProcedureName, extensionPath);
        if (doc.getLength() == lengthBefore)
        	{
        	thePage.setMessage("Unable to create the ENVI Extension code.", WizardPage.ERROR);
        	return false;
        	}
        
        // The file sits at the project root and is named after the lowercased procedure, so
        // "My_Ext" becomes "my_ext.pro".
        IFile file = project.getFile(procedureName);
        IEditorInput newInput = new FileEditorInput(file);

        try 
        	{
            // Saves the untitled document's contents under the project file, then rebinds the
            // editor to that file. A CoreException puts an error message on the page and the
            // method reports failure.
            provider.aboutToChange(newInput);
            provider.saveDocument(null, newInput, doc, true);
            provider.changed(newInput);

            editor.setInput(newInput);
        	} 
        catch (CoreException ex)
        	{
        	String errmsg = ex.getMessage();
        	if (errmsg == null || errmsg.length() == 0)
        		errmsg = "Unable to save the ENVI Extension code.";
        	thePage.setMessage(errmsg, WizardPage.ERROR);
        	return false;
        	}
        
		return true;
		}
	
	/**
	 * Add the ENVI extension template code to the document.
	 *  
	 * @param doc IDocument
	 * @param extensionName String
	 * @param procedureName String
	 * @param extensionPath String
	 */
	private void addIDLCode(IDocument doc, String extensionName,
		String procedureName, String extensionPath)
		{
  		String pattern = null;

  		Template template = ProEditorServices.getTemplateStore().findTemplateById(
  			"com.cyroro.idldt.proeditor.templates.ENVIExtension");
  		TemplateContextType contextType = ProEditorServices.getTemplateContextRegistry().
  			getContextType("com.cyroro.idldt.ui.proeditor.context");
  		TemplateContext context =
  			new ProDocumentTemplateContext(contextType, doc, 0, 1);
  		context.setReadOnly(false);
  		
  		// Escape single quotes for use in IDL strings.
  		String extName = extensionName.replaceAll("\'", "\'\'");
  		String extPath = extensionPath.replaceAll("\'", "\'\'");
  		context.setVariable("EXTENSION_NAME", extName);
  		context.setVariable("PROCEDURE_NAME", procedureName);
  		context.setVariable("EXTENSION_PATH", extPath);
  		
  		try
  			{
  			// A missing template, an evaluation error or a null buffer makes the method return
  			// with the document unchanged, which createIDLCode then treats as failure.
  			TemplateBuffer buffer = context.evaluate(template);
  			if (buffer == null)
  				return;
  			pattern = buffer.getString();
  			}
  		catch (Exception e)
  			{ return; }
		
		if (pattern == null || pattern.length() == 0)
			return;
		
		try
			{ doc.replace(doc.getLength(), 0, pattern); }
		catch (BadLocationException e)
			{ return; }
		}
	
	}
