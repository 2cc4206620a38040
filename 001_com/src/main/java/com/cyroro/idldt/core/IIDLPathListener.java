package com.cyroro.idldt.core;

/**
 * Interface used to listen for changes to the IDL path
 * 
 */
public interface IIDLPathListener {
	/**
     * Handle an IDL path change.
	 * @param process the IDL process which changed the IDL path
	 * @param idlPath the new IDL path
     */
    public void idlPathChanged(IIDLProcessProxy process, String idlPath);
}
