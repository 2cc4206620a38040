package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.HeapVariableDTO;
import com.cyroro.jdml.ips.StackFramesDTO;
import com.cyroro.jdml.ips.SystemVariableDTO;

/**
 * Listener used by the PWInterpreter to notify its listeners of state changes,
 * stops and stack requests.
 * 
 */
public interface IInterpreterDebugListener
{
	/**
	 * Interpreter has started and is ready to run.
	 * 
	 */
	public void interpreterStarted();

	/**
	 * Interpreter is going to stop.
	 */
	public void interpreterStopped(String errMsg, String file, 
				     int lineNumber, int charPosition);

	/**
     * Interpreter has stopped report to debugger that it should suspend. 
     * Execution was interrupted before the stop. This was the result of a STEP, OVER, 
     * RESUME or STOP request. Any attempt to access the stack at this time should be journaled
     * and delayed until the current command completes.
     * 
     * @param stackFrames
     * @param sysVars
     * @param heapVars
     */
	public void suspendDebugModel(StackFramesDTO stackFrames,
                                  SystemVariableDTO sysVars,
                                  HeapVariableDTO heapVars);

   
}
