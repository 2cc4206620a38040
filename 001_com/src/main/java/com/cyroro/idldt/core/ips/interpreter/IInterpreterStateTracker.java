package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.IInterpreterResponses;

/**
 * Tracks the current state of the Interpreter.
 * 
 */
public interface IInterpreterStateTracker extends IInterpreterResponses,
		IModalAnswers, IInterpreterKeyboardInput, IInterpreterState
{

	/** Initialize state. */
	public static final String STATE_INITIALIZING = "Initializing";

	/** Executing state. (compile/execute or stopped) */
	public static final String STATE_EXECUTING = "Executing";

	/** Idle state. (interpreter waiting for command). */
	public static final String STATE_IDLE = "Idle";

	/** Interpreter waiting for an I/O request (Get_ioReply). */
	public static final String STATE_WAITING_FOR_IO_LINE = "Waiting For IO Line";

	/** Interpreter waiting for a single key request I/O Read. */
	public static final String STATE_WAITING_FOR_KEYBOARD = "Waiting For Keyboard";

	/** Interpreter waiting for I/O for buffered keyboard strokes. */
	public static final String STATE_WAITING_FOR_BUFFERED_KEYBOARD = "Waiting For Buffered Keyboard";

	/** Interpreter waiting for a modal dialog response. */
	public static final String STATE_WAITING_FOR_MODAL_CONFIRM = "Waiting For Modal Confirm";

	/** Interpreter waiting for a key at a MORE prompt. */
	public static final String STATE_WAITING_FOR_MORE = "Waiting For More";

	/** Interpreter waiting for a STOP confirm response. */
	public static final String STATE_WAITING_FOR_RESET_CONFIRM = "Waiting For Reset Confirm";
	
	/** Interpreter waiting for a program line in response to a PROMPT CLI */
	 public static final String STATE_WAITING_FOR_PROGRAM_LINE = "Waiting For Program Line";
	



	/**
	 * @return the current states name.
	 */
	public String getStateName();

	/**
	 * do the processing required to leave the state.
	 */
	public void leavingState();
}
