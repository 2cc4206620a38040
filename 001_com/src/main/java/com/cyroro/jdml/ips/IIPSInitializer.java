package com.cyroro.jdml.ips;

/**
 * IIPSInitializer provides setup information used to initialize the IPS.
 */

public interface IIPSInitializer
{
	/**
	 * Returns the binary location of IDL.
	 * 
	 * @return INativeLocation - holder of a string that identifies the location
	 *         and a description of how this location was arrived at.
	 */
	INativeLocation getIDLLocation();

	/** Returns the string representing the version of the IDL binary. */
	String getIDLVersion();

	/** Returns the directory from which to run the IDL binaries. */
	String getIDLBinDirectory();

	/** Returns the number N of command line arguments given to the IPS. */
	int getNumArgs();

	/**
	 * Returns the N'th argument from the command line used to launch the
	 * parent program.
	 */
	String getArg(int n);

	/**
	 * Sets the command line arguments that getNumArgs and getArg describe.
	 */
	void setArgs(String[] args);

	/**
	 * Architecture string for the IDL binaries, as set through setArch.
	 */
	String getArch();

	void setArch(String arch);
}
