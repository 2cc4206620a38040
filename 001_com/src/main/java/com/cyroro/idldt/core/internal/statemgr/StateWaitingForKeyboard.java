package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * Entered when the interpreter asks for a single key with a non-zero wait flag.
 */
public class StateWaitingForKeyboard extends AbstractInterpreterState {

  /**
   * Constructor.
   * @param interpreter
   * @param dispatcher
   */
  public StateWaitingForKeyboard(final InterpreterStateMachine interpreter, final IInterpreterCommands dispatcher) {
    super(interpreter, dispatcher);
  }

  /**
   * If we receive a key stroke from the GUI while in the
   * WaitingForKeyboard state, we return after restoring the
   * correct state and sending the key.
   *
   * {@inheritDoc}
   */
  @Override
  public void sendKey(final KeyboardEvent key) {
    // The previous state is restored before the key reaches the command manager. sendKey itself
    // does not call isKeyValid.
    m_interpStateManager.restoreState();
    m_commandManager.answerGetKeyboard(key);
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isInitialized()
   */
  @Override
  public boolean isInitialized() {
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
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExecutingReset()
   */
  @Override
  public boolean isExecutingReset() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExpectingKey()
   */
  @Override
  public boolean isExpectingKey() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#useBufferedKeys()
   */
  @Override
  public boolean useBufferedKeys() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBufferingKeys()
   */
  @Override
  public boolean isBufferingKeys() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isExpectingTextLine()
   */
  @Override
  public boolean isExpectingTextLine() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBlocked()
   */
  @Override
  public boolean isBlocked() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isKeyValid(com.cyroro.jdml.ips.KeyboardEvent)
   */
  @Override
  public boolean isKeyValid(final KeyboardEvent e) {
    // Special keys are invalid for this state.
    final int keyCode = e.getKeyCode();
    // Same rule as StateExecuting: codes with the 0x1000000 bit set and characters below 32 are
    // refused. Arrow keys and other special keys cannot answer the request.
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

  @Override
  public String getStateName() {
    return "Waiting For Keyboard";
  }

}
