package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Label;

public class LabelUtils {

	private static final String CREATED_FONT_KEY = LabelUtils.class.getName() + ".font";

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

		setCreatedFont(label, fontBold);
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

		setCreatedFont(label, fontChanged);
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

		setCreatedFont(label, fontNormal);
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

		setCreatedFont(label, fontItalic);
	}

	private static void setCreatedFont(final Label label, Font font)
	{
		Object previous = label.getData(CREATED_FONT_KEY);
		label.setFont(font);
		label.setData(CREATED_FONT_KEY, font);
		if (previous == null) {
			label.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					Object created = label.getData(CREATED_FONT_KEY);
					if (created != null) {
						((Font) created).dispose();
					}
				}
			});
		} else {
			((Font) previous).dispose();
		}
	}
}
