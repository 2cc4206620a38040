package com.cyroro.jdml;

/**
 * An interface to receive change notifications from the interpreter. An object
 * that implements this is notified of exceptional and noteworthy events.
 * 
 */
public interface IInterpreterResponses {
  /**
   * Prompt level has changed.
   *
   * @param jmd - The new prompt string
   */
  void promptChanged(String jmd);

  /**
   * Current Path in the IDL compiler has changed.
   *
   * @param jmd - The new Path string in use by the IDL compiler
   */
  void pathChanged(String jmd);

  /**
   * The current working directory for the session has changed.
   *
   * @param jmd - The new directory string for the files.
   */
  void workingDirChanged(String jmd);

  /**
   * A main variable has been deleted.
   * @param varname name of the main variable deleted in the IDL runtime
   */
  void mainVariableDeleted(String varname);

  /**
   * Request an Interactive Line Read
   *
   * @param jmd - The prompt string for Line Read
   */
  void requestIOLine(String jmd);

  /**
   * Request an Interactive Program Line Read
   *
   */
  void requestProgramLine();

  /**
   * Request an Interactive Get Kbrd
   */
  void requestGetKeyboard(int waitSeconds);

  /**
   * Request an Interactive More Response
   */
  void requestMoreResponse();

  /**
   * Command started IDL callback
   */
  void commandStarted();

  /**
   * Command finished IDL callback
   * @param info - Information about the completed command
   */
  void commandFinished(CommandFinishedDTO info);

  /**
   * Initialization has finished
   */
  void initDone();

  /**
   * Exiting IDL is complete
   */
  void exitDone();

  /**
   * IDL reset is complete
   */
  void resetDone();

  /**
   * A hint that IDL is about to die.
   */
  void deathHint();

  /**
   * The interpreter process is terminating
   */
  void processGone();

  /**
   * Did user run : exit, exitAndResume, or exitAndSuspend?
   * @return true if user indicated exit, or exitAndResume, or exitAndSuspend,
   * false otherwise.
   */
  boolean exitDoneSeen();
  /**
   * Direct IDL to talk directly to the output window specified in context.
   * @param context the context for redirecting IDL output
   * @param arg for redirecting IDL output (usually a window handle)
   */
  void setIDLOutputContext(int context, Object arg);

  /**
   * The interpreter has output some text.
   * @param prt - The text that is generated. 
   */
  void idlOutput(String prt);

  /**
   * Notification from the interpreter for the given location, with
   * the old and new values.
   */
  void idlNotify(String location, IDLVariable oldVal, IDLVariable newVal);

  /**
   * Request confirmation of a reset.
   */
  void requestResetConfirm();

  /**
   * A Modal dialog has been requested by the interpreter. This arises when a
   * MESSAGE call, or an error, is issued from IDL.
   * @param dialogInfo - Information about the dialog that is being presented.
   */
  void requestModalResponse(IModalDialogInfo dialogInfo);

  /**
   * Notifies the callback that a request to open a file came in.
   * @param fileName - The name of the file to open
   */
  public void requestOpenFile(String fileName);

  /**
   * Notify that a file is being compiled
   */
  public void alertCompileFile(String filePath);

  /**
   * Debugger event. The interpreter has stopped at the
   * specified file, routine and line.
   */
  void interpreterStopped(String filePath, String routine, int lineNum, int level);

  /**
   * A breakpoint has moved.
   *
   * @param dto - Information about the new breakpoint, and the one it replaces
   */
  void breakpointMoved(DebugInfoDTO dto);

  /**
   * Show the given breakpoint.
   */
  void showBreakpoint(DebugInfoDTO dto);

  /**
   * The help system has been invoked.
   * @param topic - The topic string
   */
  void helpTopic(String topic);

  /**
   * Debug target needs to refresh variables
   */
  void variablesChanged();
}
