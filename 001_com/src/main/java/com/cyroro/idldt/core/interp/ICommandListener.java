/*
 * Callbacks fired as a queued command starts and finishes dispatch.
 */
package com.cyroro.idldt.core.interp;

public interface ICommandListener {
    void commandStarted();
    void commandFinished();
}
