/*
 * A compilation unit container with a fixed name that is tied to no workspace resource. It
 * inherits the creation and lookup of units and differs from its sibling containers only in its
 * element type and name.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLEditorProject;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class IDLEditorProject extends IDLCompilationUnitContainer implements IIDLEditorProject {

	private static final long serialVersionUID = 1L;

	public IDLEditorProject(IDOMNode parent) {
		super(parent);
	}

	@Override
	public int getElementType() {
		return 15;
	}
	
	@Override
	public String getElementName() {
		return "Editor Project";
	}
	
	@Override
	public String getElementDebugName() {
		return (new StringBuffer("Editor Project: ")).append(getElementName()).toString();
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer("Editor Project [");
		b.append("'").append(getElementName()).append("'");
		b.append("]");
		
		return b.toString();
	}
	
	/**
	 * There is no backing workspace resource, so the resource and the path are both null and
	 * isResource reports false; callers must check before using either.
	 */
	@Override
	public IResource getResource() {
		return null;
	}

	@Override
	public IPath getResourcePath() {
		return null;
	}

	@Override
	public boolean isResource() {
		return false;
	}

}
