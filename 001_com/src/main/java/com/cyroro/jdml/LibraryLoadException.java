package com.cyroro.jdml;

/**
 * Indicates a failure to load a required native library.
 * 
 */
public class LibraryLoadException extends Exception {

  /**
   * Kept apart from the message text, and may be null when the default location was used.
   */
  private INativeLocation m_location;
  private static final long serialVersionUID = 1L;

  /**
   * Constructor accepts the location and name of library that
   * could not be loaded.
   * 
   * @param location the location or null if the default location
   * @param libName The name of the library that failed to load
   * @param libLocation the location of the library that is being loaded,
   * or null for the default location.
   */
  public LibraryLoadException(INativeLocation location, String libName, String libLocation) {
    // Only libName and libLocation go into the message; location is kept only for getLocation. For
    // example, libName "a" with libLocation "/lib" gives "Failed to load a from /lib".
    super("Failed to load " + libName + " from " +
        (libLocation != null ? libLocation : "default location."));

    this.m_location = location;
  }

  /**
   * Constructor accepts the location and name of library that
   * could not be loaded, and the cause of the failure.
   * 
   * @param location the location or null if the default location
   * @param libName The name of the library that failed to load
   * @param libLocation the location of the library that is being loaded,
   * or null for the default location.
   * @param cause the Throwable, if any, that caused the load to fail.
   */
  public LibraryLoadException(INativeLocation location, 
      String libName, String libLocation, Throwable cause) {
    // Same message as the other constructor, with cause also available through getCause.
    super("Failed to load " + libName + " from " +
        (libLocation != null ? libLocation : "default location."), cause);

    this.m_location = location;
  }

  /**
   * Returns the location of the library we failed to load.
   * 
   * @return the location of the library we failed to load.
   */
  public INativeLocation getLocation() {
    // Returns whatever was passed to the constructor, which may be null.
    return this.m_location;
  }
}
