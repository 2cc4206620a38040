/*
 * Copies the checked state of a view action into the boolean preference
 * "IDLDT_VISMGR_LAYOUT_FULL", in the store returned by UIPreferenceManager, each time the action
 * runs.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class SimpleFullToggleAction extends ActionDelegate implements
		IViewActionDelegate {

	public SimpleFullToggleAction() {
	}

	/**
	 * No view state is needed, so init does nothing.
	 */
	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void run(IAction action) {
		IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
		boolean newValue = action.isChecked();


		pref_store.setValue("IDLDT_VISMGR_LAYOUT_FULL", newValue); //$NON-NLS-1$
	}
}
