/*
 * Supplies directory locations by looking each one up through PlatformSupport under a fixed
 * property name, with the default given at construction as the fallback. The argument,
 * architecture and version members return null or zero and ignore their input. Each bin-directory
 * getter turns the matching location into its path string.
 */
package com.cyroro.jdml.internal;

import com.cyroro.jdml.IDMLInitializer;
import com.cyroro.jdml.INativeLocation;
import com.cyroro.jdml.PlatformSupport;

public class DMLInitializerByProperty implements IDMLInitializer
{
	
	/**
	 * The same fallback is passed to all five property lookups, so every directory shares one
	 * default.
	 */
	private INativeLocation m_default;
	
	public DMLInitializerByProperty(INativeLocation defaultLocation)
	{
		m_default = defaultLocation;
	}

	public int getNumArgs() {
		return 0;
	}

	public String getArg(int iIndex) {
		return null;
	}

	public void setArgs(String args[]) {
		
	}

	public String getArch() {
		return null;
	}

	public void setArch(String arch) {
	}

	public INativeLocation getIDLLocation()
	{
		return PlatformSupport.getDirectoryByProperty("IDLDir", m_default);
	}
	
	public INativeLocation getBMLLocation()
	{
		return PlatformSupport.getDirectoryByProperty("BMLDir", m_default);
	}
	
	public INativeLocation getJDMLLocation()
	{
		return PlatformSupport.getDirectoryByProperty("JDMLDir", m_default);
	}
	
	public INativeLocation getDMLLocation()
	{
		return PlatformSupport.getDirectoryByProperty("DMLDir", m_default);
	}
	
	public INativeLocation getIDLOPSLocation()
	{
		return PlatformSupport.getDirectoryByProperty("IDLOPSDir", m_default);
	}
	
	public String getIDLVersion()
	{
		return null;
	}


	public String getIDLBinDirectory()
	{
		// The location is looked up twice, once for the null test and once for the path. A null
		// lookup result gives a null path.
		return getIDLLocation() == null ? null : getIDLLocation().getLocation();
	}
	
	public String getBMLBinDirectory()
	{
		return getBMLLocation() == null ? null : getBMLLocation().getLocation();
	}
	
	public String getJDMLBinDirectory()
	{
		return getJDMLLocation() == null ? null : getJDMLLocation().getLocation();
	}
	
	public String getDMLBinDirectory()
	{
		return getDMLLocation() == null ? null : getDMLLocation().getLocation();
	}
	
	public String getIDLOPSDirectory()
	{
		return getIDLOPSLocation() == null ? null : getIDLOPSLocation().getLocation();
	}

}
