package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Check box of the tool bar context menu that shows or hides the perspective bar.
 */
public class ShowPerspectiveBarAction extends Action {
	public ShowPerspectiveBarAction() {
		super(Messages.ShowPerspectiveBarAction_Text, AS_CHECK_BOX);
		setId("com.cyroro.idldt.ui.actions.ShowPerspectiveBar"); //$NON-NLS-1$
		setChecked(true);
	}

	public void run() {
		if (isChecked())
			UIPlugin.turnOnPerspectiveBar();
		else
			UIPlugin.turnOffPerspectiveBar();
	}
}
