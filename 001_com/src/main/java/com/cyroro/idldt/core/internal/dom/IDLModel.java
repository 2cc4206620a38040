package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLFolder;
import com.cyroro.idldt.core.dom.IIDLModel;
import com.cyroro.idldt.core.dom.IIDLProject;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The default implementation of {@link IIDLModel}. LazyLoadable since all the
 * projects are its children.
 */
public class IDLModel extends LazyLoadable implements IIDLModel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a new IDLModel.
	 */
	public IDLModel() {
		// The model is the root of the tree, so it has no parent.
		super(null);
	}
	
	@Override
	public boolean contains(IResource resource) {
		// The project and the workspace root always count as contained.
		int type = resource.getType();
		switch(type) {
		case IResource.PROJECT:
		case IResource.ROOT:
			return true;
		default:
			IIDLProject[] projs;
			try {
				projs = getIDLProjects();
			} catch (Exception e) {
				// Any failure while listing projects counts as not contained.
				return false;
			}
			for (int i = 0, l = projs.length; i < l; i++) {
				IDLProject project = (IDLProject)projs[i];
				// Any other resource is contained if some IDL project contains it. The first project
				// that contains it ends the check.
				if (project.contains(resource)) return true;
			}
			return false;
		}
	}

	
	/**
	 * Creates and returns a new IDLProject for the project that the
	 * given file, folder or project belongs to.
	 * 
	 * @throws IllegalArgumentException for any other resource type
	 */
	public IIDLProject createIDLProject(IResource resource) {
		// Files and folders map to their owning project. The new project is returned but not added
		// as a child here.
		switch(resource.getType()) {
		case IResource.FILE:
			return new IDLProject(((IFile)resource).getProject(), this);
		case IResource.FOLDER:
			return new IDLProject(((IFolder)resource).getProject(), this);
		case IResource.PROJECT:
			return new IDLProject((IProject)resource, this);
		}
		// Any other type, such as the workspace root, is rejected.
		throw new IllegalArgumentException("Invalid project resource.");
	}
	
	/**
	 * Returns an array of all IDLProjects
	 * 
	 * @return an array of all IDLProjects
	 */
	@Override
	public IIDLProject[] getIDLProjects() {
		// 2 is the project element type
		ArrayList list = getChildrenOfType(2);
		IIDLProject[] array = new IIDLProject[list.size()];
		list.toArray(array);
		return array;
	}
	
	public IIDLFolder createIDLFolder(IFolder workspaceFolder, IDOMNode parent) {
		IDLFolder f = new IDLFolder(workspaceFolder, parent);
		((DOMNode)parent).addChild(f);
		return f;
	}
	
	@Override
	public IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}
	
	@Override
	public int getElementType() {
		// Element type 1, the root.
		return 1;
	}
	
	@Override
	public String getElementDebugName() {
		return (new StringBuffer("Model:")).append(getElementName()).toString();
	}
	
	/**
	 * Returns the path of the IIDLModel, starting at the workspace root.
	 */
	public IPath getResourcePath() {
		// The model sits at the workspace root, so its path is the root path.
		return Path.ROOT;
	}
	
	public IResource getResource() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	@Override
	public boolean isResource() {
		return true;
	}
	
	public String toString() {
		return "DOM Model";
	}
}
