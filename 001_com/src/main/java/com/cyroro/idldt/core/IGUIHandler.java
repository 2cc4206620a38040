/*
 * Implementations receive ten notifications from a session. Only handleResetConfirm and
 * handleModalResponse return a boolean to the caller, so those two are the only ones that can feed
 * a decision back.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.jdml.ips.IModalDialogInfo;

/**
 * Callbacks for GUI events raised by an IDL session.
 */
public interface IGUIHandler {
  void handleDeathHint();

  void handleIDLProcessGone();

  boolean handleResetConfirm();

  boolean handleModalResponse(IModalDialogInfo info);

  void handleOpenFile(String filename);

  void handleCompileError(ICompilerError error);

  void alertCompileFile(String filename);

  void handleHelpTopic(String topic);

  void handleWorkingDirChanged(String newdir);

  void handleReset();

}
