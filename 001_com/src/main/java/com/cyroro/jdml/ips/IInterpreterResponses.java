package com.cyroro.jdml.ips;

/**
 * IInterpreterResponses - contains all of the prototypes for all the callbacks.
 */
public interface IInterpreterResponses
{
	/**
	 * Called with the new prompt text when IDL's prompt changes.
	 */
	void promptChanged(String prompt);

	/** Path has changed. */
	void pathChanged(String path);

	/** Working directory might have changed. */
	void workingDirChanged(String path);

	/** A main level variable has been deleted. */
	void mainVariableDeleted(String variablename);

	/** IDL wants to read a line from the terminal. */
	void requestIOLine(String attention);

	/** IDL wants to read a program line. */
	void requestProgramLine();

	/**
	 * IDL wants keyboard input; the argument tells whether to return
	 * immediately if no key is available.
	 */
	void requestGetKeyboard(int return_if_none);

	/**
	 * IDL wants a response to a --More-- prompt.
	 */
	void requestMoreResponse();

	/** IDL is ready to operate. */
	void serverReady();

	/**
	 * IDL has completed IDL_EXIT shutdown.
	 */
	void exitDone();

	/**
	 * IDL has completed IDL_RESET_SESSION shutdown.
	 */
	void resetDone();

	void deathHint();

	/**
	 * Notify the server where output is of the type stated.
	 */
	void setIDLOutputContext(int context, CompileErrorContext compileError);

	/** Perform a notification request. */
	long idlNotify(String funcName, IDLVariable param1, IDLVariable param2);

	/**
	 * Perform a modal request.
	 */
	void requestModalResponse(boolean oStage2,String p1, String p2);

	/**
	 * Return false to indicate no prompt requested, or that the user could not
	 * be prompted for some reason.
	 */
	boolean requestResetConfirm();

	/**
	 * Open a file for viewing
	 */
	void requestOpenFile(String filename);

	/**
	 * Paired with commandFinished, which carries the status, a string and a double from IDL's
	 * results.
	 */
	void commandStarted();

	// idl finished with status from idl_results
	void commandFinished(int status, String string, double d);

	/**
	 * dbgInfo describes the breakpoint's new position.
	 */
	void breakpointMoved(DebugInfoDTO dbgInfo);

	/**
	 * dbgInfo describes the breakpoint to show.
	 */
	void showBreakpoint(DebugInfoDTO dbgInfo);

	/**
	 * Called with the help topic IDL names.
	 */
	void helpTopic(String string);

	/**
	 * Variables have changed somehow (more were registered, for instance).
	 */
	void variablesChanged();
}
