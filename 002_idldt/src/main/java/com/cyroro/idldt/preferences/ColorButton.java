package com.cyroro.idldt.preferences;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A push button showing a swatch of its color. Listeners open the color dialog themselves and
 * call setColor with the result.
 */
public class ColorButton extends Button
{
	private RGB rgb = new RGB(0, 0, 0);
	private Color color;
	private Image image;

	public ColorButton(Composite parent, int style)
	{
		super(parent, style);
		addDisposeListener(e -> disposeSwatch());
	}

	public void setColor(int red, int green, int blue)
	{
		setColor(new RGB(red, green, blue));
	}

	public void setColor(RGB newRgb)
	{
		rgb = newRgb;
		disposeSwatch();
		color = new Color(getDisplay(), rgb);
		image = new Image(getDisplay(), 24, 12);
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, 24, 12);
		gc.drawRectangle(0, 0, 23, 11);
		gc.dispose();
		setImage(image);
	}

	public RGB getRGB()
	{
		return rgb;
	}

	public Color getColor()
	{
		return color;
	}

	private void disposeSwatch()
	{
		if (image != null)
			image.dispose();
		image = null;
		color = null;
	}

	protected void checkSubclass()
	{
		// Subclassing Button is allowed here: only the image is managed.
	}
}
