package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * Interface that defines behavior for a command line.
 */
@SuppressWarnings("restriction")
public interface ICommandLineHandler extends IInterpreterStateChangeListener
{
    /**
     * Besides these calls, each handler also receives interpreter state changes through the
     * interface it extends.
     */
    void commandRecalled(String command);
    void promptChanged(String newPrompt);
    void sendTextLine(String line);
    void sendKey(KeyboardEvent keyboardEvent);
    
    
    /**
     * Indicate to a command line that we are swapping
     * command lines, and ask to copy any persistent state.
     * 
     * @param receivingHandler the command line handler that is being swapped in
     */
    void transfer(ICommandLineHandler receivingHandler);
}
