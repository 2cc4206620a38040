/*
 * Routes every interpreter event and query to whichever state object is current, so the same call
 * behaves differently depending on the interpreter's state. The machine builds one instance of
 * each state up front and keeps reusing them; the states change the current state themselves by
 * calling setState or restoreState on this machine. On a switch, the outgoing state's leavingState
 * runs first, the previous state may be cached for a later restoreState, and then every registered
 * listener is told. A few callbacks, such as promptChanged and helpTopic, are not forwarded and
 * are ignored whatever the state.
 */
package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.DebugInfoDTO;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.util.AbstractList;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
/**
 * 
 * Implements the IInterpreterStateTracker interface by forwarding requests
 * to the current state object, so that requests are handled according to
 * the current interpreter state, and notifies listeners of state changes.
 */
///////////////////////////////////////////////////////////////////////////////
    
public class InterpreterStateMachine implements IInterpreterStateTracker {

    // State pointers
    AbstractInterpreterState initializingState;
    AbstractInterpreterState idleState;
    AbstractInterpreterState executingState;
    AbstractInterpreterState waitForIOLineState;
    AbstractInterpreterState waitForKeyboardState;
    AbstractInterpreterState waitForKeyboardUseBufferState;
    AbstractInterpreterState waitForModalConfirmState;
    AbstractInterpreterState waitForProgramLineState;
    AbstractInterpreterState waitForMoreState;
    AbstractInterpreterState waitForResetConfirmState;

    /**
     * Set in the constructor and only ever replaced by setState, so it is never null; every
     * forwarding method below calls straight into it.
     */
    AbstractInterpreterState m_state;         // current state
    
    // Keep track of the previous m_state for some special cases.
    AbstractInterpreterState m_prevState;

    // current top line of the command window
    String m_prompt;

    // list of objects to notify when the state has changed
    private final AbstractList<IInterpreterStateChangeListener> m_stateChangeListeners = 
        new Vector<IInterpreterStateChangeListener>(1);

    /**
     * Constructor
     *
     * @param commands where the states send their answers and commands for the interpreter
     */
	public InterpreterStateMachine( IInterpreterCommands commands ) {

        // Every state shares this machine and the same command sink, and each is created once
        // here, so the state objects keep any fields they hold across visits.
        initializingState = new StateInitializing( this, commands );
	    idleState = new StateIdle( this, commands );
	    executingState = new StateExecuting( this, commands );
	    // This state gets no command sink; it sends its answer through IPS.commands() instead.
	    waitForIOLineState = new StateWaitingForIOLine( this );
	    waitForKeyboardState = new StateWaitingForKeyboard( this, commands );
	    waitForKeyboardUseBufferState = new StateWaitingForKeyboardUseBuffer( this, commands );
	    waitForModalConfirmState = new StateWaitingForModalConfirm( this, commands );
	    waitForProgramLineState = new StateWaitingForProgramLine( this, commands );
	    waitForMoreState = new StateWaitingForMore( this, commands );
	    waitForResetConfirmState = new StateWaitingForResetConfirm( this, commands );

	    // The machine starts out initializing with no cached previous state, so a restoreState
	    // before any setState only logs a warning.
	    m_state = initializingState;
	}

    ///////////////////////////////////////////////////////////////////////////
    // Change States
    ///////////////////////////////////////////////////////////////////////////

	public void setState( AbstractInterpreterState state, boolean prevStateCache ) {
		// The outgoing state is still current while it cleans up; for example, the IO-line state
		// restores the prompt here.
		m_state.leavingState();
		// Only one level is kept: a new cached switch overwrites the earlier previous state, and
		// an uncached switch clears it.
		m_prevState = prevStateCache ? m_state : null;
		m_state = state;
		// Listeners are called after m_state is updated, so a listener that queries the machine
		// sees the new state.
		dispatchStateChanged();
	}
	
	/**
	 * Plain switches always cache the outgoing state so that a waiting state can return to it
	 * later.
	 */
	public void setState( AbstractInterpreterState state ) {
	    setState( state, true );
	}

    public void restoreState() {
		if ( m_prevState != null ) {
			// Passing false clears m_prevState. Example: idle, then setState(waitForIOLine) caches
			// idle; restoreState returns to idle and clears the cache, so a second restoreState
			// only warns.
			setState( m_prevState, false ); // Ensures the state isn't
		} else {							// cached again
			Tracer.warning( "Cannot restore to null state!",
				            25 );
		}
	}

	///////////////////////////////////////////////////////////////////////////
    // Implementation of the IInterpreterStateTracker interface
    ///////////////////////////////////////////////////////////////////////////

    public void leavingState() {
    }

    /**
     * Forwarded unchanged; in states that do not override it, the default implementation just logs
     * an invalid-request warning.
     */
    public void sendTextLine( String textLine, boolean silent, boolean echo ) {
        m_state.sendTextLine( textLine, silent, echo );
    }

    public void sendKey(KeyboardEvent key) {
        m_state.sendKey( key );
    }

    public void answerModalMessage( boolean yesno ) {
        m_state.answerModalMessage( yesno );
    }

    public void serverReady() {
        m_state.serverReady();
    }
    
    public void commandStarted() {
        m_state.commandStarted();
    }

    public void commandFinished(int returnCode, String returnCodeString, double execTime) {
        m_state.commandFinished( returnCode, returnCodeString, execTime );
    }
    
    public void exitDone() {
        m_state.exitDone();
    }
        
    public void deathHint() {
        m_state.deathHint();
    }

    public void processGone() {
        m_state.processGone();
    }

    public void resetDone() {
        m_state.resetDone();
    }
    
	/**
	 * Not forwarded to the current state, so this notification and the others that follow up to
	 * idlNotify have no effect here.
	 */
	public void promptChanged( String prompt ) {
    }

	public void pathChanged( String newPath ) {
		
	}
	
	public void workingDirChanged( String newDir ) {
	}
	
	public void mainVariableDeleted(String name) {
		// Just ignore this by default
	}

    public long idlNotify(String eventName, IDLVariable varId, IDLVariable obDebugKey){
        // Just tell the idl to continue its processing
        return 1;
    }
    
    public void breakpointMoved(DebugInfoDTO dto) {
    }
    
    public void showBreakpoint(DebugInfoDTO dto) {
    }

    public void requestIOLine(String prompt) {
        m_state.requestIOLine(prompt);
    }

    public void requestMoreResponse() {
        m_state.requestMoreResponse();
    }

    /**
     * Forwards under a different name: the state-side method is requestKeyboardInput.
     */
    public void requestGetKeyboard(int wait) {
        m_state.requestKeyboardInput(wait);
    }

    public void requestProgramLine() {
        m_state.requestProgramLine();
    }

    public void requestOpenFile(String editPath) {
        m_state.requestOpenFile(editPath);
    }

    public void alertCompileFile(String compilePath) {
        m_state.alertCompileFile(compilePath);
    }

    public void requestModalResponse(boolean yesno, String title, String message) {
        m_state.requestModalResponse(yesno, title, message);
    }

    /**
     * The state decides; the default implementation logs a warning and still returns true.
     */
    public boolean requestResetConfirm() {
        return m_state.requestResetConfirm();
    }

    public boolean isInitialized() {
        return m_state.isInitialized();
    }

    public boolean isIdle() {
        return m_state.isIdle();
    }

    public boolean isExecuting() {
        return m_state.isExecuting();
    }

    public boolean isExecutingReset() {
        return m_state.isExecutingReset();
    }

	public boolean isExpectingKey() {
	    return m_state.isExpectingKey();
	}

	public boolean useBufferedKeys() {
	    return m_state.useBufferedKeys();
	}

    public boolean isBufferingKeys() {
        return m_state.isBufferingKeys();
    }

    /**
     * The default check compares the key code against the state's getValidKeys list; a state that
     * returns null accepts every key.
     */
    public boolean isKeyValid( KeyboardEvent key ) {
        return m_state.isKeyValid( key );
    }

	public boolean isExpectingTextLine() {
	    return m_state.isExpectingTextLine();
	}

	public boolean isBlocked() {
	    return m_state.isBlocked();
	}

	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds a listener to be notified when the interpreter state has changed. The listener
	 * will immediately be notified.
	 * 
	 * @param listener the listener to notify of interpreter state changes
	 */
	public void addStateChangeListener( IInterpreterStateChangeListener listener ) {
	    // Null and an already registered listener are not added again, so each listener is
	    // notified at most once per change.
	    if( listener != null && !m_stateChangeListeners.contains( listener ) ) {
	        m_stateChangeListeners.add( listener );
	    }
	    
	    // Runs even when nothing was added, and notifies every registered listener, not just the
	    // new one.
	    dispatchStateChanged();
	}
	
	/**
	 * Removes a state change listener from this tracker
	 * 
	 * @param listener the listener to remove
	 */
	public void removeStateChangeListener( IInterpreterStateChangeListener listener ) {
	    if( listener != null ) {
	        m_stateChangeListeners.remove( listener );
	    }
	}
	
	/**
	 * Helper method to notify the listeners that the interpreter state has changed
	 */
	private void dispatchStateChanged() {
	    if( m_stateChangeListeners != null && m_stateChangeListeners.size() > 0 ) {
	        IInterpreterStateChangeListener listener = null;
	        // Listeners are called in registration order.
	        for( int i = 0; i < m_stateChangeListeners.size(); i++ ) {
	            listener = m_stateChangeListeners.get(i);
	            listener.stateChanged();
	        }
	    }
	}

    protected AbstractInterpreterState getInitializinggState() {
        return initializingState;
    }
    
    protected AbstractInterpreterState getExecutingState() {
        return executingState;
    }
    
    protected AbstractInterpreterState getWaitForKeyboardState() {
        return waitForKeyboardState;
    }
    
    /**
     * Public, unlike the other state getters, which are visible only within this package and to
     * subclasses.
     */
    public AbstractInterpreterState getWaitForKeyboardUseBufferState() {
        return waitForKeyboardUseBufferState;
    }
    
	protected AbstractInterpreterState getIdleState() {
        return idleState;
    }
	
	protected AbstractInterpreterState getWaitForIOLineState() {
        return waitForIOLineState;
    }
	
	protected AbstractInterpreterState getWaitForProgramLineState() {
        return waitForProgramLineState;
    }
	
    protected AbstractInterpreterState getWaitForModalConfirmState() {
        return waitForModalConfirmState;
    }

    protected AbstractInterpreterState getWaitForMoreState() {
        return waitForMoreState;
    }

    protected AbstractInterpreterState getWaitForResetConfirmState() {
        return waitForResetConfirmState;
    }
	
	public String getStateName() {
		return m_state.getStateName();
	}

	public void setIDLOutputContext(int nNewContext, CompileErrorContext errCtx) {
		 m_state.setIDLOutputContext(nNewContext, errCtx);
	}

	public void interpreterStopped( String obPath, String obRoutineName, int nLineNum, int nErrorCode ) {
		m_state.interpreterStopped( obPath, obRoutineName, nLineNum, nErrorCode );
	}

	public void helpTopic(String topic) {
	}

	@Override
	public void variablesChanged() {
	}
}
///////////////////////////////////////////////////////////////////////////////
