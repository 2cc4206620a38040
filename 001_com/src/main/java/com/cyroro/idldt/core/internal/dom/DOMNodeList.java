package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Generic class implementation allowing a list of objectes to be maintained.
 * This implemenation is assumed to be a reusable base for DOMNode lists.  As
 * such, subclasses will add their element types appropriately.
 */

public abstract class DOMNodeList {
	
protected int m_type;
protected Vector<ListItem> m_list;
/**
 * Accepts either a ListItem or a bare String key, so binarySearch can be given a key without
 * building a ListItem.
 */
protected Comparator<Object> m_sortComparator= new ListItemComparator();
protected Method m_add;
protected Method m_remove;

protected class Range {
	public int first;
	public int last;
	public Range(int a, int b) { first= a; last= b; }
}

protected class ListItem {
	
	protected String m_key;
	protected IDOMNode m_value;
	
	public ListItem(String key, IDOMNode value) {
		// Keys are stored upper-cased, the same as getNodeSortKey, which makes all lookups
		// case-insensitive.
		m_key = key.toUpperCase();
		m_value = value;
	}
	
}

/**
 * Constructor
 */
public DOMNodeList(int type, int initialCapacity, int capacityIncrement) {
	m_type = type;
	m_list = new Vector<ListItem>(initialCapacity, capacityIncrement);
	// Found by name with the (IDOMNode, Object) signature, so sync can hand them to
	// visitDescendantsOfType; a missing method leaves the field null.
	m_add = lookupMethod("addToList");
	m_remove = lookupMethod("removeFromList");
}
/**
 * Look up the method for the clients to use to update this list.
 * the method to look up is passed in as an argument - "addToList" and "removeFromList".
 */
@SuppressWarnings("unchecked")
protected synchronized Method lookupMethod(String theMethod) {
	Class c = getClass();
	Class[] args= {IDOMNode.class, Object.class};
	Method m= null;
	try {
		m= c.getMethod(theMethod,args);
	} catch (java.lang.NoSuchMethodException ex) {
		ex.printStackTrace();
	}
	return m;
}
public synchronized void sync(IDOMNode root, boolean add) {
	// Execute the client's method for each matching node of interest
	Method m= (add == true) ? m_add : m_remove;
	root.visitDescendantsOfType(m_type,this,m,null);
}
/**
 * Add the node <code>n</code> to this NodeList.
 * This method is implemented in accordance the guidelines set forth
 * by the visitDescendants method of DOMNode.
 */
public synchronized Boolean addToList(IDOMNode n, Object callData) {
	String key= getNodeSortKey(n);
	// Inserting at the binary-search insertion point keeps the list sorted. A result of -3 inserts
	// at index 2; duplicate keys are allowed and go beside an existing match.
	int x = Collections.binarySearch(m_list,key,m_sortComparator);
	if (x < 0) x = (-x-1);
	m_list.add(x,createListItem(key,n));
	// Return true for continuation, regardless of outcome here
	return Boolean.TRUE;
}
/**
 * Removes the given node from the list.
 * This method is implemented in accordance the guidelines set forth
 * by the visitDescendants method of DOMNode.
 */
public synchronized Boolean removeFromList(IDOMNode n, Object callData) {
	// Find the range in the list where this list item is
	Range r= findRange(getNodeSortKey(n));
	// A negative first index means there was no exact key match, and nothing is removed.
	if (r.first >= 0) {
		// When several items share the key, the node is matched by identity, and if none is
		// identical nothing is removed. A one-item range is removed without that check.
		if (r.first != r.last) {
			// Search for the exact item and delete it
			for (int i=r.first; i>=0 && i<=r.last; i++)
				if (m_list.get(i).m_value == n) {
					m_list.remove(i);
					break;
				}
		} else {
			// The index is exact, just remove it
			m_list.remove(r.first);
		}
	}
	return Boolean.TRUE;
}
public synchronized void clear() { m_list.clear(); }
public synchronized IDOMNode[] getListItemValues() {
	int n = m_list.size();
	IDOMNode[] nodes = new IDOMNode[n];
	for (int i=0; i<n; i++)
		nodes[i] = (m_list.get(i)).m_value;
	return nodes;
}
/**
 * Returns the (upper case) sort key for the given node.
 */
protected String getNodeSortKey(IDOMNode n) { 
	return n.getElementName().toUpperCase();
}
protected synchronized Range findRange(String key) {
	return findRange(key,false);
}
protected synchronized Range findRange(String key, boolean startsWith) {
	int x= Collections.binarySearch(m_list,key,m_sortComparator);
	boolean bNeverFoundMatch= false;
	if (x < 0)
		bNeverFoundMatch= true;
	// With no exact hit and no prefix search, both fields carry the negative insertion code, which
	// callers treat as no match.
	if (!startsWith && x < 0)
		// Only an exact match will do
		return new Range(x,x);
	// Without an exact hit this is the insertion point. For the list ABC, ABD and prefix AB it is
	// 0, and the downward loop then extends the range to 1.
	int a= (x >= 0) ? x : -x-1;
	int b= a;
	// By modifying only a and b, a consistent searching methodology is used.
	// Any solution other than this is a trap where you will not find a match
	// if you start at the middle of a range because of a second binary search.
	
	// Find the range of matching values above
	while ((a-1) >= 0) {
		IDOMNode r= (m_list.get(a-1)).m_value;
		String s= getNodeSortKey(r);
		if ((startsWith && !s.startsWith(key)) || 
			(!startsWith && s.compareTo(key) != 0))
			break;
		a--;
		bNeverFoundMatch= false;
	}
	// Find the range of matching values below
	int n= m_list.size();
	while ((b+1) < n) {
		IDOMNode r= (m_list.get(b+1)).m_value;
		String s= getNodeSortKey(r);
		if ((startsWith && !s.startsWith(key)) ||
			(!startsWith && key.compareTo(s) != 0))
			break;
		b++;
		bNeverFoundMatch= false;
	}
	// A single prefix match at the insertion point moves neither loop, so it is checked here
	// before reporting no match.
	if (bNeverFoundMatch) {
		// There was no match - check to see if there was a partial match
		if (a < m_list.size()) {
			IDOMNode r= (m_list.get(a)).m_value;
			String s= getNodeSortKey(r);
			if (startsWith && s.startsWith(key))
				return new Range(a,b);  // Partial Match
			return new Range(-1,-1);  // No match at all
		}
		return new Range(-1,-1);  // No match at all
	}
	return new Range(a,b);
}

protected class ListItemComparator implements Comparator<Object> {
	public int compare(Object o1, Object o2) {
		String s1= (o1 instanceof String) ? (String) o1 : ((ListItem) o1).m_key;
		String s2= (o2 instanceof String) ? (String) o2 : ((ListItem) o2).m_key;
		return (s1.compareTo(s2));
	}
}

protected synchronized ListItem createListItem(String key, IDOMNode n) {
	return new ListItem(key, n);
}

protected synchronized Object getItemKey(int i) {
	return (m_list.get(i)).m_key;
}
protected synchronized IDOMNode getItemValue(int i) {
	return (m_list.get(i)).m_value;
}

}
