/*
 * Holds the interpreter while it waits for a yes/no or ok/cancel answer to a modal message; the
 * executing and idle states enter it on requestModalResponse. answerModalMessage is the way out:
 * it goes back to the saved earlier state, then passes the answer to the command manager. Every
 * status query returns false except isInitialized and isBlocked.
 */
package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;

public class StateWaitingForModalConfirm extends AbstractInterpreterState {

  /**
   * @param interpreter
   * @param dispatcher
   */
  public StateWaitingForModalConfirm(final InterpreterStateMachine interpreter, 
                                     final IInterpreterCommands dispatcher) {
    super(interpreter, dispatcher);

  }

  /**
   * We are now waiting for a yes/no/ok/cancel modal
   *
   * {@inheritDoc}
   */
  @Override
  public void answerModalMessage(final boolean answer) {
    // The earlier state is put back before the command manager acts on the answer, so anything the
    // answer sets off meets that state and not this one.
    m_interpStateManager.restoreState();
    m_commandManager.answerModalMessage(answer);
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
    // Of the states here, only this one reports blocked; the key and text-line queries all return
    // false, so no key or line is expected while a modal is open.
    return true;
  }

  @Override
  public String getStateName() {
    return "Waiting For Modal Confirm";
  }
}
