/*
 * Callback type whose single method reports that a command history changed.
 */
package com.cyroro.idldt.core;

public interface ICommandHistoryListener {
	/**
	 * Carries no arguments, so implementers must read any new state elsewhere.
	 */
	public void commandHistoryChanged();
}
