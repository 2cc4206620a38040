/*
 * Builds debugger model elements and registers each one with the container passed in.
 * createVariable copies each non-null string argument into a new String and hands the copies to
 * IDLVariable.createIDLVariable. It then adds the result to the parent and finally links the
 * variable back to that parent. createStackFrame follows the same copy, create and add path but
 * sets no back link. Both methods are static synchronized, so calls on this class run one at a
 * time.
 */
package com.cyroro.jdml;

import com.cyroro.idldt.debug.internal.model.IDLStackFrame;

public class DebugElementFactory {
  public synchronized static com.cyroro.idldt.debug.internal.model.IDLVariable createVariable(
      long debugID, IIDLVariableContainer parent, int type, String name,
      String value, int flags, long cookie, int numDims, String arrayIndex, 
      String arrayValue, String commonBlockName) 
  {
    com.cyroro.idldt.debug.internal.model.IDLVariable result = null;
    
    // A null argument stays null instead of reaching the String copy constructor, which would
    // throw on null.
    String newName = name != null ? new String(name) : null;
    String newValue = value != null ? new String(value) : null;
    String newAIndex = arrayIndex != null ? new String(arrayIndex) : null;
    String newAValue = arrayValue != null ? new String(arrayValue) : null;
    String newCBName = commonBlockName != null ? new String(commonBlockName) : null;

    result = com.cyroro.idldt.debug.internal.model.IDLVariable.createIDLVariable(
        debugID, newName, flags, cookie, 
        type, newValue, numDims, newAIndex, newAValue, newCBName);

    // The parent must be non-null; otherwise a NullPointerException is thrown and the new variable
    // is never returned.
    parent.addIDLVariable(result);
    result.setParent(parent);
    return result;
  }

  public synchronized static IDLStackFrame createStackFrame(
      long debugID, IIDLStackFrameContainer parent, String routine, 
      String file, int lineno, int level, int flags) 
  {
    IDLStackFrame result = null;
    String newRoutine = routine != null ? new String(routine) : null;
    String newFile = file != null ? new String(file) : null;

    result = IDLStackFrame.createIDLStackFrame(debugID, newRoutine, newFile, lineno, level, flags);
    parent.addIDLStackFrame(result);
    return result;
  }

}
