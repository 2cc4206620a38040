package com.cyroro.idldt.console;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Looks up the keys bound to IDL commands.
 */
public class KeyBindingHelper {
	/** The command that compiles and runs the active editor. */
	public static final String RUN_COMMAND_ID = "com.cyroro.idldt.ui.commands.run.Run"; //$NON-NLS-1$

	/**
	 * Returns the key sequence bound to the run command, or an empty sequence when none is bound.
	 */
	public static KeySequence getRunBinding() {
		IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
		TriggerSequence seq = bindingService == null ? null : bindingService.getBestActiveBindingFor(RUN_COMMAND_ID);
		return seq instanceof KeySequence ? (KeySequence) seq : KeySequence.getInstance();
	}
}
