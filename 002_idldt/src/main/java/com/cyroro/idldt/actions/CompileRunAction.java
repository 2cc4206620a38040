package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Base of the actions that compile or run the file of the active pro editor. It follows the
 * active editor, saves it before the action runs, and keeps the action's text in line with the
 * editor's title.
 */
public abstract class CompileRunAction implements IWorkbenchWindowActionDelegate, IPropertyListener {
	protected IWorkbenchWindow m_window;
	protected IAction m_action;
	protected ProEditor m_editor;
	/** True when the action is a tool bar button, whose text stays short. */
	protected boolean m_isButton = false;

	public void init(IWorkbenchWindow window) {
		m_window = window;
	}

	public void setIsButton(boolean isButton) {
		m_isButton = isButton;
	}

	public void dispose() {
		if (m_editor != null)
			m_editor.removePropertyListener(this);
		m_editor = null;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		m_action = action;
		doSetActiveEditor();
		setMenuText();
	}

	/**
	 * Saves the active pro editor; subclasses then queue their commands for its file.
	 */
	public void run(IAction action) {
		m_action = action;
		doSetActiveEditor();
		if (m_editor != null)
			m_editor.ensureSaved();
	}

	public void propertyChanged(Object source, int propId) {
		if (propId == IWorkbenchPartConstants.PROP_TITLE)
			setMenuText();
	}

	/**
	 * Sets the text, tool tip and enablement of m_action for m_editor.
	 */
	protected abstract void setMenuText();

	/**
	 * Whether the active editor's file holds an IDL main program, which is run with .GO.
	 */
	protected boolean isMainProgram() {
		if (m_editor == null)
			return false;
		IEditorInput input = m_editor.getEditorInput();
		IIDLCompilationUnit cu = IDLEditorUtilities.getEditorsCompilationUnit(input);
		// Without a compilation unit the editor's text is parsed.
		if (cu == null) {
			String contents = ProEditorUtilities.getEditorsText(m_editor);
			if (contents != null)
				cu = IDLDOMManager.temporaryParseString(contents);
		}
		return cu != null && cu.hasMainProg();
	}

	private void doSetActiveEditor() {
		if (m_window == null)
			return;
		IWorkbenchPage page = m_window.getActivePage();
		IEditorPart active = page != null ? page.getActiveEditor() : null;
		ProEditor editor = active instanceof ProEditor ? (ProEditor) active : null;
		if (editor == m_editor)
			return;
		if (m_editor != null)
			m_editor.removePropertyListener(this);
		m_editor = editor;
		if (m_editor != null)
			m_editor.addPropertyListener(this);
	}
}
