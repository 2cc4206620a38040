package com.cyroro.jdml.ips;

import java.util.Vector;

/**
 * DTO to transfer one or more string(s)
 */
public class IDLPreferencesDTO extends Vector {

	private static final long serialVersionUID = 1L;

	/**
	 * Add a pref.
	 */
	@SuppressWarnings("unchecked")
    public synchronized void addPref(String pref)
	{
		add(pref);
	}

	/**
	 * @return the registered prefs
	 */
	public synchronized String[] getPrefs()
	{
		// Every element must be a String, or toArray throws ArrayStoreException.
		return (String[]) toArray(new String[size()]);
	}

	public synchronized int getNumPrefs() {
		return size();
	}


	/**
	 * @param index of a pref for which to return the string
	 * @return an empty string if the index is invalid
	 */
	public synchronized String getPref(int index) {

		String sPref = "";
		try {
			// A bad index, negative or too large, throws ArrayIndexOutOfBoundsException. It is
			// caught here, so the empty string is returned instead.
			sPref = (String) get(index);
		}
        catch (ArrayIndexOutOfBoundsException e) {}
		return sPref;
	}

}
