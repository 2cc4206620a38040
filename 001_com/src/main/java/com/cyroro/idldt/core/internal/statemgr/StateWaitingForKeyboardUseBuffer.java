/*
 * Variant of the waiting-for-keyboard state, entered when the interpreter requests keyboard input
 * with wait == 0; it inherits key handling, key validation and the return to the earlier state,
 * and differs only in useBufferedKeys and its name.
 */
package com.cyroro.idldt.core.internal.statemgr;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;

public class StateWaitingForKeyboardUseBuffer extends StateWaitingForKeyboard {
  public StateWaitingForKeyboardUseBuffer(final InterpreterStateMachine interpreter, final IInterpreterCommands dispatcher) {
    super(interpreter, dispatcher);
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#useBufferedKeys()
   */
  @Override
  public boolean useBufferedKeys() {
    // The parent returns false here; isBufferingKeys stays false, as in the parent.
    return true;
  }

  /* (non-Javadoc)
   * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker#isBufferingKeys()
   */
  @Override
  public boolean isBufferingKeys() {
    return false;
  }

  @Override
  public String getStateName() {
    return "Waiting For Buffered Keyboard";
  }
}
