/*
 * Shared base for DOM nodes that hold compilation units. The create methods build an
 * IDLCompilationUnit from either a workspace IFile or a plain File and attach it as a child only
 * when its DOM file resolves to a canonical path; otherwise they return null. The lookup methods
 * read those children back by filtering on element type 4, either one unit by name or all of them
 * as an array. Subclasses supply the element type, name and resource details.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLCompilationUnitContainer;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;

public abstract class IDLCompilationUnitContainer extends LazyLoadable implements IIDLCompilationUnitContainer {
	
	public IDLCompilationUnitContainer(IDOMNode parent) {
		super(parent);
	}
	
	@Override
	public IIDLCompilationUnit createCompilationUnit(IFile resorce, String IID) {
		IIDLCompilationUnit iidlCU = new IDLCompilationUnit(this, resorce, IID);
		// When the canonical path is null the unit is dropped without being attached, so callers
		// must handle a null result.
		if (iidlCU.getDOMFile().getCanonicalPath() != null) {
			addChild(iidlCU);
		} else {
			iidlCU = null;
		}
		return iidlCU;
	}
	
	@Override
	public IIDLCompilationUnit createCompilationUnit(File file, String IID) {
		IIDLCompilationUnit iidlCU = new IDLCompilationUnit(this, file, IID);
		if (iidlCU.getDOMFile().getCanonicalPath() != null) {
			addChild(iidlCU);
		} else {
			iidlCU = null;
		}
		return iidlCU;
	}
	
	@Override
	public IIDLCompilationUnit getCompilationUnit(String fullyQualifiedId) {
		// 4 is the compilation unit element type
		return (IIDLCompilationUnit)getChildOfTypeAndName(4, fullyQualifiedId);
	}
	
	@Override
	public IIDLCompilationUnit[] getCompilationUnits() {
		ArrayList list = getChildrenOfType(4);
		// The array is sized to the filtered list, so toArray fills it in place; an empty
		// container yields a zero-length array.
		IIDLCompilationUnit[] array = new IIDLCompilationUnit[list.size()];
		list.toArray(array);
		return array;
	}
}
