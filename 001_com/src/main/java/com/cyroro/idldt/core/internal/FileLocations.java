package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.INativeLocation;
import com.cyroro.jdml.ips.NativeLocation;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * This class helps determine various file locations,
 * such as the install top, the workspace top and the IDL binary directories.
 */
public class FileLocations {
	
	static private String g_installTop;

	static private boolean g_isInstalledUnderIDL;
	/**
	 * Set once by the static initializer. It is the IDL library file that was checked, whether or
	 * not it exists.
	 */
	static public File g_IDLLocationSearched;
	static private INativeLocation g_defaultIDLBinaryLocation;
	static private INativeLocation g_defaultIDLDTBinaryLocation;
	static private IPath g_workspaceTop;
	
	/** static initializer */
	static {
		String top = Platform.getInstallLocation().getURL().getPath();
		// convert to platform style native path
		g_installTop = PlatformSupport.convertFileURLToNativePath(top);
		calculateDefaultIDLLocation();

		// If this fails, the workspace top stays null and getNativeWorkspaceTop then throws
		// NullPointerException.
		try {
			g_workspaceTop = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		} catch (Exception e) {
			System.out.println("Error getting workspace top.");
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
	 * Get the IDLDE install location in native form
	 */
	public static String getNativeInstallLocation() {
		String top = g_installTop.toString();
		return PlatformSupport.convertPathToNativeSeparators(top);
	}
	
	/**
	 * Return true if IDLDE is installed under IDL.
	 */
	public static boolean isInstalledUnderIDL() {
		return g_isInstalledUnderIDL;
	}
	
	/**
	 * Get the default IDL binary location
	 */
	public static INativeLocation getDefaultIDLLocation() {
       	return g_defaultIDLBinaryLocation;
    }

	/**
	 * Get the default IDLDT binary location
	 */
	 public static INativeLocation getDefaultIDLDTLocation() {
		 return g_defaultIDLDTBinaryLocation;
	 }	
	
	/**
	 * Calculate the default location of libXXX.xx, used by IDL.
	 * Also, set the location of the IDLDE libs DIR.
	 * Note that we want to know if idlde is installed under IDL so
	 * we search for libXXX instead of libIDLDEXXX.
	 */	
	private static void calculateDefaultIDLLocation() {
		
		g_isInstalledUnderIDL = false;
       	// Both locations start with a null path, so the getters return a location object even when
       	// nothing is found.
       	g_defaultIDLBinaryLocation = new NativeLocation(null, Messages.FileLocations_Hint1);
       	g_defaultIDLDTBinaryLocation = new NativeLocation(null, Messages.FileLocations_Hint1);
       	
       	Tracer.trace(Tracer.IS_DEBUGGING, "install top=" + g_installTop);

       	// idl and idldt bin dirs
       	String binPath = g_installTop;
       	// Windows looks for the IDL library directly in the install top. Other platforms look in
       	// ../bin/<platform bin dir> relative to it.
       	if (PlatformSupport.isWindows()) {
       		// IDL is now under idldt
       		binPath = g_installTop;
       	}
       	else {
       		// IDL is now under idldt
       		binPath = g_installTop + File.separator + ".." + File.separator + "bin" + File.separator + PlatformSupport.getPlatformBinDirectory();   		
       	} 	
       	
       	Tracer.trace(Tracer.IS_DEBUGGING, "s=" + binPath);
      	g_IDLLocationSearched = new File(binPath + File.separator + PlatformSupport.getIDLLibName());
      	Tracer.trace(Tracer.IS_DEBUGGING, "f=" + g_IDLLocationSearched.getAbsolutePath());
       	
       	// The binary location points at binPath, and IDLDE counts as installed under IDL, only if
       	// the library file exists.
       	if (g_IDLLocationSearched.exists()) {
       		// only a default if IDL is really there
           	g_defaultIDLBinaryLocation = new NativeLocation(binPath, Messages.FileLocations_Hint1);
           	g_isInstalledUnderIDL = true;
       	}

       	// idldt binary location
       	binPath = g_installTop + File.separator + PlatformSupport.getIDLDTBinDirectory();
       	Tracer.trace(Tracer.IS_DEBUGGING, "idlde lib path="+binPath);
    	g_defaultIDLDTBinaryLocation = new NativeLocation(binPath, Messages.FileLocations_Hint1);
       	
       	// diagnostic
       	if (PlatformSupport.g_bDiagnostics) {
           	System.out.println("looked for: " + g_IDLLocationSearched.getAbsolutePath());
           	System.out.println("file does " + ((g_IDLLocationSearched.exists()) ? "" : "not ") + "exist");
           	System.out.println("g_defaultIDLBinaryLocation: " + g_defaultIDLBinaryLocation);
           	System.out.println("g_defaultIDLDTBinaryLocation: " + g_defaultIDLDTBinaryLocation);
       	}
	}
}
