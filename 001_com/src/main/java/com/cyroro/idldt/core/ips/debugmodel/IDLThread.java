package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.IDLCleanup;
import com.cyroro.jdml.ips.HeapVariableDTO;
import com.cyroro.jdml.ips.StackFramesDTO;
import com.cyroro.jdml.ips.SystemVariableDTO;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * PURPOSE
 * IDLThread models the single IDL interpreter thread of a debug target. <br>
 * <br>
 * IDL Thread States
 * There are only three viewable states for the thread: 
 * IDLE - IDL is running at the main level 
 * RUNNING - the user has clicked Resume or Step
 * SUSPENDED - IDL is either in a procedure or function context or stopped at a
 * breakpoint
 */
public class IDLThread extends IDLDebugElement implements IThread {

	private int m_suspendCount; // how many times the interpreter has paused
								// itself
	private Vector<IDLStackFrame> m_frames; // the stack frames; one for each level in the
									// procedure call tree; the main level is at
									// position 0, the second interpreter level at
									// position 1, ... so on

	// thread states
	public static final int IDLE = 1;
	public static final int RUNNING = 2;
	public static final int SUSPENDED = 3;

	// data members
	private int m_state = IDLE;
	private boolean m_isStepping = false;
	private int m_steppingDetail;
	private volatile boolean m_isTerminating;
	private boolean m_bRunTimeErrorOccurred;
	private IBreakpoint m_currentBreakpoint;

	public IDLThread(IDLDebugTarget target) {
		super(target);
		m_suspendCount = 0;
		m_frames = new Vector<IDLStackFrame>(10);
	}

	/**
	 * Returns a list of stack frames contained in this thread, ordered with
	 * the top of the stack at position 0 of the array and the main level last.
	 * The array is empty if there are no frames.
	 * 
	 * @return the stack frames contained in this thread
	 */
	@Override
	public synchronized IStackFrame[] getStackFrames() {
		// must return the IStackFrame from the interface. Not the IIDLStackFrame
		return getIDLStackFrames();
	}

	/**
	 * Returns whether this thread contains any stack frames.
	 * 
	 * @return whether this thread contains any stack frames
	 */
	@Override
	public boolean hasStackFrames() {
		// IDLE counts as suspended, so frames are reported at the main level too, not only inside
		// a routine or during a step.
		return (isSuspended() || isStepping());
	}

	/**
	 * Returns the thread's priority. IDL does not have priorities, so this
	 * always returns 0.
	 * 
	 * @return the thread's priority
	 */
	@Override
	public int getPriority() {
		return 0;
	}

	/**
	 * Returns the top stack frame, or <code>null</code> of this thread does not
	 * contain stack frames.
	 * 
	 * @return the top stack frame
	 */
	@Override
	public IStackFrame getTopStackFrame() {
		return getTopIDLStackFrame();
	}

	/**
	 * Returns the name of this thread
	 * 
	 * @return the thread's name
	 */
	@Override
	public String getName() {
		return "IDL thread";
	}

	/**
	 * Returns the breakpoints that caused this thread to suspend, or an empty
	 * collection if this thread is not suspended, or was not suspended by a
	 * breakpoint.
	 * 
	 * @return the breakpoints that caused this thread to suspend or an empty
	 *         list.
	 */
	@Override
	public IBreakpoint[] getBreakpoints() {
		IBreakpoint[] bkpts;
		if (m_currentBreakpoint != null) {
			bkpts = new IBreakpoint[1];
			bkpts[0] = m_currentBreakpoint;
		} else {
			bkpts = new IBreakpoint[0];
		}
		return bkpts;
	}

	/**
	 * Returns whether this thread is capable of resuming.
	 * 
	 * @return whether this thread is capable of resuming
	 */
	@Override
	public boolean canResume() {
		return m_state == SUSPENDED ? true : false;
	}

	/**
	 * Returns whether this thread is capable of suspending.
	 * 
	 * @return whether this thread is capable of suspending
	 */
	@Override
	public boolean canSuspend() {
		return m_state == RUNNING ? true : false;
	}

	/**
	 * Returns whether this thread is suspended. Note that this is not true
	 * while a step is underway.
	 * 
	 * @return whether this thread is suspended
	 */
	@Override
	public boolean isSuspended() {
		// IDLE is included, so the main-level prompt reads as suspended; only RUNNING makes this
		// false.
		return (m_state == IDLE || m_state == SUSPENDED) ? true : false;
	}

	/**
	 * Resumes execution of this thread.
	 */
	@Override
	public void resume() throws DebugException {
		// Clearing the flag makes the next resume event carry CLIENT_REQUEST rather than a step
		// detail.
		m_isStepping = false;
		// the string
		String command = ".continue";
		// echo the command after the prompt
		IPS.proxy().echoAfterPrompt(command);
		IPS.commands().queueSilentExecuteString(command, true);
	}

	/**
	 * Suspends this thread by requesting an abort from IDL.
	 */
	@Override
	public void suspend() throws DebugException {
		IPS.proxy().requestAbort();
	}

	/**
	 * Returns whether we are in the middle of using the debugger. If we are
	 * debugging, further differentiation may be necessary with a call to
	 * getThreadState().
	 */
	public boolean isDebugging() {
		IDLStackFrame frame = getTopIDLStackFrame();
		// Levels are 1-based with the main level at 1, so a top frame above level 1 means IDL is
		// inside a procedure or function.
		if (frame != null && frame.getLevel() > 1) {
			return true;
		}

		// if the IDLStackFrame is not null and we are debugging on the main
		// level
		frame = getMainIDLStackFrame();
		// At the main level only a positive line number marks a stop in code; otherwise IDL is
		// simply at the prompt.
		if (frame != null && frame.getLineNumber() > 0) {
			return true;
		}

		return false;
	}

	/*
	 * Updates the thread state and notifies the debug target. IE: if we set
	 * the state to RUNNING, the target is notified of a resume; if we set the
	 * state to SUSPENDED, of a suspend; if we change the state to IDLE, of a
	 * terminate.
	 */
	private void setState(int newState) {
		// The field is assigned before the target is notified, so the target sees the new state if
		// it queries the thread.
		m_state = newState;
		switch (m_state) {
		case IDLE:
			m_debugTarget.notifyOfTerminate();
			break;
		case RUNNING:
			m_debugTarget.notifyOfResume();
			break;
		case SUSPENDED:
			m_debugTarget.notifyOfSuspend();
			break;
		}
	}

	/**
	 * Returns the state of this thread
	 */
	public int getThreadState() {
		return m_state;
	}

	/*
	 * If we are at any level other than the main level, we are suspended;
	 * otherwise we are idle.
	 */
	private void setSuspendState() {
		// Picks only between SUSPENDED and IDLE; RUNNING is set solely by interpreterStarted.
		setState(isDebugging() ? SUSPENDED : IDLE);
	}

	/**
	 * Returns whether this thread can step into. IE, returns true if we are
	 * suspended.
	 */
	@Override
	public boolean canStepInto() {
		return m_state == SUSPENDED ? true : false;
	}

	/**
	 * Steps into.
	 */
	@Override
	public void stepInto() throws DebugException {
		// The flag and detail are read by interpreterStarted for the resume event and by
		// interpreterStopped to report STEP_END.
		m_isStepping = true;
		// the step detail is step into
		m_steppingDetail = DebugEvent.STEP_INTO;
		// the string
		String command = ".step";
		IPS.commands().queueSilentExecuteString(command, true);
	}

	/**
	 * Returns whether this thread can step over. IE, returns true if we are
	 * suspended. .stepover steps over the remainder of the current line.
	 */
	@Override
	public boolean canStepOver() {
		return m_state == SUSPENDED ? true : false;
	}

	/**
	 * Steps over.
	 */
	@Override
	public void stepOver() throws DebugException {
		m_isStepping = true;
		// the step detail is step over
		m_steppingDetail = DebugEvent.STEP_OVER;
		// the string
		String command = ".stepover";
		IPS.commands().queueSilentExecuteString(command, true);
	}

	/**
	 * Returns whether this thread can step return. IE, returns true if we are
	 * suspended.
	 * 
	 * @return whether this step return is supported
	 */
	@Override
	public boolean canStepReturn() {
		return m_state == SUSPENDED ? true : false;
	}

	/**
	 * Steps out.
	 */
	@Override
	public void stepReturn() throws DebugException {
		m_isStepping = true;
		// the step detail is to step out of the current function/procedure
		m_steppingDetail = DebugEvent.STEP_RETURN;
		// the string
		String command = ".out";
		IPS.commands().queueSilentExecuteString(command, true);
	}

	/*
	 * Returns our stepping state. IE, whether we are stpping or not
	 */
	@Override
	public boolean isStepping() {
		return m_isStepping;
	}

	/**
	 * Returns whether we can terminate this thread. We can't terminate the
	 * thread if we are already being terminated or if IDL cleanup has been
	 * called.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean canTerminate() {
		return (!m_isTerminating && !isTerminated()
				&& (IDLCleanup.wasCalled == false));
	}

	/**
	 * Returns whether this thread is terminated
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isTerminated() {
		return false;
	}

	/**
	 * Terminates the debug session by returning IDL to the main level and
	 * resetting widgets, files and heap.
	 */
	@Override
	public void terminate() throws DebugException {
		// nothing to do if IDL has already exited
		if (IDLCleanup.idlExited) {
			return;
		}

		// pause IDL
		m_isTerminating = true;
		IPS.proxy().requestAbort();

		// return to the main level
		String c = "retall";
		IPS.commands().queueSilentExecuteString(c, true, false);

		// in the case that main level breakpoints are
		// used, IDL will NOT close with the previous
		// command. Thus, try to force it to close.
		c = "widget_control,/reset & close,/force,/all & heap_gc";
		IPS.commands().queueSilentExecuteString(c, true, true);

		m_isTerminating = false;

		forceDebugModelUpdate();
	}

	/*
	 * Reverse a copy of the cached stack frames and return it as an array.
	 * The stack frames are a vector ordered bottom to top (main level at
	 * position 0), so the returned array has the top frame first.
	 */
	public synchronized IDLStackFrame[] getIDLStackFrames() {
		// A clone is reversed so m_frames keeps the main level at index 0; this and
		// handleStackFrameChange are synchronized on the thread.
		Vector<IDLStackFrame> reversed = (Vector<IDLStackFrame>) m_frames.clone();
		Collections.reverse(reversed);
		return reversed.toArray(new IDLStackFrame[m_frames.size()]);
	}

	/**
	 * Returns the IDLStackFrame object associated with the specified frame
	 * name, or null if not found
	 */
	public IDLStackFrame getIDLStackFrame(String frameName) {
		// Searches top first, so with a recursive routine the innermost frame of that name wins;
		// frameName must not be null.
		IDLStackFrame[] frames = getIDLStackFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frameName.equalsIgnoreCase(frames[i].getName())) {
				return frames[i];
			}
		}
		return null;
	}

	/**
	 * Returns the top IDLStackFrame or null if this thread has no frames.
	 */
	public synchronized IDLStackFrame getTopIDLStackFrame() {
		// The top is the last element, since m_frames runs from the main level upward.
		int size = m_frames.size();
		if (size == 0)
			return null;
		return m_frames.get(size - 1);
	}

	/**
	 * Returns the main IDLStackFrame which corresponds to the level at which
	 * the interpreter was originally started or null if there are no frames.
	 */
	public synchronized IDLStackFrame getMainIDLStackFrame() {
		return m_frames.size() == 0 ? null : m_frames.get(0);
	}

	/*
	 * Return the IDLStackFrame for the specified level. Levels are 1-based,
	 * IE, the main frame is level one.
	 */
	private synchronized IDLStackFrame getIDLStackFrameByLevel(int level) {
		// Level 1 maps to index 0; a level outside 1..size throws ArrayIndexOutOfBoundsException.
		return m_frames.get(level - 1);
	}

	/*
	 * Put the IDLStackFrame object into the stack frame vector as a specified
	 * level, which is 1-based, so subtract one when setting the index to put
	 * it. Handling categorizing of common block variables also occurs in here.
	 */
	private synchronized void setIDLStackFrameByLevel(int level,
			IDLStackFrame dto) {
		// Only newly stored frames are categorized here; frames kept across updates take the new
		// data through handleDataUpdate instead.
		dto.categorizeCommonBlockVariables();
		m_frames.set(level - 1, dto);
	}

	/**
	 * Returns how many times the interpreter has suspended
	 */
	public int getSuspendCount() {
		return m_suspendCount;
	}

	/*
	 * Counts one more suspension of the interpreter.
	 */
	public void incrementSuspendCount() {
		m_suspendCount++;
	}

	/**
	 * Updates the debug model and fires the appropriate events.
	 */
	public void interpreterStarted() {
		// We are starting the interpreter ala command line
		setState(RUNNING);
		// Tells listeners whether the run came from a step (its detail) or from a plain resume or
		// command.
		fireResumeEvent(isStepping() ? m_steppingDetail : DebugEvent.CLIENT_REQUEST);
		// set the breakpoint to null
		m_currentBreakpoint = null;
	}

	/*
	 * StacKFramesDTO, HeapVariableDTO, SystemVariableDTO, send the data to the
	 * debug model.
	 */
	@SuppressWarnings("javadoc")
	public void suspendDebugModel(StackFramesDTO frames, SystemVariableDTO sysVars,
			HeapVariableDTO heapVars) {
		// Counted on every call, even when all three arguments are null.
		incrementSuspendCount();
		if (frames != null) {
			handleStackFrameChange(frames);
		}
		if (heapVars != null) {
			handleHeapVariableChange(heapVars);
		}
		if (sysVars != null) {
			handleSystemVariableChange(sysVars);
		}
	}

	/**
	 * Updates the debug model and fires the appropriate events.
	 */
	public void interpreterStopped(String filename, String module, int line, int err) {

		// Try to find the right breakpoint
		m_currentBreakpoint = IDLBreakpointManager.findByFileLine(
				m_debugTarget, filename, line);

		// run time error has occurred or not
		m_bRunTimeErrorOccurred = err != 0;

		// Check the state and fire the event accordingly
		setSuspendState();

		// Check for a run-time error
		if (m_bRunTimeErrorOccurred == true) {
			// We are suspended due to a run-time error
			m_isStepping = false;
			fireSuspendEvent(DebugEvent.BREAKPOINT); // setting breakpoint =
														// error
			m_bRunTimeErrorOccurred = false;
		} else if (m_currentBreakpoint != null) {
			// We are suspended due to a breakpoint event
			m_isStepping = false;
			// A run-time error outranks a breakpoint, which outranks a step end; clearing stepping
			// here means a breakpoint reached mid-step reports BREAKPOINT, not STEP_END.
			fireSuspendEvent(DebugEvent.BREAKPOINT);
		} else if (isStepping() == true) {
			// A step has ended
			m_isStepping = false;
			// Cleared so the next resume without a step reports CLIENT_REQUEST.
			fireSuspendEvent(DebugEvent.STEP_END);
		} else { // any other suspension
			fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
		}

		// purge the run to line breakpoint if we jump from it
		m_debugTarget.purgeRunToLineBreakpoint();

		// refresh the debug model
		forceDebugModelUpdate();
	}

	/*
	 * Handle a stackframe change notification. IE, update the level and size,
	 * and find the correct IDLStackFrame index in the vector and update as
	 * appropriate.
	 */
	private synchronized void handleStackFrameChange(StackFramesDTO frames) {
		if (!frames.hasChanged()) {
			return;
		}
		int newTotal = frames.getTotal();
		int oldTotal = m_frames.size();
		// setSize drops levels above the new total or pads new levels with null. Example: 3 cached
		// frames and a total of 2 keep only levels 1 and 2.
		m_frames.setSize(newTotal);

		// An empty stack leaves m_frames empty, so the top and main frame getters return null.
		if (newTotal == 0) {
			return;
		}

		Iterator<IDLStackFrame> iter = frames.iterator();
		while (iter.hasNext()) {
			IDLStackFrame dto = iter.next();
			int level = dto.getLevel();
			String name = dto.getName();
			IDLStackFrame oldFrame = null;
			// Levels above the old total were just padded with null, so there is nothing to reuse.
			if (level <= oldTotal) {
				oldFrame = getIDLStackFrameByLevel(level);
			}
			// Same level but a different routine name (case-insensitive) means a new call, so the
			// frame is replaced rather than updated.
			if (oldFrame != null
					&& !oldFrame.getName().equalsIgnoreCase(name)) {
				oldFrame = null; // frame has changed under us!
			}

			if (oldFrame == null) {
				setIDLStackFrameByLevel(level, dto);
			} else {
				// We'll just update the old one
				oldFrame.handleDataUpdate(dto);
			}
		}
	}

	/*
	 * Handle a sysvars notification. Let the debug target see it first, then
	 * let all stack frames see it as it contains line number and procedure
	 * name info
	 */
	private synchronized void handleSystemVariableChange(SystemVariableDTO dto) {
		// The target sees the system variables first, then every frame from the main level to the
		// top.
		m_debugTarget.handleSystemVariableChange(dto);
		for (int i = 0; i < m_frames.size(); i++) {
			IDLStackFrame f = m_frames.get(i);
			f.handleSystemVariableChange(dto);
		}
	}

	/**
	 * Handle a heap variable change by passing it to the main level stack
	 * frame, if there is one.
	 */
	private synchronized void handleHeapVariableChange(HeapVariableDTO dto) {
		// get the main level
		IDLStackFrame mainSF = getMainIDLStackFrame();
		if (mainSF != null) {
			mainSF.handleHeapVariableChange(dto);
		}
	}

	/*
	 * Refresh the debug model such that the underlying updated data ala main
	 * level variables, procedure calls, ... will be represented where possible
	 */
	@SuppressWarnings("javadoc")
	public void forceDebugModelUpdate() {
		// The resume/suspend pair makes listeners re-read the thread; the CONTENT event on the
		// main frame follows.
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		fireSuspendEvent(DebugEvent.UNSPECIFIED);

		// Guarded because there may be no frames yet.
		if (m_frames.size() > 0) {
			m_frames.get(0).fireChangeEvent(DebugEvent.CONTENT);
		}
	}

	/*
	 * Delegates to the superclass adapter lookup.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		Object retVal = null;
		retVal = super.getAdapter(adapter);

		return retVal;
	}

	/*
	 * Diagnostic tool
	 */
	@Override
	public String toString() {
		String state;

		switch (m_state) {
		case IDLE:
			state = "IDLE";
			break;
		case RUNNING:
			state = "RUNNING";
			break;
		case SUSPENDED:
			state = "SUSPENDED";
			break;
		default:
			state = "BAD STATE";
		}

		return "IDLThread: state = " + state + "; suspendCount = "
				+ m_suspendCount;
	}
}
