package com.cyroro.jdml;

/**
 * Provides information about a native library.
 * 
 */
public interface INativeLocation {
  /**
   * The reason why we chose to load a specified location.
   * 
   * @return a rationale for this location
   */
  public String getRationale();

  /**
   * The fully qualified path to the library.
   * 
   * @return this location's path
   */
  public String getLocation();

}
