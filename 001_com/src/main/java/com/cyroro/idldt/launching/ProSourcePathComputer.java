/*
 * Computes the containers searched for an IDL launch's source: the workspace, then the file-system
 * path container; the configuration and monitor are not consulted.
 */
package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.utils.Tracer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

public class ProSourcePathComputer implements ISourcePathComputerDelegate {
	/**
	 * @see ISourcePathComputerDelegate#computeSourceContainers(ILaunchConfiguration, IProgressMonitor)
	 */
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, ">ProSourcePathComputer::computeSourceContainers");
		
		ISourceContainer sourceContainer = new WorkspaceSourceContainer();
		ISourceContainer pathContainer = new IDLPathSourceContainer();
		
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "<ProSourcePathComputer::computeSourceContainers sourceContainer="+sourceContainer);
		
		// Array order sets search priority, so workspace resources are tried before the raw
		// file-system path; both containers are new on every call.
		return new ISourceContainer[] {sourceContainer,pathContainer};
	}
}
