/*
 * Opens a file chosen in a structured selection with the ProEditor. The workbench calls
 * selectionChanged first, which keeps the single selected IFile in m_selection. run then wraps
 * that file in a FileEditorInput and opens it under the ProEditor id.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Opens a selected file in the ProEditor.
 */
public class OpenWithProEditorAction implements IObjectActionDelegate {
	/**
	 * Holds the selected file only when exactly one element is selected and it is an IFile;
	 * otherwise it is null.
	 */
	private IFile m_selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart)  {
		
	}
	
	public void run(IAction action) {
		if (m_selection == null) 
			return;
		
		IEditorInput input = new FileEditorInput(m_selection);
		IDLEditorUtilities.openEditor(input, UIPlugin.ID_PRO_EDITOR);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first so that an empty, multi-element or non-file selection never leaves an
		// earlier file to be opened.
		m_selection = null;

		if (selection == null || selection.isEmpty())
			return;

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)selection;
			if (ss.size() != 1)
				return;
			
			Object element = ss.getFirstElement();
			if (element instanceof IFile) {
			 	m_selection = (IFile)element;
			}
		}
	}
}
