/*
 * Mutable pair of a location string and a rationale string. toString prints the location followed
 * by the rationale in parentheses, so "/opt/x" with "default" gives "/opt/x (default)".
 */
package com.cyroro.jdml.internal;

import com.cyroro.jdml.INativeLocation;

public class NativeLocation implements INativeLocation 
{

	
	private String m_rationale;
	private String m_location;
	
	public NativeLocation(String location, String rationale)
	{
		m_rationale = rationale;
		m_location = location;
	}

	public String getRationale() {
		return m_rationale;
	}

	public void setRationale(String rat) {
		m_rationale = rat;
	}

	public String getLocation() {
		return m_location;
	}

	public void setLocation(String l) {
		m_location = l;
	}
	
	public String toString()
	{
		return new StringBuilder().append(m_location).append(" (").append(m_rationale).append(")").toString();
	}

}
