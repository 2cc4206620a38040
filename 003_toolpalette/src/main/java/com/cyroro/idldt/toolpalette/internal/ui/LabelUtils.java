package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Label;

public class LabelUtils {

	/**
	 * Only the first FontData entry is used. The existing style is replaced by plain bold, so an
	 * italic label loses its italic.
	 */
	public static void makeLabelBold(Label label)
	{
		// make a bold font by copying the label's font data and changing the style to bold
		// there is no "makeFontBold" so need to do one simple trick here

		FontData[] fontdata = label.getFont().getFontData();

		String fontname = fontdata[0].getName();
		int    fontheight = fontdata[0].getHeight();
		Font fontBold = new Font(label.getDisplay(), fontname, fontheight, SWT.BOLD);

		label.setFont(fontBold);
	}
	
	/**
	 * Keeps the name and style and adds increment to the point height. A negative increment
	 * shrinks the font, e.g. 10 + 2 gives 12.
	 */
	public static void makeLabelHeightChange(Label label, int increment)
	{
		FontData[] fontdata = label.getFont().getFontData();

		String fontname = fontdata[0].getName();
		int    fontheight = fontdata[0].getHeight();
		int    style = fontdata[0].getStyle();
		
		fontheight = fontheight + increment;
		Font fontChanged = new Font(label.getDisplay(), fontname, fontheight, style);

		label.setFont(fontChanged);
	}
	
	/**
	 * Resets the style to SWT.NORMAL while keeping the first FontData's name and height.
	 */
	public static void makeLabelNormal(Label label)
	{
		// make a normal font by copying the label's font data and changing the style to normal
		// there is no "makeFontNormal" so need to do one simple trick here

		FontData[] fontdata = label.getFont().getFontData();

		String fontname = fontdata[0].getName();
		int    fontheight = fontdata[0].getHeight();
		Font fontNormal = new Font(label.getDisplay(), fontname, fontheight, SWT.NORMAL);

		label.setFont(fontNormal);
	}


	public static void makeLabelColor(Label label, Color color)
	{
		label.setForeground(color);
	}

	/**
	 * The style becomes plain italic, so any bold is dropped.
	 */
	public static void makeLabelItalic(Label label)
	{
		// make an italic font by copying the label's font data and changing the style to italic
		// there is no "makeFontItalic" so need to do one simple trick here

		FontData[] fontdata = label.getFont().getFontData();

		String fontname = fontdata[0].getName();
		int    fontheight = fontdata[0].getHeight();
		Font fontItalic = new Font(label.getDisplay(), fontname, fontheight, SWT.ITALIC);

		label.setFont(fontItalic);
	}
}
