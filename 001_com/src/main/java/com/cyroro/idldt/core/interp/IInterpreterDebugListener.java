package com.cyroro.idldt.core.interp;

import com.cyroro.jdml.HeapVariableDTO;
import com.cyroro.jdml.StackFramesDTO;
import com.cyroro.jdml.SystemVariableDTO;

/**
 * Receives stop and model updates from the interpreter on the IDE side.
 */
public interface IInterpreterDebugListener {
    /**
     * Source location of a stop: file path, procedure name, line and offset.
     */
    void handleInterpreterStopped(String filenamePath, String procedure, int line, int offset);
    
    /**
     * Handles updating the data model of the target which includes the values in the variables
     * view, stack view, and editors (breakpoints, etc). This event is dispatched asynchronously
     * (i.e. immediately returns to the instrument).
     */
    void suspendDebugModel(StackFramesDTO frames, SystemVariableDTO sysVars, HeapVariableDTO heapVars);
    
    /**
     * Dispatched when a requested command has completed. Called after object model of the process
     * has been suspended.
     */
    void commandFinished();
    /**
     * Dispatched when a requested command has been started and is being sent to the process.
     */
    void commandStarted();

}
