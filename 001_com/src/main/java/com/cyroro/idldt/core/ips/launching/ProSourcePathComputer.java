/*
 * Supplies the default source containers for an IDL launch configuration. The first is a workspace
 * container and the second is a !PATH container that treats names as local file paths. Neither the
 * configuration nor the monitor is read, so every launch gets the same pair.
 */
package com.cyroro.idldt.core.ips.launching;

import com.cyroro.idldt.core.utils.Tracer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

/**
 * PRO Source Path Computer constructs the default source containers.
 * This Source Path Computer's unique ID is
 * "com.cyroro.idldt.launching.sourceLookup.ProSourcePathComputer".
 * 
 */
public class ProSourcePathComputer implements ISourcePathComputerDelegate
{
	@Override
	public ISourceContainer[] computeSourceContainers(
			ILaunchConfiguration configuration, IProgressMonitor monitor)
			throws CoreException
	{
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				">ProSourcePathComputer::computeSourceContainers");
		ISourceContainer sourceContainer = new WorkspaceSourceContainer();
		ISourceContainer pathContainer = new IDLPathSourceContainer();
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"<ProSourcePathComputer::computeSourceContainers sourceContainer="
						+ sourceContainer);
		// Order matters to the lookup director: the workspace is searched before the file-system
		// path container.
		return new ISourceContainer[]
		{sourceContainer, pathContainer };
	}

}
