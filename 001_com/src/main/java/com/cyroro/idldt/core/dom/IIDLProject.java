package com.cyroro.idldt.core.dom;

import org.eclipse.core.resources.IProject;

public interface IIDLProject extends IIDLCompilationUnitContainer {

	/**
	 * Returns the eclipse project associated with this IIDLProject.
	 * 
	 * @return the eclipse project
	 */
	public IProject getProject();
	
	/** Resets the number of errors reported during build to zero. */
	public void clearBuildErrorCount();
	/**
	 * Errors counted since the last clear. Nothing here resets the count automatically.
	 */
	public long getBuildErrorCount();
	public void incrementBuildErrorCount();
	
}
