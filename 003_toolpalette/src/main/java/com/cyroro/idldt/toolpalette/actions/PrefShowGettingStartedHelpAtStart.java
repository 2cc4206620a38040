/*
 * Stores the checked state of a view action as the plugin's boolean preference
 * "showGettingStartedHelpAtPluginStart", so toggling the action's check mark turns that preference
 * on or off.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.toolpalette.ToolPalettePlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class PrefShowGettingStartedHelpAtStart extends ActionDelegate
		implements
			IViewActionDelegate {

	public PrefShowGettingStartedHelpAtStart() {
	}

	/**
	 * Nothing from the view is kept, because run needs only the action it is given.
	 */
	@Override
	public void init(IViewPart view) {

	}

	@Override
	public void run(IAction action) {
		IPreferenceStore prefStore = ToolPalettePlugin.getDefault()
				.getPreferenceStore();

		boolean newValue = action.isChecked();
		// The value goes into this plugin's own preference store, not the UI store that
		// SimpleFullToggleAction writes to.
		prefStore.setValue("showGettingStartedHelpAtPluginStart", newValue); //$NON-NLS-1$
	}
}
