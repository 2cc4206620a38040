/*
 * A compilation unit container for a file-system path outside the workspace. The path gives both
 * its name, in OS form, and its resource path, and it has no workspace resource. Serialization
 * writes only the canonical path string and rebuilds the path from it.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLPathFolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class IDLPathFolder extends IDLCompilationUnitContainer implements IIDLPathFolder {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This field is restored only through the custom read and write methods below, as the single
	 * canonical path string.
	 */
	private IPath m_path;
	
	public IDLPathFolder(IPath path, IDOMNode parent) {
		super(parent);
		m_path = path;
	}
	
	@Override
	public int getElementType() {
		return 13;
	}
	
	@Override
	public String getElementName() {
		return m_path.toOSString();
	}
	
	@Override
	public String getElementDebugName() {
		return (new StringBuffer("Path Folder: ")).append(getElementName()).toString();
	}

	public String toString() {
		return (new StringBuffer("Path Folder '")).append(getElementName()).append("'").toString();
	}

	public IResource getResource() {
		return null;
	}

	public IPath getResourcePath() {
		return m_path;
	}
	
	public boolean isResource() {
		return false;
	}	
	
	/**
	 * readObject - This is a custom deserialization scheme.
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// This reads back the one string that writeObject wrote, so the two methods must keep the
		// same order and format.
		Object canonicalPath = in.readObject();
		m_path = new Path((String)canonicalPath);
	}

	/**
	 * writeObject - This is a custom serialization scheme.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the canonical file-system path is stored, so after a round trip m_path holds its
		// resolved absolute form; for example, a relative inc/../idl comes back as the absolute
		// path of idl. Any IOException from resolving the path propagates.
		out.writeObject(m_path.toFile().getCanonicalPath());
	}

}
