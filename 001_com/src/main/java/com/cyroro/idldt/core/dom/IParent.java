package com.cyroro.idldt.core.dom;

/**
 * Contract for nodes that report whether they have children and return them as an array.
 */
public interface IParent {

	public boolean hasChildren();

	public IDOMNode[] getChildren();

}
