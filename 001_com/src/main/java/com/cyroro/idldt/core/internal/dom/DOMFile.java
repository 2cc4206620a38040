package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * An implementation of an IDOMFile, returned by the methods of IDOMNode and subclasses.
 */
public class DOMFile implements IDOMFile, Serializable {
/**
 * Only the canonical path and reference count go through default serialization; the two transient
 * file handles are rebuilt by readObject.
 */
private static final long serialVersionUID = 1L;
/**
 * Underlying resource - null if not a resource
 */
private transient IFile m_ifile;

/**
 * Underlying java.io.File - null if not a real file
 */
private transient File m_file;

/**
 * The canonical path.
 */
private String m_canonicalPath;

/**
 * Number of references held on this DOMFile.
 */
private int m_referenceCount;

public DOMFile() {
	m_ifile = null;
	m_file = null;
}
/**
 * Create a DOMFile using the IFile argument to point to it
 */
public DOMFile(IFile f) {
	m_ifile = f;
	m_file = null;
	
	// The path is captured once here, so later getCanonicalPath calls skip the file system; it
	// stays null when the resource has no local location.
	m_canonicalPath = getCanonicalPath(f);
}
/**
 * Create a DOMFile using the File argument to point to it
 */
public DOMFile(File f) {
	m_ifile = null;
	m_file = f;
	
	m_canonicalPath = getCanonicalPath(f);
}
public boolean exists() {
	if (m_ifile != null || m_file != null) return true;
	return false;	
}

public Object getFile() {
	// Returns the underlying resource, or the java.io.File otherwise
	if (m_ifile != null)
		return m_ifile;
	else
		return m_file;
}

public boolean isResource() {
	if (m_ifile != null)
		return true;
	else
		return false;	
}
	
public IFile getResource() {
	if (m_ifile != null)
		return m_ifile;
	else
		return null;
}
/**
 * Get the full path of the resource, if underlying object is an IFile
 * @return IPath containing the file's path
 */
public IPath getResourcePath() {
	if (m_ifile != null)
		return m_ifile.getFullPath();
	else
		return null;		
}
public String getCanonicalPath() {
	
	// The no-arg constructor leaves no cached path; the fallback recomputes on every call and does
	// not store the result.
	if (m_canonicalPath != null)
		return m_canonicalPath;
	else if (m_file != null)
		return getCanonicalPath(m_file);
	else if (m_ifile != null)
		return getCanonicalPath(m_ifile);
	else return null;
	
}

/**
 * Accepts an IFile, File or String; any other type, an IFile whose getLocation is null, or an
 * IOException yields null.
 */
public static String getCanonicalPath(Object o) {
	File f = null;
	
	if (o instanceof IFile) {
		IFile workspaceFile = (IFile) o;
		IPath p = workspaceFile.getLocation();
		if (p != null) f = p.toFile();
	} else if (o instanceof File)
		f = (File) o; 
	else if (o instanceof String)
		f = new File((String) o);
			
	try {
		if (f != null) return f.getCanonicalPath();
	} catch (IOException ex) { ex.printStackTrace(); }
	
	return null;
}
	
	/**
	 * @return Returns the referenceCount.
	 */
	public int getReferenceCount() {
		return m_referenceCount;
	}
	/**
	 * Increments the reference count.
	 */
	public void incrementReferenceCount() {
		++m_referenceCount;
	}
	
	public void decrementReferenceCount() {
		--m_referenceCount;
	}
	
	/**
	 * Reads the one extra object writeObject appends: a location URI for a workspace resource,
	 * otherwise a path string. Only the first workspace file found for the URI is kept, and with
	 * none m_ifile stays null.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			Object o = in.readObject();
			
			// workspace resource
			if (o instanceof URI) {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile[] files = root.findFilesForLocationURI((URI) o);
				
				m_ifile = (files.length > 0) ? files[0] : null;
			}
			// java.io.file
			else if (o != null) {
				m_file = new File((String) o);
			}					
	}
	
	/**
	 * Must write exactly one object after the defaults, in the same order readObject reads them.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {
			out.defaultWriteObject();
			if (m_ifile != null)
				out.writeObject(m_ifile.getLocationURI());
			else if (m_file != null)
				out.writeObject(m_file.getCanonicalPath().toString());
			else
				out.writeObject(null);
	}
	
}
