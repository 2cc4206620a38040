package com.cyroro.idldt.preferences;

import org.eclipse.swt.widgets.Composite;

/**
 * One control of an IDLDTPrefPage. The page builds it, loads it with setValue, and asks it to
 * store or reset itself. getPrefName and getValue are parallel arrays of the IDL preference
 * names the control edits and their current values; a blank name means nothing is sent to IDL.
 */
public interface IPrefPageControl
{
	public void createControl(Composite parent);

	public void performDefaults();

	public void performOk();

	public String[] getPrefName();

	public String[] getValue();

	/**
	 * Loads the control. A null array makes the control read its own preference store.
	 */
	public void setValue(Object[] value);
}
