package com.cyroro.idldt.core.internal;

import com.cyroro.jdml.ips.INativeLocation;
import com.cyroro.jdml.ips.NativeLocation;
import com.cyroro.jdml.ips.PlatformSupport;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Support for loading JNI libraries for a given Platform
 * 
 */
public class LibraryLoadSupport {

	/**
	 * Resolved once, on class load, which also loads FileLocations. If the workspace is not
	 * available it stays null, and getNativeWorkspaceTop then throws NullPointerException.
	 */
	static private IPath g_workspaceTop;

	/** static initializer */
	static {
		// get the default native location for lib<xxx>
		new NativeLocation(
				FileLocations.getNativeInstallLocation(),
				"default location is the idlde top level directory.");


		try {
			g_workspaceTop = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		} catch (Exception e) {
			System.err.println("Error getting workspace top.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the top of the Eclipse workspace
	 */
	public static IPath getWorkspaceTop() {
		return g_workspaceTop;
	}
	
	/**
	 * Get the top of the Eclipse workspace in a native format suited for JNI
	 */
	public static String getNativeWorkspaceTop() {
		String top = g_workspaceTop.toString();
		return PlatformSupport.convertPathToNativeSeparators(top);
	}

	/**
	 * Returns the IDL bin directory, taken from the IDL_BIN property or the default IDL location
	 */
	public static INativeLocation getIDLBinDirectory() {
		// get the default native location for lib<xxx>
		INativeLocation defaultLoc = FileLocations.getDefaultIDLLocation();
		// get the native location for lib<xxx>
		return PlatformSupport.getDirectoryByProperty("IDL_BIN", defaultLoc);
	}
}
