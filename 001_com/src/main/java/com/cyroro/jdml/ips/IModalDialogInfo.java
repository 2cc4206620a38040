package com.cyroro.jdml.ips;

/**
 * Information describing a modal dialog.
 */
public interface IModalDialogInfo {

	/**
	 * @return whether this is a
	 * Yes (true) / No (False) dialog
	 * or an OK (true) dialog.
	 */
	public boolean isQuestion();

	/**
	 * @return whether this is a
	 * Yes (true) / No (False) / Cancel (true) dialog
	 * or an OK (true) dialog.
	 * Not all dialogs need a cancel.
	 */
	public boolean hasCancel();

	/**
	 * @return the level of the message
	 */
	public int getSeverity();

	/**
	 * @return the title of the Modal Dialog
	 */
	public String getTitle();

	/**
	 * @return the message
	 */
	public String getMessage();
}
