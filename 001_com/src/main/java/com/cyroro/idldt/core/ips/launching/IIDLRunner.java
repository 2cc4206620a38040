package com.cyroro.idldt.core.ips.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;

/**
 * Runs IDL Interface
 * 
 */
public interface IIDLRunner
{
	/**
	 * Launches the IDL.
	 * 
	 * @param launch
	 *                The ILaunch object associated with this launch.
	 * @param monitor
	 *                Progress Monitor
	 * @throws CoreException
	 */
	void run(ILaunch launch, IProgressMonitor monitor) throws CoreException;

}
