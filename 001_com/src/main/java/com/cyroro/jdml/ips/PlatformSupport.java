package com.cyroro.jdml.ips;

import java.io.File;

/** 
 * PlatformSupport provides support methods for handling platform specifics.
 */

public class PlatformSupport
{
	/** 
	 * Environment variable that if it is set, will cause the IPS to print
	 * some additional information to the extent that is useful.
	 */
	public static final String DEBUG_KEYWORD = "IPS_DEBUG";
	
	/** 
	 * The environment variable that indicates the effective IDL 
	 * <code>bin</code> directory. 
	 */
	public static final String IDL_BIN = "IDL_BIN";
	
	/** The IDL native library name on Windows platforms. */
	private static final String IDL_LIB_NAME_WIN = "idl_ips.dll";
	
	/** The IDL native library name on Mac platforms. */
	private static final String IDL_LIB_NAME_MAC = "libidl_ips.dylib";
	
	/** The IDL native library name on Unix platforms. */
	private static final String IDL_LIB_NAME_UNIX = "libidl_ips.so";
	
	/** The platform specifc file separator string. */
	private static final String SEP = File.separator;
	
	/** The OSGi platform architecture. */
	private static String g_osgiArch;
	
	/** The OSGi platform name. */
	private static String g_osgiOS;
	
	/** The OSGi platform window system. */
	private static String g_osgiWindowSystem;
	
	/** 
	 * The value for the JVM property <code>os.name</code> from which
	 * we derive Mac, Windows, or Linux vs. others.
	 */
	private static String g_osName;
	
	/** The calculated value of the IDL bin directory per platform. */
	private static String g_IDLBinDir = null;
	
	/** The calculated value of the IDLDT bin directory per platform. */
	private static String g_IDLDTBinDir = null;
	
	/**
	 * A flag indicating that some diagnostic statements should
	 * be spewed out -- set by the environment variable IPS_DEBUG
	 * 
	 * @see PlatformSupport#DEBUG_KEYWORD.
	 */
	public static boolean g_bDiagnostics = false;
	
	// Cache the long strings
	static
	{
		// Read once at class load, so later property changes are never seen. If an osgi property
		// is missing it stays null, and the equals calls on it below throw NullPointerException.
		g_osgiArch = System.getProperty("osgi.arch");
		g_osgiOS = System.getProperty("osgi.os");
		g_osgiWindowSystem = System.getProperty("osgi.ws");
		g_osName = System.getProperty("os.name");
		
		// IPS_DEBUG must be a decimal integer, and only bit 0 turns diagnostics on: "3" enables
		// them, "2" does not. A non-numeric value turns diagnostics on.
		if (System.getenv(DEBUG_KEYWORD) != null ) {
		    try {
		        int mask = Integer.parseInt(System.getenv(DEBUG_KEYWORD));
		        g_bDiagnostics = (mask & 1) != 0;
		    } catch (NumberFormatException e) {
		        g_bDiagnostics = true;
		    }
		}
	}
	
	/**
	 * Derive the Windows status of this platform from the JVM os.name property.
	 * @return
	 */
	static public boolean isWindows() 
	{
        // Prefix test on os.name, so "Windows 10" counts as Windows and "Mac OS X" counts as Mac.
        return g_osName.startsWith("Windows");
    }
	
	/** 
	 * Derive the Mac status of this platform from the JVM os.name property.
	 * @return
	 */
	static public boolean isMac() 
	{
        return g_osName.startsWith("Mac");
    }
	
	/**
	 * Derive the Linux status of this platform from the JVM os.name property.
	 * @return
	 */
	static public boolean isLinux() 
	{
        return g_osName.startsWith("Linux");
    }
	
    /**
     * Converts the path of a file: URL into a native path.
     * 
     * @param nativeURL The path portion of a file: URL.
     * @return the native path
     */
    static public String convertFileURLToNativePath(String nativeURL)
    {
    	String binary_location;
    	
    	binary_location = nativeURL;
    	
    	try{
    		// Worked example: "/C:/dev/plugin" becomes "C:/dev/plugin", then "C:\dev\plugin".
    		// split drops trailing empty pieces, so a trailing "/" is lost. On any exception, the
    		// value built so far is returned.
    		if (isWindows()) {
	    		// You will see something like the following:
	    		// /C:/dev/plugin/location
	    		// /c:/dev/plugin/location
	    		
	        	binary_location = binary_location.substring(1);
	        	
	        	// Replace the URL separators with native ones.
	        	String[] pieces = binary_location.split("/");
	        	int len = pieces.length;
	        	binary_location = "";
	        	for(int i=0;i<len-1;i++){
	        		binary_location += pieces[i] + SEP;
	        	}
	        	binary_location += pieces[len-1];
	        		
    		}  else {
	    		
    			// drop a trailing separator
	        	if(binary_location.endsWith(SEP)){
	        		binary_location = binary_location.substring(0,binary_location.length()-1);
	        	}            	
        	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        return binary_location;
    }
    
    /**
     * Simple conversion of advertised OSGi Bundle URL/path string separators.
     * 
     * @param initial - Path with '/' separators.
     * @return String - Path with the platform's separator character.
     */
    static public String convertPathToNativeSeparators(String initial)
    {
    	// split drops trailing empty pieces, so "a/b/" becomes "a\b" on Windows. Input made only
    	// of slashes gives an empty array, and pieces[len-1] then throws
    	// ArrayIndexOutOfBoundsException.
    	String[] pieces = initial.split("/");
    	int len = pieces.length;
    	String s2 = "";
		for(int i=0;i<len-1;i++){
			s2 += pieces[i] + SEP;
		}
		s2 +=  pieces[len-1];
		
    	return s2;
    }
    
    /** 
     * Get the plugin relative <code>bin</code> directory (bin.x86_64 or
     * bin.<i>osgiOS</i>.<i>arch</i>) as shipped with an IDL binary distribution.
     * 
     * @return the bin directory subpath, or null if the platform cannot be mapped
     */
    static public String getPlatformBinDirectory()
    {
    	// A mapped value is cached. A null result is not cached, so an unmapped platform is
    	// re-evaluated and reported on every call.
    	if( g_IDLBinDir == null ) {
	    	if( isWindows() ) {
	    		
	    		// Windows architectures other than x86 and x86_64 map to nothing.
	    		if(g_osgiArch.equals("x86")){
					g_IDLBinDir = "bin.x86";
				} else if(g_osgiArch.equals("x86_64")){
					g_IDLBinDir = "bin.x86_64";
				}
	        } else {
	        	
	        	// Linux is detected from osgi.os, but Mac is detected from os.name.
	        	if(g_osgiOS.equals("linux"))
	        	{
					if(g_osgiArch.equals("x86")){
						g_IDLBinDir = "bin.linux.x86";
					} else if(g_osgiArch.equals("x86_64")){
						g_IDLBinDir = "bin.linux.x86_64";
					}
	        	} else if(isMac()) {
	        		
	        		if(g_osgiArch.equals("ppc")){
	        			g_IDLBinDir = "bin.darwin.ppc";
	        		} else if(g_osgiArch.equals("x86")){
	        			g_IDLBinDir = "bin.darwin.i386";
	        		} else if(g_osgiArch.equals("x86_64")){
	        			g_IDLBinDir = "bin.darwin.x86_64";
	        		}
	        	
	        	} else if(g_osgiWindowSystem.equals("gtk")) {  // Solaris
	        		
	        		// Only sparc and sparc64 map here; other architectures on this branch stay
	        		// null.
	        		if(g_osgiArch.equals("sparc"))
	        			g_IDLBinDir = "bin.solaris2.sparc";
	        		else if(g_osgiArch.equals("sparc64"))
	        			g_IDLBinDir = "bin.solaris2.sparc64";
	        		
	        	} else if(g_osgiWindowSystem.equals("hpux")) 
	        		g_IDLBinDir = "bin.hp";
	        	else if(g_osgiWindowSystem.equals("aix")) 
	        		g_IDLBinDir = "bin.ibm";
	        		
	        }
	    	if( g_IDLBinDir == null ) {
	    		System.err.println("OSGI Arch:" + g_osgiArch + " OS:" + g_osgiOS + " WS:" + g_osgiWindowSystem + " cannot be mapped to an IDL bin.<os>.<arch> combination.");
	    	}
    	}
    	
    	if( g_bDiagnostics ) {
    		System.out.println("Bin directory: " + g_IDLBinDir); 
    	}
    	
    	return g_IDLBinDir;
    }
    
    /**
     * Get's the IDLDT variant of the plugin relative <code>bin</code> directory. 
     * 
     * @return the bin directory subpath, or null if the platform cannot be mapped
     */
    static public String getIDLDTBinDirectory()
    {
    	if( g_IDLDTBinDir == null ) {
    	
	    	if( isWindows() ) {
	    		
	    		// On Windows the IDLDT binaries sit directly in the plugin directory.
	    		g_IDLDTBinDir = ".";
	    		
	        } else {
	        	
	        	// Unlike getPlatformBinDirectory, there are no hpux or aix entries. Any GTK system
	        	// that is not Linux or Mac maps to sparc whatever its architecture.
	        	if(g_osgiOS.equals("linux"))
	        	{
					if(g_osgiArch.equals("x86")){
						g_IDLDTBinDir = "bin.linux.x86";
					} else if(g_osgiArch.equals("x86_64")){
						g_IDLDTBinDir = "bin.linux.x86_64";
					}
	        	} else if(isMac()) {
	        		
	        		if(g_osgiArch.equals("ppc")){
	        			g_IDLDTBinDir = "bin.darwin.ppc";
	        		} else if(g_osgiArch.equals("x86")){
	        			g_IDLDTBinDir = "bin.darwin.i386";
	        		} else if(g_osgiArch.equals("x86_64")){
	        			g_IDLDTBinDir = "bin.darwin.x86_64";
	        		}
	        	
	        	} else if(g_osgiWindowSystem.equals("gtk")) // Solaris
	        		g_IDLDTBinDir = "bin.solaris2.sparc";
	        }
	    	if( g_IDLDTBinDir == null ) {
	    		System.err.println("OSGI Arch:" + g_osgiArch + " OS:" + g_osgiOS + " WS:" + g_osgiWindowSystem + " cannot be mapped to an IDLDT bin.<os>.<arch> combination.");
	    	}
    	}
    	if( g_bDiagnostics ) {
    		System.out.println("Bin directory: " + g_IDLDTBinDir); 
    	}
    	
    	return g_IDLDTBinDir;
    }
    
    /**
     * Return the location for the Java binary.
     * 
     * @return String absolute path for the Java interpreter.
     */
    static public String getJavaBinLocation()
    {
        String javaHome = System.getProperty("java.home");
        
        if( isWindows() )
        {
            // javaw.exe runs without a console window. Mac and other systems both use bin/java.
            javaHome += "\\bin\\javaw.exe";
        }
        else if( isMac() )
        {
        		javaHome += "/bin/java";
        } else
        {
            javaHome += "/bin/java";
        }
        return javaHome;
    }
    
    /** 
     * Find an IDL directory.
     * 
     * @param prop The property to check.
     * @param defaultDir The default to use if the property was not set.
     * @return The location from the property, or defaultDir.
     */
    static public INativeLocation getDirectoryByProperty(String prop,
    		INativeLocation defaultDir)
    {
    	String dir = System.getProperty(prop);
    	INativeLocation retVal = defaultDir;
    	// An empty property counts as unset. defaultDir is then returned as passed, even if it is
    	// null.
    	if(  dir != null 
    	  && !dir.equals("") ) {
    		retVal = new NativeLocation( dir,"it is set by the property " + prop + "." );
    	}
    	else {
    		retVal = defaultDir;
    	}
    	
    	if( g_bDiagnostics ) {
    		System.out.println(retVal);
    	}
    	
    	return retVal;
    }
    
    /**
     * The IDL library name depends on the platform, this function returns the
     * name of the library based on which platform it's executing on.
     * 
     * @return String name of the library.
     */
    
    public static String getIDLLibName()
    {
    	// Any platform that is not Windows or Mac gets the Unix .so name.
    	if( isWindows() )
    		return IDL_LIB_NAME_WIN;
    	else if( isMac() )
    		return IDL_LIB_NAME_MAC;

    	return IDL_LIB_NAME_UNIX;
    }

    
    /**
     * Returns true if the platform is GTK window system
     * 
     * @return
     */
    
    public static boolean isGTKWindowSystem()
    {
    	// Throws NullPointerException when osgi.ws is not set.
    	return g_osgiWindowSystem.equals("gtk");
    }

}
