package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IParent;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.dom.ISourceCodeReference;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * DomNode defines the base behavior of an IDLDOM.
 */
public abstract class DOMNode implements IDOMNode, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared empty children array
	 */
	protected static final DOMNode[] NO_ELEMENTS = new DOMNode[0];
    protected IDOMNode m_parent;
    protected IDOMNode[] m_children;
protected DOMNode(IDOMNode parent) throws IllegalArgumentException {
	m_parent = parent;
	// New nodes share the static empty array, and hasChildren tests for it by identity, so an
	// empty array passed to setChildren still counts as having children.
	m_children = NO_ELEMENTS;
}
/**
 * Returns a new array holding the contents of the given array with
 * the addition appended at the end.
 */
protected IDOMNode[] growAndAddToArray(IDOMNode[] theArray, IDOMNode addition) {
	IDOMNode[] old= theArray;
	IDOMNode[] array= new IDOMNode[old.length + 1];
	System.arraycopy(old, 0, array, 0, old.length);
	array[old.length]= addition;
	return array;
}
/**
 * Determines if the parent already includes the specified child by
 * traversing the children array and testing for equality.  The
 * equality operator is implemented by the object classes.
 */
protected boolean includesChild(IDOMNode child) {
	// Uses equals, so for IDLCUMember children two members with the same type, name and name range
	// count as one child.
	for (int i= 0; i < m_children.length; i++)
		if (m_children[i].equals(child)) return true;

	return false;
}
/**
 * Removes the child from the array.
 */
protected IDOMNode[] removeAndShrinkArray(IDOMNode[] array, IDOMNode deletion) {
	// Removes only the first element equal to deletion. It returns the same array when nothing
	// matches and the shared empty array when the last element goes. Removing index 1 of 4 copies
	// index 0, then indexes 2..3 into positions 1..2.
	int n;
	int x;
	for (x= 0; x < array.length; x++)
		if (array[x].equals(deletion)) break;

	if (x < array.length) {
		n= array.length;
		if (n == 1)
			return NO_ELEMENTS;
		IDOMNode[] newArray= new IDOMNode[n - 1];
		if (x > 0) System.arraycopy(array, 0, newArray, 0, x);
		if (x < newArray.length)
			System.arraycopy(array, x + 1, newArray, x, n - 1 - x);
		return newArray;
	}
	else
		return array;
}
public void setChildren(IDOMNode[] children) {
	m_children= children;
}

/**
 * Adds the specified child to the IDOMNode as a child.
 */
public void addChild(IDOMNode child) {
	// The first child replaces the shared empty array rather than growing it, so the static array
	// is never written; children equal to an existing one are ignored.
	if (m_children == NO_ELEMENTS)
		setChildren(new IDOMNode[] { child });
	else if (!includesChild(child)) setChildren(growAndAddToArray(m_children, child));
}
/**
 * Removes the specified child from this IDOMNode.
 */
public void removeChild(IDOMNode child) {
	// Does nothing when the child is not present.
	if (includesChild(child))
		setChildren(removeAndShrinkArray(m_children, child));
}
public void removeChildren() { m_children= NO_ELEMENTS; }
/**
 * Return the first ancestor of this IDOMNode (starting with this node itself)
 * having the provided element type, <code>null</code> otherwise.
 */
public IDOMNode getAncestor(int ancestorType) {
	// Starts at this node itself, so a node of the requested type returns itself; the walk ends at
	// the first null parent.
	for (IDOMNode element= this; element != null; element= element.getParent()) {
		if (element.getElementType() == ancestorType) return element;
	}
	return null;
}
/**
 * Returns the direct children of this node having the specified
 * element type.  An empty list is returned if there are no matches,
 * never <code>null</code>.
 */
public ArrayList<IDOMNode> getChildrenOfType(int type) {
	IDOMNode[] children = getChildren();
	int size = children.length;
	ArrayList<IDOMNode> list = new ArrayList<IDOMNode>(size);
	for (int i = 0; i < size; i++) {
		// The cast assumes every child is a DOMNode.
		DOMNode elt = (DOMNode) children[i];
		if (elt.getElementType() == type)
			list.add(elt);
	}
	return list;
}
/**
 * Searches through this node for a single child element of the 
 * specified type and having a name matching the specified name
 * (case insensitive).
 * Returns null if no children are found.
 */
public IDOMNode getChildOfTypeAndName (int type, String name) {
	IDOMNode[] children = getChildren();
	int size = children.length;
	for (int i = 0; i < size; i++) {
		IDOMNode element = children[i];
		// The argument is compared case-insensitively; a null name argument never matches, while a
		// child whose name is null throws.
		if ((element.getElementType() == type) && 
			(element.getElementName().equalsIgnoreCase(name)))
			return element;
	}
	return null;
}

/**
 * Searches through this node for a single child element having a
 * name matching the specified name (case insensitive), regardless of type.
 * Returns matching child,  if one is found.  
 * Returns null if no children are found.
 */
public IDOMNode getChildOfName (String name) {
	IDOMNode[] children = getChildren();
	int size = children.length;
	for (int i = 0; i < size; i++) {
		if (children[i].getElementName().equalsIgnoreCase(name))
			return children[i];
	}
	return null;
}
/**
 * Allows the code model to be traversed
 * with various clients providing methods that know what to do at each leaf node
 * of relevance.  Client methods are invoked using reflection.
 * <ul>
 * <li> start_element - client is o; method is m; calldata is maintained by client </li>
 * <li> return value is boolean, used to continue or stop the visiting of descendants </li>
 * </ul>
 */
public boolean visitDescendantsOfType(int type, Object o, Method m, Object callData) {
	// The client method must take (IDOMNode, Object) and return Boolean. The starting node itself
	// is never passed to it, only its descendants. A false result or any reflection failure stops
	// the whole walk, because the flag is returned up through every recursive call.
	int n = m_children.length;
	boolean continueTraversal = true;
	for (int i = 0; i < n && continueTraversal; i++) {
		int nodeType = m_children[i].getElementType();
		if (nodeType == type) {
			// Invoke the client's method to process this node
			Object[] parameters = { m_children[i], callData };
			try {
				// A null result fails on unboxing, and that exception is not caught here.
				Boolean b = (Boolean) m.invoke(o, parameters);
				continueTraversal = b;
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				continueTraversal = false;
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
				continueTraversal = false;
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
				continueTraversal = false;
			}
		}
		if (continueTraversal) {
			boolean descendIntoChildren;
			// Continue traversal into children, depending on node and requested type.
			switch (nodeType) {
				// Descent depends on the child's type: type 1 always, type 3 only when searching
				// type 2, type 5 only when searching 6, 7 or 8. Children of any other type are
				// never visited.
				case 1:
					// Compilation units are always descended into
					descendIntoChildren = true;
					break;
				case 3:
					descendIntoChildren = (type == 2);
					break;
				case 5:
					descendIntoChildren = 
						(type == 6 || type == 7 || type == 8);
					break;
				default:
					descendIntoChildren = false;
					break;
			}
			if (descendIntoChildren)
				continueTraversal = m_children[i].visitDescendantsOfType(type,o,m,callData);
		}
	}
	return continueTraversal;
}
public boolean hasChildren() { return getChildren() != NO_ELEMENTS; }
public IDOMNode[] getChildren() { return m_children; }
/**
 * Returns the simple name of this node, which is used to 
 * perform name based searches.
 */
public String getElementName() { return ""; }
public IDOMNode getParent() { return m_parent; }
public void setParent(IDOMNode p) { m_parent = p; }
// Children are searched back-to-front; the first one whose source range
// contains the position is returned (recursing into IParent children).
public IDOMNode getElementAt(int position) {
	// Nodes without a source range return themselves without looking at their children.
	if (this instanceof ISourceCodeReference) {
		IDOMNode[] children = getChildren();
					
		// Scanning back-to-front lets the later child win where ranges touch. The end is
		// inclusive: offset 10 with length 5 matches positions 10 through 15.
		for (int i=children.length-1; i>=0; i--) {
			IDOMNode aChild = children[i];
			if (aChild instanceof ISourceCodeReference) {			
				ISourceCodeReference child = (ISourceCodeReference)children[i];
				ISourceCodeRange range = child.getSourceRange();
				int start = range.getOffset();
				int end = start + range.getLength();
				if (start <= position && position <= end) {
					if (child instanceof IParent)
						return child.getElementAt(position);
					else
						return (IDOMNode) child;
				}
			}
		}	
		return this;
	} else {
		return this;
	}
}
}
