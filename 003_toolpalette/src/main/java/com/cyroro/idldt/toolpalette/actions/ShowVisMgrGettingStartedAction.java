/*
 * Opens help topics through IDLHelpUtilities: run opens the "viz_quick_help" topic, and two static
 * methods let other code open that topic or the "viz_quickstart_video" topic without an action.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.ui.IDLHelpUtilities;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ShowVisMgrGettingStartedAction extends ActionDelegate implements
		IViewActionDelegate {

	public ShowVisMgrGettingStartedAction() {
	}

	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void run(IAction action) {
		showGettingStartedHelpTopic();
	}
	
	/**
	 * This method is static so that code outside an action can open the same topic that run opens.
	 */
	public static void showGettingStartedHelpTopic() {
		String topic = "viz_quick_help"; //$NON-NLS-1$
		IDLHelpUtilities.helpTopic(topic, true);
		
	}

	public static void showGettingStartedVideo() {
		String topic = "viz_quickstart_video"; //$NON-NLS-1$
		IDLHelpUtilities.helpTopic(topic, true);
		
	}

}
