/*
 * Toolbar action that ends the current IDL run by terminating the proxy's debug target, if one
 * exists and allows it.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;

/**
 * Stops the running IDL program and returns IDL to the main level.
 */
public class StopAction extends Action {
	public StopAction() {
		setId("com.cyroro.idldt.ui.actions.run.stop"); //$NON-NLS-1$
		setText(Messages.ToolBar_Stop);
		setToolTipText(Messages.ToolBar_Stop);
	}

	public void run() {
		IDLDebugTarget target = IPS.proxy().getDebugTarget();
		try {
			// A null target means there is no debug session, so the action does nothing.
			if (target != null && target.canTerminate())
				target.terminate();
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}
}
