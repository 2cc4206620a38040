package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.RunResumePauseAction;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Tool bar combo listing the call stack of the suspended IDL program; choosing a frame shows its
 * line in an editor.
 */
public class StackComboContribution extends ControlContribution {
	private Combo m_combo;
	private IDLStackFrame[] m_frames = new IDLStackFrame[0];
	private boolean m_suspended = false;

	public StackComboContribution(String id) {
		super(id);
	}

	protected Control createControl(Composite parent) {
		m_combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		m_combo.addListener(SWT.Selection, e -> showFrame(m_combo.getSelectionIndex()));
		fillToolBar();
		return m_combo;
	}

	/**
	 * Forgets the combo before its tool bar is rebuilt; fill() creates a new one.
	 */
	public void setupLayout() {
		m_combo = null;
	}

	/**
	 * Returns the size of the tool bar holding the combo.
	 */
	public Point getSize() {
		if (m_combo == null || m_combo.isDisposed())
			return new Point(0, 0);
		return m_combo.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	}

	/**
	 * Fills the combo with the frames of the suspended program, innermost first.
	 */
	public void fillToolBar() {
		if (m_combo == null || m_combo.isDisposed())
			return;
		m_combo.removeAll();
		IDLThread thread = IPS.proxy().getDebugTarget() == null ? null : IPS.proxy().getDebugTarget().getThread();
		m_frames = (m_suspended && thread != null) ? thread.getIDLStackFrames() : new IDLStackFrame[0];
		for (IDLStackFrame frame : m_frames)
			m_combo.add(frame.getName() + " (" + frame.getLineNumber() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		if (m_frames.length > 0)
			m_combo.select(0);
		m_combo.setEnabled(m_frames.length > 0);
	}

	/**
	 * The stack is shown while the program is suspended, that is while the run button resumes.
	 */
	public void setState(RunResumePauseAction.BUTTON_STATE state) {
		m_suspended = state == RunResumePauseAction.BUTTON_STATE.STATE_RESUME;
		fillToolBar();
	}

	private void showFrame(int index) {
		if (index < 0 || index >= m_frames.length)
			return;
		IDLStackFrame frame = m_frames[index];
		IEditorPart editor = IDLEditorUtilities.openNativeFileInEditor(frame.getFilePath());
		if (!(editor instanceof ITextEditor) || frame.getLineNumber() < 1)
			return;
		ITextEditor textEditor = (ITextEditor) editor;
		IDocument doc = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
		try {
			textEditor.selectAndReveal(doc.getLineOffset(frame.getLineNumber() - 1), 0);
		} catch (BadLocationException e) {
			// the file no longer has that line
		}
	}
}
