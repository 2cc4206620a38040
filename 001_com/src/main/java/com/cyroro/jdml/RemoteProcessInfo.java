package com.cyroro.jdml;

/**
 * Remote Process Info ...
 * <p>
 * 
 * An object of this class keeps information about a running remote process:
 * its host, its process name and its process ID.
 * 
 */
public class RemoteProcessInfo {
	/**
	 * Plain mutable holder: every field can be replaced after construction, and nothing checks
	 * that the strings are non-null or the PID is positive.
	 */
	private String m_name;
	private String m_host;
	private int m_pid;

	/**
	 * Object Constructor. The calling function is required to set all
	 * attributes above during the creation.
	 * 
	 * @param theHost
	 * @param theName
	 * @param thePID
	 */
	public RemoteProcessInfo(String theHost, String theName, int thePID) {
		m_host = theHost;
		m_name = theName;
		m_pid = thePID;
	}

	/**
	 * @return Returns the host name of this process.
	 */
	public String getHost() {
		return m_host;
	}

	/**
	 * @param host
	 *            The host to set.
	 */
	public void setHost(String host) {
		this.m_host = host;
	}

	/**
	 * @return Returns the process name of the remote process
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.m_name = name;
	}

	/**
	 * @return Returns the process ID (PID) of the remote process
	 */
	public int getPid() {
		return m_pid;
	}

	/**
	 * @param pid
	 *            The pid to set.
	 */
	public void setPid(int pid) {
		this.m_pid = pid;
	}

}
