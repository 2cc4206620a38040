package com.cyroro.idldt.core.interp;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.jdml.IInterpreterResponses;

public interface IInterpreterStateTracker extends IInterpreterResponses, IModalAnswers,
        IInterpreterKeyboardInput, IInterpreterState {

    /**
     * getStateName returns these strings, so a change here changes any comparison or display built
     * on them.
     */
    public final String STATE_INITIALIZING = "Initializing";
    public final String STATE_EXECUTING = "Executing";
    public final String STATE_IDLE = "Idle";
    public final String STATE_WAITING_FOR_IO_LINE = "Waiting For IO Line";
    public final String STATE_WAITING_FOR_KEYBOARD = "Waiting For Keyboard";
    public final String STATE_WAITING_FOR_BUFFERED_KEYBOARD = "Waiting For Buffered Keyboard";
    public final String STATE_WAITING_FOR_MODAL_CONFIRM = "Waiting For Modal Confirm";
    public final String STATE_WAITING_FOR_MORE = "Waiting For More";
    public final String STATE_WAITING_FOR_PROGRAM_LINE = "Waiting For Program Line";
    public final String STATE_WAITING_FOR_RESET_CONFIRM = "Waiting For Reset Confirm";
    
    /**
     * States use this proxy, for example to restore the IDL prompt.
     */
    public IIDLProcessProxy getIDLProxy();

    /**
     * Based on the isXXX methods this method will return a human readable string describing
     * the current state of the interpreter.
     * 
     */
    String getStateName();
    
    /**
     * Called just before a transition to another interpreter state to allow
     * the current state to do any housekeeping before it goes away.
     */
    void leavingState();
}
