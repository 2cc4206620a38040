/*
 * Holds variables in a TreeMap keyed by their names, so getIDLVariables returns them sorted by
 * name. Adding a second variable with an existing name replaces the first.
 */
package com.cyroro.jdml;

import java.util.TreeMap;

public class HeapVariableDTO implements IIDLVariableContainer {
  private TreeMap<String, com.cyroro.idldt.debug.internal.model.IDLVariable> m_vars =
      new TreeMap<String, com.cyroro.idldt.debug.internal.model.IDLVariable>();
  
  public void addIDLVariable(com.cyroro.idldt.debug.internal.model.IDLVariable v) {
    // The key comes from the variable's own name, so two variables with equal names cannot both be
    // stored.
    m_vars.put(v.getName(), v);
  }

  public com.cyroro.idldt.debug.internal.model.IDLVariable getIDLVariable(String name) {
    if (m_vars == null) return null;
    return m_vars.get(name);
  }

  public com.cyroro.idldt.debug.internal.model.IDLVariable[] getIDLVariables() {
    return m_vars.values().toArray(new com.cyroro.idldt.debug.internal.model.IDLVariable[m_vars.size()]);
  }
}
