package com.cyroro.idldt.proeditor.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Reads the syntax colors from a preference store. Each color id such as "COMMENT_COLOR" owns the
 * keys id (foreground), id_BACKGROUND, id_BACKGROUND_USE_DEFAULT and id_FONTSTYLE (SWT.BOLD /
 * SWT.ITALIC bits). Colors are created once per RGB and freed by dispose.
 */
public class ProColorProvider
{
	IPreferenceStore m_store;
	Map<RGB, Color> m_colors = new HashMap<RGB, Color>();

	public ProColorProvider(IPreferenceStore store)
	{
		m_store = store;
	}

	public Color getColor(String id)
	{
		return getColor(PreferenceConverter.getColor(m_store, id));
	}

	/**
	 * Returns null, meaning the editor background, while id_BACKGROUND_USE_DEFAULT is set.
	 */
	public Color getBackgroundColor(String id)
	{
		if (m_store.getBoolean(id + "_BACKGROUND_USE_DEFAULT")) //$NON-NLS-1$
			return null;
		return getColor(PreferenceConverter.getColor(m_store, id + "_BACKGROUND")); //$NON-NLS-1$
	}

	public int getStyle(String id)
	{
		return m_store.getInt(id + "_FONTSTYLE"); //$NON-NLS-1$
	}

	public Color getColor(RGB rgb)
	{
		Color color = m_colors.get(rgb);
		if (color == null)
		{
			color = new Color(Display.getDefault(), rgb);
			m_colors.put(rgb, color);
		}
		return color;
	}

	public void dispose()
	{
		Iterator<Color> e = m_colors.values().iterator();
		while (e.hasNext())
			e.next().dispose();
		m_colors.clear();
	}
}
