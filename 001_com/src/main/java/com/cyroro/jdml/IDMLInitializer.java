package com.cyroro.jdml;

/**
 * IDLDE call backs to JDML during its initialization.
 * 
 */
public interface IDMLInitializer {

  /**
   * Get the IDL location as reported by IDLDE
   *
   * @return the IDL interpreter location
   */
  INativeLocation getIDLLocation();
  
  /**
   * Get the IDL version as reported by IDLDE
   *
   * @return the IDL interpreter version
   */
  String getIDLVersion();
  
  /**
   * Get the current BML location as reported by IDLDE
   *
   * @return the BML location
   */
  INativeLocation getBMLLocation();
  
  /**
   * Get the current JDML location as reported by IDLDE
   *
   * @return the JDML location
   */
  INativeLocation getJDMLLocation();
  
  /**
   * Get the current DML location as reported by IDLDE
   *
   * @return the DML location
   */
  INativeLocation getDMLLocation();
  
  /**
   * The location of the IDL bin directory.
   * 
   * @return the bin directory for IDL.
   */
  String getIDLBinDirectory();

  /**
   * The location of the BML bin directory.
   * 
   * @return the bin directory for the BML library.
   */
  String getBMLBinDirectory();
  
  /**
   * The location of the JDML bin directory.
   * 
   * @return the bin directory for the JDML library.
   */
  String getJDMLBinDirectory();
  
  /**
   * The location of the DML bin directory.
   * 
   * @return the bin directory for the DML library.
   */
  String getDMLBinDirectory();
  
  /**
   * The location of the IDL ops directory.
   * 
   * @return the IDL ops directory.
   */
  String getIDLOPSDirectory();

  /**
   * Return the number of command line arguments
   * 
   * @return the number of command line arguments
   */
  int getNumArgs();
  
  /**
   * Return a command line argument.
   * @param index the index of the command line argument to return
   * 
   * @return the associated command line argument
   */
  String getArg(int index);
  
  /**
   * Sets the command line arguments.
   * @param args the arguments to set
   */
  void setArgs(String[] args);

  /**
   * Returns the architecture we are running on (x86, x86_64)
   * @return the architecture name
   */
  String getArch();
  
  /**
   * Counterpart of getArch. The value given here is what getArch is expected to report, for
   * example x86 or x86_64.
   */
  void setArch(String arch);
}
