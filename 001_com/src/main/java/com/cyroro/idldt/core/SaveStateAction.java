package com.cyroro.idldt.core;

import org.eclipse.ui.PlatformUI;

/**
 * Saves the user's work, the contents of every dirty editor, before the workbench loses its IDL
 * session. Must run on the UI thread.
 */
public class SaveStateAction {

	/**
	 * @param confirm true to ask the user before saving
	 * @return false if the user cancelled
	 */
	public boolean doSave(boolean confirm) {
		return PlatformUI.getWorkbench().saveAllEditors(confirm);
	}
}
