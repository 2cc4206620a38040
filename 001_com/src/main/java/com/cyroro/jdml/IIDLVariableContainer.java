package com.cyroro.jdml;

public interface IIDLVariableContainer {

  /**
   * Adds a variable to the child collection. Used when variable information
   * changes in the debuggee.
   * 
   * @param v
   *          the variable to be added to this container
   */
  void addIDLVariable(com.cyroro.idldt.debug.internal.model.IDLVariable v);

  /**
   * HeapVariableDTO returns null for an unknown name and holds at most one variable per name.
   */
  com.cyroro.idldt.debug.internal.model.IDLVariable getIDLVariable(String name);

  com.cyroro.idldt.debug.internal.model.IDLVariable[] getIDLVariables();
}
