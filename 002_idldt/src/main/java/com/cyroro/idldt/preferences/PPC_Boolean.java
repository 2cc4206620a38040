/*
 * Binds a check box to one boolean in a preference store. setValue or performDefaults load the
 * box, performOk writes its state back, and getPrefName with getValue report it as one name and
 * value pair. Loading the box and every click call updateDependents, which enables or disables the
 * controls given by setDependents(PPC_Boolean[]) to match the box. createControl must run before
 * any loading or reporting, since those methods use button directly.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A check box bound to one boolean preference. Dependent check boxes are enabled only while this
 * one is checked.
 */
public class PPC_Boolean implements IPrefPageControl
{
	protected String prefName;
	protected String labelText;
	/** Whether the preference is an IDL preference, reported by getPrefName and sent to IDL. */
	protected boolean idlPref;
	protected IPreferenceStore prefStore;
	protected Button button;

	private String parmName;
	private String[] strDependents;
	private PPC_Boolean[] dependents;

	public PPC_Boolean(String prefName, String labelText)
	{
		// The short form edits an IDL preference held in the plug-in's UI preference store.
		this(prefName, labelText, true, UIPreferenceManager.getPreferenceStore());
	}

	public PPC_Boolean(String prefName, String labelText, boolean idlPref, IPreferenceStore prefStore)
	{
		this.prefName = prefName;
		this.labelText = labelText;
		this.idlPref = idlPref;
		this.prefStore = prefStore;
	}

	public void createControl(Composite parent)
	{
		button = new Button(parent, SWT.CHECK);
		button.setText(labelText);
		GridData data = new GridData();
		// Takes two grid columns, since the check box carries its own label.
		data.horizontalSpan = 2;
		button.setLayoutData(data);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				updateDependents();
			}
		});
	}

	public void performDefaults()
	{
		button.setSelection(prefStore.getDefaultBoolean(prefName));
		updateDependents();
	}

	public void performOk()
	{
		prefStore.setValue(prefName, button.getSelection());
	}

	public String[] getPrefName()
	{
		return new String[] { idlPref ? prefName : "" }; //$NON-NLS-1$
	}

	public String[] getValue()
	{
		// Reported as "true" or "false" whatever form setValue received.
		return new String[] { Boolean.toString(button.getSelection()) };
	}

	/**
	 * IDL reports booleans as "1" or "0", the store holds "true" or "false"; both are accepted.
	 */
	public void setValue(Object[] value)
	{
		// A null array or a null first element falls back to the stored value; only value[0] is
		// read.
		if (value == null || value[0] == null)
			button.setSelection(prefStore.getBoolean(prefName));
		else
			button.setSelection(isTrue(value[0].toString()));
		updateDependents();
	}

	static boolean isTrue(String value)
	{
		// Trimmed first, so " 1 " gives true; parseBoolean ignores case, so "TRUE" is true as
		// well, while "0", "2" or "yes" give false.
		return Boolean.parseBoolean(value.trim()) || "1".equals(value.trim()); //$NON-NLS-1$
	}

	public void setEnabled(boolean enabled)
	{
		// Guards calls made before createControl has built the button.
		if (button != null)
			button.setEnabled(enabled);
	}

	void updateDependents()
	{
		// Nothing to do before createControl or when no dependents were set; a dependent not built
		// yet ignores the call through its own setEnabled guard.
		if (dependents == null || button == null)
			return;
		for (PPC_Boolean dependent : dependents)
			dependent.setEnabled(button.getSelection());
	}

	public void setParmName(String parmName)
	{
		this.parmName = parmName;
	}

	public String getParmName()
	{
		return parmName;
	}

	public void setDependents(String[] names)
	{
		strDependents = names;
	}

	public String[] getStrDependents()
	{
		return strDependents;
	}

	public void setDependents(PPC_Boolean[] controls)
	{
		dependents = controls;
	}
}
