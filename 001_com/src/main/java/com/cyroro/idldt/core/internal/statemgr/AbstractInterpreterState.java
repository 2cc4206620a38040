package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.DebugInfoDTO;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.KeyboardEvent;

///////////////////////////////////////////////////////////////////////////////

public abstract class AbstractInterpreterState implements IInterpreterStateTracker {

    ///////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * The state manager for this state.
     */
    protected InterpreterStateMachine m_interpStateManager;

    /**
     * Where the state sends answers and commands for the interpreter.
     */
    protected IInterpreterCommands m_commandManager;

    ///////////////////////////////////////////////////////////////////////////////
    // Ctors
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a state with a state manager.
     * Note that some states will not need the state manager pointer, but are given it so they don't
     * have to worry about changing state themselves.  This is useful in states where the state that
     * will be transitioned to next will be known at the time when the state is constructed.
     *
     * @param stateManager   the state manager pointer.
     */
    public AbstractInterpreterState( InterpreterStateMachine stateManager ) {
        // Subclasses use this to call setState or restoreState on the machine themselves.
        m_interpStateManager = stateManager;
    }

    public AbstractInterpreterState( InterpreterStateMachine stateManager, IInterpreterCommands commandManager ) {
        this( stateManager );
        m_commandManager = commandManager;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Implementation of the IInterpreterStateTracker interface
    ///////////////////////////////////////////////////////////////////////////////

    public void interpreterStopped( String fileName, String routineName, int lineNum, int signalCode ) {}

    public void leavingState() {
    	// do nothing default
    }

    /**
     * Requests that only some states accept default to logging a warning and doing nothing. A
     * state that expects the call overrides it.
     */
    public void sendTextLine(String line, boolean silent, boolean echo) {
        handleInvalidRequest( this.getClass() );
    }

    public void sendKey(KeyboardEvent key) {
        handleInvalidRequest( this.getClass() );
    }

    public void answerModalMessage(boolean answer) {
        handleInvalidRequest( this.getClass() );
    }

    public void serverReady() {
        handleInvalidRequest( this.getClass() );
    }

    public void commandStarted() {
        handleInvalidRequest( this.getClass() );
    }

    public void commandFinished(int status, String name, double execTime) {
        handleInvalidRequest( this.getClass() );
    }

    public void requestIOLine(String prompt) {
        handleInvalidRequest( this.getClass() );
    }

    public void requestKeyboardInput(int wait) {
        handleInvalidRequest( this.getClass() );
    }

    public void requestMoreResponse() {
        handleInvalidRequest( this.getClass() );
    }

    public void requestModalResponse(boolean yesNo, String title, String prompt) {
        handleInvalidRequest( this.getClass() );
    }

    public void requestOpenFile(String editPath) {
    	// Ignore any calls to this by default.
    }

    public void alertCompileFile(String compilePath) {
    	// Ignore any calls to this by default.
    }

    /**
     * Still returns true after the warning, so a state without an override confirms the reset.
     */
    public boolean requestResetConfirm() {
    	handleInvalidRequest( this.getClass() );
    	return true;
    }

    public void resetDone() {
        handleInvalidRequest( this.getClass() );
    }

    /**
     * The key is valid when getValidKeys returns null, meaning any key, or when its code is in the
     * returned array. An empty array rejects every key.
     */
    public boolean isKeyValid( KeyboardEvent e ) {
        int key = e.getKeyCode();
        boolean valid = false;

        int[] validKeys = getValidKeys();
        if( validKeys != null ) {
            for( int i = 0; i < validKeys.length; i++ ) {
                if( key == validKeys[i] ) {
                    valid = true;
                    break;
                }
            }
        }
        else {
            // all keys are OK, as long as the state is the right one
            valid = true;
        }

        return valid;
    }

    public boolean useBufferedKeys() {
        return false;
    }

    public void exitDone() {
    }

    public void promptChanged( String prompt ) {
    }

    public void pathChanged( String newPath ) {
    }

    public void workingDirChanged( String newPath ) {
	}

    public void mainVariableDeleted( String varName ) {
	}

    /**
     * Returns the same 1 as the state machine, which it documents as telling IDL to continue.
     */
    public long idlNotify( String eventName, IDLVariable varId, IDLVariable debugInfo ) {
        return 1;
    }

    public void breakpointMoved( DebugInfoDTO dto ) {
    }

    public void showBreakpoint( DebugInfoDTO dto ) {
    }

    public void processGone() {
    }

    public void requestGetKeyboard( int flags ) {
        handleInvalidRequest( this.getClass() );
    }

    public void requestProgramLine() {
        handleInvalidRequest( this.getClass() );
    }

    public void deathHint() {
    }

    /**
     * Subclasses may override this method to list key code constants that
     * are valid for the state.
     *
     * @return   an array of all valid keys to be used for this state
     */
    protected int[] getValidKeys() {
        // null makes isKeyValid accept every key.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////////

    private void handleInvalidRequest( Class<? extends AbstractInterpreterState> state) {
        // The warning names the concrete state class and the calling thread.
        StringBuilder builder = new StringBuilder();
        builder.append( "Invalid request made while in m_state ").append( state.getName() );
        builder.append( " ").append( Thread.currentThread() );
        Tracer.warning( builder.toString(), 25 );
    }

    @Override
    public String toString() {
        // Gives the simple class name, e.g. "com.cyroro.idldt.core.internal.statemgr.StateIdle"
        // becomes "StateIdle". A name with no '.' gives lastIndexOf -1, so the whole name is kept.
        String fullName = this.getClass().getName();
        return fullName.substring( fullName.lastIndexOf( '.' ) + 1 );
    }

	@Override
	public void setIDLOutputContext(int newContext, CompileErrorContext errInfo) {
		// assume no change occurs if there's no specialized code for it in the state
	}

	@Override
	public void helpTopic(String topic) {
		//Do nothing;
	}

	@Override
	public void variablesChanged() {
		// Do nothing by default
		
	}
}
