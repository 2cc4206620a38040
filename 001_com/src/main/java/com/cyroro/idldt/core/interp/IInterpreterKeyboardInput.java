package com.cyroro.idldt.core.interp;

import com.cyroro.jdml.KeyboardEvent;

/**
 * Each interpreter state answers these, so where keys and lines go depends on the current state.
 */
public interface IInterpreterKeyboardInput {
    /**
     * Handles requests for responses from line-based input requests such as READ_TEXT
     * and READ_COMMAND.
     * 
     * @return
     */
    boolean isExpectingTextLine();
    /**
     * Response to the line-based input request from the interpreter.
     * @param text
     */
    void sendTextLine(String text);

    /**
     * If keys are being collected in a buffer and processed all at once when there are
     * no more available, this method returns true.
     * @return
     */
    boolean isBufferingKeys();

    /**
     * Returns true if there is a requirement by the interpreter to send a key to 
     * clear a modal popup or popup or continue after a PRINT MORE. If keys are simultaneously
     * being buffered, this method will still return true.
     * @return
     */
    boolean isExpectingKey();
    
    /**
     * Indicates whether buffered keys are to be processed in place of a key being 
     * passed by the client (e.g., a user typing).  This is done when multiple keys
     * have been typed and need to be processed as a block rather than one at a time.
     * 
     * @return
     */
    boolean useBufferedKeys();
    /**
     * States list their accepted keys; StateWaitingForMore accepts only six.
     */
    boolean isKeyValid(KeyboardEvent keyEvent);
    /**
     * In StateWaitingForMore this pops the state, then forwards the key.
     */
    void sendKey(KeyboardEvent keyEvent);


}
