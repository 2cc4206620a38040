package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.IModalDialogInfo;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;

/**
 * Shows a message box asked for by IDL and records the user's answer: true for Yes or OK. Run on
 * the display thread.
 */
public class ModalResponseRunnable implements Runnable {
	private IModalDialogInfo m_info;
	private boolean m_answer = false;

	public ModalResponseRunnable(IModalDialogInfo info) {
		m_info = info;
	}

	public void run() {
		int kind;
		if (m_info.isQuestion())
			kind = m_info.hasCancel() ? MessageDialog.QUESTION_WITH_CANCEL : MessageDialog.QUESTION;
		else if (m_info.getSeverity() >= 2)
			kind = MessageDialog.ERROR;
		else if (m_info.getSeverity() == 1)
			kind = MessageDialog.WARNING;
		else
			kind = MessageDialog.INFORMATION;
		// true for Yes or OK
		m_answer = MessageDialog.open(kind, UIPlugin.getShell(), m_info.getTitle(), m_info.getMessage(), SWT.NONE);
	}

	public boolean getAnswer() {
		return m_answer;
	}
}
