/*
 * Fetches the debug target when run, not when built. It does nothing when there is no target or
 * the target cannot suspend or resume, and it prints a DebugException rather than passing it on.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;

import org.eclipse.debug.core.DebugException;

/**
 * Asks the IDL debug target to pause or resume; run off the UI thread.
 */
public class IDLPauseResumeRequestRunnable implements Runnable {
	public enum PauseResumeEnum {
		PAUSE_REQUEST, RESUME_REQUEST
	}

	private PauseResumeEnum m_request;

	public IDLPauseResumeRequestRunnable(PauseResumeEnum request) {
		m_request = request;
	}

	public void run() {
		IDLDebugTarget target = IPS.proxy().getDebugTarget();
		if (target == null)
			return;
		try {
			// Any request other than PAUSE_REQUEST, null included, is taken as resume.
			if (m_request == PauseResumeEnum.PAUSE_REQUEST) {
				if (target.canSuspend())
					target.suspend();
			} else if (target.canResume()) {
				target.resume();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}
}
