/*
 * Declares a compilation-unit member node that also reports its owning unit, name range and
 * length.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLCUMember extends IDOMNode, ISourceCodeReference, ISourceManipulation {
	
	public IIDLCompilationUnit getCompilationUnit();
	public ISourceCodeRange getNameRange();
	public void setLength(int len);
	
}
