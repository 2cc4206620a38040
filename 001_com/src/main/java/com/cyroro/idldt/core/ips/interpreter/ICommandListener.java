package com.cyroro.idldt.core.ips.interpreter;

/**
 * Receives CommandQueue notifications as each queued command starts and as it completes.
 */
public interface ICommandListener
{
	/**
	 * Indicates that CommandQueue is ready to get the next request
	 */
	public void commandStarted();

	/**
	 * Nofification that CommandQueue command has been completed.
	 */
    public void commandFinished();
}
