package com.cyroro.idldt.core;

import com.cyroro.idldt.core.utils.Rectangle;

/**
 * Interface between the core plug-in and an IOutputLogHandler.
 * 
 */
public interface IOutputLogHandler extends IIDLOutputListener {
	/**
     * Returns a Rectangle indicating the current width and height of the IDL
     * TTY in characters.
     */
	Rectangle getTTYSize();

	/**
	 * Sets the column/row size of the IDL TTY.
	 */
	void setTTYSize(Rectangle rect);
	
	/**
     * Perform handling specific to echoing something after the prompt.
     */
	void echoAfterPrompt(String commandString);

	/**
	 * Toggles suppression of output to the log window.
	 */
	public void setSuppressOutput(boolean suppressOutput);
	
	public void transfer(IOutputLogHandler ob);
}
