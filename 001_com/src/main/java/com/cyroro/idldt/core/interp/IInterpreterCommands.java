package com.cyroro.idldt.core.interp;

import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.IDLPreferencesDTO;
import com.cyroro.jdml.KeyboardEvent;

/**
 * Extends IModalAnswers, so states answer modal prompts through the same dispatcher they use for
 * key and line replies.
 */
public interface IInterpreterCommands extends IModalAnswers {
    
    /**
     * Like Restart but without then recreation of the proxy.
     */
    void destroyProcess(long dmlId);

    
    /**
     * Send a line of input 
     * 
     * @param input The input to send to the interpreter
     */
    void answerReadIOLine(String input);

    /**
     * Send the program line entered by the user.
     * 
     * @param line
     */
    void answerReadProgramLine(String line);
    
    /**
     * Handles the response to a waiting for keyboard stop.
     * 
     * @param keyboardInput
     */
    void answerGetKeyboard(KeyboardEvent keyboardInput);

    /**
     * The response to a key query of the MORE mode of the print comand.
     */
    void answerMoreQuery(KeyboardEvent key); 

    /**
     * Any text that should always go to the process command history  
     * so that it can be recalled with the arrow keys.  
     * @param text
     */
    void echoAfterPrompt(String text);
    
    /**
     * Adds the command to the internal command queue.
     * 
     * @param cmd
     *            A command packet
     */
    void queueCommand(AbstractIDLCommand cmd);
    
    /**
     * Client supplied the string to execute and expects the result to be displayed to the console.
     * 
     * @param command The text to send to the interpreter for execution.
     */
    void queueExecuteString(String command);
    
    /**
     * Client supplied the string to execute but result will NOT be displayed to the console - e.g.,
     * restore session, etc.
     * 
     * @param command The text to send to the interpreter for execution.
     */
    void queueSilentExecuteString(String command, boolean waitForCompletion);
    
    /**
     * Respond to the requestVariableModification stop by informing DTO that it should perform
     * the modification.
     * 
     * @param varID
     * @param newValue
     */
    void setVariableValue(long varID, String newValue);
    /**
     * 
     * @param oldVariableName
     * @param newVariableName
     */
    void renameVariable(String oldVariableName, String newVariableName);
    
    /**
     * 
     * @param varName
     */
    void deleteVariable(String varName);
    
    /**
     * Respond to a query about an array variable's index after a NamedArrayVariable details
     * stop. 
     * 
     * @param nIndex
     */
    void setArrayIndex(int nIndex);

    /**
     * Returns the previous command in the command history if previous is true, or the current
     * command in the command history if previous is false.
     * 
     * 
     * @param previous True if DTO should return the previous command. False if it should return the
     * current command - usually set to false when the down-arrow is pressed. 
     * 
     * @return
     */
    String getRecallBuffer(boolean previous);
    
    /**
     * The command history has to be synchronized with the Instrument Process so that
     * previous and next are correctly returned.  Whenever the debug target is restarted
     * the Instrument Process may need to be queried for the history and set in the proxy.
     * To reset the Instrument Process' history to empty, on this call the proxy to
     * set the history to empty (does not address the history in the front-end).
     */
    void clearRecallHistory();
    
    
    
    // Preferences
    void queueSetIDLPreferences(IDLPreferencesDTO preferences);
    /**
     * The listener is attached to the queued command, so the DTO should be read only after it
     * reports finished.
     */
    void queueGetIDLPreferences(IDLPreferencesDTO preferences, ICommandListener listener);
    /**
     * Same as queueGetIDLPreferences but fills the DTO with default values.
     */
    void queueGetDefaultIDLPreferences(IDLPreferencesDTO preferences, ICommandListener l);
    /**
     * Takes a Rectangle holding the terminal dimensions for the interpreter.
     */
    void setTTYSize(Rectangle size);   
    
    /**
     * Basically equivalent to the IDL command "retall" except it also terminates the Tcl
     * debug proxy.
     */
    void reset();
}
