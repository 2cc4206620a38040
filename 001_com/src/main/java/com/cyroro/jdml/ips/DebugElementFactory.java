/*
 * Builds debug-model variables and stack frames, registers each with the container passed in, and
 * returns the new element. Both methods synchronize on the class, so concurrent calls from
 * different threads run one at a time.
 */
package com.cyroro.jdml.ips;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;

public class DebugElementFactory {
	
	/**
	 * Create and save a new variable on the parent.
	 * @param parent
	 * @param type
	 * @param name
	 * @param value
	 * @return the new variable
	 */
	public static synchronized com.cyroro.idldt.core.ips.debugmodel.IDLVariable createVariable(
			IIDLVariableContainer parent,
			int type,
			String name,
			String value,
			int flags,
			long id,
			int numDims,
			String arrayIndex,
			String arrayValue,
			String commonBlockName) {

    	com.cyroro.idldt.core.ips.debugmodel.IDLVariable v = com.cyroro.idldt.core.ips.debugmodel.IDLVariable.createIDLVariable(
    			name, flags, id, type, value, numDims, arrayIndex,
    			arrayValue, commonBlockName);
    	// The variable is added to the parent before its back-link is set. A null parent throws
    	// NullPointerException here, after the variable has been created.
    	parent.addIDLVariable(v);
    	v.setParent(parent);
    	return v;
    }

	public static synchronized IDLStackFrame createStackFrame(
			IIDLStackFrameContainer parent,
			String routine,
			String file,
			int lineno,
			int level,
			int flags) {
    	IDLStackFrame sf = IDLStackFrame.createIDLStackFrame(routine, file, lineno, level,flags);
		// Unlike variables, the frame gets no back-link to its parent here.
		parent.addIDLStackFrame(sf);
    	return sf;
    }
}
