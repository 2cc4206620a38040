package com.cyroro.jdml;

import com.cyroro.idldt.debug.internal.model.IDLStackFrame;

/**
 * DebugElementFactory.createStackFrame adds exactly one frame here per call.
 */
public interface IIDLStackFrameContainer {

  /**
   * Adds a stack frame to the child collection. Used when stack information
   * changes in the debuggee.
   */
  void addIDLStackFrame(IDLStackFrame sf); 

}
