package com.cyroro.idldt.core.dom;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;

/**
 * Represents the root workspace object where
 * all IIDLProject roots are children.
 */
public interface IIDLModel extends IDOMNode, ILazyLoadable {
	
	/**
	 * Whether the IIDLModel contains the given IResource.
	 * 
	 * @param resource
	 * @return true if the IIDLModel contains the given resource.
	 */
	public boolean contains(IResource resource);
	
	/**
	 * Returns an array of all IIDLProjects
	 */
	public IIDLProject[] getIDLProjects();
	
	/**
	 * Returns the workspace associated with this idl model.
	 */
	public IWorkspace getWorkspace();
}
