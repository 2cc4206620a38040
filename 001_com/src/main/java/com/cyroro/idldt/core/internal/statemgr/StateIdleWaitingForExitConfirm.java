package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;

/**
 *
 * This state is active when IDL is 'Idle', but GENIUS is waiting for a reply
 * from an exit confirm.  This state will also be active when GENIUS is waiting
 * for a reply from a request exit message, since that request follows all
 * messages sent from IDL while executing a command back to any GENIUS clients.
 *
 * This state 'trumps' the StateWaitingForExitConfirm state when the existing
 * state (when requestExitConfirm() is sent) is InterpreterStateMachine.ST_Idle.
 * <br>
 * Once the exit confirm is answered, the idle state is set.
 * <br>
 * Behavior is generally same as StateIdle.
 *
 * @see com.cyroro.idldt.core.internal.statemgr.AbstractInterpreterState
 * @see StateIdle
 * @see StateWaitingForExitConfirm
 *
 */
public class StateIdleWaitingForExitConfirm extends AbstractInterpreterState
{
    /**
     * default constructor.
     *
     * @param interpreter
     *            the IInterpreterStateManager which is setup to allow state
     *            changing from within this.
     * @param dispatcher
     *            the communication channel to the GENIUS server for delivering
     *            results back to clients.
     */
    public StateIdleWaitingForExitConfirm(InterpreterStateMachine interpreter,
            IInterpreterCommands dispatcher)
    {
        super( interpreter, dispatcher );
    }

    /**
     * Method for responding to exit confirm dialogs. being in the middle of a
     * modal command is a max of 1 level deep.
     *
     * @param answer
     *            true for yes, false for no.
     */
    public void answerExitConfirm(boolean answer)
    {
        // we were waiting for a reply from exit confirm. now we've got one, probably
        // sent from a client.  reflect that in our state...
        m_interpStateManager.setState(m_interpStateManager.getIdleState() );
        // The state becomes idle before the answer is forwarded, whatever state preceded the exit
        // request. The command manager therefore sees an idle interpreter.
        m_commandManager.answerExitConfirm(answer);
    }

    /**
     * from super, given
     */
    public boolean isInitialized()
    {
        return true;
    }

    /**
     * from super, given
     */
    public boolean isIdle()
    {
        // Reporting idle lets ResponseManager.exitDone() exit the IDE at once if exitDone arrives
        // while the confirm is still pending.
        return true;
    }

    /**
     * from super, given
     */
    public boolean isExecuting()
    {
        return false;
    }

    /**
     * from super, given
     */
    public boolean isExecutingReset()
    {
        return false;
    }

    /**
     * from super, given
     */
    public boolean isExpectingKey()
    {
        return false;
    }

    /**
     * from super, given
     */
    public boolean isBufferingKeys()
    {
        return false;
    }

    /**
     * from super, given
     */
    public boolean isExpectingTextLine()
    {
        return false;
    }

    /**
     * from super, given
     */
    public boolean isBlocked()
    {
        // Blocked while a reply is outstanding, even though IDL itself is idle.
        return true;
    }

    /**
     * from super, given
     */
    public String getStateName()
    {
        return "Idle Waiting For Exit Confirm";
    }
}
