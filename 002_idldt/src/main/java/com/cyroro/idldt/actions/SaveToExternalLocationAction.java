/*
 * Saves the active text editor's content to a file the user picks anywhere on the local file
 * system. run checks that a text editor is active and asks for a path, confirming any overwrite.
 * It wraps the path as a FileStoreEditorInput and then saves in a background user job through the
 * editor's document provider. On success the editor is switched to the new file on the UI thread.
 * A failure other than a cancel is reported in a dialog, which is queued on the UI thread.
 * selectionChanged enables the action only while the active editor is an AbstractTextEditor.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class SaveToExternalLocationAction implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow m_window;

	public SaveToExternalLocationAction()
	{

	}

	public void dispose()
	{

	}

	public void init(IWorkbenchWindow window)
	{
		m_window = window;
	}

	public void run(IAction action)
	{
		// Kept final so the job saves the editor that was active when the action ran, even if
		// focus moves before the job starts.
		final IEditorPart activeEditor = getActiveEditor();

		if (!(activeEditor instanceof AbstractTextEditor))
			return;

		// Called here on the UI thread because it opens dialogs; null means the user cancelled or
		// the path could not be turned into a file store.
		IEditorInput input = getFileSystemSaveAsInput();

		if (input == null)
			return;

		final IEditorInput finalInput = input;
		final String saveToExternalLocation = Messages.SaveToExternalLocationAction_SaveToExternalLocation;

		// The job always returns OK; failures are reported through dialogs inside
		// performSaveOperation instead of through the job status.
		Job job = new Job(saveToExternalLocation)
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				monitor.beginTask(saveToExternalLocation, IProgressMonitor.UNKNOWN);

				try
				{
					performSaveOperation((AbstractTextEditor)activeEditor, finalInput, monitor);
				}
				finally
				{
					monitor.done();
				}

				return Status.OK_STATUS;
			}
		};

		// Marking the job as user-initiated lets the workbench show its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	protected void performSaveOperation(AbstractTextEditor activeEditor, IEditorInput newInput,
			IProgressMonitor progressMonitor)
	{
		IDocumentProvider provider = activeEditor.getDocumentProvider();
		if (newInput == null)
		{
			return;
		}

		boolean success = false;
		try
		{

			// The document is looked up through the editor's current input and written to the new
			// input with overwrite set to true, after the provider is told the new element is
			// about to change.
			provider.aboutToChange(newInput);
			IEditorInput input = activeEditor.getEditorInput();
			provider.saveDocument(progressMonitor, newInput, provider.getDocument(input), true);

			success = true;
		}
		catch (CoreException x)
		{
			final IStatus status = x.getStatus();
			// A CANCEL severity counts as a user cancel and shows nothing; a null status or any
			// other severity is reported.
			if (status == null || status.getSeverity() != IStatus.CANCEL)
			{
				final String title = Messages.ProEditor_ErrorSavingTitle;
				final String msg = x.getLocalizedMessage();
				final Shell shell = getShell();
				Runnable r = new Runnable()
				{
					public void run()
					{
						if (status != null)
						{
							// INFO and WARNING get matching dialogs; every other severity falls
							// through to an error dialog.
							switch (status.getSeverity())
							{
							case IStatus.INFO:
								MessageDialog.openInformation(shell, title, msg);
								break;
							case IStatus.WARNING:
								MessageDialog.openWarning(shell, title, msg);
								break;
							default:
								MessageDialog.openError(shell, title, msg);
							}
						}
						else
						{
							MessageDialog.openError(shell, title, msg);
						}
					}
				};

				// Posted with asyncExec because this code runs on the job's worker thread, not the
				// UI thread.
				PlatformUI.getWorkbench().getDisplay().asyncExec(r);
			}
		}
		finally
		{
			// The editor is rebound to the new input only after a successful save; on failure it
			// keeps its old input.
			if (success)
			{
				updateGUI(activeEditor, provider, newInput);
			}
		}

		if (progressMonitor != null)
		{
			// A failed save, including a cancelled one, marks the monitor as cancelled.
			progressMonitor.setCanceled(!success);
		}
	}

	/**
	 * Runs on the UI thread: it notifies the provider, points the given editor at the new input,
	 * and lets a ProEditor react to the save.
	 */
	protected void updateGUI(final AbstractTextEditor ate, final IDocumentProvider provider,
			final IEditorInput newInput)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				provider.changed(newInput);
				ate.setInput(newInput);
				if (ate instanceof ProEditor)
				{
					((ProEditor)ate).editorSaved();
				}
			}
		};

		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		// enable if we have a TextEditor, disable otherwise
		IEditorPart activeEditor = getActiveEditor();
		if (!(activeEditor instanceof AbstractTextEditor))
		{
			action.setEnabled(false);
		}
		else
		{
			action.setEnabled(true);
		}
	}

	/**
	 * Returns the active editor for this action
	 *
	 * @return the active editor part
	 */
	IEditorPart getActiveEditor()
	{
		// Returns null when the window has no active page or the page has no active editor.
		IWorkbenchPage activePage = null;
		IEditorPart activeEditor = null;
		if ((activePage = m_window.getActivePage()) != null)
		{
			if ((activeEditor = activePage.getActiveEditor()) != null)
			{
				return activeEditor;
			}
		}

		return null;
	}
	
	/**
	 * Returns the shell of the active part in the active page.
	 *@return a shell, or null if there is no active part
	 */
	private Shell getShell() 
   {
		IWorkbenchPage page = m_window.getActivePage();
		IWorkbenchPart part = page.getActivePart();
		if (part != null)
			return part.getSite().getShell();
		return null;
	}
		
	private IEditorInput getFileSystemSaveAsInput()
	{
		// Get filename from user.
		//FileDialog dialog to get the path to the new file
		IEditorPart editorPart = getActiveEditor();
		if (editorPart == null)
			return null;
		
		Shell shell = getShell();
		if (shell == null)
			return null;
		
		IEditorInput input = getActiveEditor().getEditorInput();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		String defaultName;
		// An untitled ProEditor buffer gets a name generated by the editor; any other editor
		// offers its input's current name.
		if ((editorPart instanceof ProEditor) && isUntitledProFile(input))
			defaultName = ((ProEditor) editorPart).generateAutoPopulateName(input);
		else
			defaultName = input.getName();
		dialog.setFileName(defaultName);
    
    // The file dialog reopens until the user picks a path that does not exist or confirms the
    // overwrite; cancelling the file dialog returns null.
    boolean bDone = false;
    java.io.File localFile;
    do
    {
  		String path = dialog.open();
  		if(path == null)
  			return null;
  		localFile = new java.io.File(path);
   
  		// Already exists, Confirm that user wants to overwrite
      if (localFile.exists())
      {
        // Default index 1 makes No the default button. Only result 0 (Yes) ends the loop, and any
        // other result reopens the file dialog.
        MessageDialog overwriteDialog = new MessageDialog(
          shell, Messages.SaveAction_OverwriteMsgBoxText, null,
          Messages.bind(Messages.SaveAction_OverwriteMsgBoxMessage, path), 
          MessageDialog.WARNING, 
          new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
          1); 
        int result = overwriteDialog.open();
        if(result == 0)
          bDone = true;
      } 
      else
        bDone = true;
    } while (!bDone);
		IFileStore fileStore;
		try
		{
			// Throws core exception
			fileStore = EFS.getStore(localFile.toURI());
		}
		catch (CoreException x)
		{
			final String title = Messages.ProEditor_ErrorSavingTitle;
			final String msg = x.getLocalizedMessage();
			
			MessageDialog.openError(shell, title, msg);
			return null;
		}
		return new FileStoreEditorInput(fileStore);
	}
	
	public boolean isUntitledProFile(IEditorInput input)
	{
		// The input counts as untitled only when it is a NonExistentProEditorInput.
		return input instanceof NonExistentProEditorInput;
	}	
}
