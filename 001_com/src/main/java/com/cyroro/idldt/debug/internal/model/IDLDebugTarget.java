package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.interp.IInterpreterDebugListener;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.core.utils.WorkspaceUtilities;
import com.cyroro.idldt.debug.model.IIDLBreakpoint;
import com.cyroro.idldt.debug.model.IIDLDebugTargetListener;
import com.cyroro.jdml.DebugInfoDTO;
import com.cyroro.jdml.HeapVariableDTO;
import com.cyroro.jdml.StackFramesDTO;
import com.cyroro.jdml.SystemVariableDTO;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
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
 * Primary class handling interactions between the debug {@link IDLThread thread} and the core
 * plugin for Model events and client requests.
 * 
 * Maps all breakpoints to {@link IInterpreterDebugListener debug events} received from the core,
 * and notifies registered {@link IIDLDebugTargetListener targetListeners} of subsequent changes to
 * target state.
 * 
 * @see IIDLDebugTargetListener IIDLDebugTargetListener
 * @see IDebugTarget IDebugTarget
 * @see IInterpreterDebugListener IInterpreterDebugListener
 * @see IBreakpointManagerListener IBreakpointManagerListener
 */
public class IDLDebugTarget extends IDLDebugElement implements IDebugTarget, IInterpreterDebugListener,
        IBreakpointManagerListener
{

    private IIDLProcessProxy              m_idlProcess;
    private String                        m_name;
    private ILaunch                       m_launch;
    private IDLThread                     m_thread;
    /**
     * Always a one-element array holding m_thread; getThreads returns this same array rather than
     * a copy.
     */
    private IDLThread[]                   m_threads;
    private boolean                       m_supportTerminate;
    private boolean                       m_supportDisconnect;
    private IIDLBreakpoint                m_runToLineBreakpoint;
    // system variables keyed by name, so that known entries are updated in place
    // rather than replaced when new system variable information arrives
    private Map<String, IDLVariable>      m_sysVars             = new TreeMap<String, IDLVariable>();

    /**
     * Duplicates and nulls are kept out by addIDLDebugTargetListener, and listeners are notified
     * in the order they were added.
     */
    private final AbstractList<IIDLDebugTargetListener> m_debugListeners =
                                                                         new java.util.Vector<IIDLDebugTargetListener>(
                                                                                 1);


    public IDLDebugTarget(ILaunch launch, IIDLProcessProxy idl)
    {
        super(null);
        // The superclass is given null, so the target is set afterwards to this object; it is its
        // own debug target.
        setDebugTarget(this);
        m_idlProcess = idl;
        m_launch = launch;
        m_supportTerminate = true;
        m_supportDisconnect = false;
        m_runToLineBreakpoint = null;
        m_idlProcess.addInterpreterDebugListener(this);
        m_thread = new IDLThread(this);
        m_threads = new IDLThread[1];
        m_threads[0] = m_thread;
        setName(Messages.IDLStackFrame_DebugTarget);
        // The target is added to the launch and its creation event is fired before the thread's.
        // Breakpoint listeners are registered only after that.
        initialize();
        IBreakpointManager breakpointManager = getBreakpointManager();
        breakpointManager.addBreakpointListener(this);
        breakpointManager.addBreakpointManagerListener(this);
    }

    protected synchronized void initialize()
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget::initialize"); //$NON-NLS-1$
        // The event-logging listener is added only when model tracing is on.
        if (Tracer.TRACE_DEBUG_MODEL2)
        {
            initDebugEventsLogging();
        }
        getLaunch().addDebugTarget(this);
        fireCreationEvent();
        m_thread.fireCreationEvent();

    }

    /**
     * Print debug events to the tracer
     */
    private void initDebugEventsLogging()
    {        
        DebugPlugin.getDefault().addDebugEventListener(new IDebugEventSetListener()
        {
            public void handleDebugEvents(DebugEvent[] events)
            {
                for(int i=0;i< events.length;i++)
                {
                    Tracer.trace(true, "*****    " + events[i]); //$NON-NLS-1$
                }                   
            }
        });
        
    }

    /**
     * @return global breakpoint manager.
     */
    private IBreakpointManager getBreakpointManager()
    {
        return IDLBreakpointManager.getBreakpointManager();
    }

    /**
     * Pushes every breakpoint already known to the breakpoint manager to the interpreter once it
     * has started.
     */
    public void postStartup()
    {
        installBreakpoints();
    }

    /**
     * Interpreter issues reset. Reestablish breakpoints in the current user configuration.
     */
    public void performReset()
    {
        installBreakpoints();
    }

    /**
     * Install breakpoints that are already registered with the breakpoint manager.
     */
    private void installBreakpoints()
    {
        // Each breakpoint goes through breakpointAdded, so one that is disabled, or one held while
        // the manager is disabled, is installed and then disabled.
        IBreakpoint[] bkpts = getBreakpointManager().getBreakpoints("idl.debugModel"); //$NON-NLS-1$
        for (int i = 0; i < bkpts.length; i++)
        {
            breakpointAdded(bkpts[i]);
        }
    }

    /*
     * @see IDebugTarget#getProcess()
     */
    public IProcess getProcess()
    {
        // This target has no IProcess; callers must accept null.
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:getProcess returns null"); //$NON-NLS-1$
        return null;
    }

    /*
     * @see IDebugTarget#getName()
     */
    public String getName() throws DebugException
    {
        return m_name;
    }

    public IThread[] getThreads()
    {
        return m_threads;
    }

    public ILaunch getLaunch()
    {
        return m_launch;
    }

    /*
     * @see IDebugTarget#hasThreads()
     */
    public boolean hasThreads()
    {
        return true;
    }

    /*
     * @see IDebugTarget#supportsBreakpoint(IBreakpoint)
     */
    public boolean supportsBreakpoint(IBreakpoint breakpoint)
    {
        return (breakpoint instanceof IIDLBreakpoint);
    }

    /*
     * @see ITerminate#canTerminate()
     */
    public boolean canTerminate()
    {
        // Both the local flag and the thread must allow termination.
        if (m_supportTerminate && getThread().canTerminate())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /*
     * @see ITerminate#isTerminated()
     */
    public boolean isTerminated()
    {
        return getThread().isTerminated();
    }

    /*
     * @see ITerminate#terminate()
     */
    public void terminate() throws DebugException
    {
        getThread().terminate();
    }

    /*
     * @see ISuspend#canResume()
     */
    public boolean canResume()
    {
        return getThread().canResume();
    }

    /*
     * @see ISuspend#canSuspend()
     */
    public boolean canSuspend()
    {
        return getThread().canSuspend();
    }

    /*
     * @see ISuspend#isSuspended()
     */
    public boolean isSuspended()
    {
        return getThread().isSuspended();
    }

    /*
     * @see ISuspend#resume()
     */
    public void resume() throws DebugException
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:resume"); //$NON-NLS-1$
        getThread().resume();
    }

    /*
     * @see ISuspend#suspend()
     */
    public void suspend() throws DebugException
    {
        getThread().suspend();
    }

    /*
     * @see IDisconnect#canDisconnect()
     */
    public boolean canDisconnect()
    {
        return m_supportDisconnect;
    }

    /*
     * @see IDisconnect#disconnect()
     */
    public void disconnect() throws DebugException
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:disconnect (NOT SUPPORTED)"); //$NON-NLS-1$
    }

    /*
     * @see IDisconnect#isDisconnected()
     */
    public boolean isDisconnected()
    {
        return false;
    }

    /*
     * @see IMemoryBlockRetrieval#supportsStorageRetrieval()
     */
    public boolean supportsStorageRetrieval()
    {
        return false;
    }

    /*
     * @see IMemoryBlockRetrieval#getMemoryBlock(long, long)
     */
    public IMemoryBlock getMemoryBlock(long startAddress, long length)
    {
        return null;
    }

    /*
     * @see IBreakpointListener#breakpointAdded(IBreakpoint)
     */
    public void breakpointAdded(IBreakpoint breakpoint)
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:breakpointAdded(" + breakpoint + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        if (supportsBreakpoint(breakpoint))
        {
            IIDLBreakpoint idlBreakpoint = (IIDLBreakpoint) breakpoint;
            boolean isRunToLine = idlBreakpoint.isRunToLine();

            // Breakpoints created or changed by IDL already exist in the interpreter, so they are
            // not sent back to it.
            if (!idlBreakpoint.wasChangedByIDL())
            {
                idlBreakpoint.installBreakpoint(this);
            }

            try
            {
                IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();
                // A breakpoint is disabled in the interpreter if either it or the manager is
                // disabled. A run-to-line breakpoint is left active regardless.
                if (!(idlBreakpoint.isEnabled() && bpm.isEnabled()))
                {
                    if (!isRunToLine)
                    {
                        idlBreakpoint.disableBreakpoint(this);
                    }
                }
            }
            catch (CoreException e)
            {
                e.printStackTrace();
            }

            if (isRunToLine)
            {
                // Only the most recent run-to-line breakpoint is tracked; a later one replaces
                // this reference.
                m_runToLineBreakpoint = idlBreakpoint;
            }
        }
    }

    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:breakpointRemoved(" + breakpoint + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        if (supportsBreakpoint(breakpoint))
        {
            IIDLBreakpoint idlBreakpoint = (IIDLBreakpoint) breakpoint;
            // Removal is not forwarded for IDL-originated changes or for run-to-line breakpoints.
            // purgeRunToLineBreakpoint handles the interpreter side of the latter.
            if (!(idlBreakpoint.wasChangedByIDL() || idlBreakpoint.isRunToLine()))
            {
                idlBreakpoint.removeBreakpoint(this);
            }
        }
    }

    /*
     * @see IBreakpointListener#breakpointChanged(IBreakpoint, IMarkerDelta)
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=NYI IDLDebugTarget:breakpointChanged(" + breakpoint + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        if (supportsBreakpoint(breakpoint))
        {
            IIDLBreakpoint idlBreakpoint = (IIDLBreakpoint) breakpoint;

            // The IDL flag absorbs exactly one change notification: it is cleared here and the
            // change is not forwarded.
            if (idlBreakpoint.wasChangedByIDL())
            {
                idlBreakpoint.setChangedByIDL(false);
                return; // Changes made by IDL should only change attributes and not trigger
                        // breakpoint layout
            }

            try
            {
                // The old line comes from the delta and the new line from the marker; -1 means the
                // attribute is absent.
                int old_line = delta.getAttribute(IMarker.LINE_NUMBER, -1);
                int new_line = delta.getMarker().getAttribute(IMarker.LINE_NUMBER, -1);

                if (old_line != new_line)
                {
                    // remove the breakpoint at its old line, then move the marker
                    // and install it again at the new line
                    idlBreakpoint.setLine(old_line);
                    // The line is set back first so the interpreter removes the breakpoint where
                    // it actually is. For example, a move from 10 to 12 removes it at 10 and then
                    // installs it at 12.
                    breakpointRemoved(idlBreakpoint, null);
                    idlBreakpoint.setLine(new_line);
                    idlBreakpoint.changeMarkerLineNumber(new_line);
                    idlBreakpoint.setOnRecompile(true);
                    breakpointAdded(breakpoint);
                }
                else
                {
                    // Same line, so only enablement changed: the breakpoint is active only if both
                    // it and the manager are enabled.
                    if (breakpoint.isEnabled() && getBreakpointManager().isEnabled())
                    {
                        idlBreakpoint.enableBreakpoint(this); // update breakpoint control
                    }
                    else
                    {
                        idlBreakpoint.disableBreakpoint(this); // update breakpoint control
                    }
                }
            }
            catch (CoreException e)
            {
                // no attribute changes
            }
        }
    }

    /*
     * @see IBreakpointManagerListener#breakpointManagerEnablementChanged(boolean)
     */
    public void breakpointManagerEnablementChanged(boolean enabled)
    {
        IBreakpoint[] breakpoints = getBreakpointManager().getBreakpoints(getModelIdentifier());
        for (int i = 0; i < breakpoints.length; i++)
        {
            // Relies on every breakpoint under this model identifier being an IIDLBreakpoint; any
            // other type throws ClassCastException.
            IIDLBreakpoint idlBreakpoint = (IIDLBreakpoint) breakpoints[i];

            if (enabled)
            {
                try
                {
                    // a breakpoint disabled on its own stays disabled in the interpreter
                    if (idlBreakpoint.isEnabled())
                    {
                        idlBreakpoint.enableBreakpoint(this); // breakpoint activation
                    }
                }
                catch (CoreException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                idlBreakpoint.disableBreakpoint(this); // breakpoint activation
            }
        }
    }

    /**
     * Change the breakpoint of a line that the IDL interpeter has told us moved from one line number to another.
     * 
     * @param dto
     *            {@link DebugInfoDTO DebugInfoDTO}
     */
    public void breakpointMovedByIDL(DebugInfoDTO dto)
    {
        String file = dto.getFilePath();
        int oldLine = dto.getOldLine();
        int newLine = dto.getNewLine();
        // If no breakpoint exists at the old line, the move is ignored.
        IIDLBreakpoint bp = IDLBreakpointManager.findByFileLine(this, file, oldLine);
        IIDLBreakpoint match;
        if (bp != null)
        {
            // While the IDL flag is set, breakpointChanged and breakpointRemoved do not send the
            // change back to the interpreter.
            if (bp.isRunToLine())
            {
                // move the run-to-line breakpoint silently, without touching its marker
                bp.setChangedByIDL(true);
                bp.setLine(newLine);
                bp.setChangedByIDL(false);
                return;
            }
            // Only one breakpoint is kept per line. If the new line is already taken, the moved
            // one is deleted instead.
            match = IDLBreakpointManager.findByFileLine(file, newLine);
            if (match != null)
            {
                try
                {
                    // a breakpoint already exists at the new line; delete this one
                    bp.setChangedByIDL(true);
                    bp.delete();
                    bp.setChangedByIDL(false);
                }
                catch (CoreException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The marker is moved along with the line; the flag stops the resulting change
                // from being reinstalled.
                bp.setChangedByIDL(true);
                bp.setLine(newLine);
                bp.changeMarkerLineNumber(newLine);
                bp.setChangedByIDL(false);

            }
        }
    }

    /**
     * Enable/disable, break, or delete breakpoint in response to an interpreter notification
     * {@link com.cyroro.jdml.DebugInfoDTO DebugInfoDTO}
     * 
     * @param dto
     */
    public void showBreakpoint(DebugInfoDTO dto)
    {
        // ignore breakpoint clear notifications while the interpreter is executing a reset
        if (dto.isBreakpointBeingCleared() && getIDLProcess().isExecutingReset())
        {
            // accept, bitbucket
        }
        else
        {
            // A clear during a reset is dropped; performReset reinstalls the breakpoints
            // afterwards.
            String file = dto.getFilePath();
            int line = dto.getLine();
            // The lookup is by file and line only. An enable notice with no match means the
            // breakpoint was set outside the IDE and must be created here.
            IIDLBreakpoint bp = IDLBreakpointManager.findByFileLine(file, line);
            IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();

            if (dto.isBreakpointBeingEnabled())
            {
                try
                {
                    if (bp == null)
                    {
                        // for set breakpoints (via command line), we need
                        // to check for the possibility of the breakpoint being
                        // OUTSIDE the workspace
                        IFile resource = WorkspaceUtilities.getWorkspaceFileByOSPath(file);
                        // A file that is not in the workspace gets an external breakpoint anchored
                        // on its OS path instead of a workspace resource.
                        if (resource == null)
                        {
                            IPath path = new Path(file);
                            bp = new IDLExternalLineBreakpoint(path, line, 0);
                        }
                        else
                        {
                            bp = new IDLLineBreakpoint(resource, line, 0);
                        }
                        // copy the breakpoint settings reported by the interpreter
                        bp.setBreakCondition(dto.getBreakCondition());
                        bp.setBreakOnce(dto.getBreakOnce());
                        bp.setBreakAfter(dto.getBreakAfter());
                        bp.setOnRecompile(dto.getOnRecompile());

                        // register the breakpoint with the breakpoint manager
                        bp.setChangedByIDL(true); // enables prevention of
                                                  // notification to core
                        bpm.addBreakpoint(bp);
                        // set the global flag such that IDL
                        // configuration state can be ignored
                        // from other signaling causes from the
                        // breakpoint manager
                        bp.setChangedByIDL(true);
                        // The flag is left set here, so the next breakpointChanged call for this
                        // breakpoint clears it and returns early.
                        if (!bpm.isEnabled())
                        {
                            // The manager is disabled, so the interpreter's copy is disabled even
                            // though the marker stays enabled.
                            bp.disableBreakpoint(this);
                        }
                    }
                    else
                    {
                        // The flag is not set, so the resulting breakpointChanged syncs enablement
                        // back through enableBreakpoint or disableBreakpoint.
                        bp.setEnabled(true);
                        if (!bpm.isEnabled())
                        {
                            bp.disableBreakpoint(this);
                        }
                    }
                }
                catch (CoreException e)
                {
                    // связывание или отключение потерпело неудачу
                    e.printStackTrace();
                }
            }
            else if (dto.isBreakpointBeingDisabled())
            {
                try
                {
                    if (bp != null)
                    {
                        // The marker is changed only while the manager is enabled. Disabling the
                        // manager disables every breakpoint in the interpreter, and those echoes
                        // must not turn each marker off.
                        if (bpm.isEnabled())
                        {
                            bp.setEnabled(false);
                        }
                    }
                }
                catch (CoreException e1)
                {
                    e1.printStackTrace();
                }
            }
            else if (dto.isBreakpointBeingCleared())
            {
                if (bp != null)
                {
                    try
                    {
                        // The flag makes breakpointRemoved skip sending a removal the interpreter
                        // itself reported; passing true also deletes the marker.
                        bp.setChangedByIDL(true);
                        bpm.removeBreakpoint(bp, true);
                        bp.setChangedByIDL(false);
                    }
                    catch (CoreException e)
                    {
                        // отмена связывания потерпела неудачу
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public int getSuspendCount()
    {
        return getThread().getSuspendCount();
    }

    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public IIDLProcessProxy getIDLProcess()
    {
        return m_idlProcess;
    }

    public IDLThread getThread()
    {
        return m_thread;
    }

    /**
     * Interface to search for variables in the system variable namespace. Variables of the form
     * such as "!STATE.HISTORY" are supported.
     * 
     * @param varName
     * @return {@link IDLVariable IDLVariable}
     */
    public IVariable getSystemVariable(String varName)
    {
        IDLVariable var = null;
        try
        {
            // For example, "!STATE.HISTORY" splits into "!STATE" and "HISTORY". The first part is
            // looked up in the main stack frame and each later part as a child of the previous
            // one.
            String[] parts = varName.split("\\.");//$NON-NLS-1$
            try
            {
                var = getThread().getMainIDLStackFrame().getIDLVariable(parts[0]);
            }
            catch (Throwable t)
            {
                return null;
            }
            // A missing intermediate variable makes the next lookup throw, which the outer catch
            // turns into null; a null name does the same.
            for (int i = 1; i < parts.length; i++)
            {
                var = var.getIDLVariable(parts[i]);
            }
        }
        catch (Exception e)
        {
            var = null;
            return null;
        }
        return var;
    }

    /**
     * Interface to search for a named variable in a named stackframe. Variables of the form
     * "myStruct.child.charValue" .
     * 
     * @param frameName
     * @param varName
     * @return matching {@link IDLVariable IDLVariable}
     */
    public IDLVariable getIDLVariable(String frameName, String varName)
    {
        try
        {
            // Returns null for an unknown frame name or for any failure during lookup.
            IDLStackFrame frame = getThread().getIDLStackFrame(frameName);
            if (frame == null)
            {
                return null;
            }
            IDLVariable var = frame.getIDLVariable(varName);
            return var;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Interface to retrive a list of all main scope variables from the IDLStackScope body in the current (top) stackframe.
     * @return a list of {@link IDLVariable IDLVariable} elements
     */
    public List<IDLVariable> getIDLScopeVariables()
    {
        ArrayList<IDLVariable> vars = new ArrayList<IDLVariable>();
        IDLVariable varArray[];
        // With no top frame the result is an empty list, never null.
        IDLStackFrame frame = getThread().getTopIDLStackFrame();
        if(frame != null)
        {
            varArray = frame.getIDLVariables();
            for(int i=0;i<varArray.length;i++)
            {
                //prevent loading placeholder
                if(!varArray[i].isSpecialPlaceholder())
                {
                    vars.add(varArray[i]);
                }
            }
            return vars;
        }
        return vars;
    }
    
    /**
     * Removes the temporary breakpoint used for Run To Line execution; also, destroy the proxy
     * placeholder breakpoint
     */
    public void purgeRunToLineBreakpoint()
    {
        if (m_runToLineBreakpoint != null)
        {
            try
            {
                String file = m_runToLineBreakpoint.getFilePath();
                int line = m_runToLineBreakpoint.getLine();

                // If a user breakpoint shares the run-to-line location, it is reinstalled from its
                // own settings instead of being removed from the interpreter.
                IIDLBreakpoint original = IDLBreakpointManager.findByFileLine(file, line);
                if (original != null)
                {
                    // a user breakpoint shares this line; reinstall it
                    // from its marker state
                    original.installBreakpoint(this);
                }
                else
                {
                    // no user breakpoint at this line; remove the temporary one
                    m_runToLineBreakpoint.removeBreakpoint(this);
                }
                // Deleting triggers breakpointRemoved, which skips run-to-line breakpoints. On
                // CoreException the reference is kept, so a later call retries.
                m_runToLineBreakpoint.delete();
                m_runToLineBreakpoint = null;

            }

            catch (CoreException e)
            {
                e.printStackTrace();
            }
        }

    }

    public IIDLBreakpoint getRunToLineBreakpoint()
    {
        return m_runToLineBreakpoint;
    }

    public void handleInterpreterStopped(String osFilepath, String moduleName, int lineNumber, int state)
    {
        m_thread.handleInterpreterStopped(osFilepath, moduleName, lineNumber, state);
    }

    /**
     * Synchronized on the same monitor as initialize.
     */
    public synchronized void suspendDebugModel(StackFramesDTO frames, SystemVariableDTO sysVars, HeapVariableDTO heapVars)
    {
        m_thread.suspendDebugModel(frames, sysVars, heapVars);
    }

    /**
     * Forwards command completion to the thread.
     */
    public void commandFinished()
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLDebugTarget:commandFinished"); //$NON-NLS-1$
        m_thread.commandFinished();
    }

    /**
     * Forwards command start to the thread.
     */
    public void commandStarted()
    {
        m_thread.commandStarted();
    }

    /**
     * Add an IDLDebugTargetListener to the list of listeners to notify when debug events are
     * targetResumed and targetSuspend.
     * 
     * @param l
     */
    public void addIDLDebugTargetListener(IIDLDebugTargetListener l)
    {
        // Null and duplicate listeners are ignored.
        if (l != null && !m_debugListeners.contains(l))
        {
            m_debugListeners.add(l);
        }
    }

    /**
     * Remove an IDLDebugTargetListener from the list of listeners to notify.
     * 
     * @param l
     */
    public void removeIDLDebugTargetListener(IIDLDebugTargetListener l)
    {
        if (l != null)
        {
            m_debugListeners.remove(l);
        }
    }

    /**
     * Notify listeners that the debug target has resumed execution.
     */
    protected void notifyOfResume()
    {
        IIDLDebugTargetListener listener = null;
        // The size is read once before notifying, and listeners are called in the order they were
        // registered.
        int n = m_debugListeners.size();
        for (int i = 0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetResumed();
        }
    }

    /**
     * Notify listeners that the debug target has been suspended.
     */
    protected void notifyOfSuspend()
    {
        IIDLDebugTargetListener listener = null;
        int n = m_debugListeners.size();
        for (int i = 0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetSuspended();
        }
    }

    /**
     * Notify listeners that the debug target has terminated.
     */
    protected void notifyOfTerminate()
    {
        IIDLDebugTargetListener listener = null;
        int n = m_debugListeners.size();
        for (int i = 0; i < n; i++)
        {
            listener = m_debugListeners.get(i);
            listener.targetTerminated();
        }
    }

    /**
     * Add new system variables and update existing ones from the incoming data; elements that
     * fail to update are skipped.
     * 
     * @param dto
     *            {@link SystemVariableDTO SystemVariableDTO}
     */
    public void handleSystemVariableChange(SystemVariableDTO dto)
    {   
        IDLVariable newVars[] = dto.getIDLVariables();
        for (int i = 0; i < newVars.length; i++)
        {
            try
            {
                // limitation - this collection is treated as a list of new or replaced elements,
                // not a replace list. if variables are subtracted they will not be removed from
                // this list
                // manually
                String name = newVars[i].getName();
                // The first instance seen for a name is kept and updated in place, so references
                // to it stay valid across updates.
                IDLVariable var = (IDLVariable) m_sysVars.get(name);
                if (var == null)
                {
                    m_sysVars.put(name, newVars[i]);
                }
                else
                {
                    IDLVariable newVar = (IDLVariable) newVars[i];
                    var.handleVariableChanged(newVar);
                }
            }
            catch (Exception e)
            {
                // no variable change (cannot clear with this approach - ?)
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns all {@link IDLVariable IDLVariable} elements and nested {@link IDLVariable
     * IDLVariable} in the m_sysVars list
     * 
     * @return list of {@link IDLVariable IDLVariable}
     */
    public IDLVariable[] getSystemVariables()
    {
        // Returns the top-level entries of m_sysVars in ascending name order, as kept by the
        // TreeMap.
        return (IDLVariable[]) m_sysVars.values().toArray(new IDLVariable[m_sysVars.size()]);
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        Object retVal = null;
      
        // Only adds tracing; the result is whatever the superclass returns.
        retVal = super.getAdapter(adapter);
        
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL_ADAPTERS, "=IDLDebugTarget:getAdapter(" + adapter + ")" + " --> returns " + retVal);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        return retVal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "IDLDebugTarget"; //$NON-NLS-1$
    }
}
