/*
 * Debug toolbar action that steps the IDL thread. The step kind given at construction sets the id
 * and label, and picks the thread step that run() requests. Running does nothing without a debug
 * target, and steps only when the thread allows that kind of step.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;

/**
 * Steps the suspended IDL program into, over or out of the current routine.
 */
public class StepAction extends Action {
	public enum STEP_TYPE {
		STEP_INTO, STEP_OVER, STEP_RETURN
	}

	private STEP_TYPE m_type;

	public StepAction(STEP_TYPE type) {
		m_type = type;
		switch (type) {
		case STEP_INTO:
			setId("stepinto"); //$NON-NLS-1$
			setText(Messages.ToolBar_StepIn);
			break;
		case STEP_OVER:
			setId("stepover"); //$NON-NLS-1$
			setText(Messages.ToolBar_StepOver);
			break;
		// STEP_RETURN reaches this default branch, as does any value that is neither STEP_INTO nor
		// STEP_OVER.
		default:
			setId("stepreturn"); //$NON-NLS-1$
			setText(Messages.ToolBar_StepOut);
		}
		setToolTipText(getText());
	}

	public void run() {
		if (IPS.proxy().getDebugTarget() == null)
			return;
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		try {
			switch (m_type) {
			case STEP_INTO:
				if (thread.canStepInto())
					thread.stepInto();
				break;
			case STEP_OVER:
				if (thread.canStepOver())
					thread.stepOver();
				break;
			default:
				if (thread.canStepReturn())
					thread.stepReturn();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}
}
