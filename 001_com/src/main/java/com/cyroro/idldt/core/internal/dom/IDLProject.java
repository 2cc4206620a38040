/*
 * A DOM node that wraps an Eclipse workspace project and holds its compilation units. Its name,
 * full path and resource all come from the wrapped IProject, and it keeps a count of build errors
 * that the build clears and increments. Custom serialization saves the default fields, including
 * the error count, plus the project's location URI. On reading, it looks that URI up in the
 * workspace root to restore the project handle.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLProject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class IDLProject extends IDLCompilationUnitContainer implements IIDLProject {
	
	private static final long serialVersionUID = 1L;
		
	/**
	 * This field is transient because the project handle is not written directly; writeObject
	 * stores its location URI instead, and readObject resolves it back.
	 */
	protected transient IProject m_project;
	
	// Number of build errors from the last build operation
	private long m_buildErrorCount = 0;
	
	/**
	 * This builds a project with no parent and no IProject, so the name, path and toString fail
	 * until m_project is assigned, for example by deserialization.
	 */
	public IDLProject() {
		super(null);
	}
	
	/**
	 * The parent is typically the model, which creates projects from a file, folder or project
	 * resource.
	 */
	public IDLProject(IProject project, DOMNode parent) {
		super(parent);
		m_project = project;
	}
	
	public IDOMNode findElement(IPath path) {
		return null;
	}
	
	public IProject getProject() {
		return m_project;
	}
	
	@Override
	public int getElementType() {
		return 2;
	}
	
	public String getElementName() {
		return m_project.getName();
	}
	
	@Override
	public String getElementDebugName() {
		return (new StringBuffer("Proj:")).append(getElementName()).toString();
	}

	public IPath getResourcePath() {
		return m_project.getFullPath();
	}

	public boolean isResource() {
		return true;
	}

	@Override
	public IResource getResource() {
		return m_project;
	}

	public boolean contains(IResource resource) {
		return false;
	}
	
	public String toString() {
		return new StringBuffer("Project ['").append(m_project.getName()).append("]").toString();
	}
	
	/**
	 * readObject - This is a custom deserialization scheme.
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Deserializing needs the workspace to be available, because the project is found again
		// from its location rather than read from the stream.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		
		// Default serialization
		in.defaultReadObject();
		
		// Custom serialization
		URI	location = (URI)in.readObject();
		// The URI that writeObject wrote after the default fields is mapped back to workspace
		// containers; only the first match is considered.
		IContainer[] containers = root.findContainersForLocationURI(location);
		
		// If nothing matches, or the first match is not a project, m_project stays null after
		// deserialization.
		if(containers.length>0 && containers[0].getType()==IResource.PROJECT) {
			m_project = (IProject)containers[0];
		}
	}
	
	/**
	 * writeObject - This is a custom serialization scheme.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default serialization
		out.defaultWriteObject();
		
		// Custom serialization
		out.writeObject(m_project.getLocationURI());
	}

	@Override
	public void clearBuildErrorCount() {
		// Each build is expected to clear the count first and then increment it once per error;
		// for example, clearing and then reporting 3 errors leaves getBuildErrorCount at 3.
		m_buildErrorCount = 0;
	}

	@Override
	public long getBuildErrorCount() {
		return m_buildErrorCount;
	}

	@Override
	public void incrementBuildErrorCount() {
		// This increment is not synchronized, so concurrent reporters could lose counts.
		m_buildErrorCount++;		
	}
	
}
