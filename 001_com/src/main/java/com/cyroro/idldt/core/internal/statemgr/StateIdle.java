package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * The interpreter is ready for a new command. Typed lines are queued, and only the two arrow keys
 * are accepted, for command recall.
 */
public class StateIdle extends AbstractInterpreterState {
  // Arrow down and arrow up key codes.
  private static final int[] VALID_KEYS  = {16777218, 16777217 };
  
  public StateIdle(final InterpreterStateMachine interpreter, final IInterpreterCommands commandMgr) {
    super (interpreter, commandMgr);
  }

  /**
   * If a command String is transmitted to the debug port, the
   * interpreter must have started execution.  We just change our
   * state to "Executing".
   */
  @Override
  public void commandStarted() {
    // Saves Idle as the previous state.
    m_interpStateManager.setState(m_interpStateManager.getExecutingState());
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
    return true;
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
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBufferingKeys()
   */
  @Override
  public boolean isBufferingKeys() {
    return false;
  }

  /**
   * Return the set of valid keys (arrow up and arrow down).
   * {@inheritDoc}
   */
  @Override
  protected int[] getValidKeys() {
    return VALID_KEYS;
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
   * Send this line to the command buffer for execution.
   *
   * {@inheritDoc}
   */
  @Override
  public void sendTextLine(final String s, final boolean silent, final boolean echo) {
    m_commandManager.queueExecuteString(s);
  }

  /**
   * Grab the next (or previous) command from the recall buffer.
   *
   * {@inheritDoc}
   */
  @Override
  public void sendKey(final KeyboardEvent key) {
    // 16777217 is the arrow up key code.
    final boolean arrowUp = key.getKeyCode() == 16777217;
    // getRecallBuffer receives true only for 16777217. Every other accepted key passes false.
    final String command = m_commandManager.getRecallBuffer(arrowUp);
    // The recalled text goes to the command line handler of the IDL session.
    IPS.proxy().getCommandLineHandler().commandRecalled(command);
  }

  @Override
  public String getStateName() {
    return "Idle";
  }

  /**
   * A request getter command from interpreter.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestIOLine(final String prompt) {
    // Waiting states entered from Idle return to Idle after the answer. More, reset confirm and
    // program line requests are not handled here and only log a warning.
    m_interpStateManager.setState(m_interpStateManager.getWaitForIOLineState());
  }

  /**
   * A request keyboard command from interpreter.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestKeyboardInput(final int wait) {
    if(wait == 0){
      m_interpStateManager.setState(m_interpStateManager.getWaitForKeyboardUseBufferState());
    }
    else{
      m_interpStateManager.setState(m_interpStateManager.getWaitForKeyboardState());
    }
  }

  /**
   * A Modal message request from interpreter.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestModalResponse(final boolean yesNo, final String title, final String prompt) {
    m_interpStateManager.setState(m_interpStateManager.getWaitForModalConfirmState());
  }

}
