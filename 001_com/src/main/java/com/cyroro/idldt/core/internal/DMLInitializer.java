package com.cyroro.idldt.core.internal;

import com.cyroro.jdml.IDMLInitializer;
import com.cyroro.jdml.INativeLocation;

/**
 * Provides DML the information it needs to start up. The directories
 * default to the values returned by LibraryLoadSupport and can be changed
 * through the setters.
 */
public class DMLInitializer implements IDMLInitializer {
    private INativeLocation m_IDLDir;
    /**
     * No default. It stays null until setIDLVersion is called.
     */
    private String m_IDLVersion;
    private INativeLocation m_BMLDir;
    private INativeLocation m_DMLDir;
    private INativeLocation m_JDMLDir;
    private INativeLocation m_IDLOPSDir;

    /**
     * Null until setArgs is called. There is no default array.
     */
    private String[] m_cmdLineArgs;
    
    /**
     * Null until setArch is called. The constructor does not set it.
     */
    private String m_arch; //The arch to pass to the basic DML object.
    
    /**
     * Every directory starts from the LibraryLoadSupport default. Each can be replaced afterwards
     * through its setter.
     */
    public DMLInitializer(){
    	// initialize the directories, based on the defaults returned by LibraryLoadSupport.
    	setJDMLDirectory(LibraryLoadSupport.getJDMLBinDirectory());
    	setDMLDirectory(LibraryLoadSupport.getDMLBinDirectory());
    	setBMLDirectory(LibraryLoadSupport.getBMLBinDirectory());
    	setIDLDirectory(LibraryLoadSupport.getIDLBinDirectory());
    	setIDLOPSDirectory(LibraryLoadSupport.getIDLOPSBinDirectory());
    }

    /**
     * setArgs must have been called with a non-null array before this is used.
     */
    public int getNumArgs() {
    	return m_cmdLineArgs.length;
    }
    /**
     * A negative or past-the-end index returns an empty string instead of throwing. With two
     * arguments set, getArg(5) yields "".
     */
    public String getArg(int index){
    	String sArg = "";
    	try{
    		sArg = m_cmdLineArgs[index];
    	}catch (ArrayIndexOutOfBoundsException e){
    		//do nothing
    	}
    	return sArg;
    }
    public void setArgs(String[] args){
    	// The caller's array is kept by reference, so later changes to it show through getArg.
    	m_cmdLineArgs = args;
    }
    public String getArch(){
    	return m_arch;
    }
    public void setArch(String arch){
    	m_arch = arch;
    }
    
    
    public INativeLocation getIDLLocation() {
        return m_IDLDir;
    }
    public void setIDLDirectory(INativeLocation dir){
    	m_IDLDir = dir;
    }
    
    public INativeLocation getBMLLocation(){
    	return m_BMLDir;
    }
    public void setBMLDirectory(INativeLocation dir){
    	m_BMLDir = dir;
    }
    public INativeLocation getJDMLLocation(){
    	return m_JDMLDir;
    }
    public void setJDMLDirectory(INativeLocation dir){
    	m_JDMLDir = dir;
    }
    public INativeLocation getDMLLocation(){
    	return m_DMLDir;
    }
    public void setDMLDirectory(INativeLocation dir){
    	m_DMLDir = dir;
    }
    public INativeLocation getIDLOPSLocation(){
    	return m_IDLOPSDir;
    }
    public void setIDLOPSDirectory(INativeLocation dir){
    	m_IDLOPSDir = dir;
    }
    
    public String getIDLVersion() {
        return m_IDLVersion;
    }
    public void setIDLVersion(String ver){
    	m_IDLVersion = ver;
    }

    /**
     * Returns the IDL bin directory, or null if no IDL location is set.
     */
    public String getIDLBinDirectory(){
    	// Only a missing location maps to null. Whatever getLocation returns is passed through
    	// unchanged.
    	if (this.getIDLLocation() == null) return null;
    	else return this.getIDLLocation().getLocation();
    }

    /**
     * Returns the BML bin directory, or null if no BML location is set.
     */
    public String getBMLBinDirectory(){
    	if (this.getBMLLocation() == null) return null;
    	else return this.getBMLLocation().getLocation();
    }

    /**
     * Returns the JDML bin directory, or null if no JDML location is set.
     */
    public String getJDMLBinDirectory(){
    	if (this.getJDMLLocation() == null) return null;
    	else return this.getJDMLLocation().getLocation();
    }

    /**
     * Returns the DML bin directory, or null if no DML location is set.
     */
    public String getDMLBinDirectory(){
    	if (this.getDMLLocation() == null) return null;
    	else return this.getDMLLocation().getLocation();
    }

    /**
     * Returns the IDLOPS directory, or null if no IDLOPS location is set.
     */
    public String getIDLOPSDirectory(){
    	if (this.getIDLOPSLocation() == null) return null;
    	else return this.getIDLOPSLocation().getLocation();
    }
}
