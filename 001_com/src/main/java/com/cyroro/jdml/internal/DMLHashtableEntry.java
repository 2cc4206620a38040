/*
 * Pairs one response handler, fixed at construction, with a map of named properties that is
 * synchronized on the entry.
 */
package com.cyroro.jdml.internal;

import com.cyroro.jdml.IInterpreterResponses;

import java.util.Hashtable;

public class DMLHashtableEntry {

	private final IInterpreterResponses m_responseHandler;
	private final Hashtable m_properties;

	public DMLHashtableEntry(IInterpreterResponses respHandler)
	{
		m_responseHandler = respHandler;
		m_properties = new Hashtable();
	}
	
	
	public IInterpreterResponses getResponseHandler()
	{
		return m_responseHandler;
	}
	
	/**
	 * Hashtable rejects null keys and values, so a null propName or propValue throws
	 * NullPointerException. A name that is already present has its value overwritten.
	 */
	public synchronized void putProperty(String propName, Object propValue)
	{
		m_properties.put(propName, propValue);
	}

	public synchronized void removeProperty (String propName)
	{
		m_properties.remove(propName);
	}
	
	public synchronized Object getProperty(String propName)
	{
		return m_properties.get(propName);
	}
}
