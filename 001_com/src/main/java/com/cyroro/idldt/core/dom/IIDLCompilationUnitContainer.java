package com.cyroro.idldt.core.dom;

import java.io.File;

import org.eclipse.core.resources.IFile;

/**
 * Any DOM node whose children include compilation units, looked up by IID. In the shown
 * implementation, both create overloads return null, and add nothing, when the new unit's file has
 * no canonical path.
 */
public interface IIDLCompilationUnitContainer extends IDOMNode, ISourceManipulation {
	
	/**
	 * Creates and returns a compilation unit from an IFile representing an idl file.
	 * If the unit's file has no canonical path, null is returned.  
	 * 
	 * @param resource
	 * @param IID
	 * @return the new compilation unit, or null if it could not be created.
	 */
	public IIDLCompilationUnit createCompilationUnit(IFile resource, String IID);
	
	/**
	 * Creates and returns a compilation unit from a File representing an idl file.
	 * @param file
	 * @param IID
	 */
	public IIDLCompilationUnit createCompilationUnit(File file, String IID);
	
	/**
	 * Retrieves the CompilationUnit with the specified IID.  If no such CompilationUnit
	 * exists, then null is returned.
	 * 
	 * @param IID
	 */
	public IIDLCompilationUnit getCompilationUnit(String IID);
	
	/**
	 * Gets an array of compilation units.
	 */
	public IIDLCompilationUnit[] getCompilationUnits();
}
