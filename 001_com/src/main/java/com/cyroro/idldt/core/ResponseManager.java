package com.cyroro.idldt.core;

import com.cyroro.idldt.core.internal.CompileErrorBuffer;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.IInterpreterDebugListener;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.debug.internal.model.IDLDebugTarget;
import com.cyroro.idldt.debug.internal.model.IDLStackFrame;
import com.cyroro.jdml.CommandFinishedDTO;
import com.cyroro.jdml.CompileErrorContext;
import com.cyroro.jdml.DebugInfoDTO;
import com.cyroro.jdml.IDLVariable;
import com.cyroro.jdml.IInterpreterResponses;
import com.cyroro.jdml.IModalDialogInfo;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Handles interpreter responses from IDL and forwards them to the IDL process,
 * its state tracker, the GUI handler and registered listeners.
 * 
 */
public class ResponseManager implements  IInterpreterResponses {
	/**
	 * Collects contexts and output while the output context is 1. They are parsed on the change
	 * from 1 back to 0.
	 */
	private CompileErrorBuffer m_compileErrors;
	
	IInterpreterResponses	m_stateTracker; 
	IIDLProcessProxy m_idlProcess; 
	/**
	 * Starts at 0, the normal context. A value of 1 marks the compile error context.
	 */
	private int	m_IDLOutputContext; 

	/**
	 * Dispatch loops walk this list by index.
	 */
	private final AbstractList<IInterpreterDebugListener> m_interpreterListeners = new Vector<IInterpreterDebugListener>(1);
	
	private boolean m_exitDoneSeen = false;	// set once exitDone() has been received
	/**
	 * Static, so one flag is shared by every ResponseManager. While it is set, idlOutput()
	 * collapses repeated newlines and requestOpenFile() opens nothing.
	 */
	private static boolean m_bBuildIsInProgress = false;

	/**
	 * Static and shared by all instances, so idlNotify() on any process reaches every registered
	 * listener.
	 */
	protected static Vector<IDLNotifyListener> m_IDLnotifyListeners = new Vector<IDLNotifyListener>();
		
	/**
	 * A Job to update the IDL Variables view off the calling thread.
	 */
	private Job m_updateVariablesViewJob;
	
	/**
	 * Sole constructor
	 */
	public ResponseManager (IIDLProcessProxy idl) {
		m_idlProcess = idl;
		m_compileErrors = new CompileErrorBuffer();

		// Runs updateDebugModel on a job thread instead of the thread that delivered the response.
		m_updateVariablesViewJob = new Job("Updating Variables View") {
            protected IStatus run(IProgressMonitor monitor) {
            	AbstractIDLCommand.updateDebugModel(m_idlProcess);
            	return Status.OK_STATUS;
            }
        };
        // A system job, at priority 20, which is Job.SHORT.
        m_updateVariablesViewJob.setSystem(true);
        m_updateVariablesViewJob.setPriority(20);
	}
	
	/**
	 * 	Sets the responsehandler to the tracker 
	 */
	public void setResponseHandler (IInterpreterResponses tracker) {
		m_stateTracker = tracker; 
	}

	/**
	 * 	Called when IDL initialization is done; nothing to do here.
	 */
	public void initDone() {
	}

	/**
	 * 	Do initialization; a command has begun executing.	
	 */
	public void commandStarted() { 
		// The state tracker is updated before the debug listeners are told.
		m_idlProcess.getStateManager().commandStarted();
		dispatchStarted();
	}
	
	/**
	 * 	Do completion; a command has finished executing.	
	 */
	public void commandFinished(CommandFinishedDTO err) { 
		// Notify the process that a command has finished, then the listeners.
		m_idlProcess.commandFinished(err);
		dispatchFinished();
	}
	
	/**
	 * Set the static build is in progress to parameter.
	 */
	public static void setBuildIsInProgress(boolean value) {
		m_bBuildIsInProgress = value;
	}

	/**
	 * 	Exit the IDE.
	 */
	public void exitDone() { 
		Tracer.trace(Tracer.IS_DEBUGGING, "Exit the IDE...");
		// Set before the idle check, so exitDoneSeen() returns true even when the exit is not
		// carried out here.
		m_exitDoneSeen = true;
		// Exit right away when idle or when the interpreter was never initialized
		if (m_idlProcess.getStateManager().isIdle() ||
				!m_idlProcess.getStateManager().isInitialized()) {
			// The process manager is prepared for exit before the IDE exit is requested.
			IDLProcessManager.exiting();
			IDLDTCorePlugin.performIDEExit();
		}
	}

	/**
	 * 	returns whether exit done seen. 
	 */
	public boolean exitDoneSeen() { 
		return m_exitDoneSeen;
	}

	/**
	 * 	Request an IO line using the given prompt.
	 */
	public void requestIOLine(String bracketedID) { 
		// The prompt override is set before the state tracker is told.
		m_idlProcess.overrideIDLPrompt(bracketedID);
		// tell state tracker
		m_idlProcess.getStateManager().requestIOLine(bracketedID);
	}

	/**
	 * 	Request Program Line with a dash.
	 */
	public void requestProgramLine() { 
		// "- " is the prompt shown while IDL waits for a further program line.
		m_idlProcess.overrideIDLPrompt("- ");
		m_idlProcess.getStateManager().requestProgramLine();
	}
	
	/**
	 * 	Notification that the prompt string has changed and invoke the
	 * IDLProcess setter.
	 */
	public void promptChanged(String prompt) { 
		m_idlProcess.setIDLPrompt(prompt);
	}
	
	/**
	 * 	Calls internal setter to notify that IDL's path has changed.
	 */
	public void pathChanged(String path) { 
		m_idlProcess.setIDLPath(path);
	}

	/**
	 * 	Notification that IDL's working directory has changed.
	 */
	public void workingDirChanged(String newDir) { 
		// The GUI handler hears of the new directory before the process records it.
		IDLProcessManager.getGUIHandler().handleWorkingDirChanged(newDir);
		m_idlProcess.setCurrentWorkingDir(newDir);
	}

	/**
	 * 	Handle main level variable being deleted.
	 */
	public void mainVariableDeleted(String varName) {
		// A null debug target, thread or main frame shows up as a NullPointerException, which is
		// ignored, so the deletion is skipped.
		try {
			IDLDebugTarget debugTarget =  m_idlProcess.getDebugTarget().getIDLDebugTarget();
			debugTarget.getThread().getMainIDLStackFrame().removeIDLVariable(varName);
		}
		catch (java.lang.NullPointerException ex) {
			// poorly-timed process might cause problems (e.g., NPE when killed
			// while IDL is totally inactive)
		}
	}
	
	/**
	 *  Dispatch an IDL notification to the interested IDLNotifyListeners.
	 */
	public void idlNotify(String eventID, IDLVariable parm1, IDLVariable parm2) {
		// Dispatch walks a copy of the Vector, so a listener added or removed from another thread
		// during dispatch does not disturb it.
		Iterator<IDLNotifyListener> iterator = new Vector<IDLNotifyListener>(m_IDLnotifyListeners).iterator();
		while (iterator.hasNext()) {
			IDLNotifyListener listener = iterator.next();
			if(listener.isInterestedInEvent(eventID)) {
				listener.handleIDLNotification(parm1,parm2);
			}
		}
	}
	/**
	 * Add IDLNotifyListener to set of listeners for IDL Notify event.
	 */
    public static void addIDLNotifyListener(IDLNotifyListener l) {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		m_IDLnotifyListeners.add(l);
    }
	/**
	 * Remove IDLNotifyListener from set of listeners for IDL Notify event.
	 */
	public static void removeIDLNotifyListener(IDLNotifyListener l) {
		// Removes only the first matching entry.
		m_IDLnotifyListeners.remove(l);
	}
	
	/**
	 * 	Forward a keyboard request to the state tracker. 
	 */
	public void requestGetKeyboard(int flags) { 
		m_idlProcess.getStateManager().requestGetKeyboard(flags);
	}
	
	/**
	 * 	Handle the death hint.
	 */
	public void deathHint() { 
		// Skipped while the workbench is closing or its display is disposed, because asyncExec
		// needs a live display.
		if (!PlatformUI.getWorkbench().isClosing() && !PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			Tracer.trace(Tracer.IS_DEBUGGING, "Exit the IDE...death hint");
			
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				
				// Runs on the UI thread. The 100 ms sleep delays handleDeathHint() and blocks the
				// UI thread for that time.
				public void run() {
					try {
						// Suspend the current thread for 0.1 second
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						// Do nothing
					}
					IDLProcessManager.getGUIHandler().handleDeathHint();
				}
			});
		}
	}

	/**
	 * 	Handle any processing associated with the underlying IDL process
	 * terminating.
	 */
	public void processGone() { 
		Tracer.trace(Tracer.IS_DEBUGGING, "Exit the IDE...process gone");
		IDLProcessManager.getGUIHandler().handleIDLProcessGone();
	}
	
	protected void resetDebugModel() {
		// Uses the process this response manager belongs to.
		IIDLProcessProxy idl = m_idlProcess;
		if (idl == null) {
			return;
		}
		
		IDLStackFrame mainStackFrame = idl.getDebugTarget().getThread().getMainIDLStackFrame();
		if (mainStackFrame != null) {
			mainStackFrame.removeAllVariablesInStackFrame();
		}
	}
	
	/**
	 * 	Request confirmation that a reset is ok.
	 */
	public void requestResetConfirm() {
		// The order matters. The tracker is told first. The debug model is cleared only if the
		// user confirms. The answer always goes back to the tracker.
		m_idlProcess.getStateManager().requestResetConfirm();
		boolean answer = IDLProcessManager.getGUIHandler().handleResetConfirm();
		if (answer) {
			resetDebugModel();
		}
		m_idlProcess.getStateManager().answerResetSessionConfirm(answer);
	}
	
	/**
	 * 	Do processing when a reset is done.
	 */
	public void resetDone() { 
		// Tracker first, then the GUI. Listeners interested in "IDLReset" then get null for both
		// parameters.
		m_idlProcess.getStateManager().resetDone();
		IDLProcessManager.getGUIHandler().handleReset();
		
		// Raise the notification for interested listeners
		idlNotify("IDLReset", null, null);
	}
	
	/**
	 * 	Do processing when IDL sends a modal response.
	 */
	public void requestModalResponse(IModalDialogInfo modalInfo) { 
		// The tracker is told of the request, then it gets the answer the GUI handler returned.
		m_idlProcess.getStateManager().requestModalResponse(modalInfo);
		boolean answer = IDLProcessManager.getGUIHandler().handleModalResponse(modalInfo);
		m_idlProcess.getStateManager().answerModalMessage(answer);
	}

	/**
	 * 	Handle the more response.
	 */
	public void requestMoreResponse() {
		m_idlProcess.getStateManager().requestMoreResponse();
	}
	/**
	 * 	Set output context for log file.
	 */
	public void setIDLOutputContext(int context, Object obj) {
		// Context 1 is the compile error context, context 0 the normal one.
		// On a transition from compile errors back to normal, parse the
		// collected error output.
		if (m_IDLOutputContext == 1
		    && context == 0) {
			// Parsing happens only on a change from 1 to 0. Staying in 1, or moving to any other
			// value, does not parse.
			m_compileErrors.parseCompileErrors();
		}
		
		// Buffer the compile error context until it is parsed.
		if (context == 1) {
			// When context is 1, obj must be a CompileErrorContext, or the cast throws
			// ClassCastException.
			CompileErrorContext errorContext = (CompileErrorContext) obj;

			m_compileErrors.addContext(errorContext);
		}
		
		// Stored last, so the checks above compare against the previous context.
		m_IDLOutputContext = context;
	}

	/**
	 * 	Print IDL output to the active process.
	 */
	public void idlOutput(String msg) {
		
		// Collect output while in the compile error context
		if (m_IDLOutputContext == 1) {
			// The output is buffered and is still forwarded to the process below.
			m_compileErrors.addOutput(msg);
		}

		// When building we can get two or three newline characters attached the end of a line.
		String sNew = msg;
		// Repeats until nothing changes. Example: "x\n\n\n" becomes "x\n\n" on the first pass and
		// "x\n" on the second, and the third pass ends the loop.
		if (m_bBuildIsInProgress) {
			String sOld = "";
			while (!sNew.equals(sOld)) {
				sOld = sNew;
				sNew = sOld.replaceAll("\\n\\n", "\n");
			}
		}
		
		// The current context goes with the text, so compile error output can be handled apart
		// from normal output.
		m_idlProcess.idlOutput(m_idlProcess, m_IDLOutputContext, sNew);
	}

	/**
	 * 	Open a file in the IDL document editor.
	 */
	public void requestOpenFile(String filePath) { 
		// File opening is suppressed while a build is in progress.
		if (!m_bBuildIsInProgress)
			IDLProcessManager.getGUIHandler().handleOpenFile(filePath);
	}
	
	
	/**
	 * 	Alert the compilation of the file.
	 */
	public void alertCompileFile(String filePath) { 
		// The timestamp is the time of this notification, not the file's modification time.
		IDLProcessManager.getGUIHandler().alertCompileFile(filePath);

		// Record the file's compile timestamp
		m_idlProcess.setCompileTime(filePath, System.currentTimeMillis());

		// Turn the file's breakpoints into a compiledBreakpoint	
		m_idlProcess.setBreakpointsAsCompiled(filePath);
	}

	/**
	 * 	Informs the debug listeners that the interpreter has stopped.
	 */
	public void interpreterStopped(String filePath, String module, int lineno, int errCode) { 
		// Dispatch is by index, in the order the listeners were added.
		if ( (m_interpreterListeners != null) && (m_interpreterListeners.size() > 0) ) {
			IInterpreterDebugListener l = null;
			
			for (int i = 0; i < m_interpreterListeners.size(); ++i) {
				l = m_interpreterListeners.get(i);
				l.handleInterpreterStopped(filePath, module, lineno, errCode);
			}
			
		}
	}
	
	public void dispatchStarted() {
		if (m_interpreterListeners != null && (m_interpreterListeners.size() > 0)) {
			IInterpreterDebugListener listener = null;
			
			for (int i = 0; i < m_interpreterListeners.size(); i++) {
				listener = m_interpreterListeners.get(i);
				listener.commandStarted();
			}
		}
	}
	
	public void dispatchFinished() {
		if (m_interpreterListeners != null && (m_interpreterListeners.size() > 0)) {
			IInterpreterDebugListener listener = null;
			
			for (int i = 0; i < m_interpreterListeners.size(); i++) {
				listener = m_interpreterListeners.get(i);
				listener.commandFinished();
			}
		}
	}
	
	/**
	 * Adds a notification listener to this responsemgr's set of listeners.
	 */
	public void addInterpreterDebugListener(IInterpreterDebugListener l) {
		// Null is ignored, and a listener that is already present, by equals(), is not added
		// again.
		if (l != null && !m_interpreterListeners.contains(l)) {
			m_interpreterListeners.add(l);
		}
	}

	/**
	 * Removes a notification listener.
	 */
	public void removeInterpreterDebugListener(IInterpreterDebugListener l) {
		if (l != null) {
			m_interpreterListeners.remove(l);
		}
	}
	
	public String toString() {
		return "ResponseManager";
	}

	/**
	 * 	Notify UI side that a breakpoint has moved.
	 */
	public void breakpointMoved(DebugInfoDTO debugInfo) {
		m_idlProcess.getDebugTarget().breakpointMovedByIDL(debugInfo);
	}
	
	/**
	 * 	Notify UI side that a breakpoint must be shown.
	 */
	public void showBreakpoint(DebugInfoDTO debugInfo) {
		m_idlProcess.getDebugTarget().showBreakpoint(debugInfo);
	}

	/**
	 * 	Show help for the given topic.
	 */
	public void helpTopic(String topic) {
		IDLProcessManager.getGUIHandler().handleHelpTopic(topic);
	}
	
	/**
	 * 	Reset the variables view.
	 */
	public void variablesChanged() {
    	// Nothing to do if the job is already scheduled; a running job is rescheduled to run again when it finishes.
        if (m_updateVariablesViewJob.getState() == Job.WAITING || m_updateVariablesViewJob.getState() == Job.SLEEPING) {
            return;
        }
        // The 100 ms delay lets further changes arrive before the update runs.
        m_updateVariablesViewJob.schedule(100);
	}
}
