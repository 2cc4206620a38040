package com.cyroro.jdml.ips;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;

import java.util.TreeMap;

/**
 * The set of managed system variables.
 */
public class SystemVariableDTO implements IIDLVariableContainer 
{
    private TreeMap<String, IDLVariable> m_vars;

    public SystemVariableDTO()
    {
        m_vars = new TreeMap<String, IDLVariable>();
    }

    /**
     * Adds a new variable to the managed set.
     * 
     * @param var The variable to add.
     */
    public void addIDLVariable(final IDLVariable var)
    {
    	// Keyed by name, so a variable whose name is already present replaces the earlier one. A
    	// null name throws NullPointerException from the TreeMap.
    	m_vars.put(var.getName(), var);
    }

    public IDLVariable getIDLVariable(final String name)
    {
    	if (m_vars == null)
    		return null;
    	return m_vars.get(name);
    }

    /**
     * Returns a new array sorted by name. It is empty if nothing was added.
     */
    public IDLVariable[] getIDLVariables()
    {
        return m_vars.values().toArray(new IDLVariable[m_vars.size()]);
    }
}
