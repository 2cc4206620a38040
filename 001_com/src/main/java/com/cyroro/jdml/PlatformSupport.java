package com.cyroro.jdml;

import com.cyroro.jdml.internal.NativeLocation;

import java.io.File;

/**
 * 
 * PlatformSupport is the container class for platform specific information
 * 
 */
public class PlatformSupport {
	
	/**
	 * Joins a location directory to the platform-mapped library file name.
	 */
	private static final String SEP = File.separator;
	
	// ~ Static fields 
	// ================================================================================================================
	
	// System property that turns on diagnostic output while loading native libraries.
	private static final String DEBUG_KEYWORD = "loadDebug";
	
	/**
	 * Library name for JDML native methods
	 */
	private static final String JDML_LIB_NAME = "idl_jdml";

	/**
	 * DML library/DLL name (idl_dml.dll on Windows)
	 */
	private static final String DML_LIB_NAME = "idl_dml";
	
	/**
	 * BML library name
	 */
	private static final String BML_LIB_NAME = "idl_bml";

	/**
	 * IDLOPS library name
	 */
	private static final String IDLOPS_LIB_NAME = "idl_ops";

	/**
	 * IDL library name, Windows (idl.dll)
	 */
	private static final String IDL_LIB_NAME_WIN = "idl.dll";
	
	/**
	 * IDL library name, MacOS (libidl.dylib)
	 */
	private static final String IDL_LIB_NAME_MAC = "libidl.dylib";

	/**
	 * IDL library name, Unix (libidl.so)
	 */
	private static final String IDL_LIB_NAME_UNIX = "libidl.so";

	/**
	 * The system property for JDML's location.
	 */
	public static final String  JDML_PROP_NAME = "JDMLDir";
	/**
	 * The system property for DML's location.
	 */
	public static final String  DML_PROP_NAME = "DMLDir";
	/**
	 * The system property for BML's location.
	 */
	public static final String  BML_PROP_NAME = "BMLDir";
	/**
	 * The system property for IDL's location.
	 */
	public static final String  IDL_PROP_NAME = "IDLDir";
	/**
	 * The system property for IDLOPS' location.
	 */
	public static final String   IDLOPS_PROP_NAME = "IDLOPSDir";

	/**
	 * Architecture of this platform from OSGI.
	 */
	protected static String  g_osgiArch;
	/**
	 * OS that we're running on from OSGI.
	 */
	protected static String  g_osgiOS;
	/**
	 * Window system that we're running on from OSGI.
	 */
	protected static String   g_osgiWindowSystem;
	/**
	 * OS name from JVM.
	 */
	protected static String    g_osName;
	
	private static boolean     g_bDiagnostics = false;
	/**
	 * Each bin directory is computed once and cached; null means either not yet computed or
	 * unmappable, so an unmappable platform is recomputed on every call.
	 */
	private static String      g_IDLBinDir = null;
	private static String      g_IDLDTBinDir = null;
	
	// ~ Static Methods ...
	// ================================================================================================================
	
	static {
		// Read once at class load. The non-Windows branches of the bin-directory getters
		// dereference the osgi values, so those properties must be set there.
		g_osgiArch = System.getProperty("osgi.arch");
		g_osgiOS = System.getProperty("osgi.os");
		g_osgiWindowSystem = System.getProperty("osgi.ws");
		g_osName = System.getProperty("os.name");

		// Any value of the property, even an empty one, turns diagnostics on.
		if (System.getProperty(DEBUG_KEYWORD) != null)
			g_bDiagnostics = true;

	}
	
	/**
	 * Case-sensitive prefix match on os.name, so every Windows release name matches.
	 */
	public static boolean isWindows(){
		return g_osName.startsWith("Windows");
	}

	public static boolean isMac(){
		return g_osName.startsWith("Mac");
	}

	public static boolean isLinux(){
		return g_osName.startsWith("Linux");
	}

	/**
	 * Loads by bare name through java.library.path. An "already loaded" link error is swallowed,
	 * so loading again from another classloader counts as success.
	 */
	private static void loadLibraryPerDefaultPath(String sLibName) throws Throwable {
		try {
			System.loadLibrary(sLibName);
		} catch(UnsatisfiedLinkError e) {
			// If this UnsatisfiedLinkError is of the "already loaded in another classloader"
			// variety, we can ignore it.
			if (e.getMessage().toLowerCase().indexOf("already loaded") < 0) {
				// Something bad has happened
				if (g_bDiagnostics)
					System.err.println("*** "+e);
				throw e;
			}
		} catch (Throwable t) {
			if (g_bDiagnostics)
				System.err.println("*** "+t);
			throw t;
		}
	}
	
	/**
	 * Loads by absolute path, e.g. location "/opt/x" and "idl_dml" on Linux give
	 * "/opt/x/libidl_dml.so"; on Windows the file name is "idl_dml.dll".
	 */
	private static void loadExplicitLibrary(String sLibLocation, String sLibName) throws Throwable {
		String libraryPath = sLibName;

		try {
			libraryPath = sLibLocation + SEP + System.mapLibraryName(sLibName);
			
			if (g_bDiagnostics)
				System.out.println("Attempting to load " + libraryPath);
			System.load(libraryPath);
		} catch(UnsatisfiedLinkError e) {
			// If this UnsatisfiedLinkError is of the "already loaded in another classloader"
			// variety, we can ignore it.
			if (e.getMessage().toLowerCase().indexOf("already loaded") < 0) {
				// Something bad has happened
				if (g_bDiagnostics) {
					// Only checked with diagnostics on, to tell a missing file apart from a file
					// that exists but failed to link.
					File file = new File(libraryPath);
					if (!file.exists())
						System.err.println("Library \""+libraryPath+"\" does not exist.");
					System.err.println("*** "+e);
				}
				throw e;
			}
		} catch (Throwable t) {
			if (g_bDiagnostics)
				System.err.println("*** "+t);
			throw t;
		}
	}

	/**
	 * A null nativeLocation, or a null location string inside it, means the default
	 * search path. Any failure, including Errors, is always logged and wrapped in
	 * LibraryLoadException.
	 */
	public static void loadNeededLibrary(INativeLocation nativeLocation, String sLibName) throws LibraryLoadException {
		String sLibLocation = nativeLocation == null ? null : nativeLocation.getLocation();
		try {
			if (sLibLocation == null) {
				loadLibraryPerDefaultPath(sLibName);
			} else {
				loadExplicitLibrary(sLibLocation, sLibName);
			}
			if (g_bDiagnostics)
				System.out.println("Successfully loaded " + System.mapLibraryName(sLibName)
						+ " from " + nativeLocation);
		} catch (Throwable t) {
			System.err.println("Failed to load " + sLibName + " from " + nativeLocation);
			throw new LibraryLoadException(nativeLocation, sLibName, sLibLocation, t);
		}
	}

	
	/**
	 * Takes the path part of a file URL. On Windows "/C:/a/b" becomes "C:\a\b"; elsewhere one
	 * trailing separator is removed, so "/opt/x/" becomes "/opt/x". On an exception the trace is
	 * printed and the value converted so far is returned.
	 */
	public static String convertFileURLToNativePath( String nativeURL )
    {
        String binary_location = nativeURL;
        
        try
        {
            if ( isWindows() )
            {
                // Remove the leading forward slash
                binary_location = binary_location.substring( 1 );
                
                // Windows needs the separator to be a \ - explode the
                // filename and reform using \ instead of /.
                String[] pieces = binary_location.split( "/" );
                int len = pieces.length;
                binary_location = "";
                
                // split drops trailing empty strings, so "C:/a/" becomes "C:\a" without a trailing
                // separator.
                for ( int i = 0; i < len - 1; i++ )
                    binary_location += pieces[i] + File.separator;
                
                binary_location += pieces[len - 1];
            }
            else
            {
                // Ensure no ending slash
                if ( binary_location.endsWith( File.separator ) )
                    binary_location = binary_location.substring( 0, binary_location.length() - 1 );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return binary_location;
    }
	
	
	/**
	 * Runs on every platform; where the separator is "/" only trailing slashes change. On Windows
	 * "a/b/c" becomes "a\b\c".
	 */
	public static String convertPathToNativeSeparators( String initial )
    {
        // Windows needs the separator to be a \ - explode the
        // filename and reform using \ instead of /.
        String[] pieces = initial.split( "/" );
        int len = pieces.length;
        String s2 = "";
        
        for ( int i = 0; i < len - 1; i++ )
            s2 += pieces[i] + File.separator;
        
        s2 += pieces[len - 1];
        
        return s2;
    }

	
	/**
	 * Diagnostics only: prints whether the file exists and never throws or affects loading. A null
	 * location checks the bare mapped name relative to the working directory.
	 */
	private static void verifyLibrary(INativeLocation loc, String libName, boolean isJNILib) {
		if (g_bDiagnostics) {
			String path;
			if (loc == null)
				path = System.mapLibraryName(libName);
			else 
				path = loc.getLocation()+SEP+System.mapLibraryName(libName);
			
			// On MacOS non-JNI libraries carry the .dylib suffix instead of .jnilib
			if (isMac() && !isJNILib)
				path = path.replaceAll(".jnilib", ".dylib");
			
			File file = new File(path);
			boolean exists = file.exists();
			String locRationale = loc == null ? "null" : loc.getRationale();
			if (exists)
				System.out.println("OK: Library \""+path+"\" exists. (Location rationale : "+locRationale+")");
			else 
				System.out.println("Warning: Library \""+path+"\" does NOT exist. (Location rationale : "+locRationale+")");				
		}
	}
	
	
	
	/**
	 * Runs before any load so that missing-file warnings appear even when a later load fails.
	 */
	private static void verifyLibraryLocations(IDMLInitializer init) throws LibraryLoadException {
		verifyLibrary(getJDMLLocation(init), JDML_LIB_NAME, true);
		verifyLibrary(getDMLLocation(init), DML_LIB_NAME, false);
		verifyLibrary(getBMLLocation(init), BML_LIB_NAME, false);
		verifyLibrary(getIDLLocation(init), IDLOPS_LIB_NAME, false);
	}

	
	/**
	 * An initializer takes precedence over the system property. With neither, null is returned,
	 * which loadNeededLibrary treats as the default search path.
	 */
	private static INativeLocation getBMLLocation(IDMLInitializer init) {
		INativeLocation location;
		if (init != null)
			location = init.getBMLLocation();
		else
			location = getDirectoryByProperty(BML_PROP_NAME, null);
		return location;
	}

	private static INativeLocation getDMLLocation(IDMLInitializer init) {
		INativeLocation location;
		if (init != null)
			location = init.getDMLLocation();
		else
			location = getDirectoryByProperty(DML_PROP_NAME, null);
		return location;
	}
	
	private static INativeLocation getIDLLocation(IDMLInitializer init) {
		INativeLocation location;
		if (init != null)
			location = init.getIDLLocation();
		else
			location = getDirectoryByProperty(IDL_PROP_NAME, null);
		return location;
	}
	
	private static INativeLocation getJDMLLocation(IDMLInitializer init) {
		INativeLocation location;
		if (init != null)
			location = init.getJDMLLocation();
		else
			location = getDirectoryByProperty(JDML_PROP_NAME, null);
		return location;
	}
	
	/**
	 * Load needed libraries for JDML in a per platform fashion.
	 * <p>
	 * 
	 * @param init
	 *            the initializer which provides the library locations
	 * @throws LibraryLoadException Giving the details of the failure
	 */
	public static void loadLibraries(IDMLInitializer init) throws LibraryLoadException {
		INativeLocation dml_location = null;
		INativeLocation jdml_location = null;
		
		verifyLibraryLocations(init);
		// Load order matters only on Windows, where DML goes first. Elsewhere only JDML is loaded
		// here, and a DML failure stops before JDML is tried.
		if (isWindows())
		{
			// On Windows the DML library is preloaded before the JDML library
			dml_location = getDMLLocation(init);
			loadNeededLibrary(dml_location, DML_LIB_NAME);
		}

		jdml_location = getJDMLLocation(init);
		loadNeededLibrary(jdml_location, JDML_LIB_NAME);
	}	
	
	
	/**
	 * An empty property counts as unset and yields defaultDir, which may be null. The rationale
	 * text is shown by the diagnostics.
	 */
	public static INativeLocation getDirectoryByProperty(String prop, INativeLocation defaultDir) {
		String dir = System.getProperty(prop);
		INativeLocation retVal = defaultDir;

		if (dir != null && !dir.equals("")) {
			/*
			 * Property exists.
			 */
			retVal = new NativeLocation(dir, "it is set by the property " + prop + ".");
		} else {
			/*
			 * Property does not exist.
			 */
			retVal = defaultDir;
		}
		return retVal;
	}

	

	
	/**
	 * Get the platform bin directory name
	 * <p>
	 * 
	 * The bin directory is derived from the OSGI OS, architecture and window system.
	 * 
	 * @return a string
	 */
	public static String getPlatformBinDirectory() {
		// Windows is detected from os.name and always gets "bin.x86". The rest use the osgi
		// values, and an architecture not listed leaves the result null. The gtk branch is reached
		// only when the OS is neither Linux nor Mac.
		if (g_IDLBinDir == null) {
			if (isWindows())
				g_IDLBinDir = "bin.x86";
			else if (g_osgiOS.equals("linux")) {
				if (g_osgiArch.equals("x86")) {
					g_IDLBinDir = "bin.linux.x86";
				}
				else if (g_osgiArch.equals("x86_64")) {
					g_IDLBinDir = "bin.linux.x86_64";
				}
			} else if (isMac()) {
				if (g_osgiArch.equals("ppc"))
					g_IDLBinDir = "bin.darwin.ppc";
				else if (g_osgiArch.equals("x86"))
					g_IDLBinDir = "bin.darwin.i386";
			} else if (g_osgiWindowSystem.equals("gtk")) {
				// SunOS
				if (g_osgiArch.equals("sparc"))
					g_IDLBinDir = "bin.solaris2.sparc";
				else if (g_osgiArch.equals("sparc64"))
					g_IDLBinDir = "bin.solaris2.sparc64";
			} else if (g_osgiWindowSystem.equals("hpux"))
				// HP-UX
				g_IDLBinDir = "bin.hp";
			else if (g_osgiWindowSystem.equals("aix"))
				// AIX
				g_IDLBinDir = "bin.ibm";

			// A null result is returned to the caller after this message.
			if (g_IDLBinDir == null)
				System.err.println("OSGI Arch:" + g_osgiArch + " OS:" + g_osgiOS + " WS:" + g_osgiWindowSystem
						+ " cannot be mapped to an IDL bin.<os>.<arch> combination.");
		}

		if (g_bDiagnostics)
			System.out.println("Bin directory: " + g_IDLBinDir);
		return g_IDLBinDir;
	}

	public static String getIDLDTBinDirectory() {
		// Unlike the IDL bin directory, Linux maps to "bin.linux.x86" whatever the architecture.
		// On Windows "." makes the directory relative.
		if (g_IDLDTBinDir == null) {
			if (isWindows())
				// Hardcoded value on Windows
				g_IDLDTBinDir = ".";
			else if (g_osgiOS.equals("linux"))
				g_IDLDTBinDir = "bin.linux.x86";

			else if (isMac()) {
				if (g_osgiArch.equals("ppc"))
					g_IDLDTBinDir = "bin.darwin.ppc";
				else if (g_osgiArch.equals("x86"))
					g_IDLDTBinDir = "bin.darwin.i386";
			} else if (g_osgiWindowSystem.equals("gtk"))
				// SunOS
				g_IDLDTBinDir = "bin.solaris2.sparc";

			if (g_IDLDTBinDir == null)
				System.err.println("OSGI Arch:" + g_osgiArch + " OS:" + g_osgiOS + " WS:" + g_osgiWindowSystem
						+ " cannot be mapped to an IDLDT bin.<os>.<arch> combination.");
		}

		if (g_bDiagnostics)
			System.out.println("Bin directory: " + g_IDLDTBinDir);
		return g_IDLDTBinDir;
	}	
	
	/**
	 * Returns full file names with prefix and suffix, not names for System.mapLibraryName.
	 */
	public static String getIDLLibName() {
		if (isWindows())
			return IDL_LIB_NAME_WIN;
		else if (isMac())
			return IDL_LIB_NAME_MAC;
		else
			return IDL_LIB_NAME_UNIX;
	}
		
	public static String getJavaBinLocation(){
		String javaHome = System.getProperty("java.home");
		if (isWindows())
			javaHome = javaHome + "\\bin\\java.exe";
		else if (isMac())
			javaHome = javaHome + "/bin/java";
		else 
			javaHome = javaHome + "/bin/java";
		return javaHome;
	}

}
