/*
 * Handles the interpreter's request for a line of input: while current, it reports that it expects
 * a text line and is not blocked. The first text line sent ends the wait: the line may be echoed,
 * the machine returns to the cached previous state, and the line is then passed to the interpreter
 * through IPS.commands().
 */
package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.IPS;

///////////////////////////////////////////////////////////////////////////////

public class StateWaitingForIOLine extends AbstractInterpreterState {

    ///////////////////////////////////////////////////////////////////////////
    // Ctor
    ///////////////////////////////////////////////////////////////////////////

    public StateWaitingForIOLine( InterpreterStateMachine interpreter ) {
        super( interpreter );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation of the IInterpreterStateTracker interface
    ///////////////////////////////////////////////////////////////////////////

    public void sendTextLine( String textLine, boolean silent, boolean echo ) {
        if( echo ) {
            IPS.proxy().getLogWindowHandler().echoAfterPrompt( textLine );
        }
        
        //	replace the prompt that was removed when
        // the "waiting for IOLine" message was sent.
        // This is done below in leavingState

        m_interpStateManager.restoreState(); // Return to calling state
        // Sent after the switch, so the machine is already back in the earlier state when the
        // interpreter receives the line.
        IPS.commands().answerReadIOLine( textLine );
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

    public boolean useBufferedKeys() {
        return true;
    }

    public boolean isBufferingKeys() {
        return false;
    }

    public boolean isExpectingTextLine() {
        return true;
    }

    public boolean isBlocked() {
        return false;
    }

    /**
     * Runs on every exit from this state, not just through sendTextLine.
     */
    public void leavingState() {
        IPS.proxy().restoreIDLPrompt();
    }

    @Override
    public String getStateName()
    {
    	return "Waiting For IO Line";
    }
}

///////////////////////////////////////////////////////////////////////////////
