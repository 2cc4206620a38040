package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.DebugInfoDTO;
import com.cyroro.jdml.ips.HeapVariableDTO;
import com.cyroro.jdml.ips.StackFramesDTO;
import com.cyroro.jdml.ips.SystemVariableDTO;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * IDL debug target.
 */
public class IDLDebugTarget extends IDLDebugElement implements IDebugTarget, 
    IInterpreterDebugListener, IBreakpointManagerListener
{
    
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------
    
    /**
     * Target name.
     */
    private String m_name;
    
    /**
     * Launch object.
     */
    private ILaunch m_launch;
    
    /**
     * This debug target's thread.
     */
    private IDLThread m_thread;
    
    /**
     * This debug target's threads list. 
     */
    private IDLThread []m_threads;
    
    /**
     * Indicate whether terminate operation is supported or not.
     */
    private boolean m_supportTerminate;
    
    /**
     * Indicate whether disconnect operation is supported or not.
     */
    private boolean m_supportDisconnect;
    
    
    /**
     * Breakpoint to support "Run to line" operations.
     */
    private IIDLBreakpoint m_runToLineBreakpoint;

    /**
     * Map of system variables.
     */
    private Map<String, IDLVariable> m_sysVars = new TreeMap<String, IDLVariable>();

    
    
    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Creates a new debug target for the specified launch.
     * 
     * @param launch The IDL Launch associated with this debug target.
     */
    public IDLDebugTarget(final ILaunch launch)
    {
        // The target is its own debug target, but this cannot be passed to the super constructor,
        // so it goes in as null and is set right after.
        super(null);      
        
        this.setDebugTarget(this);
        m_launch                = launch;
        m_supportTerminate      = true;
        m_supportDisconnect     = false; // TODO Check this
        m_runToLineBreakpoint  = null;
        // The thread must exist before initialize(), which fires the thread's creation event.
        m_thread                = new IDLThread(this);
        // The thread list is always exactly this one thread, the same object getThread() returns.
        m_threads               = new IDLThread[1];
        m_threads[0]            = m_thread;
        this.setName(Messages.IDLStackFrame_DebugTarget);
        
        // Breakpoint listeners are registered only after the creation events have fired and the
        // target has been added to the launch.
        initialize();
        
        // Register as a listener to breakpoint events
        final IBreakpointManager breakpointManager = getBreakpointManager();
        breakpointManager.addBreakpointListener(this);
        breakpointManager.addBreakpointManagerListener(this);
    }
    
    

    //--------------------------------------------------------------------------
    // Protected methods
    //--------------------------------------------------------------------------
    
    
    /**
     * Complete initialization and notify launch and others.
     */
    protected void initialize()
    {
        Tracer.trace (Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget::initialize");
        
        // The logging listener is added only when this trace flag is on, and nothing here ever
        // removes it.
        if (Tracer.TRACE_DEBUG_MODEL2)
            initDebugEventsLogging();
        
        getLaunch().addDebugTarget(this);
        fireCreationEvent();
        m_thread.fireCreationEvent();
    }
    
    
    /**
     * For logging and debugging debug events.
     */
    private void initDebugEventsLogging()
    {
        DebugPlugin.getDefault().addDebugEventListener(
            new IDebugEventSetListener()
            {
                public void handleDebugEvents (DebugEvent[] events)
                {
                    for (int i=0; i < events.length; i++)
                    {
                        Tracer.trace (true, "*****    " + events[i]);
                    }
                }
            }
        );
    }
    
    
    
    /**
     * Returns this debug target's breakpoint manager.
     * @return The breakpoint manager.
     */
    private IBreakpointManager getBreakpointManager()
    {
        // Every target shares the breakpoint manager that IDLBreakpointManager hands out.
        return IDLBreakpointManager.getBreakpointManager();
    }

    
    
    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------
    
    /**
     * Installs or removes all IDL breakpoints that are currently defined in 
     * this target.
     */
    public void postStartup()
    {
        installBreakpoints();
    }



    /**
     * Resets the debug target model.
     */
    public void performReset()
    {
        // A reset replays every defined breakpoint into IDL, the same way startup does.
        installBreakpoints();
    }



    /**
     * Installs all currently defined IDL breakpoints in IDL.
     */
    private void installBreakpoints()
    {
        // Install debug target breakpoints
        final IBreakpoint[] bkpts 
            = getBreakpointManager().getBreakpoints("idl.debugModel");
        // Each breakpoint goes through breakpointAdded, so its enabled state and the manager's
        // enabled state decide whether it ends up disabled in IDL. Only breakpoints of the
        // "idl.debugModel" model are replayed.
        for (int i = 0; i < bkpts.length; i++)
        {
            breakpointAdded (bkpts[i]);
        }
    }

    
    

    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.IDebugTarget#getProcess()
     */
    public IProcess getProcess()
    {
        Tracer.trace (Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:getProcess returns null");
        // No IProcess is ever associated with this target, so callers must handle a null process.
        return null;
    }    
        

    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.IDebugTarget#getName()
     */
    public String getName()
    throws DebugException
    {        
        return m_name;
    }

    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
     */
    public IThread[] getThreads()
    {
        return m_threads;
    }

    

    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.IDebugTarget#getLaunch()
     */
    public ILaunch getLaunch()
    {
        return m_launch;
    }    
    

    
    

    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
     */
    public boolean hasThreads()
    {
        // TODO Should return true if there are threads available for this target, 
        // always returning true for now, IDL always seems to have one thread (the 
        // main thread)
        return true;
    }

    
    
    /**
     * Answer whether this is our kind of breakpoint.
     * Note. We will be called whether OUR breakpoint id registered for (via the 'breakpointManager)
     *       OR NOT.
     */
    public boolean supportsBreakpoint(IBreakpoint breakpoint)
    {
        return breakpoint instanceof IIDLBreakpoint;
    }


    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
     */
    public boolean canTerminate()
    {        
        // Terminate needs both this target's flag and the thread's own answer.
        return m_supportTerminate  && getThread().canTerminate();
    }

    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
     */
    public boolean isTerminated()
    {
        // The target has only one thread , so this method returns the same value
        // as IThread.isTerminated() 
        
        return getThread().isTerminated();
    }

    
    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ITerminate#terminate()
     */
    public void terminate()
    throws DebugException
    {
        // In IDL, terminate the associated thread terminates the target and
        // vice-versa, so we just need to call the thread's terminate()
        
        getThread().terminate();
    }

    
    

    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
     */
    public boolean canResume()
    {
        // Invoke the default impl in the thread
        
        // If process is at an active breakpoint, "Resume" isn't available, OTOH, the "Run to line" is!!
        return getThread().canResume();
    }

    
    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
     */
    public boolean canSuspend()
    { 
        // Invoke the default impl in the thread
        
        // If process is at an active breakpoint, "Suspend" isn't available!
        return getThread().canSuspend();
    }

    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
     */
    public boolean isSuspended()
    {
        // Invoke the default impl in the thread
        
        return getThread().isSuspended();
    }

    
    
    
    
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.core.model.ISuspendResume#resume()
     */
    public void resume()
    throws DebugException
    {
        // Invoke the default impl in the thread
        
        Tracer.trace (Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:resume");
        
        getThread().resume();
    }
    
    
    
    

   /*
    *  (non-Javadoc)
    * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
    */
    public void suspend()
    throws DebugException
    {
        // Invoke the default impl in the thread
        
        getThread().suspend();
    }

   
    
    
    
    
    // All these methods belong to IDisconnect.
    // Not yet supported.


    /* 
     * IDisconnect.canDisconnect
     */
    public boolean canDisconnect()
    {
        // This is false from construction onward, and disconnect() only traces.
        return m_supportDisconnect;
    }

    
    
    /*
     * IDisconnect.disconnect()
     */
    public void disconnect()
    throws DebugException
    {
        // TODO Disconnect from debugged process
        
        Tracer.trace (Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:disconnect (NOT SUPPORTED)");
    }

    
    
    
    /*
     * IDisconnect.isDisconnected()
     */
    public boolean isDisconnected()
    {
        // Disconnect is not supported, so this object is never 
        // in disconnected state.
        
        return false;
    }

    
    
    
    
    
    // These methods belong to IMemoryBlockRetrieval; storage retrieval is not supported.

    
    /**
     * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#supportsStorageRetrieval()
     */
     public boolean supportsStorageRetrieval()
     {
         return false;
     }
     
    
     /**
     * IMemoryRetrieval.getMemoryBlock()
     */
     public IMemoryBlock getMemoryBlock(
        @SuppressWarnings("unused") long startAddress, 
        @SuppressWarnings("unused") long length)
     {
         return null;
     }

   
     
     
     // Simple IBreakpointListener implementation methods 
     // (the basics for creating a consistent model.
     
     /** 
      * Counters of marker removals and marker moves to ignore because IDL itself
      * caused them (for example when a file recompiles and a breakpoint slides to
      * another line). Each ignored event decrements its counter.
      */
     volatile int m_ignoreRemove = 0;
     /**
      * Both counters are checked before any other test in their handlers, so each one skips the
      * next matching event, whatever breakpoint it concerns.
      */
     volatile int m_ignoreMove   = 0;
     
     
     
     
     /*
     * IBreakpointListener::breakpointAdded
     */
    public void breakpointAdded(IBreakpoint breakpoint)
    {
        // Breakpoints of other models reach this listener too, and they are ignored.
        if(!supportsBreakpoint(breakpoint))
            return;
        
        final IIDLBreakpoint bp = (IIDLBreakpoint) breakpoint;
        
        // Remember this breakpoint is a run-to-line bkpt, as installBreakpoint()
        // makes IIDLBreakpoint.isRunToLine() to answer false.
        final boolean isRunToLine = bp.isRunToLine();
        
        // The breakpoint is installed in IDL even when disabled, and then disabled there, so IDL
        // still holds it in a disabled state.
        bp.installBreakpoint(this);
        try
        {
            final IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();
            // A CoreException from either enablement query is printed. The breakpoint stays
            // installed, and a run-to-line breakpoint is still recorded below.
            if (!bp.isEnabled() || !bpm.isEnabled())
            {
                // Skip disabled breakpoints  or disabled debugger.
                // But skip this check if it's a run-to-line breakpoint we just
                // installed!!
                if (!isRunToLine)
                    bp.disableBreakpoint(this);
            }
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }
        
        // The flag captured before installBreakpoint() is used here, because install clears it.
        if (isRunToLine)
            m_runToLineBreakpoint = bp;
    }

    
    
    /**
     * IBreakpointListener::breakpointRemoved
     */
    public void breakpointRemoved(IBreakpoint bp, IMarkerDelta delta)
    {
        // The counter is consumed before the type check, so any removal event can use it up.
        if (m_ignoreRemove > 0)
        {
            m_ignoreRemove--;
            return;
        }
        
        if(!supportsBreakpoint(bp))
            return;

        //
        // Remove the breakpoint from the debug engine.
        //
        ((IIDLBreakpoint) bp).removeBreakpoint(this);
    }

    

    /**
     * IBreakpointListener::breakpointChanged
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
    {
        // Line numbers are 1-based
        
        if(!supportsBreakpoint(breakpoint))
            return;   

        try 
        {
            final IIDLBreakpoint bp = (IIDLBreakpoint) breakpoint;
            // The delta carries the marker line before the change, and the marker itself carries
            // the line after it. A missing attribute yields -1 on either side.
            final int oldLine = delta.getAttribute("lineNumber",-1);
            final int newLine =  delta.getMarker().getAttribute("lineNumber",-1);

            //
            // Install code in IDL if the marker is moved to a different line
            // Modification of other characteristics don't affect the IDL breakpoint
            if (newLine != oldLine)
            {
                // A move that IDL itself caused was counted by breakpointMovedByIDL, and it is
                // dropped here so IDL is not asked to move the breakpoint again.
                if (m_ignoreMove > 0)
                {
                    m_ignoreMove--;
                    return;
                }
                // The old line is restored first so the removal targets the location IDL actually
                // holds, and only then is the new line set for the re-add.
                bp.setLine(oldLine);
                breakpointRemoved (bp, null);
                bp.setLine(newLine);
                bp.changeMarkerLineNumber(newLine);
                bp.setOnRecompile (true);
                breakpointAdded(bp);
            }
            else 
            {
                // Any change other than a line move only needs enablement kept in step. The
                // breakpoint is enabled in IDL only when both it and the manager are enabled.
                if (bp.isEnabled() && IDLBreakpointManager.getBreakpointManager().isEnabled())
                    bp.enableBreakpoint (this);
                else // Breakpoint is disabled or manager is disabled
                    bp.disableBreakpoint (this);
            }
        } 
        catch (CoreException e) 
        {
            e.printStackTrace();  // TODO Handle this exception
        }
    }



    /**
     * IBreakpointManagerListener::breakpointManagerEnablementChanged
     */
    public void breakpointManagerEnablementChanged(boolean enabled)
    {
    }

    
    
    /**
     * Toggle a breakpoint to a different line either 
     * recompile time or ips time commands.
     * 
     * @param dto Contains all necessary break point data
     */
    public void breakpointMovedByIDL(final DebugInfoDTO dto)
    {
        final String file   = dto.getFilePath();
        final int oldLine  = dto.getOldLine();
        final int newLine  = dto.getNewLine();
        
        // If no breakpoint is known at the old line, the move is ignored.
        final IIDLBreakpoint bp = IDLBreakpointManager.findByFileLine(this, file, oldLine);
        
        if (bp != null)
        {
            //
            // This break point is a run-to-line break point, and it was not
            // accepted in the file let's just move the break point and
            // return.  No need to see if it overlaps, coincides, or if
            // there is more than one in file.
            //
            if (bp.isRunToLine())
            {
                // Only the line of a run-to-line breakpoint changes. Its marker is not touched.
                bp.setLine(newLine);
            }
            else // Not a Run-To-Line IIDLBreakpoint. It's a regular breakpoint
            {           
                final IIDLBreakpoint match =
                    IDLBreakpointManager.findByFileLine(file, newLine);
                // When a breakpoint already exists at the target line, the moved one is deleted
                // rather than left as a second breakpoint on that line.
                if (match != null)
                {
                    //
                    // The user has moved one of its own breakpoints to this location
                    // The Problem is that the breakpoint moved could be a coincident breakpoint
                    // or we are at a line where a breakpoint has not been accepted by IDL.  This
                    // could mean overlapping break points as well.  Deleting the breakpoint is the
                    // easiest thing to do but then how do we know if there are any breakpoints
                    // overlapping a given location?
                    //
                    try
                    {
                        // IDL has already dealt with this breakpoint, so the removal event that
                        // delete() fires must not be sent back to it as a removal.
                        m_ignoreRemove++;
                        bp.delete(); // Will cause IDLDebugTarget.breakpointRemoved
                    }
                    catch (CoreException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // The marker update that follows is expected to come back through
                    // breakpointChanged, and this makes that handler skip it.
                    m_ignoreMove++;
                    bp.setLine(newLine);
                    bp.changeMarkerLineNumber(newLine);
                }
            }
        }
    }
    
    
    

    /**
     * Since an IDT IBreakpoint is active across launches and is generated with
     * the assumption that the given files, and lines are no change we need to
     * alert the Break point to its ultimate disposition.
     * 
     * @param dto Data about IDL break point being modified in DE
     */
    public void showBreakpoint(final DebugInfoDTO dto)
    {
        // There is a special case -- if we are resetting all breakpoints, we are bulk clearing, 
        // and we are clearing a 'run to location' breakpoint then don't delete it. This is an artifact
        // from the way we implemented 'run to line' and it is comming from the old interpreter breakpoints/capability.
        // It has to be the case when everything is being cleard that this condtion only is true when we are cleaning up
        // the last run to line breakpoint. 
        if(dto.isBreakpointBeingCleared() && IPS.proxy().isExecutingReset())
            return;
        
        final String file   = dto.getFilePath();
        final int line     = dto.getLine();
        
        // An existing breakpoint is matched by file and line only.
        IIDLBreakpoint bp =
            IDLBreakpointManager.findByFileLine(file, line);
        
        final IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();

        if (dto.isBreakpointBeingEnabled())
        {
            try
            {
                if (bp == null) // If not a known break point
                {
                    //
                    // Build a new break point to be added.
                    //
                    final IPath path = new Path(file);
                    // The offset is always 0 here, whatever the DTO carries.
                    bp = new IDLExternalLineBreakpoint(path, line, 0);      // DTO has offset!!!
                    
                    bp.setBreakCondition (dto.getBreakCondition());
                    bp.setBreakOnce      (dto.getBreakOnce());
                    bp.setBreakAfter     (dto.getBreakAfter());
                    bp.setOnRecompile    (dto.getOnRecompile());
                    
                    // Adding to the manager fires breakpointAdded on this target, which installs
                    // the breakpoint in IDL.
                    bpm.addBreakpoint(bp);
                    
                    // Rather than looking up the byFileLine hashtable and checking for enablement
                    // just let the IBreakpoint protocol remove the IDL break point.
                    if(!bpm.isEnabled())
                        bp.disableBreakpoint(this);
                }
                else
                {
                    // A known breakpoint is only re-enabled, and is then disabled again in IDL if
                    // the manager is off.
                    bp.setEnabled(true);
                    if(!bpm.isEnabled())
                        bp.disableBreakpoint(this);
                }
            }
            catch (CoreException e)
            {
                e.printStackTrace();
            }
        }
        else if(dto.isBreakpointBeingDisabled())
        {
            // DTO being disabled means just a change of state.  If the breakpointmanager is on,
            // then just the IIDLBreakpoint the needs to be changed
            try
            {
                // While the manager is disabled, the breakpoint's own enabled flag is left
                // unchanged.
                if( null != bp)
                    if(bpm.isEnabled())
                        bp.setEnabled(false);
            }
            catch (CoreException e)
            {
                e.printStackTrace();
            }
        }
        else if(dto.isBreakpointBeingCleared())
        {
            if(null != bp)
            {
                try
                {
                    // Passing true also deletes the marker. The resulting breakpointRemoved event
                    // removes the breakpoint from IDL unless a removal is pending in
                    // m_ignoreRemove.
                    bpm.removeBreakpoint(bp, true);
                }
                catch (CoreException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    
    
    
    /*
     * @see org.eclipse.debug.core.model.IDebugElement#getSuspendCount()
     */
    public int getSuspendCount()
    {
        return getThread().getSuspendCount();
    }


    
    /**
     * Set the name of the target.
     * 
     * @param name The name of this target.
     */
    public void setName(final String name)
    {
        m_name = name;
    }
    
    
    

    //--------------------------------------------------------------------------
    // Debug Model Variables Support
    //--------------------------------------------------------------------------        
    
    /**
     * Get this target's thread.
     * @return This target's thread.
     */
    public IDLThread getThread()
    {
        return m_thread;
    }
    
    
    
    /**
     * Returns the first system variable found that matches this name.
     * 
     * @param varName The name of the system variable to get. 
     * @return The variable or null if there is none by this name.
     */
     public IVariable getSystemVariable (final String varName)
     {
         IDLVariable var = null;
         
        try
        {
            // A dotted name walks nested variables. For example, "a.b.c" looks up "a" in the main
            // stack frame, then "b" inside it, then "c" inside that. System variables are looked
            // up in the main frame, not in m_sysVars.
            final String[] parts = varName.split("\\.");
            int i;
            
            try
            {
                // Any failure here, including a missing main frame, makes the result null.
                var = getThread().getMainIDLStackFrame().getIDLVariable(parts[0]);
                i = 1;
            } 
            catch (Throwable e)
            {           
                return null;
            }
            
            for (; i < parts.length; i++)
            {
                // If any step yields null, the next call throws, and the outer catch turns that
                // into a null result.
                var = var.getIDLVariable(parts[i]);
            }       
            
            return var;
        } 
        catch (Exception e)
        {
            var = null;
        }

        return var;
     }
    
    
    
    /**
     * Gets a reference to a user variable.
     * 
     * @param frameName The stack frame name the variable is defined in or 
     * Keyword.
     * @param varName The name of the variable to retrieve.
     * 
     * @return The IDLVariable instance or null if it's not found.
     */
    public IDLVariable getIDLVariable(final String frameName, 
       final String varName)
    {
        try
        {        
            // The result is null both when no frame matches frameName and when the lookup throws.
            final IDLStackFrame frame = getThread().getIDLStackFrame(frameName);
            if(null == frame) 
                return null;
            
            final IDLVariable var 
                = frame.getIDLVariable(varName);
            
            return var;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    
    
    /**
     * Return a list of variable names visible from the current execution scope.
     * 
     * @return A list of variable names.
     */
    public List<IDLVariable> getIDLScopeVariables()
    {
        IDLVariable var;
        final ArrayList<IDLVariable> vars = new ArrayList<IDLVariable>();
        
        // The result is never null. It is an empty list when there is no top frame.
        final IDLStackFrame frame = getThread().getTopIDLStackFrame();
        if (frame != null)
        {
            final IDLVariable[] varArray = frame.getIDLVariables();
            for (int i=0; i < varArray.length; i++)
            {
                var = varArray[i];
                // Null entries and special placeholder variables are left out.
                if (var != null && !var.isSpecialPlaceholder())
                    vars.add (varArray[i]);
            }

            return vars;
        }
        else
        {
            return vars;
        }
    }    
    
    
    
    //--------------------------------------------------------------------------
    // Specific methods to support this VM's management
    //--------------------------------------------------------------------------
    
    /**
     * Clear from memory any runToLineBreakpoint owned by this VM.
     */
    public void purgeRunToLineBreakpoint()
    {
        if (m_runToLineBreakpoint != null)
        {
            try
            {
                // The run to line breakpoint does not seem to be permenant.
                // Once it has been hit it no longer stops. The next
                // run is back to the orginal breakpoint if one exists. 
                // This is different from Interpreter where once the run to
                // line is hit all other breakpoints have been saved and a
                // new set equal to the line is installed and stays installed.
                final String file = m_runToLineBreakpoint.getFilePath();
                final int line  = m_runToLineBreakpoint.getLine();
                // If a user breakpoint sits on the same file and line, it is reinstalled in IDL in
                // place of the run-to-line breakpoint. Otherwise the run-to-line breakpoint is
                // simply removed from IDL.
                final IIDLBreakpoint original = IDLBreakpointManager.findByFileLine(file, line);
                if(null != original)
                    original.installBreakpoint(this); // Re-install the original breakpoint
                else
                    m_runToLineBreakpoint.removeBreakpoint(this);
                
                // This delete() results in a breakpointRemoved event firing.
                m_runToLineBreakpoint.delete();
                
                // If a CoreException occurs earlier, this field keeps its value and the next purge
                // retries.
                m_runToLineBreakpoint = null;
            } 
            catch (CoreException e)
            {
                e.printStackTrace();
            }
        }
    }


    
    /**
     * Returns this VM's run to line breakpoint.
     *  
     * @return This VM's run to line breakpoint. Can be <code>null</code>.
     */
    public IIDLBreakpoint getRunToLineBreakpoint()
    {
        return m_runToLineBreakpoint;
    }
    
    
    
    //--------------------------------------------------------------------------
    // IInterpreterDebugListener Implementations
    //--------------------------------------------------------------------------
            
    /*
     * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener#interpreterStarted()
     */
    @Override
    public void interpreterStarted()
    {  
        // These interpreter callbacks go only to the single thread, which holds the execution
        // state.
        m_thread.interpreterStarted();
    }

    
    /*
     * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener#interpreterStopped(
     *  java.lang.String, java.lang.String, int, int)
     */
    @Override
    public void interpreterStopped (
            final String filename, 
            final String module, 
            final int line, 
            final int err)
    {        
        m_thread.interpreterStopped (filename, module, line, err);
    }

    
    /**
     * @see com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener#suspendDebugModel(
     * StackFramesDTO, SystemVariableDTO, HeapVariableDTO)
     */
    @Override
    public void suspendDebugModel(
        final StackFramesDTO frames, 
        final SystemVariableDTO sysVars,
        final HeapVariableDTO heapVars)
    {
        m_thread.suspendDebugModel (frames, sysVars, heapVars);
    }


    
    //--------------------------------------------------------------------------
    // Debug Target Listener methods
    //--------------------------------------------------------------------------
    
    private final AbstractList<IIDLDebugTargetListener> m_debugListeners 
    = new Vector<IIDLDebugTargetListener>(1);
    
    
    /**
     * Adds a listener for debug model changes to this target.
     * Has no effect if an identical listener is already registered.
     *
     * @param l the listener to be added
     */
    public void addIDLDebugTargetListener (final IIDLDebugTargetListener l)
    {
        // A null listener is ignored, and duplicates are detected with equals().
        if (l != null && !m_debugListeners.contains(l))
            m_debugListeners.add (l);
    }

    
    
    /**
     * Removes a listener for debug model changes from this target.
     * Has no effect if an identical listener was not already registered.
     *
     * @param l the listener to be removed
     */
    public void removeIDLDebugTargetListener (final IIDLDebugTargetListener l)
    {
        if (l != null)
            m_debugListeners.remove(l);
    }
  

    
    /**
     * Notify listeners about 'resume' operations.
     */
    protected void notifyOfResume()
    {
        IIDLDebugTargetListener listener = null;
        
        // Listeners are called in registration order on the caller's thread.
        for (int n=m_debugListeners.size(), i=0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetResumed();
        }
    }

    
    
    /**
     * Notify listeners about 'suspend' operations.
     */
    protected void notifyOfSuspend()
    {
        IIDLDebugTargetListener listener = null;
        
        for (int n=m_debugListeners.size(), i=0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetSuspended();
        }
    }
    
    
    
    
    /**
     * Notify listeners about 'terminate' operations.
     */
    protected void notifyOfTerminate()
    {
        IIDLDebugTargetListener listener = null;
        
        for (int n=m_debugListeners.size(), i=0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetTerminated();
        }
    }

    
    
    /**
     * Handle system variable changes.
     * 
     * @param dto The DTO associated to this event.
     */
    public void handleSystemVariableChange(final SystemVariableDTO dto)
    {
        IDLVariable var;
        final IDLVariable[] newVars = dto.getIDLVariables();
                
        for (int i=0; i < newVars.length; i++)
        {
            try
            {
                final String name = newVars[i].getName();
                // The map keeps the first object seen for each name. Later DTOs update that object
                // in place, so holders of it see the new values.
                var = m_sysVars.get(name);
                if ( var == null)
                {
                    m_sysVars.put(name, newVars[i]);
                }
                else
                {
                    // Variable exists, just update it (may be the value only)
                    
                    final IDLVariable newVar = newVars[i];
                    var.handleVariableChanged (newVar);
                }
            } 
            catch (Exception e)
            { 
                // A failure on one entry is printed and the remaining entries are still processed.
                e.printStackTrace();
            }
        }
    }

    
    
    public IDLVariable[] getSystemVariables()
    {
        // The map is a TreeMap, so the array is ordered by variable name.
        return m_sysVars.values().toArray(new IDLVariable[m_sysVars.size()]);
    }
    

            public void forceDebugModelUpdate()
            {
                m_thread.forceDebugModelUpdate();
            }

            
            
            
    //--------------------------------------------------------------------------
    // IDebugElement::IAdaptable implementation methods
    //--------------------------------------------------------------------------
    
    /*
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter)
    {
        Object retVal = null;
        // The lookup is fully delegated, and the result is only traced.
        retVal = super.getAdapter(adapter);
        Tracer.trace (Tracer.TRACE_DEBUG_MODEL_ADAPTERS, 
            "=IDLDebugTarget:getAdapter(" + adapter + ") --> returns " + retVal);
        return retVal;
    }
    
        
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "IDLDebugTarget";
    }
}
