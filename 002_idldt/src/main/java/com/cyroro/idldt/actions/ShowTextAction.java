package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;

/**
 * Check box of the tool bar context menu that shows or hides the text of the tool bar buttons.
 * The tool bars are rebuilt when the preference changes.
 */
public class ShowTextAction extends Action {
	public ShowTextAction() {
		super(Messages.ShowTextAction_Text, AS_CHECK_BOX);
		setChecked(UIPlugin.getDefault().getPluginPreferences().getBoolean(UIPlugin.SHOW_TEXT_ON_TOOLBAR));
	}

	public void run() {
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		prefs.setValue(UIPlugin.SHOW_TEXT_ON_TOOLBAR, isChecked());
	}
}
