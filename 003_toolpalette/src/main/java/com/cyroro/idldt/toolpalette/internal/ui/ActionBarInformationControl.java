package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Hover help of an action bar: an information control that shows HTML-formatted text.
 */
public class ActionBarInformationControl extends DefaultInformationControl
{
	public ActionBarInformationControl(Shell parent, boolean isResizeable)
	{
		super(parent, isResizeable);
	}

	/**
	 * @return the shell that holds the hover help's controls
	 */
	public Composite getComposite()
	{
		return getShell();
	}
}
