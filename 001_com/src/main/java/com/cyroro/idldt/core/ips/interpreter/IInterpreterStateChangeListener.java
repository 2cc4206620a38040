package com.cyroro.idldt.core.ips.interpreter;

/**
 * Used to listen to changes in the interpreter command state.
 * 
 */
public interface IInterpreterStateChangeListener
{
	/**
	 * Notification on interpreter state change.
	 */
	public void stateChanged();
}
