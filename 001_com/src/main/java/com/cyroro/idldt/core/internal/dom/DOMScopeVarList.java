package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLScopeVar;

import java.util.Vector;

/**
 * 
 * DOMScopeVarList represents a sorted dynamic list of DOM nodes for scope
 * variables.
 * 
 */

public class DOMScopeVarList extends DOMNodeList {

	public DOMScopeVarList() {
		super(9, 64, 8);
	}

	/**
	 * Finds the IIDLScopeVars that match theKey and flags.
	 * 
	 * @param theKey
	 *            name or prefix to match.
	 * @param flags
	 *            bit flags; 0x800 disables matching by name, 0x200 matches
	 *            by prefix
	 * @return array of scope variables that match the key and flags provided
	 */
	public synchronized IIDLScopeVar[] findScopeVariables(String theKey, int flags) {
		boolean doNames = (flags & 0x800) == 0;
		boolean doStarts = (flags & 0x200) != 0;
		String key = theKey.toUpperCase();
		Vector<IDOMNode> v = new Vector<IDOMNode>(256, 128);
		// With name matching off, the whole list qualifies. An empty list gives Range(0, -1) and
		// an empty result.
		Range range = doNames ? findRange(key, doStarts) : new Range(0, m_list.size() - 1);
		if (range.first >= 0 && range.last >= 0) {
			for (int i = range.first; i <= range.last; i++) {
				// findRange can return Range(0, 0) for an empty list, so each index is checked
				// against the size.
				if (i < m_list.size()) {
					v.add(getItemValue(i));
				}
			}
		}
		return v.toArray(new IIDLScopeVar[v.size()]);
	}
}
