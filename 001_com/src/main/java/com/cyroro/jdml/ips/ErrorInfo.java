package com.cyroro.jdml.ips;

/**
 * error message and error code in a single class for easy transport.
 */
public class ErrorInfo implements IErrorInfo {
	private int m_code;
	private String m_err;

	public ErrorInfo(int code, String err)
	{
		m_err = err;
		m_code = code;
	}

	/**
	 * Copies the code and message. A null errInfo throws NullPointerException.
	 */
	public ErrorInfo(IErrorInfo errInfo)
	{
		this(errInfo.getErrorCode(), errInfo.getErrorMessage());
	}

	/**
	 * Leaves the code at 0 and the message null until the setters run.
	 */
	public ErrorInfo() { }

	/**
	 * @return the error message
	 */
	public String getErrorMessage()
	{
		return m_err;
	}

	/**
	 * Set a new error message
	 * @param msg for the error at hand
	 */
	public void setErrorMessage(String msg)
	{
		m_err = msg;
	}
	
	/**
	 * Set a new error msg code
	 * @param code to indicate the error at hand
	 */
	public void setErrorCode(int code)
	{
		m_code = code;
	}
	
	/**
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return m_code;
	}
}
