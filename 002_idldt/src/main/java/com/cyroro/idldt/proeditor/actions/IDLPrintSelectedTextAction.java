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

public class IDLPrintSelectedTextAction extends ProEditorActionDelegate
        implements IWorkbenchWindowActionDelegate, IViewActionDelegate {

    /**
     * Only init(IWorkbenchWindow) sets this. As a view delegate it remains null.
     */
    private IWorkbenchWindow m_window;


    public IDLPrintSelectedTextAction() {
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
        // m_editor may be null by the time run fires, in which case nothing is printed.
        if (m_editor == null) return;
        m_editor.performIDLProcedureOnSelectedText("PRINT");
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

        // Syncs m_editor with the workbench's active page before it is checked. Without a window,
        // the previous m_editor is kept.
        doSetActiveEditor();

        if (m_editor == null) {
            action.setEnabled(false);
            return;
        }

        // Enablement is judged from the ProEditor's own selection, not from the part that raised
        // the event.
        selection = m_editor.getSelectionProvider().getSelection();

        if (selection.isEmpty() || !(selection instanceof TextSelection)) {
            action.setEnabled(false);
            return;
        }

        TextSelection txtSelection = (TextSelection)selection;

        // PRINT is offered only for a non-empty, single-line selection.
        if (txtSelection.getLength() > 0 && !containsNewline(txtSelection.getText())) {
            action.setEnabled(true);
            return;
        }

        action.setEnabled(false);
    } // selectionChanged
    
    private boolean containsNewline(String text){
        // Surrounding whitespace is trimmed before the check, so a selection that merely ends at a
        // line break is still accepted.
        String txt = text.trim();
        if ( txt.contains("\n") ){
            return true;
        }
        return false;
    }
} // IDLPrintSelectedTextAction
