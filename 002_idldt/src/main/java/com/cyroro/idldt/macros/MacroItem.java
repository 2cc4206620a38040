package com.cyroro.idldt.macros;

/**
 * The definition of one macro as kept in macros.ini and edited in the Edit Macros dialog. Text
 * values are never null, so they can go straight into text fields and the file.
 */
public class MacroItem
{
	private String _name;
	private String _label;
	private String _tooltip = ""; //$NON-NLS-1$
	private String _icon = ""; //$NON-NLS-1$
	private String _accelerator = ""; //$NON-NLS-1$
	private String _command = ""; //$NON-NLS-1$
	private String _description = ""; //$NON-NLS-1$
	private boolean _inToolbar;

	/**
	 * A new macro shows its name in the menu until a label is given.
	 */
	public MacroItem(String name)
	{
		_name = name;
		_label = name;
	}

	public String getName() { return _name; }
	public void setName(String name) { _name = name; }

	public String getLabel() { return _label; }
	public void setLabel(String label) { _label = label; }

	public String getTooltip() { return _tooltip; }
	public void setTooltip(String tooltip) { _tooltip = tooltip; }

	public String getIcon() { return _icon; }
	public void setIcon(String icon) { _icon = icon; }

	/**
	 * Returns the icon file, or null when the macro names none.
	 */
	public String getIconFile()
	{
		return (_icon.trim().length() == 0) ? null : _icon.trim();
	}

	public String getAccelerator() { return _accelerator; }
	public void setAccelerator(String accelerator) { _accelerator = accelerator; }

	public String getCommand() { return _command; }
	public void setCommand(String command) { _command = command; }

	public String getDescription() { return _description; }
	public void setDescription(String description) { _description = description; }

	public boolean isInToolbar() { return _inToolbar; }
	public void setInToolbar(boolean inToolbar) { _inToolbar = inToolbar; }
}
