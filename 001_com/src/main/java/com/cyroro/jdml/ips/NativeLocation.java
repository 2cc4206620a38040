package com.cyroro.jdml.ips;

/**
 * NativeLocation is an implementation of the INativeLocation interface.
 * @see com.cyroro.jdml.ips.INativeLocation
 */
public class NativeLocation implements INativeLocation
{
	/**
	 * The reason why the location is what it is.
	 */
	private String m_rationale;
	
	/**
	 * The location itself.
	 */
	private String m_location;
	
	/**
	 * Standard Constructor.
	 * 
	 * @param location
	 * @param rationale
	 */
	public NativeLocation(String location, String rationale)
	{
		// Argument order is location first, then rationale. Both are stored as given, including
		// null.
		m_rationale = rationale;
		m_location = location;
	}
	
	/**
	 * Returns the reason for this location being set to what it is.
	 */
	@Override
	public String getRationale()
	{
		return m_rationale;
	}
	
	/**
	 * Sets the rationale. 
	 * @param rat The rationale.
	 */
	public void setRationale(String rat)
	{
		m_rationale = rat;
	}
	
	/** Returns the location itself in native form. */
	@Override
	public String getLocation()
	{
		return m_location;
	}
	
	/**
	 * Sets the location.
	 * @param l the location.
	 */
	public void setLocation(String l)
	{
		m_location = l;
	}
	
	@Override
	public String toString()
	{
		// Prints "location (rationale)". getDirectoryByProperty prints this form when diagnostics
		// are on, for example "/opt/idl (it is set by the property p.)".
		return m_location + " (" + m_rationale + ")";
	}
}
