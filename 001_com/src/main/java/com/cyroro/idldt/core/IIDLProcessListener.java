package com.cyroro.idldt.core;

/**
 * Listener notified when IDL processes are created, deleted or activated.
 * 
 */
public interface IIDLProcessListener {
	/**
     * Handle creation of a new process.
     */
    public void handleNewProcess(IIDLProcessProxy process);
	/**
     * Handle deletion of a process.
     */
    public void handleDeletedProcess(IIDLProcessProxy process);
	/**
     * Handle activation of a process.
     */
    public void handleActivatedProcess(IIDLProcessProxy process);
}
