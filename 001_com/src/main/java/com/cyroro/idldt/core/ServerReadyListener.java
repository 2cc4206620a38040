/*
 * Listener interface with one callback, serverReady, which takes no arguments and returns nothing.
 */
package com.cyroro.idldt.core;

public interface ServerReadyListener
{
    public void serverReady();
}
