/*
 * Declares how a search path of workspace resources is maintained and queried; changing the path
 * or the working directory returns a Vector of PathDelta entries describing the change.
 */
package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.internal.projects.PathDelta;

import java.util.Vector;

import org.eclipse.core.resources.IResource;

public interface IIDLPathManager {

	public abstract Vector<PathDelta> handlePathChange(String newPath);
	public abstract Vector<PathDelta> setCurrentWorkingDirectory(String path);
	public abstract String getCurrentWorkingDir();
	public abstract void addResource(IResource resource);
	public abstract void removeResource(IResource resource);
	public abstract void clearPathCache();
	/**
	 * Membership can be tested either by a project-relative path string or by the resource itself.
	 */
	public abstract boolean isOnPath(String projectRelativePath);
	public abstract boolean isOnPath(IResource res);
	public abstract void commit();
	public abstract void clear();
	public abstract void reset();
}
