package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.utils.Tracer;

/**
 * State that indicates the interpreter is waiting for feedback from the user on the RESET
 * modal popup.  Only a Yes or No response is allowed.
 *
 */
public class StateWaitingForResetConfirm extends AbstractInterpreterState {
  
    public StateWaitingForResetConfirm(InterpreterStateMachine interpreter,
                                       IInterpreterCommands dispatcher) {
        super(interpreter,dispatcher);
    }

    /**
     * Either answer moves to the Executing state with the reset flag set. The answer itself
     * reaches IDL as the return value of requestResetConfirm.
     */
    public void answerResetSessionConfirm(boolean answer) {
        //switch to the executing state, marked as executing a reset
    	StateExecuting executing = (StateExecuting)m_interpStateManager.getExecutingState();
    	executing.setExecutingReset(true);
    	m_interpStateManager.setState(executing);
        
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
        return true;
    }

    public boolean isBufferingKeys() {
        return false;
    }

    public boolean isExpectingTextLine() {
        return false;
    }

    /**
     * The only state shown that reports blocked; keys are still expected for the Yes or No reply.
     */
    public boolean isBlocked() {
        return true;
    }
    
    /**
     * Called when the reset has completed; returns the interpreter to the Idle state.
     */
    public void resetDone() {
    	Tracer.warning("TODO: Resetting  state...");
    	// Goes straight to the Idle state rather than popping a saved state.
    	m_interpStateManager.setState(m_interpStateManager.getIdleState());
    }

	public String getStateName() {
		return IInterpreterStateTracker.STATE_WAITING_FOR_RESET_CONFIRM;
	}
}
