/*
 * Shows a preference whose value is an index as a group of radio buttons, and stores that index as
 * an int in the UI preference store. createControl makes the group, and subclasses then add
 * buttons in order, so a button's list position is the value it stands for. getSelectedIndex and
 * setSelectedIndex translate between the buttons and the number, and performDefaults, performOk,
 * getValue and setValue all go through them.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A group of radio buttons for a preference whose value is the index of the chosen button.
 * Subclasses set prefName and labelText, call super.createControl and then add their buttons
 * to radioBase with createRadioButton, in value order.
 */
public class PPC_Radio implements IPrefPageControl
{
	protected String prefName;
	protected String labelText;
	protected Composite radioBase;
	protected ArrayList<Button> buttons = new ArrayList<Button>();

	public PPC_Radio()
	{
	}

	public void createControl(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		if (labelText != null)
			group.setText(labelText);
		group.setLayout(new GridLayout(1, false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		group.setLayoutData(data);
		// Subclasses add their buttons to this group after super.createControl.
		radioBase = group;
	}

	protected Button createRadioButton(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.RADIO);
		button.setText(text);
		buttons.add(button);
		return button;
	}

	protected int getSelectedIndex()
	{
		for (int i = 0; i < buttons.size(); i++)
			if (buttons.get(i).getSelection())
				return i;
		// With no button selected, or no buttons at all, the value reported is 0.
		return 0;
	}

	protected void setSelectedIndex(int index)
	{
		// An index out of range, such as -1 or 4 with four buttons, clears every button, and
		// getSelectedIndex then reports 0.
		for (int i = 0; i < buttons.size(); i++)
			buttons.get(i).setSelection(i == index);
	}

	public void performDefaults()
	{
		setSelectedIndex(UIPreferenceManager.getPreferenceStore().getDefaultInt(prefName));
	}

	public void performOk()
	{
		UIPreferenceManager.getPreferenceStore().setValue(prefName, getSelectedIndex());
	}

	public String[] getPrefName()
	{
		return new String[] { prefName };
	}

	public String[] getValue()
	{
		return new String[] { Integer.toString(getSelectedIndex()) };
	}

	public void setValue(Object[] value)
	{
		int index;
		try {
			index = (value == null || value[0] == null)
				? UIPreferenceManager.getPreferenceStore().getInt(prefName)
				: Integer.parseInt(value[0].toString().trim());
		} catch (NumberFormatException e) {
			// Text that is not an integer, such as "1.5" or an empty string, selects the first
			// button.
			index = 0;
		}
		setSelectedIndex(index);
	}
}
