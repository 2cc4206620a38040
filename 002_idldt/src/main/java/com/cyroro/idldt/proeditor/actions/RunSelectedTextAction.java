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
 * Runs the text selected in the ProEditor.
 */
public class RunSelectedTextAction extends ProEditorActionDelegate
        implements IWorkbenchWindowActionDelegate, IViewActionDelegate {

    /**
     * Assigned only by init(IWorkbenchWindow). As a view delegate it stays null and the editor is
     * not re-read.
     */
    private IWorkbenchWindow m_window;



    public RunSelectedTextAction() {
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
        // The editor can be gone by the time run is invoked, so run does nothing then.
        if (m_editor == null) return;
        m_editor.runSelectedText();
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

        // Follows the active page's editor. If no window was given through init, the previous
        // m_editor remains.
        doSetActiveEditor();

        if (m_editor == null) {
            action.setEnabled(false);
            return;
        }

        // The ProEditor's own selection decides enablement, not the selection passed in.
        selection = m_editor.getSelectionProvider().getSelection();

        if (selection.isEmpty() || !(selection instanceof TextSelection)) {
            action.setEnabled(false);
            return;
        }

        TextSelection txtSelection = (TextSelection)selection;

        // Unlike HELP and PRINT, multi-line selections are allowed here; any non-zero length
        // enables the action.
        if (txtSelection.getLength() > 0) {
            action.setEnabled(true);
            return;
        }

        action.setEnabled(false);
    } // selectionChanged
} // RunSelectedTextAction
