package com.cyroro.idldt.core.ips.interpreter;

/**
 * Read-only state queries. isExecutingReset implies isExecuting, because it is true only while
 * executing and resetting.
 */
public interface IInterpreterState
{
	/**
	 * @return true if interpreter was initialized else false.
	 */
	public boolean isInitialized();

	/**
	 * @return true if in idle state else false.
	 */
	public boolean isIdle();

	/**
	 * @return true if in executing state else false.
	 */
	public boolean isExecuting();

	/**
	 * @return true if in executing and executing reset else false.
	 */
	public boolean isExecutingReset();

	/**
	 * @return true is process is in a blocked state else false.
	 */
	public boolean isBlocked();

}
