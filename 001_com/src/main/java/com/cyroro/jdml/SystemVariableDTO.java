package com.cyroro.jdml;

import java.util.TreeMap;

/**
 * Variable DTO collecting system variables.
 * 
 * A TreeMap makes the system variables searchable by name.
 * 
 */
public class SystemVariableDTO implements IIDLVariableContainer {

	// This collects up all IDLVariables added, keyed by name.
	private TreeMap<String, com.cyroro.idldt.debug.internal.model.IDLVariable> m_vars;

	public SystemVariableDTO() {
		m_vars = new TreeMap<String, com.cyroro.idldt.debug.internal.model.IDLVariable>();
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLVariableContainer#addIDLVariable(com.cyroro.idldt.debug.internal.model.IDLVariable)
	 */
	public void addIDLVariable(com.cyroro.idldt.debug.internal.model.IDLVariable v) {
		// Keyed by name, so a later variable with the same name replaces the earlier one. A null
		// name throws NullPointerException under TreeMap natural ordering.
		m_vars.put(v.getName(), v);
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLVariableContainer#getIDLVariable(java.lang.String)
	 */
	public com.cyroro.idldt.debug.internal.model.IDLVariable getIDLVariable(String name) {
		if (m_vars == null)
			return null;
		return m_vars.get(name);
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLVariableContainer#getIDLVariables()
	 */
	public com.cyroro.idldt.debug.internal.model.IDLVariable[] getIDLVariables() {
		// A new array on each call, sorted by name because TreeMap values follow key order.
		return m_vars.values().toArray(
				new com.cyroro.idldt.debug.internal.model.IDLVariable[m_vars.size()]);
	}

}
