package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;

/**
 * Compiles the file of the active pro editor in IDL.
 */
public class CompileAction extends CompileRunAction {

	public void run(IAction action) {
		super.run(action);
		if (m_editor == null)
			return;
		IPath path = IDLEditorUtilities.getEditorsAbsolutePath(m_editor.getEditorInput());
		if (path == null)
			return;
		String filename = path.toOSString();
		// the quote character is one the file name does not hold
		char quote = filename.indexOf('\'') >= 0 ? '"' : '\'';
		String command = ".compile " + quote + filename + quote; //$NON-NLS-1$
		IPS.proxy().echoAfterPrompt(command);
		IPS.commands().queueSilentExecuteString(command, true);
	}

	protected void setMenuText() {
		if (m_action == null)
			return;
		String name = m_editor == null ? null : m_editor.getTitle();
		String text = Messages.CompileAction_MenuItem + (name == null ? "" : " " + name); //$NON-NLS-1$ //$NON-NLS-2$
		if (!m_isButton)
			m_action.setText(text);
		m_action.setToolTipText(text);
		m_action.setEnabled(m_editor != null);
	}
}
