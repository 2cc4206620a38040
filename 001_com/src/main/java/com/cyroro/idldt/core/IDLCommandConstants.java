/*
 * Holds shared string constants for the two session-reset dot commands.
 */
package com.cyroro.idldt.core;

public final class IDLCommandConstants 
{
    public static final String DOT_RESET_SESSION      = ".RESET_SESSION";
    public static final String DOT_FULL_RESET_SESSION = ".FULL_RESET_SESSION";
    
}
