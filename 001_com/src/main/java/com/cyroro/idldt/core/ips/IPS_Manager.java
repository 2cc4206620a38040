/*
 * Connects the IDE to the IDL interpreter server (IPS) as a lazily created singleton. The
 * constructor turns the application arguments into the IPS argument list, and start() runs the IPS
 * on its own thread. The IPS then calls back into this object for readiness, command start and
 * stop, prompts, output, breakpoints and modal requests, and these are forwarded to the
 * interpreter state machine, the debug target, registered listeners and the GUI handler. Messages
 * to IDL pass through sendMessageToIDL, which refuses them until the state machine reports
 * initialization. Work that arrives before a GUI handler is set is queued, and setGUIHandler
 * carries it out.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IIDLPathListener;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.SaveStateAction;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.internal.CompileErrorBuffer;
import com.cyroro.idldt.core.internal.DefaultCommandLineHandler;
import com.cyroro.idldt.core.internal.DefaultOutputLogHandler;
import com.cyroro.idldt.core.internal.FileLocations;
import com.cyroro.idldt.core.internal.IPSInitializer;
import com.cyroro.idldt.core.internal.dom.DOMFile;
import com.cyroro.idldt.core.internal.model.CommandHistory;
import com.cyroro.idldt.core.internal.projects.IDLProjectManager;
import com.cyroro.idldt.core.internal.statemgr.InterpreterStateMachine;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterDebugListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterState;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.ips.launching.IDLLaunchDelegate;
import com.cyroro.idldt.core.ips.messagebroker.IDLToJavaMessageBroker;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;
import com.cyroro.idldt.core.ips.messages.javatoidl.AnswerGetKeyboard;
import com.cyroro.idldt.core.ips.messages.javatoidl.AnswerReadIOLine;
import com.cyroro.idldt.core.ips.messages.javatoidl.AnswerReadProgramLine;
import com.cyroro.idldt.core.ips.messages.javatoidl.AtomicLock;
import com.cyroro.idldt.core.ips.messages.javatoidl.AtomicUnlock;
import com.cyroro.idldt.core.ips.messages.javatoidl.ClearRecallHistory;
import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;
import com.cyroro.idldt.core.ips.messages.javatoidl.ExecuteString;
import com.cyroro.idldt.core.ips.messages.javatoidl.GetIDLPreferences;
import com.cyroro.idldt.core.ips.messages.javatoidl.GetIDLVariable;
import com.cyroro.idldt.core.ips.messages.javatoidl.GetRecallHistory;
import com.cyroro.idldt.core.ips.messages.javatoidl.IDLCleanup;
import com.cyroro.idldt.core.ips.messages.javatoidl.IsQueueEmpty;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.ips.messages.javatoidl.SetIDLPreferences;
import com.cyroro.idldt.core.ips.messages.javatoidl.SetTTYSize;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.core.ips.messages.javatoidl.UpdateVariableValue;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.DebugElementFactory;
import com.cyroro.jdml.ips.DebugInfoDTO;
import com.cyroro.jdml.ips.HeapVariableDTO;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IIDLStackFrameContainer;
import com.cyroro.jdml.ips.IIDLVariableContainer;
import com.cyroro.jdml.ips.IInterpreterResponses;
import com.cyroro.jdml.ips.IModalDialogInfo;
import com.cyroro.jdml.ips.KeyboardEvent;
import com.cyroro.jdml.ips.ModalDialogInfo;
import com.cyroro.jdml.ips.PlatformSupport;
import com.cyroro.jdml.ips.StackFramesDTO;
import com.cyroro.jdml.ips.SystemVariableDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class IPS_Manager implements IIPSProxy, IInterpreterResponses,
		IInterpreterCommands, IInterpreterState {

	// stack frame change flags
	public final static int FRAME_HAS_ROUTINE_CHANGED = 0x0001;
	/**
	 * Each frame flag is a distinct bit, so one flags value can combine several: 0x0001 | 0x0004 =
	 * 0x0005 marks both the routine and the line number as changed.
	 */
	public final static int FRAME_HAS_FILE_CHANGED = 0x0002;
	public final static int FRAME_HAS_LINENUM_CHANGED = 0x0004;
	public final static int FRAME_HAS_VARINFO_CHANGED = 0x0008;

	// variable flags
	public final static int VAR_IS_PARAM = 0x0001;
	/**
	 * Variable flags are also single bits meant to be combined, e.g. VAR_HAS_CHANGED |
	 * VAR_HAS_CHILD_CHANGED = 0x0030.
	 */
	public final static int VAR_IS_READ_ONLY = 0x0002;
	public final static int VAR_IS_INDEXABLE = 0x0004;
	public final static int VAR_IS_COMMON_BLOCK = 0x0008;
	public final static int VAR_HAS_CHANGED = 0x0010;
	public final static int VAR_HAS_CHILD_CHANGED = 0x0020;
	public final static int VAR_SHOULD_REDO_CHILD = 0x0040;

	// variable types
	public final static int VARTYPE_UNDEF = 0;
	/**
	 * Unlike the flag groups above, the type codes are consecutive values from 0 to 15 rather than
	 * single bits.
	 */
	public final static int VARTYPE_BYTE = 1;
	public final static int VARTYPE_INT = 2;
	public final static int VARTYPE_LONG = 3;
	public final static int VARTYPE_FLOAT = 4;
	public final static int VARTYPE_DOUBLE = 5;
	public final static int VARTYPE_COMPLEX = 6;
	public final static int VARTYPE_STRING = 7;
	public final static int VARTYPE_STRUCT = 8;
	public final static int VARTYPE_DCOMPLEX = 9;
	public final static int VARTYPE_PTR = 10;
	public final static int VARTYPE_OBJREF = 11;
	public final static int VARTYPE_UINT = 12;
	public final static int VARTYPE_ULONG = 13;
	public final static int VARTYPE_LONG64 = 14;
	public final static int VARTYPE_ULONG64 = 15;

	/**
	 * Output flag: append a line separator after the text.
	 */
	public final static int IDL_TOUT_F_NLPOST = 0x0004;
	

	/**
	 * Volatile so that the unsynchronized first check in get() sees a fully constructed instance
	 * once another thread has published it.
	 */
	private static volatile IPS_Manager _instance;

	/**
	 * Null until setGUIHandler runs. Until then, modal requests and compiler file-open notices are
	 * queued, and setIDLOutputContext waits.
	 */
	IGUIHandler _guiHandler = null;

	private IDLToJavaMessageBroker _idlToJavaBroker;

	/**
	 * Filled by parseApplicationArgs during construction and handed to IPS_Start by the thread
	 * that start() launches.
	 */
	public static String[] _commandLineArgsForIPS;

	private ICommandHistory _commandHistory = null;

	private ICommandLineHandler _commandLineHandler;

	private IIDLProjectManager _projectManager;

	/**
	 * _idlPrompt holds the prompt IDL last reported. _currentPrompt is what the command line
	 * shows, and it may be temporarily overridden by a program-line or I/O-line request.
	 */
	private String _idlPrompt = Messages.InitialPrompt;
	private String _currentPrompt = Messages.InitialPrompt;
	private String _idlPath;

	/**
	 * Created in the constructor, so isInitialized() and the many delegating queries can reach it
	 * as soon as the singleton exists.
	 */
	private volatile IInterpreterStateTracker _stateMachine = null;

	private IDLDebugTarget _debugTarget;

	/**
	 * Holds OUTPUT_CONTEXT_NORMAL or OUTPUT_CONTEXT_COMPILE_ERR. While it is the compile-error
	 * value, sendMessageToWorkbench also copies output into _compileErrors.
	 */
	private int _idlOutputContext;

	/**
	 * Collects compile-error contexts and output. It is parsed when the output context returns
	 * from compile-error to normal.
	 */
	private CompileErrorBuffer _compileErrors;

	/**
	 * Values for _idlOutputContext, passed with each Output message so that receivers can tell
	 * compiler errors from ordinary output.
	 */
	public static final int OUTPUT_CONTEXT_NORMAL = 0;
	public static final int OUTPUT_CONTEXT_COMPILE_ERR = 1;

	/**
	 * Debug listeners that are told when a command starts and when the interpreter stops.
	 * Duplicates and nulls are rejected on add.
	 */
	private Vector<IInterpreterDebugListener> _interpreterListeners = new Vector<IInterpreterDebugListener>(
			1);

	/**
	 * Synchronized list, because idlNotify iterates it while holding its lock. Additions made
	 * during that iteration go to _cachedIdlNotifyListeners instead.
	 */
	private List<IDLNotifyListener> _idlNotifyListeners;

	private Vector<IIDLPathListener> _idlPathListeners = new Vector<IIDLPathListener>(
			1);

	// this listener list is separate from the IDL Path listener list
	private Vector<ServerReadyListener> _idlServerReadyListeners = new Vector<ServerReadyListener>();

	/**
	 * Keyed by canonical path, so different spellings of the same file share one entry. reset()
	 * clears it.
	 */
	private HashMap<String, Long> _fileCompileTimes;

	/**
	 * Created in init(). variablesChanged() schedules it only when it is neither waiting nor
	 * running, so bursts of change notices collapse into one run.
	 */
	private Job m_updateVariablesViewJob;

	private final String NL = System.getProperty( "line.separator" );
	
	private IOutputLogHandler _outputLogHandler;

	private boolean DEBUG;

	/**
	 * Volatile because it is set by the build side and read by IPS callbacks on other threads.
	 * While true, output is compacted and open-file and state-machine reset steps are skipped.
	 */
	private volatile boolean _buildIsInProgress;

	private String _idlDir; // the directory above the /bin/ folder (e.g.
							// /rsi/idl/)

	private String _currentWorkingDir;

	/**
	 * Kept until a GUI handler exists, because opening the file needs one.
	 */
	private String _openFileArgument; // file passed as last command line argument

	/**
	 * Synchronized list of modal dialogs requested before any GUI handler was set. It is drained
	 * by processModalRequests().
	 */
	private List<IModalDialogInfo> _modalRequests;

	/**
	 * Synchronized list of files the compiler opened before any GUI handler was set. It is drained
	 * by processCompilerOpenFiles().
	 */
	private List<String> _compilerOpenFiles;

	public boolean isRemote() {
		return _remote;
	}

	/**
	 * Private, so get() is the only way to create the instance.
	 */
	private IPS_Manager() {
		super();
		// IPS_DEBUG must be a decimal integer. Only bit 0 is read, so 1 or 3 turns debug output on
		// and 2 does not. A non-numeric value turns debug output on.
		if( System.getenv("IPS_DEBUG") != null ){
			try {
				int mask = Integer.parseInt(System.getenv("IPS_DEBUG"));
				DEBUG = (mask & 1)!=0;
			} catch (NumberFormatException e) {
				DEBUG = true;
			}
		}
		// The state machine receives this object, so it can call back into the manager.
		_stateMachine = new InterpreterStateMachine(this);
		_idlNotifyListeners = Collections
				.synchronizedList(new ArrayList<IDLNotifyListener>());
		// create communications broker
		_idlToJavaBroker = new IDLToJavaMessageBroker("IDLToJava Broker");
		_modalRequests = Collections
				.synchronizedList(new ArrayList<IModalDialogInfo>());
		_compilerOpenFiles = Collections
				.synchronizedList(new ArrayList<String>());
		// Initial capacity of 128 entries for the per-file compile times.
		_fileCompileTimes = new HashMap<String, Long>(128);
		// The arguments are parsed here, in the constructor, so _commandLineArgsForIPS is set
		// before start() passes it to the IPS thread.
		String finalArgument = parseApplicationArgs();
		if (finalArgument != null) {
			_openFileArgument = finalArgument;
		}
	}

	/**
	 * Perform startup tasks specific to each instance of IPS, such as the
	 * variables view update job that accesses IDL and so is dependent on the
	 * IDL state
	 */
	private synchronized void init() {
		// If no IDL location is found, init() stops here. _projectManager then stays null, and
		// serverReady() checks that to abandon the rest of startup.
		boolean result = saveIDLDirLocation(new IPSInitializer());
		if (!result) {
			return;
		}

		// The job runs a statement whose condition is always false, so it prints nothing. It is
		// queued with the debug-model update flag set (true) and not synchronous (false), so its
		// only effect is to refresh the variables shown.
		m_updateVariablesViewJob = new Job("Updating Variables View") {
			protected IStatus run(IProgressMonitor monitor) {
				final String cmd = "if (1 eq 0) then print, 'uh oh'"; // :-)
				final SilentExecuteString s = new SilentExecuteString(cmd,
						true, false);
				queueCommand(s);
				return Status.OK_STATUS;
			}
		};
		// short-running system job
		m_updateVariablesViewJob.setSystem(true);
		// SHORT priority with system=true keeps this frequent background refresh ahead of longer
		// jobs and out of the progress views.
		m_updateVariablesViewJob.setPriority(Job.SHORT);

		// The launch is made in debug mode so that an IDLDebugTarget can wrap it. If the
		// configuration or the launch fails, _debugTarget stays null, and every method that uses
		// it checks for null.
		ILaunchConfiguration config = createConfiguration();
		if (config != null) {
			try {
				ILaunch launch = config.launch(ILaunchManager.DEBUG_MODE, null);
				_debugTarget = new IDLDebugTarget(launch);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		_commandHistory = new CommandHistory();

		// A default handler is created only if setCommandLineHandler has not installed one. It
		// receives the current prompt and is registered for state changes, just as
		// setCommandLineHandler does.
		if (_commandLineHandler == null) {
			_commandLineHandler = new DefaultCommandLineHandler();
			_commandLineHandler.promptChanged(_currentPrompt);
			addInterpreterStateListener(_commandLineHandler);
		}

		_compileErrors = new CompileErrorBuffer();

		// As with the command-line handler, a log handler already set through setLogWindowHandler
		// is kept.
		if (_outputLogHandler == null) {
			_outputLogHandler = new DefaultOutputLogHandler();
		}

		// Created last, so a non-null _projectManager means every earlier init step has run.
		_projectManager = new IDLProjectManager(this);
	}

	public ICommandHistory getCommandHistory() {
		return _commandHistory;
	}

	/**
	 * Double-checked locking: the synchronized block is entered only while the instance is still
	 * null, and the second check stops two racing threads from both constructing one.
	 */
	static IPS_Manager get() {
		if (_instance == null) {
	         synchronized(IPS_Manager.class) {
	             if (_instance == null) {
	                 _instance = new IPS_Manager();
	             }
	         }
		}
		return _instance;
	}

	/**
	 * Create the IDL launch configuration
	 * 
	 * @return the saved configuration, or null if it could not be created
	 */
	private ILaunchConfiguration createConfiguration() {
		// Creates an unsaved working copy named "IDL" of the IDL launch type and saves it. On
		// CoreException it prints the trace and returns null.
		ILaunchConfiguration config = null;
		try {
			ILaunchConfigurationType configType = IDLLaunchDelegate
					.getIDLLaunchConfigType();
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,
					"IDL");
			config = wc.doSave();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Set to true by parseApplicationArgs when a -readFile= or -writeFile= argument is present.
	 */
	private boolean _remote = false;

	/**
	 * Start the IPS: call IPS_RegisterJava() then IPS_Start(). Place the calls
	 * in a thread.
	 */
	public static void start() {
		// just make sure singleton is created
		IPS_Manager.get();
		// The runnable registers this manager with the native access layer before starting the
		// IPS, so that the IPS callbacks have a target. IPS_Start runs on this thread.
		Runnable IDL = new Runnable() {
			public void run() {
				IPS_Access.get().IPS_RegisterJava(IPS_Manager.get());
				IPS_Access.get().IPS_Start(
						IPS_Manager._commandLineArgsForIPS);
			}
		};

		// The thread has no group, and its requested stack size is 1048576 bytes (1 MiB).
		Thread t = new Thread(null, IDL, "IDL", 1048576L);
		t.start(); // Calls run above
	}

	/**
	 * Messages run synchronously in the caller's thread through process(). Query messages such as
	 * IsQueueEmpty and GetIDLVariable are read for their result right after this returns.
	 */
	public void sendMessageToIDL(JavaToIDLMessage m) {
		if (!isInitialized()) {
			Error e = new Error(
					"Attempt to send message to IDL before IPS initialization complete. Clients must ensure IPS is ready or implement ServerReadyListener before calling this method.");
			e.printStackTrace();
			throw e;
		}
		assert (m != null) : "null message";
		m.process();
	}

	public void sendMessageToWorkbench(String s, int flags) {
		// A message that is only a line separator is dropped entirely, and null is ignored.
		if (s == null || s.equals(NL) )
			return;
		
		String s1 = s;
		
		// if a build is in progress kill the extra line breaks
		if (_buildIsInProgress) {
			
			// trim spaces off the ends
			s1 = s1.trim();
			
			// look for occurrences of more than one line break and replace
			// with single line break
			// Because of overlapping runs we iterate until the string doesn't change   
			String sLastModified = "";
			// replaceAll replaces non-overlapping pairs, so "a\n\n\nb" (with "\n" as NL) becomes
			// "a\n\nb" on the first pass and "a\nb" on the second. The loop stops when a pass
			// changes nothing.
			while( !s1.equals( sLastModified ) )
			{
				sLastModified = s1;
				s1 = s1.replaceAll(NL + NL, NL );
			}
		}

		// In compile-error context, the buffered copy does not get the trailing separator added
		// below.
		if (_idlOutputContext == OUTPUT_CONTEXT_COMPILE_ERR) {
			_compileErrors.addOutput(s1);
		}
		// Example: with flags 0x0004, the text "done" is sent as "done" followed by the line
		// separator. With flags 0, it is sent unchanged.
		if ((flags & IDL_TOUT_F_NLPOST) != 0) {
			s1 += NL;
		}
		// Output reaches listeners such as the log handler through the broker, tagged with the
		// current output context.
		_idlToJavaBroker.sendMessage(new Output(s1, _idlOutputContext));
	}

	/**
	 * Does nothing before initialization. Otherwise it asks IDL to clean up, then marks the broker
	 * as shut down, which isShutdown() reports.
	 */
	public void shutdown() {
		if (!isInitialized())
			return;
		sendMessageToIDL(new IDLCleanup());
		_idlToJavaBroker.setShutdown(true);
	}

	public boolean isShutdown() {
		return _idlToJavaBroker.isShutdown();
	}

	public IDLDebugTarget getDebugTarget() {
		return _debugTarget;
	}

	/**
	 * Returns false when there is no debug target or it has no thread yet.
	 */
	public boolean isDebugging() {
		if (_debugTarget == null || _debugTarget.getThread() == null)
			return false;
		return _debugTarget.getThread().isDebugging();
	}

	public void requestAbort() {
		IPS_Access.get().IPS_RequestAbort();
	}

	/**
	 * Sends the query synchronously and reads the answer stored in the message.
	 */
	public boolean isQueueEmpty() {
		IsQueueEmpty msg = new IsQueueEmpty();
		sendMessageToIDL(msg);
		return msg.isEmpty();
	}

	/**
	 * atomicLock and atomicUnlock each send one message. Like every path through sendMessageToIDL,
	 * they throw before initialization.
	 */
	public void atomicLock() {
		AtomicLock msg = new AtomicLock();
		sendMessageToIDL(msg);
	}

	public void atomicUnlock() {
		AtomicUnlock msg = new AtomicUnlock();
		sendMessageToIDL(msg);
	}

	public void queueCommand(JavaToIDLMessage msg) {
		sendMessageToIDL(msg);
	}

	/**
	 * Each private factory below calls ensureDebugUIPlugin first, so the Debug UI plugin is loaded
	 * before any debug element or DTO is constructed.
	 */
	private IDLStackFrame createStackFrame(IIDLStackFrameContainer parent,
			String routine, String file, int lineno,
			int level, int flags) {
		ensureDebugUIPlugin();
		IDLStackFrame frame = DebugElementFactory.createStackFrame(parent,
				routine, file, lineno, level, flags);
		
		return frame;
	}

	private IDLVariable createVariable(IIDLVariableContainer parent,
			int type, String name, String value, int flags, long cookie,
			int numDims, String arrayIndex, String arrayValue,
			String commonBlockName) {
		ensureDebugUIPlugin();
		return DebugElementFactory.createVariable(parent, type,
				name, value, flags, cookie, numDims, arrayIndex, arrayValue,
				commonBlockName);
	}

	// ensures that the Debug UI plugin is started before debug model
	// elements are created; the plugin is loaded on the UI thread
	boolean _debugUIPluginEnsured = false; 
	/**
	 * Loads the Debug UI plugin once, synchronously on the UI thread, before any debug element or
	 * DTO is built. It is skipped while the workbench is not running yet (IDL can be ready before
	 * it, as IPS starts with the application context) and when the display is already disposed.
	 */
	private void ensureDebugUIPlugin(){
		if( !_debugUIPluginEnsured && PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().getDisplay().isDisposed() ){
			PlatformUI.getWorkbench().getDisplay().syncExec( 
				new Runnable(){
					public void run()
					{
						DebugUIPlugin.getDefault();
						// The flag is set only after the plugin call returns on the UI thread.
						// Later calls then skip the syncExec round trip.
						_debugUIPluginEnsured = true;
					}
				}
			);
		}
	}
	
	/**
	 * Order matters: the state machine first, then debug listeners, then the debug target. The
	 * debug target is skipped when it is missing.
	 */
	public void commandStarted() {
		debug("Command Started");
		// tell the state machine command has started
		((InterpreterStateMachine) _stateMachine).commandStarted();

		dispatchCommandStarted();

		if (_debugTarget != null) {
			_debugTarget.interpreterStarted();
		}
	}

	/**
	 * Only the state machine is told that a command finished. Debug listeners and the debug target
	 * get no call here.
	 */
	public void commandFinished(int errorCode, String errorString, double time) {
		debug("Command finished at " + time);

		((InterpreterStateMachine) _stateMachine).commandFinished(errorCode,
				errorString, time);

	}

	/**
	 * Order matters: the state machine first, then the debug listeners, then the debug target.
	 */
	private void interpreterStopped(String fileName, String routineName,
			int lineNumber, int errorCode) {
		debug("Interpreter stopped at " + fileName + ", " + routineName + ", "
				+ lineNumber + ", with error code " + errorCode);

		// tell the state machine interpreter was stopped
		((InterpreterStateMachine) _stateMachine).interpreterStopped(fileName,
				routineName, lineNumber, errorCode);

		dispatchInterpreterStopped(fileName, routineName, lineNumber, errorCode);

		// The debug target is skipped when it is missing or terminated, or when the debug core
		// plugin is not available.
		if (_debugTarget == null || _debugTarget.isTerminated()
				|| DebugPlugin.getDefault() == null) {
			return;
		}
		_debugTarget.interpreterStopped(fileName, routineName, lineNumber,
				errorCode);
	}

	/**
	 * Passes the collected frames, system variables and heap variables to the debug target.
	 * Without a target it does nothing.
	 */
	private void suspendDebugModel(StackFramesDTO frames, SystemVariableDTO sysVars, HeapVariableDTO heapVars) {
		if (_debugTarget != null) {
			_debugTarget.suspendDebugModel(frames, sysVars, heapVars);
		}
	}

	private StackFramesDTO createStackFramesDTO(){
		ensureDebugUIPlugin();
		return new StackFramesDTO();
	}
	
	private HeapVariableDTO createHeapVariableDTO(){
		ensureDebugUIPlugin();
		return new HeapVariableDTO();
	}

	private SystemVariableDTO createSystemVariableDTO(){
		ensureDebugUIPlugin();
		return new SystemVariableDTO(); 
	}
	
	
	/**
	 * Both breakpoint callbacks log the DTO and forward it to the debug target, if there is one.
	 */
	public void showBreakpoint(DebugInfoDTO dto) {
		debug("showBreakpoint: " + dto.toString());
		if (_debugTarget != null) {
			_debugTarget.showBreakpoint(dto);
		}
	}

	public void breakpointMoved(DebugInfoDTO dto) {
		debug("breakpointMoved: " + dto.toString());
		if (this._debugTarget != null) {
			this._debugTarget.breakpointMovedByIDL(dto);
		}
	}

	/**
	 * Besides loading the Debug UI plugin, it only packs the breakpoint fields into a DTO.
	 */
	private DebugInfoDTO createDebugInfoDTO(int line, int old_line,
			int new_line, int flags, int breakAfter, boolean onRecompile,
			boolean breakOnce, String filePath, String condition) {
		ensureDebugUIPlugin();		
		debug("createDebugInfoDTO");
		return new DebugInfoDTO(line, old_line, new_line, flags, breakAfter,
				onRecompile, breakOnce, filePath, condition);
	}

	/**
	 * If no GUI handler exists yet, the path is queued so that setGUIHandler can process it later.
	 */
	private void compilerOpenFile(String filePath) {
		if (_guiHandler != null) {
			processCompilerOpenFile(filePath);
		} else {
			_compilerOpenFiles.add(filePath);
		}
	}

	/**
	 * Alerts the GUI, records the time as the file's compile time, and clears the on-recompile
	 * mark of every breakpoint in that file.
	 */
	private void processCompilerOpenFile(String filePath) {
		this._guiHandler.alertCompileFile(filePath);
		setCompileTime(filePath, System.currentTimeMillis());
		setBreakpointsAsCompiled(filePath);
	}

	/**
	 * Holds the list lock while processing and clearing, so a path added concurrently is not lost
	 * between the two steps.
	 */
	private void processCompilerOpenFiles() {
		synchronized (_compilerOpenFiles) {
			for (String f : _compilerOpenFiles) {
				processCompilerOpenFile(f);
			}
			_compilerOpenFiles.clear();
		}
	}

	/**
	 * Compile time stored per canonical path.
	 */
	public void setCompileTime(String fileName, long t) {

		// The path is canonicalized, so getCompileTime and setBreakpointsAsCompiled find the same
		// key for other spellings of the file.
		String key = DOMFile.getCanonicalPath(new File(fileName));

		_fileCompileTimes.put(key, new Long(t));
	}

	public long getCompileTime(String fileName) {
		String key = DOMFile.getCanonicalPath(new File(fileName));

		Long t = _fileCompileTimes.get(key);
		// -1 means no compile time is recorded for the file, either since startup or since the
		// last reset().
		return t != null ? t.longValue() : -1;
	}

	/**
	 * Breakpoints are looked up by canonical path, matching the keys used for compile times.
	 */
	public void setBreakpointsAsCompiled(String theFileName) {
		String fileName = DOMFile.getCanonicalPath(new File(theFileName));
		IIDLBreakpoint breakpoints[] = IDLBreakpointManager
				.getAllFromFile(fileName);
		for (int i = 0; i < breakpoints.length; i++) {
			breakpoints[i].setOnRecompile(false);
		}
	}

	/**
	 * True only when IDL is both initialized and idle. Being busy or not yet started both give
	 * false.
	 */
	public boolean isIDLAvailable() {
		if (isInitialized() && isIdle()) {
			return true;
		}
		return false;
	}

	/**
	 * The handler is stored first, because each step below uses it: opening the command-line file,
	 * reporting the working directory, then draining the queued modal requests and compiler
	 * file-opens.
	 */
	public void setGUIHandler(IGUIHandler handler) {
		_guiHandler = handler;
		if (_openFileArgument != null) {
			openFileArgument(_openFileArgument);
		}
		if (_currentWorkingDir != null) {
			_guiHandler.handleWorkingDirChanged(_currentWorkingDir);
		}
		processModalRequests();
		processCompilerOpenFiles();		
	}

	/**
	 * Holds the list lock while showing each dialog, so requests added meanwhile wait and are not
	 * lost by the clear.
	 */
	private void processModalRequests() {
		synchronized (_modalRequests) {
			for (IModalDialogInfo modalInfo : _modalRequests) {
				processModalDialog(modalInfo);
			}
			_modalRequests.clear();
		}
	}

	/**
	 * Return instance of the active GUI handler
	 */
	public IGUIHandler getGUIHandler() {
		return this._guiHandler;
	}
	
	/**
	 * Exits the platform only if the IDL cleanup message was never sent. After a normal shutdown,
	 * nothing happens here.
	 */
	public void deathHint() {
		if (!IDLCleanup.wasCalled) {
			exitDone();
		}
	}

	/**
	 * Send signal to platform that it's OK to quit.
	 */
	public void exitDone() {
		// Marks IDL as exited before asking the IDE to exit.
		IDLCleanup.idlExited = true;
		IDLDTCorePlugin.performIDEExit();
	}

	/**
	 * Runs on the UI thread and waits for it. It saves state first, then shows an error dialog for
	 * the given code.
	 */
	public void error(final int errorCode) {
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				SaveStateAction saveStateAction = new SaveStateAction();
				saveStateAction.doSave(false);

				// Code 1 has its own title and text. Any other code is shown as an unknown error
				// with its number.
				if (errorCode == 1) {
					MessageDialog.openError(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							Messages.IDLProcessGoneTitle,
							Messages.IDLProcessGoneText);
				} else {
					MessageDialog.openError(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							"Unknown IDL Error",
							"Unknown IDL Error: " + errorCode);
				}
			}
		});
	}

	/**
	 * Needs a GUI handler to be set.
	 */
	public void helpTopic(final String topic) {
		this._guiHandler.handleHelpTopic(topic);
	}

	/**
	 * Holds listeners added while idlNotify is iterating. They are moved into the main list after
	 * the loop.
	 */
	List<IDLNotifyListener> _cachedIdlNotifyListeners = new ArrayList<IDLNotifyListener>();
	/**
	 * Set only inside idlNotify's synchronized loop. addIDLNotifyListener reads it to choose the
	 * cache.
	 */
	boolean _iteratingIdlNotifyListeners;

	public void addIDLNotifyListener(IDLNotifyListener listener) {
		if (_iteratingIdlNotifyListeners) {
			synchronized (_cachedIdlNotifyListeners) {
				_cachedIdlNotifyListeners.add(listener);
			}
		} else {
			_idlNotifyListeners.add(listener);
		}
	}

	public void removeIDLNotifyListener(IDLNotifyListener listener) {
		_idlNotifyListeners.remove(listener);
	}

	/**
	 * Asks each listener interested in notifyId to handle the event. The value returned is that of
	 * the last interested listener, or 1 if none is interested.
	 */
	public long idlNotify(String notifyId, com.cyroro.jdml.ips.IDLVariable param1,
			com.cyroro.jdml.ips.IDLVariable param2) {
		long returnValue = 1L;
		synchronized (_idlNotifyListeners) {
			_iteratingIdlNotifyListeners = true;
			for (int i = 0; i < _idlNotifyListeners.size(); i++) {

				IDLNotifyListener listener = _idlNotifyListeners.get(i);
				if (listener.isInterestedInEvent(notifyId)) {
					returnValue = listener.handleIDLNotification(param1, param2);
				}
			}
			_iteratingIdlNotifyListeners = false;
		}

		// listeners added while iterating above were cached; append them in
		// the order they were added.
		synchronized (_cachedIdlNotifyListeners) {
			// Example: if a handler registers listener B during the loop, B lands in the cache. It
			// is appended after the loop, so it first hears the next notification.
			if (!_cachedIdlNotifyListeners.isEmpty()) {
				for (IDLNotifyListener i : _cachedIdlNotifyListeners) {
					_idlNotifyListeners.add(i);
				}
				_cachedIdlNotifyListeners.clear();
			}
		}

		return returnValue;

	}

	/**
	 * The one-element array carries the handle out of the UI-thread runnable. It stays 0 when
	 * there is no active workbench window.
	 */
	public long getAppWindow() {
		final long[] id = new long[1];
		final IWorkbench wb = PlatformUI.getWorkbench();
		wb.getDisplay().syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow wbw = wb.getActiveWorkbenchWindow();
				if (wbw != null) {
					Control c = wbw.getShell();
					id[0] = IPS_Access.get().IPS_GetWindowHandle(c);
				}
			}
		});
		return id[0];
	}

	/**
	 * Called by the IPS once it is ready. Synchronized with init(), so startup work runs once per
	 * call without interleaving.
	 */
	public synchronized void serverReady() {
		ensureDebugUIPlugin();
		debug("Java: received serverReady from IPS");
		init();
		// A null project manager means init() stopped because IDL was not found, so the rest of
		// startup is skipped.
		if (_projectManager == null) {
			return;
		}
		// The state machine is marked ready before anything below sends messages, because
		// sendMessageToIDL refuses them until it reports initialization.
		_stateMachine.serverReady(); 
		_projectManager.initialize();
		if (_currentWorkingDir != null) {
			_projectManager.setCurrentWorkingDir(_currentWorkingDir);
		}
		if (_debugTarget != null) {
			_debugTarget.forceDebugModelUpdate();
			_debugTarget.postStartup();
		}

		// Requests IDL's stored command recall history.
		sendMessageToIDL(new GetRecallHistory());

		// Ready listeners are notified by index, in registration order.
		for (int i = 0; i < _idlServerReadyListeners.size(); i++) {
			_idlServerReadyListeners.get(i).serverReady();
		}

		if (_guiHandler != null) {
			processModalRequests();
		}

		// Queues a silent statement with the debug-model flag set, so the debug views fill in
		// right after startup.
		forceModelUpdate();

		// A batch file named on the command line is wrapped in double quotes unless it already
		// starts or ends with a quote. Example: run.pro is sent as @"run.pro".
		if( batchCommand!=null && batchCommand.length()>0 ){
			if( !(batchCommand.startsWith("\"") || batchCommand.startsWith("'")) ){
				batchCommand = "\"" + batchCommand;
			}
			if( !(batchCommand.endsWith("\"") || batchCommand.endsWith("'")) ){
				batchCommand = batchCommand +"\"";
			}
			
			sendMessageToIDL(new SilentExecuteString("@"+batchCommand));			
		}
		
	}

	/**
	 * The debug target, its thread or its main frame may be missing. The NullPointerException this
	 * causes is swallowed, so the call then does nothing.
	 */
	public void mainVariableDeleted(String varName) {
		try {
			IDLDebugTarget debugTarget = _debugTarget.getIDLDebugTarget();
			debugTarget.getThread().getMainIDLStackFrame()
					.removeIDLVariable(varName);

		} catch (java.lang.NullPointerException e) {
			// ignored when the debug model is not available
		}

	}

	public void pathChanged(String p) {
		setIDLPath(p);
	}

	public void promptChanged(String prompt) {
		setIDLPrompt(prompt);
	}

	public void requestGetKeyboard(int flags) {
		_stateMachine.requestGetKeyboard(flags);
	}

	/**
	 * Shows the "- " continuation prompt until restoreIDLPrompt() or a new prompt from IDL
	 * replaces it.
	 */
	public void requestProgramLine() {
		overrideIDLPrompt("- ");

		_stateMachine.requestProgramLine();
	}

	/**
	 * Overrides the shown prompt with the one IDL supplied for the read, without changing
	 * _idlPrompt.
	 */
	public void requestIOLine(String prompt) {
		overrideIDLPrompt(prompt);

		_stateMachine.requestIOLine(prompt);
	}

	/**
	 * Synchronized, so a request is either shown or queued as a whole. The dialog is shown at once
	 * if a GUI handler exists, otherwise it is held for setGUIHandler.
	 */
	public synchronized void requestModalResponse(boolean isInfo,
			String title, String message) {
		// copy the incoming strings; a new String is created if the param is
		// non-null, inited with the contents of the param
		String newTitle = title == null ? null : new String(title);
		String newMessage = message == null ? null : new String(message);
		IModalDialogInfo modalInfo = new ModalDialogInfo(newTitle, newMessage,
				2, false, false);
		if (_guiHandler != null) {
			processModalDialog(modalInfo);
		} else {
			_modalRequests.add(modalInfo);
		}
	}

	/**
	 * The state machine is told about the request before the GUI shows it, and it receives the
	 * user's answer afterwards.
	 */
	private void processModalDialog(IModalDialogInfo modalInfo) {
		_stateMachine.requestModalResponse(!modalInfo.isQuestion(),
				modalInfo.getTitle(), modalInfo.getMessage());
		boolean answer = _guiHandler.handleModalResponse(modalInfo);
		_stateMachine.answerModalMessage(answer);
	}

	public void requestMoreResponse() {
		_stateMachine.requestMoreResponse();
	}

	/**
	 * File-open requests are ignored while a build runs.
	 */
	public void requestOpenFile(String filePath) {
		if (!_buildIsInProgress) {
			this._guiHandler.handleOpenFile(filePath);
		}
	}

	/**
	 * If a build is in progress, perform different logic than otherwise
	 * 
	 * @param value
	 */
	public void setBuildIsInProgress(boolean value) {
		_buildIsInProgress = value;
	}

	/**
	 * The debug variables are always cleared and the GUI is always told. The state machine is told
	 * only when no build is running.
	 */
	public void resetDone() {
		resetDebugModel();
		if (!_buildIsInProgress) {
			_stateMachine.resetDone();
		}
		this._guiHandler.handleReset();
	}

	/**
	 * The GUI's answer is returned whether or not a build is running.
	 */
	public boolean requestResetConfirm() {
		if (!_buildIsInProgress) {
			_stateMachine.requestResetConfirm();
		}

		return this._guiHandler.handleResetConfirm();
	}

	/**
	 * Listeners registered for "IDLReset" hear it first, then the debug target resets, and then
	 * the compile times and project state are cleared.
	 */
	public void reset() {
		idlNotify("IDLReset", null, null);

		if (_debugTarget != null) {
			_debugTarget.performReset();
		}
		_fileCompileTimes.clear();
		_projectManager.reset();
	}

	/**
	 * Wraps the line, character and file of a compile error into a context object.
	 */
	private CompileErrorContext createCompileErrorContext(int lineno,
			int charno, String fileName) {
		return new CompileErrorContext(lineno, charno, fileName);
	}

	public void setIDLOutputContext(int contextCode, CompileErrorContext context) {
		// Blocks the calling thread, checking every 100 ms, until setGUIHandler has stored a
		// handler.
		while (this._guiHandler == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Leaving compile-error context triggers parsing of everything buffered while in it.
		if (_idlOutputContext == OUTPUT_CONTEXT_COMPILE_ERR
				&& contextCode == OUTPUT_CONTEXT_NORMAL) {
			_compileErrors.parseCompileErrors();
		}
		// Each entry into compile-error context records where the error is. sendMessageToWorkbench
		// then buffers the output that follows.
		if (contextCode == OUTPUT_CONTEXT_COMPILE_ERR) {
			_compileErrors.addContext(context);
		}
		_idlOutputContext = contextCode;
	}

	/**
	 * If the job is already waiting or running, this call adds nothing. Otherwise the job runs
	 * after 100 ms.
	 */
	public void variablesChanged() {
		if( m_updateVariablesViewJob.getState() != Job.NONE ) {
			return;
		}
		m_updateVariablesViewJob.schedule(100);
	}

	/**
	 * Creates and deletes a temporary IDL variable silently, with the debug-model update flag set,
	 * to make IDL report its current state.
	 */
	protected void forceModelUpdate() {
		final String cmd = "_idlidetempvar_ = 1 & delvar, _idlidetempvar_";
		final SilentExecuteString c = new SilentExecuteString(cmd, true, false);
		IPS.commands().queueCommand(c);
	}

	/**
	 * The directory is stored even when neither the GUI nor the project manager exists yet.
	 * setGUIHandler and serverReady pass it on later.
	 */
	public void workingDirChanged(String newDir) {
		_currentWorkingDir = newDir;
		if (_guiHandler != null) {
			_guiHandler.handleWorkingDirChanged(newDir);
		}
		if (_projectManager != null) {
			_projectManager.setCurrentWorkingDir(newDir);
		}
	}

	/**
	 * Returns null before init() has created the history. arrowUp selects the previous entry,
	 * otherwise the next one.
	 */
	public String getRecallBuffer(boolean arrowUp) {
		if (_commandHistory == null) {
			return null;
		}
		if (arrowUp) {
			return _commandHistory.previous();
		}
		return _commandHistory.next();		
	}

	public String getIDLPrompt() {
		return _idlPrompt;
	}

	public String getCurrentPrompt() {
		return _currentPrompt;
	}

	/**
	 * Records IDL's own prompt and shows it. The override methods below change only what is shown.
	 */
	public void setIDLPrompt(String p) {
		_idlPrompt = p;
		internalPromptChange(p);
	}

	public void overrideIDLPrompt(String p) {
		internalPromptChange(p);
	}

	/**
	 * Puts back the last prompt IDL reported, undoing an override.
	 */
	public void restoreIDLPrompt() {
		internalPromptChange(_idlPrompt);
	}

	/**
	 * The handler is updated only if one is set. init() and setCommandLineHandler push the prompt
	 * when a handler arrives.
	 */
	private void internalPromptChange(String p) {
		_currentPrompt = p;
		if (_commandLineHandler != null) {
			_commandLineHandler.promptChanged(p);
		}
	}

	public IInterpreterStateTracker getStateManager() {
		return _stateMachine;
	}

	public ICommandLineHandler getCommandLineHandler() {
		return _commandLineHandler;
	}

	/**
	 * Unregisters the old handler from state changes before swapping. A null handler is allowed
	 * and leaves none registered.
	 */
	public void setCommandLineHandler(ICommandLineHandler ich) {
		removeInterpreterStateListener(_commandLineHandler);
		_commandLineHandler = ich;
		if (_commandLineHandler != null) {
			addInterpreterStateListener(_commandLineHandler);
			_commandLineHandler.promptChanged(_currentPrompt);
		}
	}

	/**
	 * Removes every variable from the main stack frame, if there is a debug target and a main
	 * frame.
	 */
	private void resetDebugModel() {
		if (_debugTarget == null) {
			return;
		}
		final IDLStackFrame frame = _debugTarget.getThread()
				.getMainIDLStackFrame();
		if (frame != null) {
			frame.removeAllVariablesInStackFrame();
		}
	}

	public void sendTextLine(String text, boolean silent, boolean echo) {
		_stateMachine.sendTextLine(text, silent, echo);
	}

	/**
	 * Sends the line silently and without echo.
	 */
	public void sendTextLine(String text) {
		sendTextLine(text, true, false);
	}

	public boolean isExecuting() {
		return _stateMachine.isExecuting();
	}

	public boolean isExecutingReset() {
		return _stateMachine.isExecutingReset();
	}

	public boolean isIdle() {
		return _stateMachine.isIdle();
	}

	/**
	 * False while the state machine is absent or not yet initialized, which covers the time before
	 * serverReady().
	 */
	public boolean isInitialized() {
		if (_stateMachine == null || !_stateMachine.isInitialized()) {
			return false;
		}
		return true;
	}

	public boolean isBlocked() {
		return _stateMachine.isBlocked();
	}

	public boolean isExpectingKey() {
		return _stateMachine.isExpectingKey();
	}

	public boolean useBufferedKeys() {
		return _stateMachine.useBufferedKeys();
	}

	public boolean isBufferingKeys() {
		return _stateMachine.isBufferingKeys();
	}

	public boolean isExpectingTextLine() {
		return _stateMachine.isExpectingTextLine();
	}

	/**
	 * Ignores nulls and listeners already registered.
	 */
	public void addInterpreterDebugListener(IInterpreterDebugListener listener) {
		if (listener != null && !_interpreterListeners.contains(listener)) {
			_interpreterListeners.add(listener);
		}
	}

	public void removeInterpreterDebugListener(
			IInterpreterDebugListener listener) {
		if (listener != null) {
			_interpreterListeners.remove(listener);
		}
	}

	/**
	 * Notify listeners that IDL has stopped executing
	 * 
	 * @param filePath
	 * @param module
	 * @param lineno
	 * @param errCode
	 */
	public void dispatchInterpreterStopped(String filePath, String module,
			int lineno, int errCode) {
		// Listeners are called by index in registration order, on the caller's thread.
		if (_interpreterListeners != null && _interpreterListeners.size() > 0) {
			IInterpreterDebugListener listener = null;
			for (int i = 0; i < _interpreterListeners.size(); i++) {
				listener = _interpreterListeners.get(i);
				listener.interpreterStopped(filePath, module, lineno, errCode);
			}
		}
	}

	public void dispatchCommandStarted() {
		if (_interpreterListeners != null && _interpreterListeners.size() > 0) {
			IInterpreterDebugListener listener = null;
			for (int i = 0; i < _interpreterListeners.size(); i++) {
				listener = _interpreterListeners.get(i);
				listener.interpreterStarted();
			}
		}

	}

	/**
	 * Both methods cast to InterpreterStateMachine, the concrete class the constructor creates, to
	 * reach its listener list.
	 */
	public void addInterpreterStateListener(IInterpreterStateChangeListener l) {
		((InterpreterStateMachine) _stateMachine).addStateChangeListener(l);
	}

	public void removeInterpreterStateListener(
			IInterpreterStateChangeListener l) {
		((InterpreterStateMachine) _stateMachine).removeStateChangeListener(l);
	}



	/**
	 * The three answer methods queue their reply through the IPS.commands() facade rather than
	 * calling queueCommand on this object directly.
	 */
	public void answerGetKeyboard(KeyboardEvent key) {
		IPS.commands().queueCommand(new AnswerGetKeyboard(key));
	}

	public void answerReadProgramLine(String s) {
		IPS.commands().queueCommand(new AnswerReadProgramLine(s));
	}

	public void answerReadIOLine(String s) {
		IPS.commands().queueCommand(new AnswerReadIOLine(s));
	}

	public void clearRecallHistory() {
		queueCommand(new ClearRecallHistory());
	}

	/**
	 * Asks the native access layer for the handle of the given control.
	 */
	public long getWindowHandle(Control c) {
		return IPS_Access.get().IPS_GetWindowHandle(c);
	}

	/**
	 * Needs a log handler, which init() or setLogWindowHandler provides.
	 */
	public void echoAfterPrompt(String s) {
		getLogWindowHandler().echoAfterPrompt(s);
	}

	public void queueGetIDLPreferences(IDLPreferencesDTO prefs) {
		debug("queueGetIDLPreferences");
		queueCommand(new GetIDLPreferences(prefs));
	}

	public void queueSetIDLPreferences(IDLPreferencesDTO prefs) {
		debug("queueSetIDLPreferences");
		queueCommand(new SetIDLPreferences(prefs));
	}

	public void queueSilentExecuteString(String string) {
		queueSilentExecuteString(string, false);
	}

	public void queueSilentExecuteString(String string,
			boolean updateDebugModel) {

		final SilentExecuteString msg = new SilentExecuteString(string,
				updateDebugModel);
		sendMessageToIDL(msg);
	}

	/**
	 * Sends a command to IDL silently.
	 * 
	 * @param string
	 *            The command to execute
	 * @param updateDebugModel
	 *            True if the debug model should be updated
	 * @param synchronous
	 *            Whether the command is processed synchronously
	 */
	public void queueSilentExecuteString(String string,
			boolean updateDebugModel, boolean synchronous) {
		final SilentExecuteString msg = new SilentExecuteString(string,
				updateDebugModel, synchronous);
		sendMessageToIDL(msg);
	}

	public void queueExecuteString(String string) {
		queueExecuteString(string, false);
	}

	/**
	 * Sends a command to IDL.
	 * 
	 * @param string
	 *            The command to execute
	 * @param synchronous
	 *            Whether the command is processed synchronously
	 */
	public void queueExecuteString(String string, boolean synchronous) {
		final ExecuteString msg = new ExecuteString(string, true, synchronous);
		sendMessageToIDL(msg);
	}

	/**
	 * A null size is ignored. The width is raised to at least 31 columns, so 20x10 is sent as
	 * height 10 and width 31, while 80x24 is sent unchanged.
	 */
	public void setTTYSize(Rectangle tty) {
		if (tty != null) {
			int minWidth = 31;

			int width = tty.width < minWidth ? minWidth : tty.width;
			sendMessageToIDL(new SetTTYSize(tty.height, width));
		}
	}

	public void updateVariableValue(long handle, String value) {
		sendMessageToIDL(new UpdateVariableValue(handle, value));
	}

	/**
	 * Synchronous query: the variable is read from the message after it has been processed.
	 */
	public com.cyroro.jdml.ips.IDLVariable getIDLVariable(String variableName) {
		GetIDLVariable msg = new GetIDLVariable(variableName);
		sendMessageToIDL(msg);
		return msg.getIDLVariable();
	}

	public void answerModalMessage(boolean answer) {
		// nothing to do here
	}

	public IIDLProjectManager getProjectManager() {
		return _projectManager;
	}

	/**
	 * When a path is already known, the new listener is told about it at once. This happens even
	 * if the listener was registered before, but the list never holds it twice.
	 */
	public void addIDLPathListener(IIDLPathListener l) {
		// if we have a path, then notify immediately
		if (l != null && _idlPath != null) {
			l.idlPathChanged(_idlPath);
		}
		if (l != null && !_idlPathListeners.contains(l)) {
			_idlPathListeners.add(l);
		}
	}

	public void removeIDLPathListener(IIDLPathListener l) {
		if (l != null) {
			_idlPathListeners.remove(l);
		}
	}

	public void addServerReadyListener(ServerReadyListener l) {
		if (l != null && !_idlServerReadyListeners.contains(l)) {
			_idlServerReadyListeners.add(l);
		}
	}

	public void removeServerReadyListener(ServerReadyListener l) {
		if (l != null) {
			_idlServerReadyListeners.remove(l);
		}
	}

	/**
	 * Reads the directory from the project manager, which init() creates, rather than from the
	 * field set by workingDirChanged.
	 */
	public String getCurrentWorkingDir() {
		return _projectManager.getCurrentWorkingDir();
	}

	/**
	 * Stores the path and then tells each listener, in registration order.
	 */
	public void setIDLPath(String p) {
		_idlPath = p;
		if (_idlPathListeners != null) {
			IIDLPathListener listener = null;
			for (int i = 0; i < _idlPathListeners.size(); i++) {
				listener = _idlPathListeners.get(i);
				listener.idlPathChanged(_idlPath);
			}
		}
	}

	public IOutputLogHandler getLogWindowHandler() {
		return _outputLogHandler;
	}

	/**
	 * The old handler first stops receiving broker messages and transfers its state to the new
	 * one. The new handler is then registered with the broker.
	 */
	public void setLogWindowHandler(IOutputLogHandler handler) {
		
		if (_outputLogHandler != null) {
			_idlToJavaBroker.removeIDLMessageListener(_outputLogHandler);
			IOutputLogHandler oldHandler = _outputLogHandler;
			oldHandler.transfer(handler);
		}
		_outputLogHandler = handler;
		_idlToJavaBroker.addIDLMessageListener(_outputLogHandler);

	}

	public void sendKey(KeyboardEvent e) {
		_stateMachine.sendKey(e);
	}

	public boolean isKeyValid(KeyboardEvent e) {
		return _stateMachine.isKeyValid(e);
	}

	private void debug(String s) {
		if (DEBUG) {
			sendMessageToWorkbench(s, 0);
		}
	}

	/**
	 * A CommandSet is processed directly, without the initialization check that sendMessageToIDL
	 * makes.
	 */
	public void queueCommand(CommandSet commandSet) {
		commandSet.process();
	}

	/**
	 * Save the directory above the /bin/ folder of the IDL installation
	 * directory (e.g. /rsi/idl/)
	 * 
	 * @param ipsInit
	 * @return true if the idl location was found, false otherwise
	 */
	private boolean saveIDLDirLocation(IPSInitializer ipsInit) {

		// Returns false when no IDL location is found. In that case an error dialog is shown
		// asynchronously on the UI thread, and the workbench is then closed.
		String loc = ipsInit.getIDLLocation().getLocation();

		String pathSep = System.getProperty("file.separator");
		String binPath = pathSep + "bin" + pathSep;

		if (loc == null) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					new Runnable() {
						public void run() {

							ErrorDialog.openError(null,
									"Failed to Find IDL",
									"Cannot Start IDL Workbench",
									new Status(
											IStatus.ERROR,
											"com.cyroro.idldt.core",
											"Unable to find IDL\nSearched for:\n"
													+ FileLocations.g_IDLLocationSearched
															.getAbsolutePath()
													+ "\n"
													+ "but it does not exist."));
							PlatformUI.getWorkbench().close();
						}
					});
			return false;
		}

		// Keeps everything up to and including the separator before "bin". Example:
		// "/opt/x/bin/idl" gives index 6 and _idlDir "/opt/x/".
		int idx = loc.lastIndexOf(binPath);
		_idlDir = loc.substring(0, idx + 1);

		// If the path contains no bin folder, lastIndexOf gives -1 and substring(0, 0) is empty.
		// The IDL_DIR system property is used instead.
		if (_idlDir.length() == 0) {
			_idlDir = System.getProperty("IDL_DIR");
		}

		// make sure it ends with one
		if (_idlDir != null && !_idlDir.endsWith(pathSep)) {
			// Adds a trailing separator when it is missing, so callers can append names directly.
			_idlDir += pathSep;
		}
		return true;
	}

	public String getIdlDir() {
		return _idlDir;
	}

	private String batchCommand = null;

	/**
	 * Look at the arguments passed from the command line, build the argument
	 * list for the IPS and return the file to open, if one was given as the
	 * last argument.
	 */
	private String parseApplicationArgs() {

		// Builds the argument list for the IPS and records side effects: _remote, batchCommand and
		// the in-process or out-of-process choice.
		String[] argsApp = IDLDTCorePlugin.getApplicationArgs();
		String[] argsIPS;
		String arch = System.getProperty("os.arch");
		// Defaults to running out of process only on 32-bit x86 Windows. The -inprocess and
		// -outofprocess arguments override this.
		boolean runIDLOutOfProcess = (PlatformSupport.isWindows() && ("x86"
				.equals(arch)));
		String result = null;
		
		// Two extra slots hold the program name and a possible trailing -runProxy. Slots left
		// unused stay null.
		argsIPS = new String[argsApp.length + 2];
		int n = 0;
		argsIPS[n++] = "IPS"; // set program name
		
		for( var i=0; i<argsApp.length; i++ ) {

			// Arguments that match none of the branches below are dropped, except the last one,
			// which may name a file or batch command.
			if (argsApp[i].equals("-inprocess")) {
				runIDLOutOfProcess = false;
				continue;
			}

			if (argsApp[i].equals("-outofprocess")) {
				runIDLOutOfProcess = true;
				continue;
			}

			// An explicit -runProxy is passed through, independent of the out-of-process setting.
			if (argsApp[i].equals("-runProxy")) {
				argsIPS[n++] = new String(argsApp[i]);
				continue;
			}

			// -- remote filesystem arguments are passed directly to the ips
			if ((argsApp[i].length() > 10 && argsApp[i].substring(0, 10)
					.equals("-readFile="))
					|| (argsApp[i].length() > 11 && argsApp[i].substring(0, 11)
							.equals("-writeFile="))) {
				// Any remote-filesystem argument marks the session as remote.
				_remote = true;
				argsIPS[n++] = new String(argsApp[i]);
				continue;
			}

			// These two are consumed by the application and never reach the IPS.
			if (argsApp[i].equals("-minimized")
					|| argsApp[i].equals("-startCommandSocket")) // skipped
			{
				continue;
			}

			// Standalone switches, and switches carrying their value after "=", are copied through
			// unchanged.
			if (argsApp[i].equals("-demo") || argsApp[i].equals("-em")
					|| (argsApp[i].length() > 4 && argsApp[i].substring(0, 4)
							.equals("-em="))
					|| argsApp[i].equals("-genver")
					|| argsApp[i].equals("-novm")
					|| (argsApp[i].length() > 5 && argsApp[i].substring(0, 5)
							.equals("-pref"))
					|| argsApp[i].equals("-queue")
					|| argsApp[i].equals("-quiet")
					|| argsApp[i].equals("-rt")
					|| (argsApp[i].length() > 4 && argsApp[i].substring(0, 4)
							.equals("-rt=")) || argsApp[i].equals("-student")
					|| argsApp[i].equals("-ulicense")
					|| argsApp[i].equals("-vm")
					|| (argsApp[i].length() > 4 && argsApp[i].substring(0, 4)
							.equals("-vm=")) || argsApp[i].equals("-nodemowarn")) {
				argsIPS[n++] = new String(argsApp[i]);
			}

			// --- the '-args' key means that all following parameters
			// are passed on to IDL
			else if ((i < (argsApp.length - 1))
					&& argsApp[i].equals("-args")) {
				// Copies "-args" and every argument after it, so the loop ends with nothing left
				// to examine.
				argsIPS[n++] = argsApp[i]; // add -args to the list
				while (i < (argsApp.length - 1))
					// add remaining options
					argsIPS[n++] = argsApp[++i];
			}

			// --- options followed by one value
			else if ((i < (argsApp.length - 1))
					&& ((argsApp[i].equals("-arg"))
					|| (argsApp[i].equals("-e"))
					|| (argsApp[i].length() > 5 && argsApp[i].substring(0, 5)
							.equals("-IDL_"))
					|| (argsApp[i].length() > 5 && argsApp[i].substring(0, 5)
							.equals("-idl_")))) {
				// Copies the switch and the value that follows it. Example: "-e", "print,1" are
				// both passed, and the loop skips the value.
				argsIPS[n++] = argsApp[i];
				argsIPS[n++] = argsApp[++i];
			}
			
			// --- batch file run after startup
			else if ((i < (argsApp.length - 1))
					&& argsApp[i].equals("-batch")) {
				// The value after -batch is kept for serverReady() and is not passed to the IPS.
				if (i < (argsApp.length - 1)) {
					batchCommand = argsApp[++i];
				}
			}

			// --- the last argument should be the IDL program to be opened or,
			// if preceded by the @ character, batch mode parameter.
			else if (i == (argsApp.length - 1)) {
				// A leading '@' marks a batch command: "@setup" becomes batchCommand "setup".
				// Anything else is returned as the file to open.
				if (argsApp[i].charAt(0) == '@') {
					if (argsApp[i].length() > 1) {
						argsApp[i] = argsApp[i].substring(1);
					}
					batchCommand = argsApp[i];
				} else {
					result = argsApp[i].toString();
				}
			}
		}		
		// run the proxy when running out of process
		if (runIDLOutOfProcess) {
			// Appended after all other arguments, in the second spare slot reserved above.
			argsIPS[n++] = "-runProxy";
		}

		// Published for start(), which passes this array to IPS_Start.
		_commandLineArgsForIPS = argsIPS;
		return result;
	}

	private void openFileArgument(final String file) {
		if (file == null) {
			return;
		}

		// Program, save and isv files are opened directly. Other files wait for a particular
		// launcher extension, registered later, before they are opened.
		if (file.toLowerCase().endsWith(".pro")
				|| file.toLowerCase().endsWith(".sav")
				|| file.toLowerCase().endsWith(".isv")) {
			this._guiHandler.handleOpenFile(file);
		} else {
			// wait for the launcher extension to be registered,
			// then open the file
			
			IExtensionRegistry reg = RegistryFactory.getRegistry();

			if (reg != null) {
				// The registry listener acts only on an ADDED delta whose simple identifier
				// matches the expected launcher.
				reg.addRegistryChangeListener(new IRegistryChangeListener() {

					public void registryChanged(IRegistryChangeEvent event) {
						final IExtensionDelta[] extensionDeltas = event
								.getExtensionDeltas();
						for (int i = 0; i < extensionDeltas.length; i++) {
							if ((extensionDeltas[i].getKind() == IExtensionDelta.ADDED)) {
								final String name = extensionDeltas[i]
										.getExtension()
										.getSimpleIdentifier();
								if ("com.cyroro.idldt.actions.IDLiOpenLauncher"
										.equals(name)) {
									IPS_Manager.this._guiHandler.handleOpenFile(file);
									final IExtensionRegistry reg = RegistryFactory
											.getRegistry();
									if ( reg != null ){
									// Removes itself after the first match, so the file is opened
									// once.
									reg.removeRegistryChangeListener(this);
									}
								}									
							}

						}
					}
				});

			}
		}
	}

	public static void handleFatalError(Status children, String message,
			Throwable x) {

		// The MultiStatus starts with OK severity and takes on the ERROR severity of the entries
		// added below.
		final MultiStatus status = new MultiStatus("com.cyroro.idldt.core",
				IStatus.ERROR, message, null);
		// Child statuses come first, followed by a blank-looking entry that separates them from
		// the stack-trace lines.
		if (children != null) {
			status.addAll(children);
			// separator before the stack trace
			status.add(new Status(IStatus.ERROR, "com.cyroro.idldt.core",
					4, " ", null));
		}
		try {
			// put stack trace in additional status
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			x.printStackTrace(ps);
			ps.flush();
			baos.flush();
			
			// replace tabs with three spaces before sending to status window
			String[] lines = baos.toString().split("[\n\r]");
			
			// Splitting on \n or \r leaves empty strings between "\r\n" pairs. These are skipped,
			// so each stack-trace line becomes one entry, with tabs turned into three spaces.
			for( var i=0; i<lines.length; i++ )
			{
				var line = lines[i];
				if( line!=null && line.length()>0 )
				{
					status.add(new Status(IStatus.ERROR, "com.cyroro.idldt.core",
							4, line.replaceAll("\t", "   "), null));
				}
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// The dialog runs on the UI thread, and the caller waits until it is dismissed.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run(){
				ErrorDialog.openError(null, null, null, status);
				// In the IDL Workbench product, a non-OK status ends the JVM once the dialog has
				// closed.
				if (!status.isOK() && IDLDTCorePlugin.isIDLWorkbenchProduct() ) {
					System.exit(0);
				}			
			}
		});
	}
}
