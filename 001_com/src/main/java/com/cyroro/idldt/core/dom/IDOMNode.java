package com.cyroro.idldt.core.dom;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * A node in the IDL source model tree. Each node has one of the IDL_* element types below, at most
 * one parent and an ordered list of children.
 */
public interface IDOMNode extends IParent {

	/** Node types, as returned by getElementType(). */

	public static final int IDL_COMPILATION_UNIT = 1;
	public static final int IDL_FIELD = 2;
	public static final int IDL_STRUCTURE = 3;
	public static final int IDL_SYSVAR = 4;
	public static final int IDL_ROUTINE = 5;
	public static final int IDL_PARAMETER = 6;
	public static final int IDL_KEYWORD = 7;
	public static final int IDL_DOC = 8;
	public static final int IDL_SCOPEVAR = 9;

	public String getElementName();

	public String getElementDebugName();

	public int getElementType();

	/**
	 * Replaces all children of this object with the nodes in the children array
	 * specified.
	 *
	 * @param children
	 *             - the new set of children for this object
	 */
	public void setChildren(IDOMNode[] children);

	/**
	 * Adds a single child to this objects list of children. If the child is
	 * already a child of this object, it is not re-added.
	 *
	 * @param child
	 *             - new child of this object
	 */
	public void addChild(IDOMNode child);

	/**
	 * Removes a single child from this objects list of children.
	 *
	 * @param child
	 *             - child to be removed from this object
	 */
	public void removeChild(IDOMNode child);

	/**
	 * Removes all the children of this object.
	 */
	public void removeChildren();

	/**
	 * Quickly fetches an array of all the children of this object.
	 *
	 * @return array of children
	 */
	public IDOMNode[] getChildren();

	/**
	 * Return a reference to the element at the specified position (index).
	 * Please NOTE that if there are no children for the object specified, this
	 * method will return null! The method will also return null if this object
	 * does not maintain children. The user is expected to verify that hasChildren()
	 * returns true before utilizing this method.
	 *
	 * @param index
	 *             - index of the object to be returned
	 * @return object at index specified OR null if none
	 */
	public IDOMNode getElementAt(int index);

	/**
	 * Go up the inheritance chain and find the first ancestor of the type
	 * specified.
	 *
	 * @param desiredType
	 *             - type to locate
	 * @return the first ancestor whose type matches the desiredType specified
	 */
	public IDOMNode getAncestor(int desiredType);

	/**
	 * Find all children that are of the type desiredType.
	 *
	 * @param desiredType
	 *             - children must match this type in order to be added
	 * @return ArrayList containing all children that match the filter criteria
	 */
	public ArrayList<IDOMNode> getChildrenOfType(int desiredType);

	/**
	 * Starting at the lowest level, find the first child that matches the type and
	 * name specified.
	 *
	 * @param nodeType
	 *             - the type of the child to look for
	 * @param childName
	 *             - the name of the child to look for
	 * @return IDOMNode - the child that matches the specified type and name OR
	 *         null if none
	 */
	public IDOMNode getChildOfTypeAndName(int nodeType, String childName);

	/**
	 * Same lookup as getChildOfTypeAndName, but the type is not given, only the name.
	 */
	public IDOMNode getChildOfName(String childName);

	/**
	 * Uses reflection to call the object and method specified with the argument
	 * specified on this node and all of its descendants (children). The method is
	 * only called on the children if this node or the child of this node matches
	 * the type specified. The method to be called must specify at least a single
	 * parameter of the type of the arg specified and must return a boolean result.
	 * As soon as the return value is true, we exit immediately.
	 *
	 * @param nodeType
	 *             - the type of the descendant to find
	 * @param objectToInvoke
	 *             - object whose method is be reflectively invoked
	 * @param method
	 *             - the method to be reflectively invoked
	 * @param arg
	 *             - the aurgument to be passed to the method specified
	 * @return boolean - did we find a descendant that passes the filter?
	 */
	public boolean visitDescendantsOfType(int nodeType, Object objectToInvoke, Method method, Object arg);

	/**
	 * Check this before calling getElementAt, which returns null when there are no children.
	 */
	public boolean hasChildren();

	/**
	 * Returns the parent container of this object or null if the IDOMNode has no
	 * parent.
	 */
	public IDOMNode getParent();

	/**
	 * Set the parent of this object. By default, this method should just call
	 * addChild() on the parent specified.
	 */
	public void setParent(IDOMNode parent);

	/**
	 * Returns the path of the resource for this object. Precondition: isResource()
	 * must return true.
	 */
	public IPath getResourcePath();

	/**
	 * Returns the IResource for this object. Precondition: isResource() must return
	 * true.
	 */
	public IResource getResource();

	/** Returns true if this object is backed by a resource. */
	public boolean isResource();

}
