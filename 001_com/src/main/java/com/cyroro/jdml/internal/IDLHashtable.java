/*
 * Maps long IDs to DMLHashtableEntry objects in a Hashtable keyed by Long, and forwards property
 * access to the matching entry. Every public method except getResponseHandler is synchronized on
 * this table. When no entry exists, the property methods print an error to standard error and then
 * either do nothing or return null.
 */
package com.cyroro.jdml.internal;

import com.cyroro.jdml.IInterpreterResponses;

import java.util.Hashtable;

public class IDLHashtable 
{
	Hashtable m_hash;
	
	public IDLHashtable()
	{
		m_hash = new Hashtable(5);
	}
	
	private static final long serialVersionUID = 1L;

	public synchronized DMLHashtableEntry put(final long debugID, final DMLHashtableEntry idl)
	{
		// Masking with ~0L keeps every bit, so the key equals debugID. Put returns the entry that
		// was stored under that ID before, or null if there was none.
		final long ulKey = ~0L & debugID;
		
		return (DMLHashtableEntry) m_hash.put(new Long(ulKey), idl);
	}
	
	public synchronized DMLHashtableEntry remove(final long key)
	{
		final long ulKey = ~0L & key;		
		return (DMLHashtableEntry) m_hash.remove(new Long(ulKey));
	}
	
	public synchronized DMLHashtableEntry get(final long key)
	{
		final long ulKey = ~0L & key;		
		return (DMLHashtableEntry) m_hash.get(new Long(ulKey));
	}
	
	/**
	 * Get the hash table entry associated with debugID, or null.
	 * Print an error to standard error if the entry is not found.
	 */
	private DMLHashtableEntry getHashtableEntry(long debugID)
	{
		// Get takes the table lock. When it is called from a synchronized property method, it
		// re-enters the monitor already held, which Java allows.
		DMLHashtableEntry entry = get(debugID);
		if (entry == null) {
			System.err.println("No hashtable entry for debugID = " + debugID);
		}
		return entry;
	}
	
	public IInterpreterResponses getResponseHandler(long debugID)
	{
		IInterpreterResponses responseHandler = getHashtableEntry(debugID).getResponseHandler();
		
		return responseHandler;
	}
	
	
	public synchronized void putProperty(long debugID, String propName, Object propValue)
	{
		DMLHashtableEntry entry = getHashtableEntry(debugID);
		if (entry != null) {
			entry.putProperty(propName, propValue);
		}
	}

	public synchronized void removeProperty (long debugID, String propName)
	{
		DMLHashtableEntry entry = getHashtableEntry(debugID);
		if (entry != null) {
			entry.removeProperty(propName);
		}
	}
	
	public synchronized Object getProperty(long debugID, String propName)
	{
		DMLHashtableEntry entry = getHashtableEntry(debugID);
		return entry == null ? null : entry.getProperty(propName);
	}
	
	

}
