/*
 * Toggles ';' line comments on the selected lines of a ProEditor through the editor's
 * ITextOperationTarget. setActiveEditor caches that target. It enables the action only when the
 * editor is editable and the target supports both PREFIX and STRIP_PREFIX. run checks the selected
 * lines with isSelectionCommented and applies STRIP_PREFIX when they are all commented, or PREFIX
 * otherwise. When no target is cached, run does nothing.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class ToggleCommentAction extends ProEditorActionDelegate implements IViewActionDelegate {

    private ITextOperationTarget opTarget = null;
    private IViewPart m_view;

    public void init(IViewPart view) {
        m_view = view;
    }

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        super.setActiveEditor(action, targetEditor);

        boolean state = false;
        // Reset on every editor change so that run never works through the target of a previous or
        // read-only editor.
        opTarget = null;
        if (m_editor != null && m_editor.isEditable()) {
            opTarget = m_editor.getAdapter(ITextOperationTarget.class);

            state = opTarget != null
                && opTarget.canDoOperation(ITextOperationTarget.PREFIX)
                && opTarget.canDoOperation(ITextOperationTarget.STRIP_PREFIX);
        }
        action.setEnabled(state);
    }

    @Override
    public ProEditor getActiveEditor(IEditorPart targetEditor) {
        ProEditor editor = null;

        // A view given through init takes precedence over the target editor. A part that is not
        // itself a ProEditor is asked for a ProEditor adapter.
        Object part = (m_view == null) ? targetEditor : m_view;
        if (part instanceof ProEditor) editor = (ProEditor)part;

        if (editor == null && part != null) 
            editor = ((IWorkbenchPart)part).getAdapter(ProEditor.class);

        return editor;
    }

    /**
     * Returns true only when every non-blank line in the range, after trimming, starts with ';'
     * and at least one such line exists. For example, the lines "; a", "", "  ; b" give true, so
     * the comments are stripped. The lines "; a", "b" give false, so every line gets a prefix. A
     * range made only of blank lines also gives false.
     */
    private boolean isSelectionCommented(int startLine, int endLine) throws BadLocationException
    {
        IDocument document = m_editor.getDocumentProvider().getDocument(m_editor.getEditorInput());
        IRegion lineRegion;
        String lineText, trimmed;
        boolean foundComment = false;

        for (int i=startLine; i<=endLine; ++i) {
            lineRegion = document.getLineInformation(i);
            lineText = document.get(lineRegion.getOffset(), lineRegion.getLength());
            trimmed = lineText.trim();
            if (trimmed.length() > 0) {
                if (trimmed.charAt(0) != ';') {
                    return false;
                } else {
                    foundComment = true;
                }
            }
        }
        return foundComment;
    }

    @Override
    public void run(IAction action) {
        if (opTarget == null) return;

        ISelection selection = m_editor.getSelectionProvider().getSelection();

        if (! (selection instanceof ITextSelection)) return;

        ITextSelection textSelect = (ITextSelection)selection;
        int startLine = textSelect.getStartLine();
        int endLine = textSelect.getEndLine();

        // A negative line number means the selection has no valid line range, so nothing is
        // toggled.
        if (startLine < 0 || endLine < 0) return;

        try {
            int opCode;
            if (isSelectionCommented(startLine, endLine)) opCode = ITextOperationTarget.STRIP_PREFIX;
            else opCode = ITextOperationTarget.PREFIX;

            // Checked again because the target may no longer allow the operation after
            // setActiveEditor enabled the action.
            if (opTarget.canDoOperation(opCode)) 
                opTarget.doOperation(opCode);
        }
        catch (BadLocationException e) {
            // ignored
        }
    }
}
