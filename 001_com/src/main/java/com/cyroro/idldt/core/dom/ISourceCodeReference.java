/*
 * Contract for elements that have a source range and can find the node at a given offset.
 */
package com.cyroro.idldt.core.dom;

public interface ISourceCodeReference {

	public IDOMNode getElementAt(int offset);

	public ISourceCodeRange getSourceRange();

}
