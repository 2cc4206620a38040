package com.cyroro.idldt.core;

/**
 * Interface used to listen for changes to the IDL path
 * 
 */
public interface IIDLPathListener {
	/**
     * Handle an IDL path change.
	 * @param idlPath the new IDL path
     */
    public void idlPathChanged(String idlPath);
}
