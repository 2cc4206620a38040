package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IHandlerChangedListener;
import com.cyroro.idldt.core.IIDLOutputListener;
import com.cyroro.idldt.core.IIDLPathListener;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.ResponseManager;
import com.cyroro.idldt.core.internal.dom.DOMFile;
import com.cyroro.idldt.core.internal.interp.commands.UpdateDebugModelCommand;
import com.cyroro.idldt.core.internal.model.CommandHistory;
import com.cyroro.idldt.core.internal.projects.IDLProjectManager;
import com.cyroro.idldt.core.internal.statemgr.InterpreterStateMachine;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.idldt.core.interp.IInterpreterCommands;
import com.cyroro.idldt.core.interp.IInterpreterDebugListener;
import com.cyroro.idldt.core.interp.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.interp.IInterpreterStateTracker;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.debug.internal.model.IDLBreakpointManager;
import com.cyroro.idldt.debug.internal.model.IDLDebugTarget;
import com.cyroro.idldt.debug.model.IIDLBreakpoint;
import com.cyroro.idldt.debug.model.IIDLDebugTargetListener;
import com.cyroro.idldt.launching.IDLLaunchDelegate;
import com.cyroro.jdml.CommandFinishedDTO;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;
import com.cyroro.jdml.IDLVariable;
import com.cyroro.jdml.IErrorInfo;
import com.cyroro.jdml.KeyboardEvent;

import java.io.File;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Represents the proxy to a running IDL interpreter.
 *
 */
public class IDLProcessProxy implements IHandlerChangedListener, IIDLProcessProxy
{
    ////////////////////////////////////////////////////////////////////////////
    // IDL Debug ID:
    private long m_debugID;

    // Member variables:
    boolean bIsExiting = false;

    protected String m_IDLPrompt;
    protected String m_currentPrompt;
    private String m_IDLPath;

    private final InterpreterStateMachine m_stateMachine;
    private final ResponseManager m_responseMgr;
    private final CommandManager m_commandMgr;
    private final IIDLProjectManager m_projectMgr;

    // interested parties who want a copy of all IDL output:
    private final AbstractList<IIDLOutputListener> m_idlOutputListeners = new Vector<IIDLOutputListener>(1);
    private final AbstractList<IIDLPathListener> m_idlPathListeners = new Vector<IIDLPathListener>(1);

    // command history of this interpreter
    private final ICommandHistory m_history;

    IDLDebugTarget m_debugTarget; // set through setDebugTarget

    // cached compile times of files on the IDL side.  Key is canonical file name.
    private HashMap<String, Long> m_fileCompileTimes;

    /**
     * Constructor; no process is created and started
     *
     */
    public IDLProcessProxy()
    {
        m_responseMgr = new ResponseManager(this);
        m_commandMgr = new CommandManager(this);
        m_history = new CommandHistory();
        m_stateMachine = new InterpreterStateMachine(this);
        // The state machine is built with this proxy and then made the response handler, so IDL
        // responses reach it only after both managers exist.
        m_responseMgr.setResponseHandler(m_stateMachine);

        m_projectMgr = new IDLProjectManager(this);

        m_IDLPrompt = Messages.InitialPrompt;
        m_currentPrompt = Messages.InitialPrompt;
        m_fileCompileTimes = new HashMap<String, Long>(128);
    }

    /**
     * Creates a new IDL interpreter and starts it.
     *
     * @return   Returns the Debug ID for the new instance.
     */
    public synchronized long createAndStartProcess()
    {
        try
        {
             // A positive value is the debug ID of the new instance. Throwable is caught, so
             // Errors as well as exceptions are reported as fatal and leave the ID at 0.
             m_debugID = DMLAccess.createIDLInstance(m_responseMgr);
        }
        catch(Throwable e)
        {
            m_debugID = 0L;
            IDLProcessManager.handleFatalError(null,Messages.IDLProcessManager_ErrorStatus4,e);
        }

        // Only a created instance (ID above 0) is started. startProcess may set the ID back to 0,
        // so the returned value reflects both steps: 0 means failure.
        if (m_debugID > 0)
        {
            try
            {
                startProcess();
            }
            catch(Throwable e)
            {
                IDLProcessManager.handleFatalError(null,Messages.IDLProcessManager_ErrorStatus4,e);

            }
        }
        return m_debugID;
    }

    /**
     * Step two, start an IDL instance.
     *
     */
    private void startProcess()
    {
        // A negative result means the instance did not start. The ID is reset to 0 and none of the
        // wiring below runs.
        long isStarted = DMLAccess.startIDLInstance(m_debugID);
        if (isStarted < 0)
        {
            m_debugID = 0;
        }
        else
        {
            // Steps run in order: recall history, initialize projects, mark the state machine
            // initialized, then attach the current handlers.
            m_commandMgr.getRecallHistory(m_history);
            m_projectMgr.initialize();

            getStateManager().initDone();
            // Passing null as the old handler only registers the current command line handler as a
            // state listener.
            commandLineHandlerChanged(null, IDLProcessManager.getCommandLineHandler());
            guiHandlerChanged(null, IDLProcessManager.getGUIHandler());
            logHandlerChanged(null, IDLProcessManager.getLogWindowHandler());

            // The process is registered with the manager before the launch configuration is
            // created and launched.
            IDLProcessManager.addProcess(this);

            ILaunchConfiguration config = createConfiguration(this);
            // A failed launch is only printed. The process still counts as started and the setup
            // below still runs.
            if (config!=null) {
                try {
                    config.launch("debug", null);
                } catch (CoreException e) {
                    e.printStackTrace();

                }
            }

            // Execute commands sent by IDL through the "IDLExecute" notification
            ResponseManager.addIDLNotifyListener(new IDLNotifyListener("IDLExecute")
            {
                @Override
                public void handleIDLNotification(IDLVariable commandVariable, IDLVariable secondVariable) {
                    String command = null;
                    // A null variable or an empty string is ignored, so nothing empty is queued.
                    if(null == commandVariable)
                        return;
                    
                    command = commandVariable.getString();
                    if (( null == command ) || ( command.length() == 0))
                        return;
                    
                    IDLProcessManager.queueExecuteString(command);
                    
                }
                
                

            });
            // The command manager is told the process has started only after all wiring and
            // registration is done.
            m_commandMgr.started();
        }
    }

    /***********************************************************************************************
     * createConfiguration -- called to create a launch configuration for the passed in IDL instance.
     *
     * @param idl -- the IDL instance that just started.
     * @return ILaunchConfiguration the saved configuration, or null on failure.
     */
    private static ILaunchConfiguration createConfiguration(IIDLProcessProxy idl)
    {
        ILaunchConfiguration config = null;
        try
        {
            ILaunchConfigurationType configType = IDLLaunchDelegate.getIDLLaunchConfigType();
            ILaunchConfigurationWorkingCopy wc;

            // A null container makes this a local configuration. The debug ID is stored as a
            // string attribute so the launch can find this instance.
            wc = configType.newInstance(null, "IDL");

            wc.setAttribute("com.cyroro.idldt.launching.DEBUG_ID", String.valueOf(idl.getDebugID()));
            // doSave returns the saved configuration. On CoreException the error is printed and
            // null is returned.
            config = wc.doSave();
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Resets the project manager and clears the cached compile times.
     */
    public synchronized void resetProcess()
    {
        m_projectMgr.reset();
        m_fileCompileTimes.clear();
    }

    /***********************************************************************************************
     * Anything we would do when we activate or during our activation that has to happen after the
     * form initialization stuff happens.
     */
    public void activate()
    {
        updateTTYSize();
    }


    public synchronized void deactivate()
    {
    }

    public synchronized void destroyProcess()
    {
        // The ID is copied and zeroed first, so getDebugID reports 0 while the destroy is still
        // running.
        long id = m_debugID;
        m_debugID = 0;
        getCommandManager().destroyProcess(id);
        removeInterpreterStateListener(getCommandLineHandler());
    }

    private boolean doTerminate(long millis)
    {
        // Termination runs on its own thread, so the caller waits at most millis. On timeout that
        // thread is left running.
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (m_debugTarget.canTerminate())
                {
                    try
                    {
                        m_debugTarget.terminate();
                    }
                    catch (DebugException e)  {}
                }
            }
        });
        t.start();
        try
        {
            // True only if the thread finished within millis. An interrupt while waiting counts as
            // not finished.
            t.join(millis);
            if (! t.isAlive()) return true;
        }
        catch (InterruptedException e)  {}
        return false;
    }

    private boolean doDestroy(long millis)
    {
        final IDLProcessProxy idl = this;
        // Same timeout pattern as doTerminate, applied to destroyProcess.
        Thread t = new Thread(new Runnable() {
            public void run() {
                idl.destroyProcess();
            }
        });
        t.start();
        try
        {
            t.join(millis);
            if (! t.isAlive()) return true;
        }
        catch (InterruptedException e)  {}
        return false;
    }


    /**
     * Do whatever we should do when the IDE begins to shutdown.
     */
    public void exiting()
    {

        // The flag makes this run at most once, even if shutdown calls it again.
        if (bIsExiting) return;
        bIsExiting = true;

        // If IDL has already reported exit, no terminate or destroy is attempted.
        if (!m_responseMgr.exitDoneSeen())
        {
            // first, try to cleanly terminate the process
            if (!doTerminate(5* 1000))
            {
                // If terminate did not finish within 5000 ms, destroy is not tried.
                return;
            };

            // now, try to destroy the process
            if (!doDestroy(500))
            {
                return;
            }
        }
    }


    private void updateTTYSize()
    {
        IOutputLogHandler handler = getLogWindowHandler();
        if (handler != null)
        {
            // Keeps the IDL TTY size in step with the log window. It is skipped when no log
            // handler is set.
            m_commandMgr.setTTYSize(handler.getTTYSize());
        }
    }

    public synchronized void commandFinished(CommandFinishedDTO dto)
    {
        m_history.commandFinished(dto);
        m_commandMgr.commandFinished();
        getStateManager().commandFinished(dto);
    }

    public IInterpreterCommands getCommandManager()
    {
        return m_commandMgr;
    }

    public ResponseManager getResponseManager()
    {
        return m_responseMgr;
    }

    public ICommandHistory getCommandHistory()
    {
        return m_history;
    }

    public IIDLProjectManager getProjectManager()
    {
        return m_projectMgr;
    }
    public IInterpreterStateTracker getStateManager()
    {
        return m_stateMachine;
    }

    public long getDebugID()
    {
        return m_debugID;
    }



    //////////////////////////////////////////////////////////////////////////
    // Listener support:
    //

    public void addInterpreterStateListener(IInterpreterStateChangeListener l)
    {
        m_stateMachine.addStateChangeListener(l);
    }

    public void removeInterpreterStateListener(IInterpreterStateChangeListener l)
    {
        m_stateMachine.removeStateChangeListener(l);
    }

    /**
     * Add a listener to be notified of execution state transitions
     * @param listener an IInterpreterDebugListener to notify.
     * @see #removeInterpreterDebugListener
     */
    public void addInterpreterDebugListener (IInterpreterDebugListener listener)
    {
        m_responseMgr.addInterpreterDebugListener(listener);
    }

    /**
     * Remove a listener registered for execution state transition notification
     * @param listener the IInterpreterDebugListener to remove
     * @see #addInterpreterDebugListener
     */
    public void removeInterpreterDebugListener (IInterpreterDebugListener listener)
    {
        m_responseMgr.removeInterpreterDebugListener (listener);
    }

    /**
     * Add a listener to be notified of debugging transitions
     * @param listener an IIDLDebugTargetListener to notify.
     * @see #removeIDLDebugTargetListener
     */
    public void addIDLDebugTargetListener (IIDLDebugTargetListener listener)
    {
        m_debugTarget.addIDLDebugTargetListener(listener);
    }

    /**
     * Remove a listener registered for debugging transition notification
     * @param listener the IIDLDebugTargetListener to remove
     * @see #addIDLDebugTargetListener
     */
    public void removeIDLDebugTargetListener (IIDLDebugTargetListener listener)
    {
        m_debugTarget.removeIDLDebugTargetListener (listener);
    }

    public void addIDLOutputListener(IIDLOutputListener listener)
    {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // message.
        if((null != listener) && ( !m_idlOutputListeners.contains(listener) ))
            m_idlOutputListeners.add(listener);
    }

    public void removeIDLOutputListener(IIDLOutputListener listener)
    {
        if(null != listener)
        {
            m_idlOutputListeners.remove(listener);
        }
    }

    public void addIDLPathListener(IIDLPathListener listener)
    {
        if((null != listener) && ( !m_idlPathListeners.contains(listener) ))
            m_idlPathListeners.add(listener);
    }

    public void removeIDLPathListener(IIDLPathListener listener)
    {
        if(null != listener)
        {
            m_idlPathListeners.remove(listener);
        }
    }

    public void idlOutput(IIDLProcessProxy idl, int context, String msg)
    {
        IOutputLogHandler lwh = getLogWindowHandler();
        if (lwh != null)
        {
            lwh.idlOutput(idl, context, msg);
        }
        // This compile message triggers a debug model refresh. The log handler still gets the text
        // first.
        if (msg.indexOf("Procedure was compiled while active:") >= 0)
        {
            queueCommand(new UpdateDebugModelCommand());
        }

        if(null != m_idlOutputListeners && m_idlOutputListeners.size() > 0)
        {
            IIDLOutputListener listener = null;
            // Listeners are called in the order they were added, each with this proxy as the
            // source.
            for(int i = 0; i < m_idlOutputListeners.size(); i++)
            {
                listener = m_idlOutputListeners.get(i);
                listener.idlOutput(this, context, msg);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Process state relay
    //

    public synchronized void sendTextLine(String text)
    {
        m_stateMachine.sendTextLine(text);
    }

    public synchronized void sendKey(KeyboardEvent key)
    {
        m_stateMachine.sendKey(key);
    }

    public boolean isExecuting()
    {
        return m_stateMachine.isExecuting();
    }

    public boolean isExecutingReset()
    {
        return m_stateMachine.isExecutingReset();
    }

    public boolean isIdle()
    {
        if(null == m_stateMachine)
            return false;

        return m_stateMachine.isIdle();
    }

    public boolean isInitialized()
    {
        if(null == m_stateMachine)
            return false;

        return m_stateMachine.isInitialized();
    }

    public boolean isBlocked()
    {
        return m_stateMachine.isBlocked();
    }

    public boolean isExpectingKey()
    {
        return m_stateMachine.isExpectingKey();
    }

    public boolean useBufferedKeys()
    {
        return m_stateMachine.useBufferedKeys();
    }

    public boolean isKeyValid(KeyboardEvent key)
    {
        return m_stateMachine.isKeyValid(key);
    }

    public boolean isBufferingKeys()
    {
        return m_stateMachine.isBufferingKeys();
    }

    public boolean isExpectingTextLine()
    {
        return m_stateMachine.isExpectingTextLine();
    }




    /**
     * @see IIDLProcessProxy#setCompileTime(String, long)
     */
    public void setCompileTime(String fileName, long t)
    {
        // Keys are canonical paths, so different spellings of one file share an entry.
        // getCompileTime and setBreakpointsAsCompiled use the same normalization.
        fileName = DOMFile.getCanonicalPath(new File(fileName));
        m_fileCompileTimes.put(fileName, new Long(t));
    }

    /**
     * @see IIDLProcessProxy#getCompileTime(String)
     */
    public long getCompileTime(String fileName)
    {
        fileName = DOMFile.getCanonicalPath(new File(fileName));
        Long t = m_fileCompileTimes.get(fileName);
        // Returns -1 when no compile time was recorded for the file, or after resetProcess cleared
        // the cache.
        return (t != null) ? t.longValue() : -1;
    }

    /**
     *  Sets all breakpoints for the given file as if the file had been compiled.
     *
     * @see IIDLProcessProxy#setBreakpointsAsCompiled(String)
     */
    public void setBreakpointsAsCompiled(String theFileName)
    {
        String fileName = DOMFile.getCanonicalPath(new File(theFileName));
        IIDLBreakpoint breakpoints[] = IDLBreakpointManager.getAllFromFile(fileName);
        for(int i=0; i<breakpoints.length; i++)
        {
            // Marks each breakpoint of the file as not awaiting recompilation, as if the file had
            // just been compiled.
            breakpoints[i].setOnRecompile(false);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Handler change support:
    //

    public void commandLineHandlerChanged(ICommandLineHandler oldHandler, ICommandLineHandler newHandler)
    {
        // The old handler is removed before the new one is added, so only the current handler gets
        // state changes.
        removeInterpreterStateListener(oldHandler);
        addInterpreterStateListener(newHandler);
    }

    public void logHandlerChanged(IOutputLogHandler oldHandler, IOutputLogHandler newHandler)
    {
        // A new log window may have a different size, so the TTY size is sent again.
        updateTTYSize();
    }
    public void guiHandlerChanged(IGUIHandler oldHandler, IGUIHandler newHandler)
    {

    }
    public void setCommandLineHandler(ICommandLineHandler handler)
    {
        IDLProcessManager.setCommandLineHandler(handler);
    }
    public ICommandLineHandler getCommandLineHandler()
    {
        return IDLProcessManager.getCommandLineHandler();
    }
    public void setLogWindowHandler(IOutputLogHandler handler)
    {
        IDLProcessManager.setLogWindowHandler(handler);

    }

    public IGUIHandler getGUIHandler()
    {
        return IDLProcessManager.getGUIHandler();
    }

    public void setGUIHandler(IGUIHandler handler)
    {
        IDLProcessManager.setGUIHandler(handler);
    }

    public IOutputLogHandler getLogWindowHandler()
    {
        return IDLProcessManager.getLogWindowHandler();
    }

    ////////////////////////////////////////////////////////////////////
    // Stubbed in methods to the command manager

    public void queueCommand(AbstractIDLCommand cmd)
    {
        m_commandMgr.queueCommand(cmd);
    }

    public void queueExecuteString(String c)
    {
        m_commandMgr.queueExecuteString(c);
    }

    /**
     * @see IIDLProcessProxy#getLastError(IErrorInfo)
     */
    public int getLastError(IErrorInfo err)
    {
        return m_commandMgr.getLastError(err);
    }

    /**
     * @see IIDLProcessProxy#queueSilentExecuteString(String)
     */
    public synchronized void queueSilentExecuteString(String c)
    {
        // This one-argument form always asks for a debug model update.
        m_commandMgr.queueSilentExecuteString(c, true);
    }

    /**
     * @see IIDLProcessProxy#queueSilentExecuteString(String, boolean)
     */
    public synchronized void queueSilentExecuteString(String c, boolean updateDebugModel)
    {
        m_commandMgr.queueSilentExecuteString(c, updateDebugModel);
    }

    /**
     * @see IIDLProcessProxy#queueSetIDLPreferences(com.cyroro.jdml.IDLPreferencesDTO)
     */
    public synchronized void queueSetIDLPreferences(IDLPreferencesDTO prefs)
    {
        m_commandMgr.queueSetIDLPreferences(prefs);
    }

    /**
     * @see IIDLProcessProxy#queueGetIDLPreferences(IDLPreferencesDTO, ICommandListener)
     */
    public synchronized void queueGetIDLPreferences(IDLPreferencesDTO prefs, ICommandListener listener) {
        m_commandMgr.queueGetIDLPreferences(prefs, listener);
    }

    /**
     * @see IIDLProcessProxy#queueGetDefaultIDLPreferences(IDLPreferencesDTO, ICommandListener)
     */
    public synchronized void queueGetDefaultIDLPreferences(IDLPreferencesDTO prefs, ICommandListener listener) {
        m_commandMgr.queueGetDefaultIDLPreferences(prefs, listener);
    }

    /**
     * @see IIDLProcessProxy#requestAbort()
     */
    public void requestAbort() {
        m_commandMgr.requestAbort();
    }

    /**
     * @see IIDLProcessProxy#isIDLAvailable()
     */
    public synchronized boolean isIDLAvailable()
    {
        // Available only when initialized, idle and nothing is queued. A queued command makes IDL
        // unavailable even while idle.
        if(isInitialized() && isIdle() && m_commandMgr.isQueueEmpty())
            return true;
        else
            return false;
    }

    /**
     * Returns the IDL prompt last set with setIDLPrompt. The prompt currently shown may be
     * overridden for a time; use getCurrentPrompt for that one.
     * @return String The IDL prompt string.
     */
    public String getIDLPrompt() {
        return m_IDLPrompt;
    }

    /**
     * Returns the current prompt being used. Use when you want to overwrite a prompt for a short time. Overriden for history or live mode
     * or with a command being entered into the command line.
     *
     * @return String containing the current prompt.
     */
    public String getCurrentPrompt()
    {
        return m_currentPrompt;
    }

    /**
     * Sets the current prompt being used. Called when a new prompt is acquired from the IDL instance, this way we can overwrite it for short perios of time.
     *
     * @param p -- the prompt to use
     */
    public void setIDLPrompt(String p) {
        // m_IDLPrompt is the base prompt. overrideIDLPrompt changes only the current prompt, and
        // restoreIDLPrompt returns to this base.
        m_IDLPrompt = p;
        internalPromptChange(p);
    }

    public void overrideIDLPrompt(String p)
    {
        internalPromptChange(p);
    }

    public void restoreIDLPrompt()
    {
        internalPromptChange(m_IDLPrompt);
    }

    public void internalPromptChange(String p)
    {
        m_currentPrompt = p;
        // Every prompt change, overrides included, is pushed to the command line handler.
        ICommandLineHandler handler = IDLProcessManager.getCommandLineHandler();
        handler.promptChanged(this, p);
    }

    /**
     * Method setIDLPath.
     * @param path
     */
    public void setIDLPath(String path)
    {
        // The path is stored before listeners are called, so a listener calling getIDLPath sees
        // the new value.
        m_IDLPath = path;
        if(null != m_idlPathListeners)
        {
            IIDLPathListener listener = null;
            for(int i = 0; i < m_idlPathListeners.size(); i++)
            {
                listener = m_idlPathListeners.get(i);
                listener.idlPathChanged(this, m_IDLPath);
            }
        }
    }

    /**
     * Method getIDLPath.
     * @return string
     */
    public String getIDLPath()
    {
        return m_IDLPath;
    }

    /**
     * toString
     * useful for debugging so you can tell what debug id you are looking at.
     * @return String.
     */
    @Override
    public String toString()
    {
        return "IDLProcessProxy [id=" + m_debugID + "]";
    }

    /**
     * Sets the debug target.
     * @param dt
     */
    public void setDebugTarget(IDLDebugTarget dt)
    {
        m_debugTarget = dt;
    }

    /**
     * Gets the debug target.
     * @return IDLDebugTarget
     */
    public IDLDebugTarget getDebugTarget()
    {
        return m_debugTarget;
    }

    /**
     * setCurrentWorkingDir
     * Sets the current directory in the IDL side.
     * 
     * @param dir -- the directory to move to.
     */
    public void setCurrentWorkingDir(String dir)
    {
        m_projectMgr.setCurrentWorkingDir(dir);
    }
}
