package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;

/**
 * Starting state until serverReady arrives. isInitialized reports false throughout.
 */
public class StateInitializing extends AbstractInterpreterState {
  /**
   * Constructor.
   * @param interpreter
   * @param dispatcher
   */
  public StateInitializing(final InterpreterStateMachine interpreter, final IInterpreterCommands dispatcher) {
    super(interpreter, dispatcher);
  }

  @Override
  public void leavingState() {
    // Nothing to do.
  }

  @Override
  public void serverReady() {
    // Moves to Idle, with Initializing kept as the previous state.
    m_interpStateManager.setState(m_interpStateManager.getIdleState());
  }

  /**
   * In the initializing state, modal requests do not change the state.
   *
   * {@inheritDoc}
   */
  @Override
  public void requestModalResponse(final boolean yesNo, final String title, final String prompt) {
    // Cannot be done in this state.
    return;
  }

  /**
   * Modal answers received while initializing are passed
   * straight to the command manager.
   *
   * {@inheritDoc}
   */
  @Override
  public void answerModalMessage(final boolean answer) {
    // requestModalResponse never enters the modal wait state here. Answers therefore skip
    // restoreState and go straight to the command manager.
    m_commandManager.answerModalMessage(answer);
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isInitialized()
   */
  @Override
  public boolean isInitialized() {
    return false;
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

  @Override
  public String getStateName() {
    return "Initializing";
  }

}
