package com.cyroro.jdml;

import java.util.Vector;

/**
 * POJO class to represent IDL preference list.
 * 
 */
public class IDLPreferencesDTO extends Vector {

  private static final long serialVersionUID = 1L;

  public IDLPreferencesDTO() {
  }

  /**
   * Add a preference
   * 
   * @param pref the preference string
   */
  synchronized public void addPref(String pref) {
    String newPref = pref != null ? new String(pref) : null;
    add(newPref);
  }

  /**
   * Returns the array of prefs as a String array.
   * 
   * @return array of prefs
   */
  synchronized public String[] getPrefs() {
    // Returns a new array on each call. Entries can be null, because addPref accepts null.
    return (String[])toArray(new String[size()]);
  }

  /**
   * Returns the number of prefs.
   * 
   * @return the number of prefs.
   */
  synchronized public int getNumPrefs() {
    return size();
  }

  /**
   * Returns the pref at the given index, or "" if the index is out of range.
   */
  synchronized public String getPref(int index) {
    String sPref = "";
    try {
      // A negative or too-large index returns "", but a stored null is returned as null.
      sPref = (String)get(index);
    } catch (ArrayIndexOutOfBoundsException ignore) {
    };
    return sPref;
  }
}
