package com.cyroro.idldt.preferences;

import com.cyroro.idldt.internal.ui.Messages;

import org.eclipse.swt.widgets.Composite;

/**
 * Case formatting choice for one kind of word in the editor: none, upper case, lower case or
 * first letter upper case (values 0 to 3, as ProWordFormattingStrategy reads them). It is an
 * editor preference, not one of IDL's.
 */
public class PPC_Formatter extends PPC_Radio
{
	public PPC_Formatter(String prefName, String labelText)
	{
		this.prefName = prefName;
		this.labelText = labelText;
	}

	public void createControl(Composite parent)
	{
		super.createControl(parent);
		createRadioButton(radioBase, Messages.PPC_FormattingNoFormatting);
		createRadioButton(radioBase, Messages.PPC_FormattingUpperCase);
		createRadioButton(radioBase, Messages.PPC_FormattingLowerCase);
		createRadioButton(radioBase, Messages.PPC_FormattingUpperOnlyFirstLetter);
	}

	public String[] getPrefName()
	{
		return new String[] { "" }; //$NON-NLS-1$
	}
}
