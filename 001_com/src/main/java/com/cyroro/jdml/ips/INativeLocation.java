package com.cyroro.jdml.ips;

/**
 * INativeLocation.java represents locations of files that are natives to a
 * platform.
 */
public interface INativeLocation
{
	/**
	 * Returns the reason for this location being set to what it is.
	 */
	String getRationale();

	/** Returns the location itself in native form. */
	String getLocation();
}
