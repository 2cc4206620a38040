/*
 * Implements the interpreter commands for one IDL process proxy. Answers to prompts,
 * recall-history access, last-error queries and abort requests go straight to DMLAccess, keyed by
 * the process's debug ID. Executions, preference reads and writes, TTY resizing and variable edits
 * are wrapped as commands and queued on a CommandQueue thread, which runs them one at a time.
 * started() must be called before any queued command runs. destroyProcess() and exiting() stop
 * that thread.
 */
package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.internal.interp.commands.DeleteVariableCommand;
import com.cyroro.idldt.core.internal.interp.commands.ExecuteStringCommand;
import com.cyroro.idldt.core.internal.interp.commands.GetDefaultIDLPreferencesCommand;
import com.cyroro.idldt.core.internal.interp.commands.GetIDLPreferencesCommand;
import com.cyroro.idldt.core.internal.interp.commands.RenameVariableCommand;
import com.cyroro.idldt.core.internal.interp.commands.SetIDLPreferencesCommand;
import com.cyroro.idldt.core.internal.interp.commands.SetTTYCommand;
import com.cyroro.idldt.core.internal.interp.commands.SilentExecuteStringCommand;
import com.cyroro.idldt.core.internal.interp.commands.UpdateVariableValueCommand;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.idldt.core.interp.IInterpreterCommands;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;
import com.cyroro.jdml.IErrorInfo;
import com.cyroro.jdml.KeyboardEvent;
import com.cyroro.jdml.RecallHistoryList;

/**
 * Sends commands and answers to an IDL process, either directly through
 * DMLAccess or by queueing them on a CommandQueue.
 */
public class CommandManager implements IInterpreterCommands {

	/**
	 * The process whose debug ID keys every direct DMLAccess call and whose state the queue thread
	 * polls before running a command.
	 */
	IDLProcessProxy m_idlProcess;

	CommandQueue m_queue;
	/**
	 * Volatile because the queue thread reads it through isAborting(). It is true only while
	 * requestAbort's DMLAccess call is in progress.
	 */
	private volatile boolean m_aborting;

	public CommandManager(IDLProcessProxy idl) {
		m_idlProcess = idl;
		// The queue is built here, but its thread does not run until started() is called.
		m_queue = new CommandQueue(m_idlProcess);
	}

	public void started() {
		m_queue.start();
	}

	@Override
	public void destroyProcess(long id) {
		// The native instance is destroyed first. Shutting down the queue then discards pending
		// commands and makes the thread's loop end.
		DMLAccess.destroyIDLInstance(id);
		m_queue.shutdown();
	}

	@Override
	public void answerReadProgramLine(String stuff) {
		// Answers bypass the queue and are sent at once, even while a queued command is running.
		DMLAccess.answerReadProgramLine(m_idlProcess.getDebugID(), stuff);
	}

	@Override
	public void answerResetSessionConfirm(boolean result) {
		DMLAccess.answerResetSessionConfirm(m_idlProcess.getDebugID(), result);
	}

	@Override
	public void answerModalMessage(boolean result) {
		DMLAccess.answerModalMessage(m_idlProcess.getDebugID(), result);
	}

	@Override
	public void answerMoreQuery(KeyboardEvent stuff) {
		DMLAccess.answerMoreQuery(m_idlProcess.getDebugID(), stuff);
	}

	@Override
	public void answerGetKeyboard(KeyboardEvent stuff) {
		DMLAccess.answerGetKeyboard(m_idlProcess.getDebugID(), stuff);
	}

	@Override
	public void answerReadIOLine(String stuff) {
		DMLAccess.answerReadIOLine(m_idlProcess.getDebugID(), stuff);
	}

	@Override
	public void echoAfterPrompt(String cmd) {
		IOutputLogHandler lwh = m_idlProcess.getLogWindowHandler();
		// With no log window handler, the echo is simply dropped.
		if (lwh != null)
			lwh.echoAfterPrompt(m_idlProcess, cmd);
	}

	// Lets callers queue a command without knowing about the CommandQueue.
	@Override
	public void queueCommand(AbstractIDLCommand cmd) {
		m_queue.queueCommand(cmd);
	}

	@Override
	public void queueExecuteString(String str) {
		AbstractIDLCommand c = new ExecuteStringCommand(str);
		doubleCheckUpdating(str, c);
		m_queue.queueCommand(c);
	}

	@Override
	public void queueSilentExecuteString(String str, boolean updateDebugModel) {
		AbstractIDLCommand c = new SilentExecuteStringCommand(str);
		c.setUpdateDebugModel(updateDebugModel);
		// This check runs after the caller's flag is set, so for .edit or .compile strings it
		// overrides an updateDebugModel of true.
		doubleCheckUpdating(str, c);
		m_queue.queueCommand(c);
	}
	
	// .edit and .compile commands never update the debug model.
	private void doubleCheckUpdating(String string, AbstractIDLCommand c) {
		// Lowercasing and trimming turns "  .COMPILE myproc" into ".compile myproc", which matches
		// the prefix and disables the debug-model update.
		String s = string.toLowerCase().trim();
		if (s.startsWith(".edit") || s.startsWith(".compile"))
			c.setUpdateDebugModel(false);
	}

	@Override
	public void queueSetIDLPreferences(IDLPreferencesDTO list) {
		AbstractIDLCommand c = new SetIDLPreferencesCommand(list);
		m_queue.queueCommand(c);
	}

	@Override
	public void queueGetIDLPreferences(IDLPreferencesDTO holder, ICommandListener listener) {
		// This returns once the command is queued; the command itself runs later on the queue
		// thread.
		AbstractIDLCommand c = new GetIDLPreferencesCommand(holder, listener);
		m_queue.queueCommand(c);
	}

	@Override
	public void queueGetDefaultIDLPreferences(IDLPreferencesDTO holder, ICommandListener listener) {
		AbstractIDLCommand c = new GetDefaultIDLPreferencesCommand(holder, listener);
		m_queue.queueCommand(c);
	}

	@Override
	public void getRecallHistory(ICommandHistory holder) {
		RecallHistoryList idlhistory = new RecallHistoryList();
		// The list is filled by this blocking DMLAccess call before the holder receives it.
		DMLAccess.getRecallHistory(m_idlProcess.getDebugID(), idlhistory);
		holder.initializeHistory(idlhistory);
	}

	@Override
	public void clearRecallHistory() {
		DMLAccess.clearRecallHistory(m_idlProcess.getDebugID());
	}

	@Override
	public int getLastError(IErrorInfo holder) {
		return DMLAccess.getLastError(m_idlProcess.getDebugID(), holder);
	}

	@Override
	public void setTTYSize(Rectangle tty) {
		AbstractIDLCommand cmd = new SetTTYCommand(tty);
		m_queue.queueCommand(cmd);
	}

	@Override
	public void setVariableValue(long varID, String expression) {
		AbstractIDLCommand cmd = new UpdateVariableValueCommand(varID, expression);
		m_queue.queueCommand(cmd);
	}

	@Override
	public void renameVariable(String oldName, String newName) {
		AbstractIDLCommand cmd = new RenameVariableCommand(oldName, newName);
		m_queue.queueCommand(cmd);
	}
	
	@Override
	public void deleteVariable(String name) {
		AbstractIDLCommand cmd = new DeleteVariableCommand(name);
		m_queue.queueCommand(cmd);
	}

	@Override
	public void setArrayIndex(int index) {
	}

	@Override
	public String getRecallBuffer(boolean arrowUp) {
		// This reads the history of whichever process IDLProcessManager reports as active, not
		// necessarily this manager's process. Arrow up steps back with previous(); otherwise it
		// steps forward with next().
		ICommandHistory history = IDLProcessManager.getActiveProcess().getCommandHistory();
		String command;
		if (arrowUp) {
			command = history.previous();
		} else {
			command = history.next();
		}
		return command;
	}

	@Override
	public void commandFinished() {
	}

	@Override
	public boolean isCurrentCommandUpdatingDebugModel() {
		// The queue thread clears its current command after each run, so between commands this
		// returns false.
		AbstractIDLCommand c = m_queue.getCurrentCommand();
		return c == null ? false : c.shouldUpdateDebugModel();
	}

	@Override
	public boolean isExecutingCommand() {
		// This is true only while the queue thread is inside a command's run; pending commands
		// alone do not count.
		if (m_queue.getCurrentCommand() != null)
			return true;
		else
			return false;
	}

	public synchronized boolean isQueueEmpty() {
		return m_queue.isQueueEmpty();
	}

	@Override
	public void reset() {
		// Pending commands are dropped, but a command already running is left alone.
		// IDLProcessManager then resets this process right away.
		m_queue.reset();
		IDLProcessManager.reset(m_idlProcess);
	}

	@Override
	public void requestAbort() {
		// The queue thread sleeps while this flag is set, so no new command starts during the
		// abort request. The flag returns to false as soon as the call returns.
		m_aborting = true;
		DMLAccess.requestAbort(m_idlProcess.getDebugID());
		m_aborting = false;
	}

	@Override
	public boolean isAborting() {
		return m_aborting;
	}

	/*
	 * Shuts down the command queue.
	 */
	@Override
	public void exiting() {
		// Shutdown also clears the pending commands. A command already running is not interrupted;
		// the loop ends at its next check.
		m_queue.shutdown();
	}

}
