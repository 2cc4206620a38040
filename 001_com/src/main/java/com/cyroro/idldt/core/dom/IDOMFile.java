/*
 * Describes a file behind the DOM, which may or may not be a workspace resource, with a reference
 * count changed through increment and decrement calls.
 */
package com.cyroro.idldt.core.dom;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public interface IDOMFile {
	
	public boolean exists();
	
	public Object getFile();
	
	public boolean isResource();
	
	public IFile getResource();
	
	public IPath getResourcePath();
	
	public String getCanonicalPath();
	
	public int getReferenceCount();
	
	public void incrementReferenceCount();
	
	public void decrementReferenceCount();

}
