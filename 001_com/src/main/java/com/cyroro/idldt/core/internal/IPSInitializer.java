package com.cyroro.idldt.core.internal;

import com.cyroro.jdml.ips.IIPSInitializer;
import com.cyroro.jdml.ips.INativeLocation;

/**
 * IPS initialization object.
 * 
 * <p>This class provides only the minimal set of functions necessary to support ips initialization:
 * the IDL location and version, the native architecture and the command line arguments.</p>
 */
public class IPSInitializer implements IIPSInitializer {
	
	/**
	 * Set in the constructor from the IDL_BIN property or the default IDL location.
	 * setIDLDirectory may replace it, and null is allowed.
	 */
	private INativeLocation m_IDL_DIR;
	private String m_IDLVersion;
	private String [] m_cmdLineArgs;
	private String m_arch;


	/**
	 * Constructor
	 * 
	 */
	public IPSInitializer() {
		// default IDL_DIR comes from the IDL_BIN property or the default IDL location
		setIDLDirectory(LibraryLoadSupport.getIDLBinDirectory());
	}

	/**
	 * Get the number of command line args (excluding JVM args)
	 */
	@Override
	public int getNumArgs() {
		// Throws NullPointerException if setArgs has not been called, or was given null.
		return m_cmdLineArgs.length;
	}

	/**
	 * Get a specific command line argument (excluding JVM args)
	 */
	@Override
	public String getArg(int arg) {
		String sArg = "";
		try {
			// An out-of-range index yields an empty string instead of an exception.
			sArg = m_cmdLineArgs[arg];
		}
		catch (ArrayIndexOutOfBoundsException e) {
		}
		return sArg;
	}

	/**
	 * Set the command line args (excluding JVM args)
	 */
	@Override
	public void setArgs(String [] args) {
		// Stores the caller's array itself, so later changes to it show through here.
		m_cmdLineArgs = args;
	}

	/**
	 * Get the native architecture
	 */
	@Override
	public String getArch() {
		return m_arch;		
	}	
	
	/**
	 * Set the native architecture
	 */
	@Override
	public void setArch(String arch) {
		m_arch = arch;
	}

	/**
	 * Get the IDL location being used
	 * 
	 */
	@Override
	public INativeLocation getIDLLocation() {
		return m_IDL_DIR;		
	}	
	
	/**
	 * Set the IDL bin dir path to be used
	 * @param dir - the bin directory containing idl library
	 */
	public void setIDLDirectory(INativeLocation dir) {
		m_IDL_DIR = dir;
	}

	/**
	 * Get the IDL version
	 */
	@Override
	public String getIDLVersion() {
		return m_IDLVersion;		
	}	
		
	/**
	 * Set the IDL version name.
	 * @param ver - the IDL version
	 */
	public void setIDLVersion(String ver) {
		m_IDLVersion = ver;
	}
 
	/**
	 * Get the IDL bin dir path to be used
	 */
	@Override
	public String getIDLBinDirectory() {
		// Returns null when no IDL location is set, otherwise the location's path string.
		if (getIDLLocation() == null) {
			// no location
			return null;
		}

		// return full path;
		return getIDLLocation().getLocation();
	}
}
