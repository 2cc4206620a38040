package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Runs IDL's HELP procedure on the text selected in the ProEditor.
 */
public class IDLHelpSelectedTextAction extends ProEditorActionDelegate
        implements IWorkbenchWindowActionDelegate, IViewActionDelegate {

    /**
     * Set only through the window delegate's init. When used as a view delegate it stays null, and
     * doSetActiveEditor then changes nothing.
     */
    private IWorkbenchWindow m_window;


    public IDLHelpSelectedTextAction() {
        super();
    }

    /**
     * Initialize with the IWorkbenchWindow in which this action lives.
     */
    public void init(IWorkbenchWindow window) {
        m_window = window;
    }

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (targetEditor instanceof ProEditor) m_editor = (ProEditor)targetEditor;
        else m_editor = null;
    }

    public void init(IViewPart view) {
        System.out.println(view);
    }

    public void dispose() {
    }

    /**
     * Sets the current editor to the active ProEditor if the editor that is
     * active in the Workbench is an instance of ProEditor.
     */
    private void doSetActiveEditor() {

        if (m_window == null) return;

        IWorkbenchPage page = m_window.getActivePage();
        IEditorPart activeEditor = (page != null) ? page.getActiveEditor() : null;

        if (!(activeEditor instanceof ProEditor)) {
            m_editor = null;
            return;
        }

        if (activeEditor != m_editor) {
            m_editor = (ProEditor)activeEditor;
        }
    } // doSetActiveEditor


    /**
     * Performs the run operation for the IDLEditor.
     *
     * @param action The action proxy that handles the presentation portion of the action
     */
    public void run(IAction action) {
        // run can fire after the active editor stopped being a ProEditor, so it needs the same
        // null guard.
        if (m_editor == null) return;
        m_editor.performIDLProcedureOnSelectedText("HELP, /STRUCT");
    }

    /**
     * Notifies this action delegate that the selection in the workbench has
     * changed. The implementer can change the action's presentation based on the
     * selection change.
     *
     * @param action The action proxy that handles the presentation portion of the action
     * @param theSelection The new selection.  This may be empty, never <code>null</code>
     */
    public void selectionChanged(IAction action,  ISelection theSelection) {
        ISelection selection = theSelection;

        // Re-reads the workbench's active editor, so m_editor follows it even when setActiveEditor
        // was not called. If init(IWorkbenchWindow) never ran, m_editor is left as it was.
        doSetActiveEditor();

        if (m_editor == null) {
            action.setEnabled(false);
            return;
        }

        // The incoming selection is discarded, and the editor's own selection decides enablement.
        selection = m_editor.getSelectionProvider().getSelection();

        if (selection.isEmpty() || !(selection instanceof TextSelection)) {
            action.setEnabled(false);
            return;
        }

        TextSelection txtSelection = (TextSelection)selection;

        // Enabled only for a non-empty selection that stays on one line after trimming.
        if (txtSelection.getLength() > 0 && !containsNewline(txtSelection.getText())) {
            action.setEnabled(true);
            return;
        }

        action.setEnabled(false);
    } // selectionChanged

    
    private boolean containsNewline(String text){
        // Trimming first drops a leading or trailing line break, so "a\n" still counts as one line
        // while "a\nb" does not.
        String txt = text.trim();
        if ( txt.contains("\n") ){
            return true;
        }
        return false;
    }
} // IDLHelpSelectedTextAction
