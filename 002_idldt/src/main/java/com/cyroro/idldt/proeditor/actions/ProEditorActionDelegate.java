package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Base of the pro editor's action delegates: m_editor is the ProEditor the action works on, or
 * null when the target is no ProEditor.
 */
public abstract class ProEditorActionDelegate implements IEditorActionDelegate
{
	protected ProEditor m_editor;

	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		m_editor = getActiveEditor(targetEditor);
	}

	/**
	 * The ProEditor for the target editor; subclasses may find it elsewhere.
	 */
	public ProEditor getActiveEditor(IEditorPart targetEditor)
	{
		return (targetEditor instanceof ProEditor) ? (ProEditor)targetEditor : null;
	}

	/**
	 * Recomputes the editor and enablement, so delegates that are not told of editor changes
	 * (view actions) follow too.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		setActiveEditor(action, m_editor);
	}
}
