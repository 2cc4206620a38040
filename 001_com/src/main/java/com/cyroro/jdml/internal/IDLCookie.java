package com.cyroro.jdml.internal;

public class IDLCookie
{
	
	// a 'cookie' that identifies one instance of IDL.
	private volatile int m_debugID = 0;
	private long m_handle;
	
	
	public void setCookieHandle(long handle)
	{
		m_handle = handle;
	}
	
	public long getCookieHandle()
	{
		return m_handle;
	}
	
	public void setDebugID(int pid)
	{
		m_debugID = pid;
	}
	
	/**
	 * Polls every 100 ms, with zero meaning unset, so setting 0 never releases a waiter. An
	 * interrupt ends the wait, and 0 can then be returned.
	 */
	public int getDebugID()
	{
		// wait until the debug ID has been set, unless interrupted
		while (m_debugID == 0)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

				break;
			}
		}
		return m_debugID;
	}

	public String toString()
	{
		return new StringBuilder("IDLCookie pid=").append(m_debugID).toString();
	}
}
