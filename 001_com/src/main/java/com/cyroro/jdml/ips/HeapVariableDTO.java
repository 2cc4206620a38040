/*
 * Holds IDL variables keyed by name in a sorted map, so lookups need the exact name and the array
 * form comes out in name order.
 */
package com.cyroro.jdml.ips;

import java.util.TreeMap;

public class HeapVariableDTO implements IIDLVariableContainer {

	private TreeMap<String, com.cyroro.idldt.core.ips.debugmodel.IDLVariable>
		m_vars = new TreeMap<String, com.cyroro.idldt.core.ips.debugmodel.IDLVariable>();

	public void addIDLVariable(com.cyroro.idldt.core.ips.debugmodel.IDLVariable v)
	{
		// A later variable with the same name replaces the earlier one.
		m_vars.put(v.getName(), v);
	}

	public com.cyroro.idldt.core.ips.debugmodel.IDLVariable getIDLVariable(String name)
	{
		if (m_vars == null)
			return null;
		return m_vars.get(name);
	}
	
	/**
	 * @return the registered variables of this container, sorted by name
	 */
	public com.cyroro.idldt.core.ips.debugmodel.IDLVariable[] getIDLVariables()
	{
		// The returned array is a new snapshot, so later additions do not change it.
		return 
			m_vars.values().toArray(
					new com.cyroro.idldt.core.ips.debugmodel.IDLVariable[m_vars.size()]);
	}
	
}
