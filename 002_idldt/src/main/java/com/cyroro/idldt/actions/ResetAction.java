/*
 * Toolbar action that resets the IDL session: when the confirm-reset preference is on it first
 * asks for OK or Cancel, then echoes ".RESET_SESSION" after the prompt and queues it for silent
 * execution.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Resets the IDL session, after a confirmation the user can turn off.
 */
public class ResetAction extends Action {
	public ResetAction() {
		setId("reset"); //$NON-NLS-1$
		setText(com.cyroro.idldt.ui.Messages.ToolBar_Reset);
		setToolTipText(Messages.CommandLineView_ResetToolTip);
	}

	public void run() {
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		// The dialog gets the same store and key, so its "don't ask" toggle can change this stored
		// preference.
		if (ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_RESET")) { //$NON-NLS-1$
			MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					Messages.CommandLineView_ResetConfirmTitle, Messages.CommandLineView_ResetConfirmMessage,
					Messages.CommandLineView_DontAskMeAgain, false, ps, "IDLDT_COMMAND_LINE_CONFIRM_RESET"); //$NON-NLS-1$
			// Any return code but OK, such as Cancel, ends the action with the session untouched.
			if (dlg.getReturnCode() != Window.OK)
				return;
		}
		// The echo comes first, so the console shows the command before its queued run.
		IPS.proxy().echoAfterPrompt(".RESET_SESSION"); //$NON-NLS-1$
		IPS.commands().queueSilentExecuteString(".RESET_SESSION", true); //$NON-NLS-1$
	}
}
