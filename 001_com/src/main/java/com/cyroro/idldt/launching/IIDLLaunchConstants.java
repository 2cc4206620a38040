package com.cyroro.idldt.launching;

public interface IIDLLaunchConstants {
	
	/**
	 * Prefix for launch attribute keys such as ATTR_DEBUG_ID.
	 */
	public static final String LAUNCH_IDENTIFIER = "com.cyroro.idldt.launching";

	/**
	 * Launch configuration attribute key. The value is a string identifying the process ID of an existing IDL process.
	 */
	
	public static final String ATTR_DEBUG_ID = LAUNCH_IDENTIFIER + ".DEBUG_ID";

}
