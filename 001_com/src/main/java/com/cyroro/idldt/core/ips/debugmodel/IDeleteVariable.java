package com.cyroro.idldt.core.ips.debugmodel;

/**
 * Implemented by variables that can be deleted. Callers should check supportsDelete before calling
 * deleteVariable.
 */
public interface IDeleteVariable
{
    /**
     * Deletes the variable
     */
    public void deleteVariable();

    /**
     * 
     * Returns whether the implementing object supports deletion.
     * 
     * @return true if the object supports deletion, false otherwise
     */
    public boolean supportsDelete();

}
