package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.IInterpreterDebugListener;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.debug.internal.model.IDLDebugTarget;
import com.cyroro.idldt.debug.internal.model.IDLStackFrame;
import com.cyroro.jdml.CommandFinishedDTO;
import com.cyroro.jdml.CompileErrorContext;
import com.cyroro.jdml.DebugInfoDTO;
import com.cyroro.jdml.IInterpreterResponses;
import com.cyroro.jdml.IModalDialogInfo;

import java.util.AbstractList;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;

/**
 * This class implements the IInterpreterResponses interface. It receives
 * responses from the IDL process and liaises with the debugger model.
 * GENIUS is contacted via the IIDLProcessHandler.
 * <p>
 * A unified state model is used. The transitions between this states occur in
 * two ways: either by communication with the IDL Watchdog (via jdmlJava) and by
 * communication with the GENIUS server (receiving commands from a debug client).
 * The responsibility for maintaining the state model is in either this class
 * (for the first case) or the IDLDebugCommandManager class (for the second
 * case).
 * <p>
 * The IIDLProcessHandler passed into the constructor of this class, is an
 * interface onto the IDL Process (Manager/Watchdog) and once it is initialized,
 * allows for the execution of IDL commands and retrieving/setting of
 * IDLPreferences.
 * <p>
 * <pre>
 * IIDLProcessHandler
 * ^-- IDLPreferenceManager
 *     ^-- IDLProcessManager
 *         ^-- IDLProcess
 *             ^--IIDLProcessProxy
 * </pre>
 *
 * @see com.cyroro.idldt.core.interp.IInterpreterCommands
 * @see com.cyroro.idldt.core.IIDLProcessHandler
 * @see com.cyroro.jdml.IInterpreterResponses
 *
 */
public class ResponseManager implements IInterpreterResponses
{
    /**
     * Buffers compile-error context and output while the output context is 1. They are parsed when
     * the context returns to 0.
     */
    private CompileErrorBuffer m_compileErrors;
    IInterpreterResponses m_stateTracker;
    IIDLProcessProxy m_idlProcess;
    /**
     * Starts at 0, so output before any setIDLOutputContext call is treated as command output.
     */
    private int  m_IDLOutputContext;

    /**
     * Vector is synchronized. addInterpreterDebugListener keeps entries unique and non-null.
     */
    private final AbstractList m_interpreterListeners = new Vector(1);

    private boolean m_exitDoneSeen = false;
    /**
     * Static, so a build flag set through any instance affects file opening and newline collapsing
     * in every ResponseManager.
     */
    private static boolean m_bBuildIsInProgress = false;

    /**
     * default constructor
     */
    public ResponseManager(IIDLProcessProxy idl)
    {
        m_idlProcess = idl;
        m_compileErrors = new CompileErrorBuffer();
    }

    /**
     * Sets the response tracking class.
     *
     * @param tracker
     */
    public void setResponseHandler(IInterpreterResponses tracker)
    {
        m_stateTracker = tracker;
    }

    /**
     * Method for signalling that initialization is completed.
     */
    public void initDone()
    {
    }

    /**
     * Method for signalling that a command has been executed.
     */
    public void commandStarted()
    {
        // The state manager moves to its executing state before the listeners hear commandStarted.
        m_idlProcess.getStateManager().commandStarted();
        dispatchStarted();
    }

    /**
     * Method for signalling that a command has finished executing.
     *
     * @param err
     */
    public void commandFinished(CommandFinishedDTO err)
    {
        // The process records the result before the listeners hear commandFinished.
        m_idlProcess.commandFinished( err );
        dispatchFinished();
    }

    /**
     * Sets a boolean value for a build (compile) in progress.
     * It is used to eliminate some logic that would work during execution of scripts
     * but not during build. It can be used to stop opening of a file for display when
     * you are doing a build. Otherwise all files which are build will be opened in the editor.
     */
    public static void setBuildIsInProgress(boolean value)
    {
        m_bBuildIsInProgress = value;
    }


    /**
     * Method for signalling that the IDE exit command was given.
     */
    public void requestExitConfirm()
    {
        m_idlProcess.getStateManager().requestExitConfirm();
        // The state manager is put into its waiting state before the GUI is asked. The answer call
        // then leaves that state.
        boolean answer = IDLProcessManager.getGUIHandler().handleExitConfirm();
        m_idlProcess.getStateManager().answerExitConfirm(answer);
    }

    /**
     * Method for signalling that the IDE is ready to exit.
     * This happens, if the IDL process has called IDL_Queue.ExitSignal().
     * The message is only sent between commands, when the IDL process is in
     * gets_dispatch_server().
     */
    public void exitDone()
    {
        Tracer.trace( Tracer.IS_DEBUGGING, "Exit the IDE..." );
        // Set even when the exit is deferred, so exitDoneSeen() still reports it while a command
        // is running.
        m_exitDoneSeen = true;
        // The IDE exits now only when the interpreter is idle or was never initialized. Otherwise
        // nothing exits here.
        if( m_idlProcess.getStateManager().isIdle() ||
            !m_idlProcess.getStateManager().isInitialized() )
        {
            IDLProcessManager.exiting();
            IDLDTCorePlugin.performIDEExit();
        }
    }

    /**
     * If we've already seen exitDone(), say so
     */
    public boolean exitDoneSeen() {
    	return m_exitDoneSeen;
    }

    /**
     * Method for signalling that IDL is blocked on input.
     */
    public void requestIOLine(String prompt)
    {
        // The prompt is overridden before the state manager learns IDL is waiting for a line.
        m_idlProcess.overrideIDLPrompt(prompt);
        m_idlProcess.getStateManager().requestIOLine(prompt);
    }

    /**
     * Method for signalling that a '-' is shown on the command line.
     */
    public void requestProgramLine()
    {
        // The "- " prompt marks continuation of a multi-line program entry.
        m_idlProcess.overrideIDLPrompt("- ");
        m_idlProcess.getStateManager().requestProgramLine();
    }

    /**
     * Method for signalling the prompt has changed.
     */
    public void promptChanged(String prompt)
    {
        m_idlProcess.setIDLPrompt(prompt);
    }

    /**
     * Method for signalling the IDL path has changed.
     */
    public void pathChanged(String path)
    {
        m_idlProcess.setIDLPath(path);
    }

    /**
     * Method for signalling the IDL current working directory has changed.
     */
    public void workingDirChanged(String newDir)
    {
        m_idlProcess.setCurrentWorkingDir(newDir);
    }

    /**
     * Method for signalling that a variable has been deleted.
     */
    public void mainVariableDeleted(String varName)
    {
	//this try/catch block covers the case that the debugTarget has been deleted and a null is dereferenced
	try{

		// Any null along this chain ends in the catch below, so the deletion is dropped without
		// notice.
		IDLDebugTarget debugTarget = m_idlProcess.getDebugTarget().getIDLDebugTarget();
		debugTarget.getThread().getMainIDLStackFrame().removeIDLVariable(varName);
	}
	catch (NullPointerException e)
	{
		//whoops!  something was probably disposed, do nothing
	}
    }

    /**
     * Method for signalling a GET_KBRD, GETC, FLUSH_INPUT, etc..
     */
    public void requestGetKeyboard(int flags)
    {
        m_idlProcess.getStateManager().requestGetKeyboard(flags);
    }

    /**
     * Handle the "death hint" in the IIDLProcessHandler, so what can
     * be done to reactivate the IDE...
     */
    public void deathHint()
    {
        Tracer.trace( Tracer.IS_DEBUGGING, "Exit the IDE...death hint" );
        // The Runnable runs later on the UI thread. Its sleep holds that thread for 100 ms, and an
        // interruption is ignored.
        Display.getDefault().asyncExec( new Runnable()
        {
            public void run()
            {
                // Sleep briefly so that this handling comes after other
                // queued exit events.
                try {
					Thread.sleep( 100 );
				} catch (InterruptedException e) {
				}
                IDLProcessManager.getGUIHandler().handleDeathHint();
            }
        });
    }

    /**
     * Handle the IDL_Queue::dispatchServer() returning with an error
     * by calling the handler to destroy the IDE interface to that dead process and
     * clean up the PDE elements.
     */
    public void processGone()
    {
        Tracer.trace( Tracer.IS_DEBUGGING, "Exit the IDE...process gone" );
        IDLProcessManager.getGUIHandler().handleIDLProcessGone();
    }

    /**
     * Remove all the variables within the stackframe.
     */
    protected void resetDebugModel()
    {
        // Uses the process this response manager belongs to. Returns without effect when it is
        // null or the main frame is null.
        IIDLProcessProxy idl = m_idlProcess;
        if( idl == null ) return;
        IDLStackFrame frame =
            idl.getDebugTarget().getThread().getMainIDLStackFrame();
        if( frame != null ) frame.removeAllVariablesInStackFrame();
        return;
    }

    /**
     * Method for signalling that '.reset_session' has been executed
     */
    public void requestResetConfirm()
    {
        m_idlProcess.getStateManager().requestResetConfirm();
        boolean answer = IDLProcessManager.getGUIHandler().handleResetConfirm();
        // Variables are cleared only on a yes answer, and before the state manager receives that
        // answer.
        if( answer ) resetDebugModel();
        m_idlProcess.getStateManager().answerResetSessionConfirm(answer);
    }

    /**
     * Method for signalling that a reset has finished.
     */
    public void resetDone()
    {
        m_idlProcess.getStateManager().resetDone();
    }

    /**
     * Method for signalling that IDL is blocked on a modal dialog.
     */
    public void requestModalResponse(IModalDialogInfo modalInfo)
    {
        m_idlProcess.getStateManager().requestModalResponse(modalInfo);
        boolean answer = IDLProcessManager.getGUIHandler().handleModalResponse(modalInfo);
        m_idlProcess.getStateManager().answerModalMessage(answer);
    }

    /**
     * Method for signalling that IDL is blocked on a more_ dialog.
     */
    public void requestMoreResponse()
    {
        m_idlProcess.getStateManager().requestMoreResponse();
    }

    /**
     * Method for signalling the output context.
     * Context 1 is compile error output, context 0 is command output.
     */
    public void setIDLOutputContext(int context, Object obj)
    {
    	// A switch from compile-error context (1) to command context (0) triggers one parse of the
    	// buffered errors. Staying in context 1 does not.
    	if( m_IDLOutputContext == 1 &&
            context == 0 )
    	{
    		m_compileErrors.parseCompileErrors();
    	}
        // In context 1 obj must be a CompileErrorContext, or the cast throws ClassCastException.
        if( context == 1 )
            m_compileErrors.addContext( (CompileErrorContext)obj );
        m_IDLOutputContext = context;
    }

    /**
     * Method for signalling output from IDL.
     */
    public void idlOutput(String s)
    {
        // Compile-error output is both buffered here and forwarded below.
        if( m_IDLOutputContext == 1 )
            m_compileErrors.addOutput( s );

        String sModified = s;

        if (m_bBuildIsInProgress == true)
        {
	        String sLastModified = "";
        	// if this is a build, be sure to remove multiple newlines
	        while (sModified.equals(sLastModified) == false)
	        {
		        sLastModified = sModified;
	        	sModified = sModified.replaceAll("\\n\\n", "\n");
	        }
        }

        // The proxy is passed as its own output source, tagged with the current context.
        m_idlProcess.idlOutput(m_idlProcess, m_IDLOutputContext, sModified );
    }

    /**
     * Method for signalling that a file path needs opening.
     */
    public void requestOpenFile(String filePath)
    {
    	// During a build, open-file requests are dropped so that built files are not opened in the
    	// editor.
    	if( m_bBuildIsInProgress == false )
            IDLProcessManager.getGUIHandler().handleOpenFile(filePath);
    }

    /**
     * Method for signalling that the given file has been compiled.
     */
    public void alertCompileFile(String filePath)
    {
        IDLProcessManager.getGUIHandler().alertCompileFile(filePath);
        // The compile time is recorded after the GUI is alerted and before breakpoints for the
        // file are marked compiled.
        m_idlProcess.setCompileTime(filePath, System.currentTimeMillis());
        m_idlProcess.setBreakpointsAsCompiled(filePath);
    }

    /**
     * Method for signalling that the interpreter has stopped running.
     */
    public void interpreterStopped(String filePath, String module, int lineno,
                                    int errCode)
    {
        //tell IDE to issue breakpoint
        if (m_interpreterListeners != null && m_interpreterListeners.size() > 0)
        {
            IInterpreterDebugListener listener = null;
            // Listeners are called in registration order on the calling thread.
            for (int i = 0; i < m_interpreterListeners.size(); i++)
            {
                listener = (IInterpreterDebugListener) m_interpreterListeners.get(i);
                listener.handleInterpreterStopped(filePath, module, lineno, errCode);
            }
        }
    }

    /**
     * Dispatch to the debug listeners, an IDL command has started
     * executing.
     */
    public void dispatchStarted()
    {
        // Tell all IInterpreterDebugListeners that execution has
        // started.
        if (m_interpreterListeners != null && m_interpreterListeners.size() > 0)
        {
            IInterpreterDebugListener listener = null;
            for (int i = 0; i < m_interpreterListeners.size(); i++)
            {
                listener = (IInterpreterDebugListener) m_interpreterListeners.get(i);
                listener.commandStarted();
            }
        }
    }

    /**
     * Dispatch to the debug listeners, an IDL command has completed
     * running.
     */
    public void dispatchFinished()
    {
        // Tell all IInterpreterDebugListeners that execution has
        // finished and they can do things to the UI (they are all on
        // the main UI thread
        if (m_interpreterListeners != null && m_interpreterListeners.size() > 0)
        {
            IInterpreterDebugListener listener = null;
            for (int i = 0; i < m_interpreterListeners.size(); i++)
            {
                listener = (IInterpreterDebugListener) m_interpreterListeners.get(i);
                listener.commandFinished();
            }
        }

    }

    /**
     * Method for allowing interested listeners to register for callbacks when
     * the interpreter starts and stops running.
     *
     * @param listener
     *            the IInterpreterDebugListener which wishes to receive the
     *            callbacks.
     * @see IInterpreterDebugListener
     */
    public void addInterpreterDebugListener(IInterpreterDebugListener listener)
    {
        // Null and already-registered listeners, compared by equals, are ignored.
        if (listener != null && !m_interpreterListeners.contains(listener))
            m_interpreterListeners.add(listener);
    }

    /**
     * Remove the interpreter listener who is no longer interested in callbacks.
     *
     * @param listener
     */
    public void removeInterpreterDebugListener(IInterpreterDebugListener listener)
    {
        // Removes only the first equal entry. A null listener is ignored.
        if (listener != null)
            m_interpreterListeners.remove(listener);
    }

    public String toString()
    {
        return "ResponseManager";
    }

    public void breakpointMoved(DebugInfoDTO dto)
    {
        m_idlProcess.getDebugTarget().breakpointMovedByIDL(dto);
    }

    public void showBreakpoint(DebugInfoDTO dto)
    {
        m_idlProcess.getDebugTarget().showBreakpoint(dto);
    }

    public void helpTopic(String topic)
    {
        IDLProcessManager.getGUIHandler().handleHelpTopic(topic);
    }
}
