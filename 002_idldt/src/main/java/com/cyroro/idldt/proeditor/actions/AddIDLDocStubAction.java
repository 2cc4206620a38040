package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.proeditor.AddIDLDocStubOperation;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;

/**
 * Adds an IDLdoc comment stub, from the IDLdoc preference templates, to the routine at the caret
 * of the ProEditor, or a file comment when the caret is in no routine.
 */
public class AddIDLDocStubAction extends ProEditorActionDelegate {

	public void run(IAction action) {
		if (m_editor == null)
			return;
		int offset = ((ITextSelection) m_editor.getSelectionProvider().getSelection()).getOffset();
		IDOMNode node = IDLEditorUtilities.getEditorsNode(m_editor.getEditorInput(), offset);
		IDOMNode routine = node == null ? null : node.getAncestor(IDOMNode.IDL_ROUTINE);
		IIDLCompilationUnit cu = IDLEditorUtilities.getEditorsCompilationUnit(m_editor.getEditorInput());
		// a named structure is kept as a child of the file, so the routine around the caret is found by its range
		if (routine == null && cu != null)
			routine = cu.getRoutineAt(offset);
		node = routine != null ? routine : cu;
		if (node == null)
			return;
		try {
			new AddIDLDocStubOperation(node).run(null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
