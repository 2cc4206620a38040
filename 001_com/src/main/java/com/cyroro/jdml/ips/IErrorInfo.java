package com.cyroro.jdml.ips;

/**
 * Pairs an error code with its message. Both can be changed after construction through the
 * setters.
 */
public interface IErrorInfo {

	/**
	 * @return the error message
	 */
	public String getErrorMessage();

	/**
	 * @return the error code
	 */
	public int getErrorCode();

	/**
	 * Set a new error message
	 * @param msg for the error at hand
	 */
	public void setErrorMessage(String msg);

	/**
	 * Set a new error msg code
	 * @param code to indicate the error at hand
	 */
	public void setErrorCode(int code);
}
