package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;

/**
 * This state is active when IDL is executing a command, and GENIUS is waiting
 * for a reply from an exit confirm.  This state will also be active when GENIUS
 * is waiting for a reply from a request exit message, since that request follows
 * all messages sent from IDL while executing a command back to any GENIUS clients.
 * <br>
 * Once a reply from a request for exit is received, the previous state
 * is restored.
 *
 * @see com.cyroro.idldt.core.internal.statemgr.AbstractInterpreterState
 * @see StateExecuting
 *
 */
public class StateWaitingForExitConfirm extends AbstractInterpreterState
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
    public StateWaitingForExitConfirm(InterpreterStateMachine interpreter,
            IInterpreterCommands dispatcher)
    {
        super(interpreter, dispatcher);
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
        // Returns to the state saved when this one was entered, normally the executing state. It
        // is done before the answer is forwarded so the command manager sees that state.
        m_interpStateManager.restoreState();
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
        // Not idle, so ResponseManager.exitDone() defers the IDE exit while this state is active.
        // isInitialized is true here.
        return false;
    }

    /**
     * from super, given
     */
    public boolean isExecuting()
    {
        // Reports not executing, even though a command is under way, because input is blocked on
        // the confirm.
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
        // Blocked until the exit confirm is answered.
        return true;
    }

    /**
     * from super, given
     */
    public String getStateName()
    {
        return "Waiting For Exit Confirm";
    }
}
