/*
 * A compilation unit container backed by a workspace folder. Its name and full path come from the
 * wrapped IFolder, and it reports itself as a resource. Custom serialization saves the default
 * fields plus the folder's location URI. On reading, it looks that URI up in the workspace root to
 * restore the folder handle.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLFolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class IDLFolder extends IDLCompilationUnitContainer implements IIDLFolder {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This field is transient because the folder handle is not written directly; writeObject
	 * stores its location URI instead, and readObject resolves it back.
	 */
	protected transient IFolder m_folder;
		
	public IDLFolder(IFolder folder, IDOMNode parent) {
		super(parent); 
		m_folder = folder;
	}
	
	/**
	 * This depends on m_folder being set, which after deserialization holds only if the saved
	 * location still maps to a folder.
	 */
	public String getElementName() {
		return m_folder.getName();
	}
	
	@Override
	public String getElementDebugName() {
		return (new StringBuffer("Folder: ")).append(getElementName()).toString();
	}

	@Override
	public int getElementType() {
		return 3;
	}
	
	public IPath getResourcePath() {
		return m_folder.getFullPath();
	}
	
	public IResource getResource() {
		return m_folder;
	}
	
	@Override
	public boolean isResource() {
		return true;
	}
	
	public String toString() {
		return (new StringBuffer("Folder '")).append(getElementName()).append("'").toString();
	}

	/**
	 * readObject - This is a custom deserialization scheme.
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Deserializing needs the workspace to be available, because the folder is found again
		// from its location rather than read from the stream.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		
		// Default serialization
		in.defaultReadObject();
		
		// Custom serialization
		URI location = (URI)in.readObject();
		// The URI that writeObject wrote after the default fields is mapped back to workspace
		// containers; only the first match is considered.
		IContainer[] containers = root.findContainersForLocationURI(location);
		
		// If nothing matches, or the first match is not a folder, m_folder stays null after
		// deserialization.
		if(containers.length>0 && containers[0].getType()==IResource.FOLDER) {
			m_folder = (IFolder)containers[0];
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
		out.writeObject(m_folder.getLocationURI());
	}
	
}
