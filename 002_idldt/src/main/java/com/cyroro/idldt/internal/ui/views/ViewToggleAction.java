package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A toggle button of a view's toolbar that stores its state in a boolean preference. The view
 * listens to the preference store and applies the change. checkedValue is the value stored
 * while the button is checked, so a preference such as "no linking" can be stored inverted.
 */
public class ViewToggleAction extends Action
{
	private String m_prefName;
	private boolean m_checkedValue;

	public ViewToggleAction(String label, ImageDescriptor image, String prefName, boolean checkedValue)
	{
		super(label, AS_CHECK_BOX);
		setToolTipText(label);
		setImageDescriptor(image);
		m_prefName = prefName;
		m_checkedValue = checkedValue;
	}

	public void run()
	{
		UIPreferenceManager.getPreferenceStore().setValue(m_prefName, isChecked() == m_checkedValue);
	}
}
