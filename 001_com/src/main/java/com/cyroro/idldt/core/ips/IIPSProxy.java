/*
 * Declares what callers need to drive an IDL session: access to command history, project manager,
 * state tracker and debug target, plus lifecycle queries and shutdown, prompt and path settings,
 * listener registration, and the command-line, output-log and GUI handlers. It extends
 * IInterpreterState and IInterpreterKeyboardInput, so any implementor must also meet both of those
 * contracts. It carries only signatures, so the order of calls and any state kept between them are
 * left to the implementor.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IIDLPathListener;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterKeyboardInput;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterState;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.projects.IIDLProjectManager;

import org.eclipse.swt.widgets.Control;

/**
 * One IIPSProxy reference serves callers that expect either extended interface, with no cast
 * needed.
 */
public interface IIPSProxy extends IInterpreterState, IInterpreterKeyboardInput {
	public ICommandHistory getCommandHistory();
	public IIDLProjectManager getProjectManager();
	public IInterpreterStateTracker getStateManager();
	public IDLDebugTarget getDebugTarget();
	public void requestAbort();
	public void shutdown();
	public boolean isShutdown();
	public boolean isInitialized();
	public boolean isDebugging();
	public boolean isQueueEmpty();
	/**
	 * atomicLock and atomicUnlock are declared as a pair; nothing here makes the calls match, so
	 * each caller that locks must balance it with atomicUnlock.
	 */
	public void atomicLock();
	public void atomicUnlock();
	public boolean isIDLAvailable();
	public void setIDLPrompt(String in_prompt);
	/**
	 * restoreIDLPrompt takes no argument, so the prompt it returns to has to be kept by the
	 * implementor between overrideIDLPrompt and restoreIDLPrompt.
	 */
	public void overrideIDLPrompt(String in_prompt);
	public void restoreIDLPrompt();
	public String getCurrentPrompt();
	public String getIDLPrompt();
	public void setIDLPath(String in_pathStringArrayToAdd);
	/**
	 * Each of the five listener kinds declared from here on has its own add and remove method, so
	 * a listener is removed through the pair matching its type.
	 */
	public void addIDLNotifyListener(IDLNotifyListener in_listener);
	public void removeIDLNotifyListener(IDLNotifyListener in_listener);
	public void addInterpreterStateListener(IInterpreterStateChangeListener in_listener);
	public void removeInterpreterStateListener(IInterpreterStateChangeListener in_listener);
	public void addInterpreterDebugListener(IInterpreterDebugListener in_listener);
	public void removeInterpreterDebugListener(IInterpreterDebugListener in_listener);
	public void addIDLPathListener(IIDLPathListener in_listener);
	public void removeIDLPathListener(IIDLPathListener in_listener);
	public void addServerReadyListener(ServerReadyListener in_listener);
	public void removeServerReadyListener(ServerReadyListener in_listener);
	public void setCommandLineHandler(ICommandLineHandler in_logWindowHandler);
	public ICommandLineHandler getCommandLineHandler();
	public void setLogWindowHandler(IOutputLogHandler in_logWindowHandler);
	public IOutputLogHandler getLogWindowHandler();
	public IGUIHandler getGUIHandler();
	public void setGUIHandler(IGUIHandler handler);
	public String getCurrentWorkingDir();
	/**
	 * Compile times are stored and read by file name as long values, and setBreakpointsAsCompiled
	 * takes the same file-name key.
	 */
	public void setCompileTime(String in_fileName, long in_compileTime);
	public long getCompileTime(String in_fileName);
	public void setBreakpointsAsCompiled(String in_fileName);
	public void setBuildIsInProgress(boolean in_buildIsInProgress);
	public String getIdlDir();
	public void echoAfterPrompt(String in_prompt);
	/**
	 * An SWT Control goes in and a plain long comes out, so callers receive the window value as a
	 * number rather than an SWT object.
	 */
	public long getWindowHandle(Control composite);
	public boolean isRemote();
}
