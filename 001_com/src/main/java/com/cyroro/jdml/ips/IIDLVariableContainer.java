package com.cyroro.jdml.ips;

/**
 * A container of IDL variables,
 * not to be confused with JDIStackFrame and JDIVariable in Eclipse.
 */
public interface IIDLVariableContainer {
    public void addIDLVariable(com.cyroro.idldt.core.ips.debugmodel.IDLVariable v);
    /**
     * HeapVariableDTO returns null when no variable has this name and sorts getIDLVariables by
     * name.
     */
    public com.cyroro.idldt.core.ips.debugmodel.IDLVariable getIDLVariable(String name);
    public com.cyroro.idldt.core.ips.debugmodel.IDLVariable[] getIDLVariables();
}
