/*
 * Opens a multi-select file dialog in the shared last folder and opens each chosen file through
 * IDLEditorUtilities. Dialogs report files that are missing or that failed to open in an internal
 * editor.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Opens files of the local file system in editors. The file dialog starts in the folder last
 * used, which also follows IDL's working directory.
 */
public class OpenLocalFileAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Static, so every instance and window shares one folder; setFilterPath lets other code move
	 * it.
	 */
	private static String s_filterPath = System.getProperty("user.home"); //$NON-NLS-1$
	private IWorkbenchWindow m_window;

	public static String getFilterPath() {
		return s_filterPath;
	}

	public static void setFilterPath(String path) {
		s_filterPath = path;
	}

	public void init(IWorkbenchWindow window) {
		m_window = window;
	}

	public void dispose() {
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action) {
		FileDialog dialog = new FileDialog(m_window.getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText(Messages.OpenLocalFileAction_OpenFileTitle);
		dialog.setFilterPath(s_filterPath);
		dialog.setFilterExtensions(new String[] { "*.pro", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		// open returns null when the dialog is cancelled, which leaves the folder unchanged.
		if (dialog.open() == null)
			return;
		s_filterPath = dialog.getFilterPath();
		StringBuilder notFound = new StringBuilder();
		for (String name : dialog.getFileNames()) {
			// getFileNames holds bare names, so each is joined to the chosen folder.
			File file = new File(s_filterPath, name);
			if (!file.exists()) {
				notFound.append('\n').append(file.getAbsolutePath());
				continue;
			}
			// a launcher (a .sav file, an image) opens no editor part
			if (IDLEditorUtilities.openNativeFileInEditor(file.getAbsolutePath()) == null && opensInEditor(file))
				MessageDialog.openError(m_window.getShell(), Messages.OpenLocalFileAction_ErrorOnOpen,
						file.getAbsolutePath());
		}
		// Missing files are collected and reported in one dialog after the loop, one path per
		// line.
		if (notFound.length() > 0)
			MessageDialog.openError(m_window.getShell(), Messages.OpenLocalFileAction_OpenFileTitle,
					Messages.OpenLocalFileAction_FilesNotFound + ':' + notFound);
	}

	/**
	 * If the descriptor lookup throws, the file counts as internal, so a null open result is
	 * reported.
	 */
	private static boolean opensInEditor(File file) {
		try {
			return IDE.getEditorDescriptor(file.getName(), true, false).isInternal();
		} catch (PartInitException e) {
			return true;
		}
	}
}
