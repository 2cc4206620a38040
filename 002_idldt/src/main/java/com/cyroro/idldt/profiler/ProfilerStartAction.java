package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Toggle that starts and stops profiling of user and system routines in IDL. Profiling ends
 * when the IDL session is reset.
 */
public class ProfilerStartAction implements IViewActionDelegate, IWorkbenchWindowActionDelegate {
	/** Whether IDL is profiling. */
	public static boolean isRunning = false;
	private static IAction s_action;

	public void init(IViewPart view) {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void dispose() {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		s_action = action;
		action.setChecked(isRunning);
	}

	public void run(IAction action) {
		s_action = action;
		if (isRunning)
			IPS.commands().queueSilentExecuteString("Profiler,/CLEAR & Profiler,/SYSTEM,/CLEAR"); //$NON-NLS-1$
		else
			IPS.commands().queueSilentExecuteString("Profiler & Profiler,/SYSTEM"); //$NON-NLS-1$
		isRunning = !isRunning;
		action.setChecked(isRunning);
	}

	/**
	 * A reset of the IDL session stops profiling.
	 */
	public static void handleReset() {
		isRunning = false;
		final IAction action = s_action;
		if (action != null)
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					action.setChecked(false);
				}
			});
	}
}
