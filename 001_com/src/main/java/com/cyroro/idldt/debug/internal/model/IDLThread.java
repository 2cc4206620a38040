package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.ResponseManager;
import com.cyroro.idldt.core.internal.CommandManager;
import com.cyroro.idldt.core.internal.interp.commands.SilentExecuteStringCommand;
import com.cyroro.idldt.core.internal.interp.commands.UpdateDebugModelCommand;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.IInterpreterCommands;
import com.cyroro.idldt.core.interp.SimpleCommandListener;
import com.cyroro.jdml.HeapVariableDTO;
import com.cyroro.jdml.StackFramesDTO;
import com.cyroro.jdml.SystemVariableDTO;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * The debug launch produces one thread, representing the IDL runtime.
 * This thread may be idle, running, or suspended at any given time.
 */
public class IDLThread extends IDLDebugElement implements IThread {
    
    /**
     * Field m_state.
     * Records the state of this thread.
     * @see IDLThread#getThreadState()
     */
	private int m_state = IDLE;
	
    /**
     * This value is increased upon every suspend
     * to allow caller elements to detect if a new suspend
     * has occurred.
     */
	private int m_suspendCount;
    
    /**
     * Contains the elements of each stack frame, from the 
     * top (main) to the bottom (current active routine).
     * This is stored in this order (reversed when evaluated).
     */
    private Vector<IDLStackFrame> m_frames;

	/**
	 * Constant IDLE - thread suspended but no stack frame.
	 */
	public final static int IDLE    = 1;
	
    /**
     * Constant RUNNING - thread is currently executing.
     */
	public final static int RUNNING = 2;
	
    /**
     * Constant SUSPENDED - thread is suspended at a breakpoint or
     * after a step operation, and has a valid stack.
     */
	public final static int SUSPENDED = 3;
    
    /**
     * Contains whether the last suspend event was the result
     * of the particular stepping operation, or caused by normal 
     * breakpoints and the like.
     */
    private boolean m_isStepping = false;    
    
    /**
     * Contains whether the last suspend event was the result of
     * a run-time error occurring.
     */
    private boolean m_bRunTimeErrorOccurred;
    
    /**
     * True upon terminating, false otherwise.  This is used to avoid
     * starting a second termination while one is already in progress.
     */
    private boolean m_isTerminating;
    
    /**
     * Breakpoint that is associated with the current suspend state, or
     * null if no breakpoint is present or associated with the current state.
     */
    private IBreakpoint m_currentBreakpoint;
    
	/**
	 * Constructor for IDLThread, sets up structures and passes
	 * the debug target to the parent class constructor.
	 * 
	 * @param target - debug target this thread belongs to.
	 */
	public IDLThread(IDLDebugTarget target) {
		super(target);
        
        m_suspendCount = 0;
        // Frames are stored with the main frame at index 0 and the active routine last. The
        // initial capacity of 10 only sizes the buffer; the vector grows as needed.
        m_frames = new Vector<IDLStackFrame>(10);
	}
    
    
    /**
     * Returns all the frames of the current thread, in a 
     * thread-safe manner (they are cloned at the current
     * moment).
     * 
     * @return a copy of the frames from the current stack.
     * @see IDLThread#getIDLStackFrames()
     */
    public synchronized IStackFrame[] getStackFrames()
    {
        return getIDLStackFrames();
    }
    
    /**
     * Returns true if the IDL runtime is either suspended or
     * stepping, meaning it has change its frame state in some 
     * relevant manner to the debug infrastructure.
     * 
     * @see IDLThread#isSuspended()
     * @see IDLThread#isStepping()
     */
    public boolean hasStackFrames()
    {
        return isSuspended() || isStepping();
    }
    
    /**
     * Returns a standard priority, currently set to zero, as
     * there are no options associated with IDL threads at present.
     */
    public int getPriority()
    {
        return 0;
    }
    
    /**
     * Returns the top stack frame (which is the currently
     * executing runtime frame), or null if none are present.
     */
    public IStackFrame getTopStackFrame()
    {
        return getTopIDLStackFrame();
    }
    
    /**
     * Names the sole IDL thread 'IDL thread'.
     */
    public String getName()
    {        
        return "IDL thread";
    }
    
    /**
     * Returns the breakpoint associated with the current suspend, if any.
     * 
     * @return the current breakpoint, if any, otherwise an empty array.
     */
    public IBreakpoint[] getBreakpoints()
    {
        // At most one breakpoint is reported, the one matched at the last interpreter stop.
        IBreakpoint[] bkpts;
        
        if (m_currentBreakpoint != null)
        {
            bkpts = new IBreakpoint[1];
            bkpts[0] = m_currentBreakpoint;
        }
        else
        {
            bkpts = new IBreakpoint[0];
        }
        
        return bkpts;
    }
        
    /**
     * Simple method that returns true if the thread can currently be resumed.
     * This should only be true if this object is in the suspend state.
     */    
    public boolean canResume()
    {
        if (m_state == SUSPENDED)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Simple method that returns true if the thread can currently be suspended.
     * This should only be true if this object is in the running state.
     */    
    public boolean canSuspend()
    {
        if (m_state == RUNNING)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Simple method that returns true if the thread is currently suspended, which
     * means it is either IDLE or SUSPENDED.
     * 
     * @return logical true if this thread is suspended, using the broad definition
     * that includes being idle.
     */
    public boolean isSuspended()
    {
        // IDLE counts as suspended, so the platform treats an idle interpreter as stopped.
        // canResume and the step checks still need SUSPENDED.
        if (m_state == IDLE || m_state == SUSPENDED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Simple method that resumes the execution of this thread.
     */    
    public void resume() throws org.eclipse.debug.core.DebugException
    {
        // Clearing the stepping flag keeps hasStackFrames and the next suspend classification from
        // treating this run as a step.
        m_isStepping = false;
        getIDLProcess().queueSilentExecuteString(".continue"); //$NON-NLS-1$
    }
    
    /**
     * Simple method that suspends the execution of this thread.
     */    
    public void suspend() throws org.eclipse.debug.core.DebugException
    {
        // This only asks IDL to stop. The state changes later, when the interpreter reports its
        // stop through handleInterpreterStopped.
        getIDLProcess().requestAbort();
    }
    
    /**
     * Returns true if a routine is being executed, meaning the top frame is above
     * level 1 or the main frame has a positive line number.
     */
    public boolean isDebugging()
    {
        IDLStackFrame frame = getTopIDLStackFrame();
        // Level 1 is the main level, so any level above it means a routine call is active.
        if (frame != null && frame.getLevel() > 1)
        {
            // Any call means above level 1 on the current frame, so this thread is in debug mode.
            return true;
        }
        else
        {
            frame = getMainIDLStackFrame();
            // A main frame with a line number of 0 or less is treated as not executing.
            if (frame != null && frame.getLineNumber() > 0)
            {
                // A positive line number on the main frame also means debugging.
                return true;
            }
            else
            {
                return false;
            }
        }
    }
    
    /**
     * Private method that sets the state of this thread to the given integer.
     * This also fires the appropriate internal (non-Eclipse) change notifications.
     * 
     * @param newState - the state for this thread to be in.
     */    
    private void setState( int newState )
    {
    	m_state = newState;
        
        // Values other than the three constants change the state without notifying the target.
        switch (m_state)
        {
    		case IDLE :
    			// Entering IDLE is reported to the target as a terminate, not a suspend, because
    			// no debug stack is active.
    			m_debugTarget.notifyOfTerminate();
    			break;
    
    		case RUNNING :
    			m_debugTarget.notifyOfResume();
    			break;
    
    		case SUSPENDED :
    			m_debugTarget.notifyOfSuspend();
    			break;
        }
    }

    /**
     * Return the state this thread is currently in, using the
     * state codes defined in this class.
     * @see IDLThread#m_state
     */
    public int getThreadState()
    {
        return m_state;
    }
    
    /**
     * Placed for convenience, signals that this thread really has suspended
     * by showing SUSPENDED if in debug mode, and IDLE if not.
     */
    private void setSuspendState()
    {
        // Call this only after the frames are updated, because isDebugging reads the stored
        // frames.
        setState(isDebugging() ? SUSPENDED : IDLE);            
    }
    
    /**
     * Simple method that returns true if the thread can currently step into the next call.
     * This should only be true if this object is in the suspend state.
     */    
    public boolean canStepInto()
    {
        if (m_state == SUSPENDED)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Simple method that steps into the next call.  This puts the 
     * execution of the IDL runtime in a RUNNING state, and increases
     * the stack size.
     * @see IDLThread#stepReturn
     * @see IDLThread#stepOver 
     */    
    public void stepInto() throws org.eclipse.debug.core.DebugException
    {
        m_isStepping = true;
        getIDLProcess().queueSilentExecuteString(".step"); //$NON-NLS-1$
    }

    /**
     * Simple method that returns true if the thread can currently step over the next call.
     * This should only be true if this object is in the suspend state.
     */    
    public boolean canStepOver()
    {
        if (m_state == SUSPENDED)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Simple method that steps over the next call.  This puts the 
     * execution of the IDL runtime in a RUNNING state, without increasing
     * its stack depth.
     * @see IDLThread#stepReturn
     * @see IDLThread#stepInto 
     */    
    public void stepOver() throws org.eclipse.debug.core.DebugException
    {
        m_isStepping = true;
        getIDLProcess().queueSilentExecuteString(".stepover"); //$NON-NLS-1$
    }

    /**
     * Simple method that returns true if the thread can currently be returned.
     * This should only be true if this object is in the suspend state.
     */    
    public boolean canStepReturn()
    {
        if (m_state == SUSPENDED)
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Simple method that steps returns from the current call.  This puts the 
     * execution of the IDL runtime in a RUNNING state, and decreases
     * its stack depth.
     * @see IDLThread#stepOver
     * @see IDLThread#stepInto 
     */    
    public void stepReturn() throws org.eclipse.debug.core.DebugException
    {
        m_isStepping = true;
        getIDLProcess().queueSilentExecuteString(".out"); //$NON-NLS-1$
    }
    
    /**
     * Returns true if this thread is in the middle of a step event.
     */
    public boolean isStepping()
    {
        return m_isStepping;        
    }
    
    /**
     *  Simple method that returns whether the thread can terminate,
     *  which is whenever it has not been terminated.
     */
    public boolean canTerminate()
    {
        return !isTerminated();
    }
    
    /**
     *  Simple method that returns whether the thread has terminated.
     *  The IDLThread is never reported as terminated.
     */
    public boolean isTerminated()
    {
    	return false;
    }
    
    /**
     *  Aborts the current execution in IDL, returns to the main level and
     *  cleans up widgets, files and the heap.
     */
    public void terminate() throws org.eclipse.debug.core.DebugException
    {
        
        // Avoid re-issuing termination commands if we are busy doing that.
        if (m_isTerminating)
        {
            return;
        }
        
        m_isTerminating = true;
        
        IIDLProcessProxy idl = getIDLProcess();
        
        ResponseManager rm = idl.getResponseManager();
        // A debug ID of 0 or a seen exit means no session is running. The flag is reset so that a
        // later terminate can still run.
        if (idl.getDebugID() == 0 || (rm != null && rm.exitDoneSeen()) )
        {
            // Nothing to terminate, so simply return.
            m_isTerminating = false;
            return;            
        }
        
        // Kick IDL off of executing anything at present, then return
        // to the main level.
        idl.requestAbort();
        String c = "Retall"; //$NON-NLS-1$
        AbstractIDLCommand cmd = new SilentExecuteStringCommand(c);
        SimpleCommandListener l = new SimpleCommandListener();
        cmd.addCommandListener(l);
        idl.queueCommand(cmd);
        
        // Wait at most 1 second for this to be finished in the IDL interpreter,
        // or until the debug ID is reset to 0.
        long DELAY = 20L;
        long TIMEOUT = 1000L;
        long t = 0L; 
        
        // Only sleep time is counted, so the wait covers at most 50 polls of 20 ms. It ends early
        // once the command finishes or the debug ID drops to 0.
        while (t < TIMEOUT && idl.getDebugID() != 0 && !l.hasFinished())
        {
            try 
            {
                Thread.sleep(DELAY);
                t += DELAY;
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early, and termination carries on with the next step.
                e.printStackTrace();
                break;
            }
        }
        
        // The debug ID has been reset, so simply return out of this method.
        if (idl.getDebugID() == 0)
        {
            m_isTerminating = false;
            return;
        }
                
        // Reset all widgets, close all files and collect the heap, so the interpreter
        // is in a clean reference-free state.
        c = "Widget_Control,/RESET & Close,/FORCE,/ALL & Heap_gc"; //$NON-NLS-1$
        cmd = new SilentExecuteStringCommand(c);
        l = new SimpleCommandListener();
        cmd.addCommandListener(l);
        idl.queueCommand(cmd);
        
        // Wait at most 4 seconds for the cleanup to finish.
        DELAY = 20L;
        TIMEOUT = 4000L;
        t = 0L; 
        
        // This loop allows at most 200 polls of 20 ms.
        while (t < TIMEOUT && idl.getDebugID() != 0 && !l.hasFinished())
        {
            try 
            {
                Thread.sleep(DELAY);
                t += DELAY;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                break;
            }
        }
        
        // We are done
        m_isTerminating = false;
    }
    
    /**
     * Returns all stack frames that were stored previously, in a thread-safe manner.
     * <p>
     * Note that this method returns all frames in the reverse order of storage, such that
     * the active routine is the first element, and the main routine is
     * the last element.
     */
    public synchronized IDLStackFrame[] getIDLStackFrames()
    {
        // The vector is cloned so that reversing it leaves the stored main-first order untouched.
        Vector<IDLStackFrame> reversed = (Vector<IDLStackFrame>) m_frames.clone();
        Collections.reverse(reversed);
        return reversed.toArray(new IDLStackFrame[m_frames.size()]);
    }
    
    /**
     * Locates a stack frame in the model that matches the given stack frame
     * name (compared ignoring case), or returns <code>null</code>
     * if no frame is found.
     * <p>
     * The search starts from the active frame, so the most recent frame
     * with that name is found.
     * 
     * @param frameName - name of the frame to find on the queue.
     */
    public IDLStackFrame getIDLStackFrame(String frameName)
    {
        // frameName must not be null, because it is the receiver of the comparison.
        IDLStackFrame frames[] = getIDLStackFrames();
        
        // Frames come active first, so the deepest frame with a matching name wins.
        for (int i = 0; i < frames.length; i++)
        {
            if (frameName.equalsIgnoreCase(frames[i].getName()))
            {
                return frames[i];
            }
        }
        
        return null;
    }

    
    /**
     * Returns the last frame added to the stack frame model previously, which
     * is the frame the currently executing routines is actually operating on.
     */
    public synchronized IDLStackFrame getTopIDLStackFrame()
    {
        int size = m_frames.size();

        if (size == 0)
        {
            return null;
        }        
        
        // The last stored element is the active routine's frame.
        return (IDLStackFrame) m_frames.get(size-1); 
    }
    
	/**
	 * Returns the first frame added to the stack frame model previously, which
	 * is the main frame, meaning that it acts like the main routine, with content
	 * similar to the main level program (or null if none is present).
	 */
	public synchronized IDLStackFrame getMainIDLStackFrame()
	{
		return m_frames.size() == 0 ? null : (IDLStackFrame) m_frames.get(0);
	}

    /**
     * Returns the stack frame stored in the given level, and assumes
     * the level is valid and in range. Start at 1. Synchronized,
     * but is only used from inside other synchronized methods.
     * 
     * @param level at which to access the stack frame
     * 
     * @exception ArrayIndexOutOfBoundsException - if the level is invalid
     */
    private synchronized IDLStackFrame getIDLStackFrameByLevel(int level)
    {
        // Levels start at 1, so level 1 maps to index 0. Level 0 or a level above the size throws
        // ArrayIndexOutOfBoundsException.
        return (IDLStackFrame) m_frames.get(level-1);
    }
    
    /**
     * Sets the stack frame to the given value at the given level, and
     * assumes the level is valid and in range. Start at 1. Synchronized.
     * 
     * @param level - level to place the stack in.
     * @param dto - data object to insert.
     * 
     * @exception ArrayIndexOutOfBoundsException - if the level is invalid.
     */
    private synchronized void setIDLStackFrameByLevel(int level, IDLStackFrame dto)
    {
        // Now that we are here, we assume that common block variables can be categorized.
        dto.categorizeCommonBlockVariables();
    	// Only frames that are inserted as new objects are categorized here. Frames updated in
    	// place go through handleDataUpdate instead.
    	m_frames.set(level-1, dto);
    }
    
	/**
     * Returns the current suspendCount of this thread, which is
     * monotonically increasing count of each time it has suspended.
     * @see IDLThread#incrementSuspendCount()
	 */
	public int getSuspendCount()
	{
		return m_suspendCount;
	}
    
    /**
     * Increments the suspendCount of this thread, so that elements
     * can tell whether a new suspend has occurred.
     * 
     * @see IDLThread#getSuspendCount()
     */
    public void incrementSuspendCount()
    {
        ++m_suspendCount;
    }    
    
	/**
	 * This method is called when suspension occurs for any reason at all,
	 * be it a breakpoint, a step, or other condition which stops IDL.
	 * 
	 * Receives the internal state of the debugging model on
	 * the IDL side and updates the frames and variables with it.
	 * 
	 * @param frames contains the current call stack, which can have
	 * changed between the last suspend and now.
	 * 
	 * @param systemVariables contains system variable values.
	 * 
	 * @param heapVariables contains heap variable values.
	 * 
	 * @see IDLThread#incrementSuspendCount
	 */
	public synchronized void suspendDebugModel(StackFramesDTO frames, SystemVariableDTO systemVariables, HeapVariableDTO heapVariables)
	{
        // Increment the suspend counter
        incrementSuspendCount();
        
        // Update the stack frames
        handleStackFrameChange(frames);
        
        // Update the heap variables
        handleHeapVariableChange(heapVariables);        
        
        // Update the system variables
        handleSystemVariableChange(systemVariables);
                
        // Now that it is officially suspended, set a suspended state depending on activity.
        setSuspendState();
        
        // Send an event governing the classification of the suspend.
        // A run-time error is reported like a breakpoint, even while stepping.
        if (m_bRunTimeErrorOccurred)
        {
            // The flag is cleared here so the next suspend is not also reported as an error.
            m_isStepping = false;
            fireSuspendEvent(DebugEvent.BREAKPOINT);
            m_bRunTimeErrorOccurred = false;
        }
        // A suspend from a breakpoint takes precedence over a simple stepping event.
        else if (m_currentBreakpoint != null)
        {
            m_isStepping = false;
            fireSuspendEvent(DebugEvent.BREAKPOINT); 
        }
        else if (isStepping())
        {
            m_isStepping = false;
            fireSuspendEvent(DebugEvent.STEP_END);
        }
        else
        {
            // A suspend caused by neither a breakpoint, a step nor an error is still reported as
            // the end of a step.
            fireSuspendEvent(DebugEvent.STEP_END);
        }
        
        // A run-to-line breakpoint is only needed until the first suspend,
        // so get rid of it.
        m_debugTarget.purgeRunToLineBreakpoint();
	}
    
    /**
     * Handles the information in the accompanying event to mark which breakpoint
     * was fired, if relevant.
     * <p>
     * This is an asynchronous event, called when the interpreter sends its event notice.
     */
    public synchronized void handleInterpreterStopped(String localFile, String module, int line, int errorStatus)
    {
    	// Try to find a matching breakpoint from the given information.
        m_currentBreakpoint = IDLBreakpointManager.findByFileLine(m_debugTarget, localFile, line);
        // Any nonzero status counts as a run-time error for the next suspendDebugModel call.
        m_bRunTimeErrorOccurred = (errorStatus != 0);    
    	
        // Update the debug model, but only if no command is currently executing.
        CommandManager cm = getCommandManager();
        // While a command is executing, no update is queued from here.
        if (cm != null && !cm.isExecutingCommand())
    	{
    		getIDLProcess().queueCommand(new UpdateDebugModelCommand());
    	}       
    }
    
    /**
     * Upon finishing a command, do nothing.
     */
    public void commandFinished()
    {
    }
    
    /**
     * Upon starting a command, go to the RUNNING state, unless a command
     * manager is present and the current command is not updating the debug model.
     * @see DebugEvent#CLIENT_REQUEST
     * @see UpdateDebugModelCommand
     */
    public void commandStarted()
    {        
    	// If we are not executing an updateDebugModel command, short circuit this.
        CommandManager cm = getCommandManager();
        // Without a command manager the check is skipped, and every command start moves the thread
        // to RUNNING.
        if (cm != null && !cm.isCurrentCommandUpdatingDebugModel())
        {
        	return;
        }
        
        setState(RUNNING);
        fireResumeEvent(DebugEvent.CLIENT_REQUEST);
        
        // Always clear the current bkpt when something happens
        m_currentBreakpoint = null;
    }
    
    /**
     * Updates the stored stack frames from the given data. Frames whose level
     * and name match an existing frame update that frame; all others replace
     * the frame at their level.
     * 
     * @param frames - the DTO containing the current call stack.
     */
    private synchronized void handleStackFrameChange(StackFramesDTO frames)
    {
        // Quick update... no change on frames means do nothing.
        if (!frames.hasChanged())
        {
            return;
        }
        
        int dtoTotal = frames.getTotal();
        // The old size is read before setSize, so only levels that existed before can be reused.
        // For example, 3 stored frames and a total of 2 drops the third frame. A total of 4 leaves
        // a null slot at level 4 until the loop fills it.
        int framesTotal = m_frames.size();
        
        m_frames.setSize(dtoTotal);
        
        // Nothing more to do if there are no stack frames.
        if (dtoTotal == 0)
        {
            // A total of 0 leaves the vector empty, which is the state isDebugging reads as not
            // debugging.
            return;
        }
        
        Iterator<IDLStackFrame> iter = frames.iterator();
        
        while (iter.hasNext())
        {
            IDLStackFrame dto = (IDLStackFrame) iter.next();
            
            int level = dto.getLevel();
            String name = dto.getName();

            IDLStackFrame oldFrame = null;
            
            // Levels beyond the old size have no earlier frame to reuse.
            if (level <= framesTotal)
            {
                oldFrame = getIDLStackFrameByLevel(level);
            }
            
            // If the old frame doesn't match entirely, set it to null so that the new object is used.
            if (oldFrame != null)
            {
                String oldFrameName = oldFrame.getName();
                
                // Names are compared ignoring case. A different name at the same level means a
                // different routine, so its frame is replaced.
                if (!oldFrameName.equalsIgnoreCase(name))
                {
	                oldFrame = null;
                }
            }
            
            if (oldFrame == null)
			{
				setIDLStackFrameByLevel(level, dto);
			}
			else
			{
				// The existing frame object is kept and updated in place instead of being swapped
				// for the new one.
				oldFrame.handleDataUpdate(dto);
			}
            
        }
    }
    
	/**
	 * Passes the given system variable information to the debug target and
	 * to every stack frame of this thread.
	 * @param dto - the DTO containing system variable information.
	 */
    
    private synchronized void handleSystemVariableChange(SystemVariableDTO dto)
    {
        m_debugTarget.handleSystemVariableChange(dto);
        
        // update level specific system variables
        for(int i = 0; i < m_frames.size(); i++)
        {
            // Each frame receives the same DTO, so level-specific system variables are refreshed
            // per frame.
            IDLStackFrame f = (IDLStackFrame)m_frames.get(i);
            f.handleSystemVariableChange(dto);
        }
        
    }
    
 	/**
	 * Updates the main frame with the heap information given.  This
	 * simply passes those values along to the main stack frame debug element.
	 * @param dto - the DTO containing heap variable information.
	 */ 
    private synchronized void handleHeapVariableChange(HeapVariableDTO dto)
    {
        // Heap values go only to the main frame. With no frames stored, they are dropped.
        IDLStackFrame mainSF = getMainIDLStackFrame();
        if(mainSF != null)
        {
            mainSF.handleHeapVariableChange(dto);
        }
    }
    
	/**
	 * Delegates to the parent class.
	 */
	public Object getAdapter(Class adapter) 
    {
		Object retVal = null;
		retVal = super.getAdapter(adapter);
		return retVal;
	} 
    
    /**
     * Returns the command manager for this thread, if possible, or null if something is wrong.
     * 
     * @return the command manager attached to the active IDL proxy, or null if not present.
     * 
     * @see IIDLProcessProxy#getCommandManager
     */
    private CommandManager getCommandManager()
    {
        IInterpreterCommands ic = getIDLProcess().getCommandManager();
        CommandManager cm = null;
        // Any other implementation of the interface results in null, which callers treat as having
        // no command manager.
        if (ic instanceof CommandManager)
        { 
            cm = (CommandManager) ic;
        }
        return cm;
        
    }
    
    /**
     * Returns a string representation of this thread with the state and suspend count provided.
     */
    public String toString()
    {
        // This is shown when the state is none of the three constants.
        String state = "BAD STATE"; //$NON-NLS-1$
        
        switch (m_state)
        {
            case IDLE     : state = "IDLE"; break; //$NON-NLS-1$
            case RUNNING  : state = "RUNNING"; break; //$NON-NLS-1$
            case SUSPENDED: state = "SUSPENDED"; break; //$NON-NLS-1$
        }
        
        return "IDLThread: state = " + state + "; suspendCount = " + m_suspendCount; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
