/*
 * Interpreter state entered while IDL's ReadProgramLine call waits for a line typed by the user.
 * It accepts a text line but no keys. On a line it records the text in the history, pops itself
 * from the state stack and returns the line to IDL. When it is left, the IDL prompt comes back.
 */
package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;

public class StateWaitingForProgramLine extends AbstractInterpreterState {
    public StateWaitingForProgramLine(InterpreterStateMachine interpreter,
                                      IInterpreterCommands dispatcher) {
        super(interpreter,dispatcher);
    }

    /**
     * Feedback from the user for the ReadProgramLine IDL system call
     *
     */
    public void sendTextLine(String line, boolean silent, boolean echo) {
        // The line enters the recallable history before the state is popped and the answer is
        // sent.
        m_commandManager.echoAfterPrompt(line);

        //we are done with this state so remove it
        m_interpStateManager.restoreState();

        m_commandManager.answerReadProgramLine(line);
    }

    public void leavingState() {
        IPS.proxy().restoreIDLPrompt();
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

    public boolean isExpectingKey() {
        return false;
    }

    public boolean isBufferingKeys() {
        return false;
    }

    /**
     * Apart from isInitialized, this is the only flag that returns true, so typed lines are routed
     * here and keys are not.
     */
    public boolean isExpectingTextLine() {
        return true;
    }

    public boolean isBlocked() {
        return false;
    }

	public String getStateName() {
		return IInterpreterStateTracker.STATE_WAITING_FOR_PROGRAM_LINE;
	}
    
}
