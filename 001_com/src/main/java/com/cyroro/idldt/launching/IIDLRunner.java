/*
 * Strategy that performs a launch for a run configuration, reporting progress on the monitor.
 */
package com.cyroro.idldt.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;

public interface IIDLRunner {
	
	void run(IDLRunConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException;

}
