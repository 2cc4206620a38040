package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;

/**
 * Check box of the tool bar context menu that switches the tool bar buttons between small and
 * large icons. The tool bars are rebuilt when the preference changes.
 */
public class SmallIconsAction extends Action {
	public SmallIconsAction() {
		super(Messages.SmallIconsAction_Text, AS_CHECK_BOX);
		setChecked(UIPlugin.getDefault().getPluginPreferences().getBoolean(UIPlugin.SMALL_ICONS_ON_TOOLBAR));
	}

	public void run() {
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		prefs.setValue(UIPlugin.SMALL_ICONS_ON_TOOLBAR, isChecked());
	}
}
