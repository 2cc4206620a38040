package com.cyroro.idldt.core.utils;

import com.cyroro.jdml.ips.PlatformSupport;

/**
 * String helpers shared by the core and UI plug-ins.
 */
public class StringUtils {

	/**
	 * Compares two file paths the way the platform's file system does: without regard to case on
	 * Windows, exactly elsewhere. Two null paths are equal.
	 */
	public static boolean equalsWindowsIgnoreCase(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return PlatformSupport.isWindows() ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
