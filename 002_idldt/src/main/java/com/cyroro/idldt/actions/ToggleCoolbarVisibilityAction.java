package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.ToolBarImageMgr;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;

/**
 * Hides or shows the tool bar. In the tool bar context menu it is a "Hide Toolbar" check box; in
 * the Window menu its text says what it will do.
 */
public class ToggleCoolbarVisibilityAction extends Action {
	private boolean m_inContextMenu;

	public ToggleCoolbarVisibilityAction(boolean inContextMenu) {
		super(Messages.ToggleCoolbarVisibilityAction_Hide, inContextMenu ? AS_CHECK_BOX : AS_PUSH_BUTTON);
		m_inContextMenu = inContextMenu;
		setId("com.cyroro.idldt.ui.actions.ToggleCoolbar"); //$NON-NLS-1$
		update();
	}

	/**
	 * Brings the text and check state in line with the visibility preference.
	 */
	public void update() {
		boolean visible = ToolBarImageMgr.coolBarShouldBeVisible();
		if (m_inContextMenu)
			setChecked(!visible);
		else
			setText(visible ? Messages.ToggleCoolbarVisibilityAction_Hide : Messages.ToggleCoolbarVisibilityAction_Show);
	}

	public void run() {
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		prefs.setValue(UIPlugin.PROP_COOLBAR_VISIBLE, !ToolBarImageMgr.coolBarShouldBeVisible());
		ToolBarImageMgr.finalCoolbarResize();
	}
}
