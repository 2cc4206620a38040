/*
 * Shows a label and a digits-only text field for one IDL preference, kept as a string in the UI
 * preference store. createControl builds the field, sized to numCols average characters. setValue,
 * performDefaults and performOk then read and write its text, so createControl must come first.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled field for a whole number preference of IDL. Subclasses set prefName, labelText and
 * numCols, the number of digits the field takes.
 */
public class PPC_Integer implements IPrefPageControl
{
	protected String prefName;
	protected String labelText;
	protected int numCols = 4;
	protected Text text;

	public void createControl(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GC gc = new GC(text);
		// The width comes from the field's font: numCols 4 at an average of 7 pixels asks for 28
		// pixels of text, and computeSize adds the border and margins.
		int charWidth = (int) gc.getFontMetrics().getAverageCharacterWidth();
		gc.dispose();
		GridData data = new GridData();
		data.widthHint = text.computeSize(numCols * charWidth, SWT.DEFAULT).x;
		text.setLayoutData(data);
		// The limit matches the width, so with numCols 4 the largest value that can be typed is
		// 9999.
		text.setTextLimit(numCols);
		text.addVerifyListener(new VerifyListener() {
			// Rejects an edit whose inserted text holds a non-digit, a minus sign included;
			// deletions pass because their text is empty.
			public void verifyText(VerifyEvent e)
			{
				// Only digits may be typed or pasted.
				e.doit = e.text.matches("[0-9]*"); //$NON-NLS-1$
			}
		});
	}

	public void performDefaults()
	{
		text.setText(UIPreferenceManager.getPreferenceStore().getDefaultString(prefName));
	}

	public void performOk()
	{
		UIPreferenceManager.getPreferenceStore().setValue(prefName, text.getText());
	}

	public String[] getPrefName()
	{
		return new String[] { prefName };
	}

	public String[] getValue()
	{
		return new String[] { text.getText() };
	}

	public void setValue(Object[] value)
	{
		// A null array or a null first element loads the stored string; otherwise value[0] is
		// trimmed, so " 12" becomes "12".
		if (value == null || value[0] == null)
			text.setText(UIPreferenceManager.getPreferenceStore().getString(prefName));
		else
			text.setText(value[0].toString().trim());
	}
}
