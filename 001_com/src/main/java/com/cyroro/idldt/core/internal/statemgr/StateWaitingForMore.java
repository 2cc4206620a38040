package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * State that indicates the process is waiting for the user to 
 * indicate "more" for the More mode of the PRINT or HELP commands.
 * 
 *
 */
public class StateWaitingForMore extends AbstractInterpreterState {
    // arrow down, page down, 'q', 'Q', carriage return, space
    static private final int[] VALID_KEYS = {16777218, 
                                             16777222,
                                             113, 81,
                                             13, 32};
  
    public StateWaitingForMore(InterpreterStateMachine interpreter,
                               IInterpreterCommands dispatcher) {
        super(interpreter,dispatcher);
    }
    
    /** 
     * The response to a key query of the MORE mode of the print comand.
     */
    public void sendKey(KeyboardEvent key) {
        //remove ourselves from the state stack
        m_interpStateManager.restoreState();
        // This state is popped before the answer is forwarded, so the answer is handled with this
        // state no longer current.
        m_commandManager.answerGetKeyboard(key);
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isExecuting() {
        return false;
    }

    public boolean isExecutingReset() {
        return false;
    }

    /**
     * Returning true routes the next key to sendKey, which leaves this state after one key.
     */
    public boolean isExpectingKey() {
        return true;
    }

    public boolean isBufferingKeys() {
        return false;
    }

    /**
     * Returns the shared static array itself, so callers must not modify it or every instance
     * would accept different keys.
     */
    protected int [] getValidKeys() {
        return VALID_KEYS;
    }

    public boolean isExpectingTextLine() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

	public String getStateName() {
		return IInterpreterStateTracker.STATE_WAITING_FOR_MORE;
	}

}
