package com.cyroro.idldt.core;

import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.idldt.core.interp.IInterpreterCommands;
import com.cyroro.idldt.core.interp.IInterpreterDebugListener;
import com.cyroro.idldt.core.interp.IInterpreterKeyboardInput;
import com.cyroro.idldt.core.interp.IInterpreterState;
import com.cyroro.idldt.core.interp.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.interp.IInterpreterStateTracker;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.debug.internal.model.IDLDebugTarget;
import com.cyroro.idldt.debug.model.IIDLDebugTargetListener;
import com.cyroro.jdml.CommandFinishedDTO;
import com.cyroro.jdml.IDLPreferencesDTO;
import com.cyroro.jdml.IErrorInfo;

/**
 * An interface to a IDL "process."
 * 
 */
public interface IIDLProcessProxy extends IInterpreterState, IInterpreterKeyboardInput {

	/**
	 * Returns the command interface of this process.
	 */
	public IInterpreterCommands getCommandManager();

	/**
	 * Returns the ResponseManager for this process. Its promptChanged(), pathChanged() and
	 * requestIOLine() call back into setIDLPrompt(), setIDLPath() and overrideIDLPrompt() here.
	 */
	public ResponseManager getResponseManager();

	/**
	 * Returns the command history of this process.
	 */
	public ICommandHistory getCommandHistory();

	/**
	 * Returns the project manager of this process.
	 */
	public IIDLProjectManager getProjectManager();

    /**
     * Returns the state tracker handler associated with this process
     */
    public IInterpreterStateTracker getStateManager();
    
	/**
	 * Returns the debug target ID associated with this IDL process
	 */
	public long getDebugID();
	
	/**
	 * Sets this process as the current IDL process.
	 */
	public void activate();

	/**
	 * Removes this process as the current IDL process.
	 */
	public void deactivate();

	/**
	 * Creates and starts the IDL process.
	 */
	public long createAndStartProcess();

	/**
	 * If IDL active, stop the IDL interpreter and re-start. If not active,
	 * create/start IDL interpreter.
	 */
	public void resetProcess();

	/**
	 * Stop and destroy the process.
	 */
	public void destroyProcess();

	/**
     * Attempt to abort the currently running command for this IDL process.
     */
	public void requestAbort();
	
	/**
     * Routes text to the output window.
     */
	public void idlOutput(IIDLProcessProxy process, int IDLOutputContext, String data);

    /**
     * Set the setIDLPrompt. Generally this is invoked via a response from
     * ResponseManager.promptChanged().
     * 
     * @param newPrompt
     */
	public void setIDLPrompt(String newPrompt);
	
	/**
     * Set the prompt to override any prompt set by setIDLPrompt(). Used to
     * print special text for interpreter context changes. Generally this is
     * invoked via a response from ResponseManager.requestIOLine().
     * 
     * @param newPrompt
     */
	public void overrideIDLPrompt(String newPrompt);
	
	/**
     * If there had been an "overriding prompt" set by overrideIDLPrompt(), it
     * removes it.
     */
	public void restoreIDLPrompt();

	/**
     * Returns the prompt that should be displayed at the top level. If a valid
     * prompt is overridden, it returns the overriding prompt.
     */
	public String getCurrentPrompt();
	
    /**
     * Returns the current raw prompt for the IDL session.
     */
	public String getIDLPrompt();

    /**
     * Set the IDL path. Generally this is invoked via a response from
     * ResponseManager.pathChanged().
     * 
     * @param newPath
     */
	public void setIDLPath(String newPath);
	
	/**
     * Returns the current IDL path for the IDL session.
     */
	public String getIDLPath();

	/**
	 * Synchronously retrieves the last error from IDL.
	 */
	public int getLastError(IErrorInfo info);
	
	/**
	 * Adds the specified listener to the list of listeners for IDL state
	 * changes. If the specified listener has already been added, this has no
	 * effect.
	 */
	public void addInterpreterStateListener (IInterpreterStateChangeListener listener);
	
	/**
	 * Removes the specified listener from the list of listeners for IDL state
	 * changes. If the specified listener hasn't been added, this has no effect.
	 */
	public void removeInterpreterStateListener (IInterpreterStateChangeListener listener);

	/**
	 * Adds the specified listener to the list of listeners for IDL Debugging
	 * events (step, continue, breakpoint, etc.). If the specified listener has
	 * already been added, this has no effect.
	 */
	public void addInterpreterDebugListener (IInterpreterDebugListener listener);

	/**
	 * Removes the specified listener from the list of listeners for IDL
	 * Debugging events (step, continue, breakpoint, etc.). If the specified
	 * listener hasn't been added, this has no effect.
	 */
	public void removeInterpreterDebugListener (IInterpreterDebugListener listener);

	/**
	 * Adds the specified listener to the list of listeners for IDL debug target
	 * changes. If the specified listener has already been added, this has no
	 * effect.
	 */
	public void addIDLDebugTargetListener (IIDLDebugTargetListener listener);
	
	/**
	 * Removes the specified listener from the list of listeners for IDL debug
	 * target changes. If the specified listener hasn't been added, this has no
	 * effect.
	 */
	public void removeIDLDebugTargetListener (IIDLDebugTargetListener listener);

	/**
	 * Adds the specified listener to the list of listeners for IDL output
	 * events. If the specified listener has already been added, this has no
	 * effect.
	 */
	public void addIDLOutputListener (IIDLOutputListener listener);
	
	/**
	 * Removes the specified listener from the list of listeners for IDL output
	 * events. If the specified listener hasn't been added, this has no effect.
	 */
	public void removeIDLOutputListener (IIDLOutputListener listener);

	
	/**
	 * Adds the specified listener to the list of listeners for IDL path changes.
	 * If the specified listener has already been added, this has no effect.
	 */
	public void addIDLPathListener (IIDLPathListener listener);

	/**
	 * Removes the specified listener from the list of listeners for IDL path
	 * changes. If the specified listener hasn't been added, this has no effect.
	 */
	public void removeIDLPathListener (IIDLPathListener listener);

	/**
	 * Returns this IIDLProcessProxy's CommandLineHandler.
	 */
	public ICommandLineHandler getCommandLineHandler();

	/**
	 * Sets the CommandLineHandler.
	 */
	public void setCommandLineHandler(ICommandLineHandler outputHandler);

	/**
	 * Returns this IIDLProcessProxy's LogWindowHandler.
	 */
	public IOutputLogHandler getLogWindowHandler();

	/**
	 * Sets the LogWindowHandler.
	 */
	public void setLogWindowHandler(IOutputLogHandler logWindowHandler);
	
	/**
	 * Sets the GUIHandler.
	 */
	public void setGUIHandler(IGUIHandler outputHandler);
	
	/**
	 * Returns this IIDLProcessProxy's current GUIHandler.
	 */
	public IGUIHandler getGUIHandler();

	/**
	 * Queue the specified command.
	 */
	public void queueCommand(AbstractIDLCommand c);

	/**
	 * Queue an execute string for this process.
	 */
	public void queueExecuteString(String expr);
	
	/**
	 * Queue a silent execute string for this process.
	 */
	public void queueSilentExecuteString(String expr);

	/**
     * Queue an execute string for this process.
     * 
     * @param expr
     *            The string to execute.
     * @param bSilent
     *            If true, do not echo output to command line and logs.
     */
	public void queueSilentExecuteString(String expr, boolean bSilent);
	
	/**
	 * Notifies the process that a command has finished.
	 */
	public void commandFinished(CommandFinishedDTO commandFinishedMsg);
	
	/**
	 * Set IDL's preferences.
	 */
	public void queueSetIDLPreferences(IDLPreferencesDTO preferences);

	/**
	 * Prompt IDL to query IDL's current preferences.
	 */
	public void queueGetIDLPreferences(IDLPreferencesDTO preferences, ICommandListener computedPrefsListener);

	/**
	 * Prompt IDL to query IDL's default preferences.
	 */
	public void queueGetDefaultIDLPreferences(IDLPreferencesDTO preferences, ICommandListener computedPrefsListener);

	/**
	 * Set the current working directory.
	 */
	public void setCurrentWorkingDir(String newCWD);

	/**
	 * Set the compilation time.
	 */
	public void setCompileTime(String filePath, long time);

	/**
	 * Get the compilation time.
	 */
	public long getCompileTime(String filePath);
	
	/**
	 * Turn a file's breakpoints into a compiled breakpoint.
	 */
	public void setBreakpointsAsCompiled(String fileName);
	
	/**
     * Determine if an IDL is available to receive commands.
     */
	public boolean isIDLAvailable();

	/**
	 * Set the debug target.
	 */
	public void setDebugTarget(IDLDebugTarget debugTarget);
	
	/**
	 * Get the debug target.
	 */
	public IDLDebugTarget getDebugTarget();
	
	/**
	 * Prepare the idlProcess for exiting.
	 */
	public void exiting();
}
