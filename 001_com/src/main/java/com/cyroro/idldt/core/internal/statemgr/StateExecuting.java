package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * The interpreter is running a command, and lines typed now are queued. Input requests move to the
 * matching waiting state with Executing saved as previous, so restoreState returns here after the
 * answer.
 */
public class StateExecuting extends AbstractInterpreterState {
  /**
   * Set from outside through setExecutingReset and cleared in resetDone. Because this object is
   * reused, the flag persists across visits until it is cleared.
   */
  private boolean m_isResetting = false;

  public StateExecuting(final InterpreterStateMachine interpreter, final IInterpreterCommands dispatcher) {
    super(interpreter, dispatcher);
  }

  /**
   * The error details are not inspected. Every finished command returns to Idle and saves
   * Executing as the previous state.
   */
  @Override
  public void commandFinished(final int status, final String name, final double execTime) {
    //We don't track the error code yet.
    m_interpStateManager.setState(m_interpStateManager.getIdleState());
  }

  @Override
  public void resetDone() {
    // The state stays Executing; only the flag and the command manager are reset.
    setExecutingReset(false);
    m_commandManager.reset();

  }

  /**
   * In the Executing state, getting a getter command means we
   * must go into a respective waiting state.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestIOLine(final String prompt) {
    m_interpStateManager.setState(m_interpStateManager.getWaitForIOLineState());
  }

  @Override
  public void requestProgramLine() {
    m_interpStateManager.setState(m_interpStateManager.getWaitForProgramLineState());
  }

  /**
   * Set the state to the appropriate state (buffered or non-buffered).
   *
   * {@inheritDoc}
   */
  @Override
  public void requestKeyboardInput(final int wait) {
    // A wait of 0 asks for buffered keys, so the buffered variant is chosen.
    if (wait == 0) {
      m_interpStateManager.setState(m_interpStateManager.getWaitForKeyboardUseBufferState());
    }
    else {
      m_interpStateManager.setState(m_interpStateManager.getWaitForKeyboardState());
    }
  }

  /**
   * In the executing state, getting a MORE command means we
   * must go into the WaitingForMoreContinue state.
   *
   */
  @Override
  public void requestMoreResponse() {
    m_interpStateManager.setState(m_interpStateManager.getWaitForMoreState());
  }


  /**
   * In the Executing state, getting a Modal message command means we
   * must go into the WaitingForModal state.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestModalResponse(final boolean yesNo, final String title, final String prompt) {
    m_interpStateManager.setState(m_interpStateManager.getWaitForModalConfirmState());
  }

  /**
   * In the Executing state, getting a Reset Session command means we
   * must go into the WaitForReset state.
   *
   * {@inheritDoc}
   */
  @Override
  public boolean requestResetConfirm() {
    m_interpStateManager.setState(m_interpStateManager.getWaitForResetConfirmState());
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isInitialized()
   */
  @Override
  public boolean isInitialized() {
    // true since we have been initialized to get to this point.
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isIdle()
   */
  @Override
  public boolean isIdle() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExecuting()
   */
  @Override
  public boolean isExecuting() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExecutingReset()
   */
  @Override
  public boolean isExecutingReset() {
    return m_isResetting;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExpectingKey()
   */
  @Override
  public boolean isExpectingKey() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBufferingKeys()
   */
  @Override
  public boolean isBufferingKeys() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isKeyValid(com.cyroro.jdml.ips.KeyboardEvent)
   */
  @Override
  public boolean isKeyValid(final KeyboardEvent e) {
    // Only plain printable characters pass: codes with the 0x1000000 bit set and characters below
    // 32 are rejected. Arrow up, 16777217, has that bit set, so recall keys are refused here.
    final int keyCode = e.getKeyCode();
    final char c = e.getCharacter();

    // Return false for any special keys.
    if ( (keyCode & 0x1000000) != 0 ) {
      return false;
    }

    // Return false for control characters.
    if ( c < 32) {
      return false;
    }

    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExpectingTextLine()
   */
  @Override
  public boolean isExpectingTextLine() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBlocked()
   */
  @Override
  public boolean isBlocked() {
    return false;
  }

  /**
   * Place lines received in executing state in the command buffer.
   *
   * {@inheritDoc}
   */
  @Override
  public void sendTextLine(final String s, final boolean silent, final boolean echo) {
    m_commandManager.queueExecuteString(s);
  }

  @Override
  public String getStateName() {
    return "Executing";
  }

  /**
   * Set if the session is in the process of getting reset.
   * @param b true while a reset is in progress
   */
  public void setExecutingReset(final boolean b) {
    m_isResetting = b;
  }
}
