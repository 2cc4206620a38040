package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMJob;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLScopeVar;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.IIDLSysVar;
import com.cyroro.idldt.core.internal.parser.IDLLexer;
import com.cyroro.idldt.core.internal.parser.IDLParser;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.Tracer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.ui.PlatformUI;

/**
 * The DOM (document object model) manager.  This is the "root" of the DOM
 * tree.  The tree is structured as follows:
 * <br>
 * IDOMManager
 * <br>
 *  CompilationUnit[]
 *  <br>                 
 *   IDOMRoutine[]
 *   <br>
 *    IDOMParameter[]
 *    <br>
 *    IDOMKeyword[]
 *    <br>
 *    IDOMCall[]
 *    <br>
 *    IDOMVariable[]
 *    <br>
 *   IDOMMainBlock
 *   <br>
 *    IDOMComment[]
 *    <br>
 *    IDOMStatement
 *    <br>
 *     IDOMKeyword[]
 *     <br>
 *     IDOMCall[]
 *     <br>
 *     IDOMVariable[]
 *     
 * <br>
 * The FileMap holds the list of files with an associated compilation unit
 * for each file.
 * <br>
 */
public class IDLDOMManager implements IIDLDOMManager, IDebugEventSetListener
{
  /**
   * The map of files and compilation units.
   */
	FileMap m_fileMap;
	/**
	 * This is the ID associated with the IDL Core (i.e. the IDL classes).
	 * Note that this assumes that all the IDL classes are in one file.
	 */
	private static final String IDL_CORE_KEY = "IDL_CORE";  //$NON-NLS-1$
	
	/**
	 * The global routine list for resolving calls to undefined routines.
	 */
	private DOMRoutineList m_routineList;
	/**
	 * The global structure list for resolving variables.
	 */
	private DOMStructureList m_structureList;

	/**
	 * The inheritance graph of the classes in the structure list.
	 */
	private DOMStructureGraph m_structureGraph;
	/**
	 * The global system variable list for resolving variables.
	 */
	private DOMSysVarList m_sysVarList;
	/**
	 * The scope variable list for resolving variables.
	 */
	private DOMScopeVarList m_scopeVarList;
	/**
	 * The set of listeners for changes to the DOM;
	 */
	private Vector<IIDLDOMListener> m_listeners;
	/**
	 * The need notification flag.
	 */
	volatile boolean m_isNotificationNeeded;
	/**
	 * The timer for notifying change listeners.
	 */
	private Timer m_notificationTimer;
	/**
	 * Milliseconds between checks of m_isNotificationNeeded.
	 */
	private final long m_notificationFrequency = 5000;  // 5 seconds frequency
	/**
	 * The progress (job).
	 */
	private ProgressJob m_progressJob;
	private final long m_jobThreshold = 100;   // show progress monitor when number of waiting jobs reaches this
	private final long m_monitorWaitTime = 100;  // polling loop wait time for progress monitor
	/**
	 * The queue of parse jobs.
	 */
	LinkedList<IDOMJob> m_queue;
	/**
	 * The queue access lock for multiple threads.  We use "this".
	 */
	private Object m_queueLock;
	/**
	 * The set of worker threads.
	 */
	private DOMWorker[] m_worker;
	
	/**
	 * Timing totals are kept in milliseconds, accumulated only when Tracer.IS_DEBUGGING is set and
	 * reset once printed.
	 */
	long m_streamOpen;
	long m_createParser;
	long m_parseStream;
	long m_synchLists;
	long m_totalTime;
	
	/**
	 * The constructor (creates the parse job queue and worker threads, etc.)
	 */
	public IDLDOMManager()
	{
		m_fileMap = new FileMap(10000);
		m_routineList = new DOMRoutineList();
		m_structureList = new DOMStructureList();
		m_structureGraph = new DOMStructureGraph();
		m_sysVarList = new DOMSysVarList();
		m_scopeVarList = new DOMScopeVarList();
		m_listeners = new Vector<IIDLDOMListener>(8);
		m_isNotificationNeeded = false;
		// periodic change notification timer
		m_notificationTimer = new Timer(true);
		// The first run is immediate, then every 5000 ms. The task only enqueues a notification
		// job, so listeners are called on worker 0, not on the timer thread.
		m_notificationTimer.scheduleAtFixedRate(new ChangeNotificationTask(this), 0, m_notificationFrequency);
		// create the job queue
		m_queue = new LinkedList<IDOMJob>();
		// Workers and all synchronized methods of this class share this monitor, so each notifyAll
		// after enqueueing wakes the waiting workers.
		m_queueLock = this;
		// create one worker thread per processor
		int n = Runtime.getRuntime().availableProcessors();
		m_worker = new DOMWorker[n];
		for (int i=0; i<n; i++)
		{
			// Only worker 0 gets the blessed flag; availableProcessors is at least 1, so that
			// worker always exists.
			m_worker[i] = new DOMWorker(m_queueLock, i, (i==0));
			m_worker[i].start();
		}
	}
	
	public void addListener(IIDLDOMListener listener)
	{
		synchronized (m_listeners)
		{
			// Null and duplicate listeners are ignored.
			if (listener != null && !m_listeners.contains(listener)) m_listeners.add(listener);
		} // synchronized
	}
	
	public void removeListener(IIDLDOMListener listener)
	{
		synchronized (m_listeners)
		{
		  m_listeners.remove(listener);
		} // synchronized
	}
	
	/**
	 * Notify each listener of a change in the DOM.
	 */
	void notifyListeners()
	{
		synchronized (m_listeners)
		{
			// Listeners run on worker 0 while this lock is held, so add or remove calls from other
			// threads wait until the loop finishes.
			int n = m_listeners.size();
			for (int i=0; i<n; i++)
			{
				m_listeners.get(i).IDLDOMChanged(this);
			}
		} // synchronized
	}
	
	private class ChangeNotificationTask extends TimerTask
	{
		private Object m_lock;
		
		public ChangeNotificationTask(Object lock)
		{
			m_lock = lock;
		}
		
		public void run()
		{
			if (m_isNotificationNeeded)
			{
				synchronized(m_lock)
				{
					IDOMJob job = new DOMJobNotifyChangeListeners();
					// if there aren't too many jobs in the queue, put the notifier in the back.  otherwise, put
					// it in the front so that the listeners get called ASAP.
					if (m_queue.size() < 10) m_queue.addLast(job);
					else m_queue.addFirst(job);
		    	m_lock.notifyAll();  
					m_isNotificationNeeded = false;
					// only once the queue is down to a single job
		      if (Tracer.IS_DEBUGGING && m_queue.size() == 1 && m_totalTime > 0)
		      {
		      	// Totals are printed in seconds, with each phase also shown as a percentage of the
		      	// total.
		      	System.out.println("Total time: " + (m_totalTime/1000.0)); //$NON-NLS-1$
		      	System.out.println("  Open Stream: " + (m_streamOpen/1000.0) + " (" + (100.0*m_streamOpen/(double)m_totalTime) + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		      	System.out.println("  Create Parser: " + (m_createParser/1000.0) + " (" + (100.0*m_createParser/(double)m_totalTime) + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		      	System.out.println("  Parse: " + (m_parseStream/1000.0) + " (" + (100.0*m_parseStream/(double)m_totalTime) + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		      	System.out.println("  Synch Lists: " + (m_synchLists/1000.0) + " (" + (100.0*m_synchLists/(double)m_totalTime) + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		      	m_streamOpen = m_createParser = m_parseStream = m_synchLists = m_totalTime = 0;
		      }
				}
			}
		}
	}
	
	/** 
	 * Register a new resource.  This is used to find resources when
	 * building call trees etc.
	 * The resource is added to the queue.
	 * @param r the resource to add
	 */
	public synchronized void addResource(IResource r)
	{
		if (r instanceof IFile)
		{
			m_queue.add(new DOMJobAddFile((IFile)r, this));
			notifyAll();
		}
	}
	
	/**
	 * Remove a resource from the IDLFileMap.
	 * The resource is added to the queue.
	 * @param r the resource to remove.
	 */
	public synchronized void removeResource(IResource r)
	{
		if (r instanceof IFile)
		{
			m_queue.add(new DOMJobRemoveFile((IFile)r));
		  notifyAll();
		}
	}
	
	/**
	 * Parse a compilation unit (add to queue).
	 * @param f the file that we want to parse.
	 */
  public synchronized void parseCompilationUnit(IFile f)
  {
  	m_queue.add(new DOMJobParse(f));
  	notifyAll();
  }

  /**
	 * Parse a compilation unit (add to queue).
	 * @param f the file that we want to parse.
	 */
  public synchronized void parseCompilationUnit(File f)
  {
  	m_queue.add(new DOMJobParse(f));
  	notifyAll();
  }
  
  /**
	 * Parse a compilation unit (add to top of queue), followed by a
	 * change notification.
	 * @param f the file that we want to parse.
	 */
	public synchronized void parseCompilationUnitNow(IFile f)
	{
		m_queue.addFirst(new DOMJobNotifyChangeListeners());
		// Both jobs go to the front, so the parse is added last to end up ahead of the
		// notification. A queue [A, B] becomes [parse, notify, A, B]; swapping these lines would
		// notify before parsing.
		m_queue.addFirst(new DOMJobParse(f));
		notifyAll();
	}
	
	/**
	 * Parse a compilation unit (add to top of queue), followed by a
	 * change notification.
	 * @param f the file that we want to parse.
	 */
	public synchronized void parseCompilationUnitNow(File f)
	{
		m_queue.addFirst(new DOMJobNotifyChangeListeners());
		m_queue.addFirst(new DOMJobParse(f));
		notifyAll();
	}
  
	/**
	 * Add a directory of new files to the DOM.
	 * @param directory - the canonical path.
	 */
	public synchronized void addDirectory(String directory)
	{
		m_queue.add(new DOMJobAddDirectory(directory, this));
		notifyAll();
	}

	/**
	 * Remove a directory of files from the DOM.
	 * @param directory - the canonical path.
	 */
	public synchronized void removeDirectory(String directory)
	{
		m_queue.add(new DOMJobRemoveDirectory(directory, this));
		notifyAll();
	}
	
	/**
	 * Add a file to the DOM.
	 * @param file - the file.
	 */
	public synchronized void addFile(File file)
	{
		m_queue.add(new DOMJobAddFile(file, this));
		notifyAll();
	}
	
	/**
	 * Remove a file from the DOM.
	 * @param file - the file.
	 */
	public synchronized void removeFile(File file)
	{
		m_queue.add(new DOMJobRemoveFile(file));
		notifyAll();
	}
	
	/**
	 * Add an editor.
	 * @param file - can be IFile or java.io.File
	 */
	public synchronized void addEditor(Object file)
	{
		if (file instanceof IFile)
		{
			// Editor files go to the front so an opened file is registered before any backlog;
			// removals go to the back.
			m_queue.addFirst(new DOMJobAddFile((IFile)file, this));
			notifyAll();
		}
		else if (file instanceof java.io.File)
		{
			m_queue.addFirst(new DOMJobAddFile((File)file, this));
			notifyAll();
		}
	}
	
	/**
	 * Remove an editor.
	 * @param file - can be IFile or java.io.File
	 */
	public synchronized void removeEditor(Object file)
	{
		if (file instanceof IFile)
		{
			m_queue.add(new DOMJobRemoveFile((IFile)file));
			notifyAll();
		}
		else if (file instanceof File)
		{
			m_queue.add(new DOMJobRemoveFile((File)file));
			notifyAll();
		}
	}

	/**
	 * Add the IDL Core compilation unit to the DOM.
	 * @param cu - the Core compilation unit.
	 */
	public synchronized void addCoreCompilationUnit(IIDLCompilationUnit cu)
	{
		// Both this and initialize push to the front, so whichever of the two is called later runs
		// first.
		m_queue.addFirst(new DOMJobAddCore(cu));
		notifyAll();
	}
	
	/**
	 * Initialize the DOM manager.  This queues (at the top) a job that
	 * parses the catalog.
	 */
	public synchronized void initialize()
	{
		m_queue.addFirst(new DOMJobInitialize(this));
		notifyAll();
	}
	
	/**
	 * Not used; does nothing.
	 */
	public synchronized void unserialize()
	{
	}
       
	/**
	 * Not used; does nothing.
	 */
	public synchronized void serialize()
	{
	}
		
	/**
	 * Clear the DOM (i.e. free all nodes, tables etc.).
	 * Pending jobs are dropped and a clear job is queued.
	 */
	public synchronized void clear()
	{
		// Pending jobs, including queued parses and notifications, are dropped; a job already
		// being executed by a worker is not stopped. The clear job is not a parse job, so only
		// worker 0 runs it.
		m_queue.clear();
		m_queue.add(new DOMJobClear());
    notifyAll();
	}
		
	/**
	 * Not used; does nothing.
	 */
	public synchronized void syncLists()
	{
	}
	
	/**
   * Not used; does nothing.
   */
	public synchronized void synchronizeWithFileSystem()
	{
	}

  /**
	 * Build up a compilation unit directly from text.  This compilation unit is not
	 * added to the DOM.  This is so an outline of a file can be 
	 * displayed without interfering with other operations.
	 * @param contents
	 * @return the parsed compilation unit.
	 */
	public static IIDLCompilationUnit temporaryParseString(String contents)
	{
		return doTemporaryParseString(contents);
	}

	/**
	 * Get all the compilation units for the manager.
	 * @return returns the collection of compilation units from the DOM.
	 */
	public Collection<IIDLCompilationUnit> getAllCompilationUnits()
	{
		return m_fileMap.getValues();
	}

	/**
	 * Get all compilation units for the manager.  This is done from 
	 * the FileMap which depends on it being synchronized with the DOM.
	 * @return array of compilation units from the DOM.
	 */
	public IIDLCompilationUnit[] getAllCompilationUnitsAsArray()
	{
		Collection<IIDLCompilationUnit> c = getAllCompilationUnits();
		synchronized (m_fileMap)
		{
			return c.toArray(new IIDLCompilationUnit[c.size()]);
		}
	}
	
	/**
	 * Wrapper for doGetCompilationUnit (for DOM searching).
	 * @param f - the file
	 * @return the compilation unit, or null.
	 */
	public IIDLCompilationUnit getCompilationUnit(IFile f)
	{
		return doGetCompilationUnit(f);
	}
	
	/**
	 * Wrapper for doGetCompilationUnit (for DOM searching).
	 * @param f - the file
	 * @return the compilation unit, or null.
	 */
	public IIDLCompilationUnit getCompilationUnit(File f)
	{
		return doGetCompilationUnit(f);
	}
  
	/**
	 * Visit descendants (for DOM searching).
	 * @param n - the IDOM node that is passed down to the visitor.
	 * @param t - the type of node that we are looking for.
	 * @param o - the visitor, in our case we will generally have several.
	 * @param m - the method to call at each leaf node.
	 * @param callData - data to pass to the method of the visitor.
	 * @see com.cyroro.idldt.core.dom.IIDLDOMManager#visitDescendantsOfType(com.cyroro.idldt.core.dom.IDOMNode, int, java.lang.Object, java.lang.reflect.Method, java.lang.Object)
	 */
	public void visitDescendantsOfType(IDOMNode n, int t, Object o, Method m, Object callData)
	{
		n.visitDescendantsOfType(t, o, m, callData);
	}
  
	/**
	 * Find an IDL routine matching the name and type.
	 * @param name - the partial name of the routine.
	 * @param theFlags - the type of routine (0 means all).
	 * @return array of matching IDL routines.
	 */
	public IIDLRoutine[] findRoutines(String name, int theFlags)
	{
		int flags = theFlags;
		// 127 sets the seven low flag bits, so 0 matches every type; nonzero flags pass through
		// unchanged.
		if (flags == 0) flags = 127;
		return m_routineList.findRoutines(name, flags);
	}

	/**
	 * Find an IDL Object classes for object.
	 * @param name - the partial name of the structure.
	 * @param theFlags - the type of structure (0 means all).
	 * @return array of matching IDL structures.
	 */
	public IIDLStructure[] findStructures(String name, int theFlags)
	{
		int flags = theFlags;
		if (flags == 0) flags = 127;
		return m_structureList.findStructures(name, flags);
	}

	/**
	 * Find the IDL Object classes names for static members.
	 * @return array of class names.
	 */
	public String[] getClassNames()
	{
		return m_structureList.getClassNames();
	}

	/**
	 * Find the IDL Object classes names, with or without the excluded ones.
	 * @param filterExclude - true to leave out classes excluded from class lists.
	 * @return array of class names.
	 */
	public String[] getClassNames(boolean filterExclude)
	{
		return m_structureList.getClassNames(filterExclude);
	}

	/**
	 * Creates a class graph node without a structure, e.g. as an invisible tree root.
	 * @return the new node.
	 */
	public DOMStructureGraph.GraphNode createEmptyGraphNode()
	{
		return m_structureGraph.new GraphNode((IDLStructure) null);
	}

	/**
	 * Whether the routine comes from a file under the IDL lib directory.
	 * @param routine - the routine to check.
	 * @return true if its file lies under IDL_DIR/lib.
	 */
	public boolean isRoutineFromIDLLibDir(IIDLRoutine routine)
	{
		return m_routineList.isRoutineFromIDL_LIBDIR(routine.getCompilationUnit().getDOMFile());
	}

	/**
	 * Find an IDL system variable matching the name and type.
	 * @param variableName - the partial name of the variable.
	 * @param theFlags - the type of system variable (0 means all).
	 * @return array of matching system variables.
	 */
	public IIDLSysVar[] findSystemVariables(String variableName, int theFlags)
	{		
		int flags = theFlags;
		if (flags == 0)
		{
			flags = 127;
		}
		// Special case.  The user is just looking for everything.  However, since the
		// flags passed in normally specifies the type the user is interested in by
		// looking at the function/procedure image, we need to turn off the
		// analytical and english types.
		flags &= ~0x10;
		// Worked example: 0 becomes 127 (0x7F), then 0x6F, then 0x2F, and the final OR leaves
		// 0x2F. A caller passing only 0x10 ends up with 0x20.
		flags &= ~0x40;
		flags |= 0x20;		 // system variables come from the graphics library
		return m_sysVarList.findSystemVariables(variableName, flags);
	}

	/**
	 * Find a variable matching the name and type from the variables defined 
	 * in local scope.
	 * @param variableName - the partial name of the variable.
	 * @param flags - the type of variable.
	 * @return array of matching variables.
	 */
	public IIDLScopeVar[] findScopeVariables(String variableName, int flags)
	{
		return m_scopeVarList.findScopeVariables(variableName, flags);
	}
	
	/**
	 * Get the current active DOM (i.e. the one for the active IDL process).
	 * @return IIDLDOMManager of the current active process's IDLProjectManager.
	 */
	public static IIDLDOMManager getActiveManager()
	{
		IIPSProxy idl = IPS.proxy();
		if (idl != null)
		{
			IIDLProjectManager projectManager = idl.getProjectManager();
			if (projectManager != null)
			{
				return projectManager.getDOMManager();
			}
		}
		return null;
	}
	
	/**
	 * Not used; always returns null.
	 */
	@Deprecated
	public File getSerializedDOM()
	{
		return null;
	}
	
	/**
	 * Not used; always returns false.
	 */
	@Deprecated
	public boolean writeSerializedDOM()
	{
		return false;
	}

	/**
	 * Not used; always returns false.
	 */
	@Deprecated
	public boolean readSerializedDOM()
	{
		return false;
	}
	
	/**
	 * Parse a file on the calling thread if it has a compilation unit.
	 * @param f the file
	 */
	public void parseFile(IFile f)
  {
		doParseFile(f);
  }
	
	/**
	 * Wait until the parse job queue is empty and all workers are idle.
	 */
	public void waitUntilIdle()
	{
    // This polls every 10 ms. The queue is checked under the lock, then each worker's idle flag
    // outside it. The result is idle only if the queue is empty and every worker is waiting.
    boolean idle = false;
    do
    {
    	try
    	{
    		Thread.sleep(10);
    	}
    	catch (InterruptedException ex)
    	{
    		ex.printStackTrace();
    	}
    	int i;
    	synchronized (m_queueLock)
    	{
    		idle = m_queue.isEmpty();
    		i = 0;
    	}
    	while (idle && i<m_worker.length)
      {
    		idle = (idle && m_worker[i].isIdle());
    		i++;
      }
    }
    while (!idle);
	}

	/**
	 * A worker thread that pulls jobs from the queue and executes them.
	 */
	private class DOMWorker extends Thread
	{
		private Object m_lock;
		private boolean m_blessed; // worker #0, or the one allowed to write
		private boolean m_idle;
		
		public DOMWorker(Object queueLock, int n)
		{
			this(queueLock, n, false);
		}
		
		public DOMWorker(Object queueLock, int n, boolean blessed)
		{
			setName("IDLDT DOM Worker-" + n); //$NON-NLS-1$			
			// These threads are non-daemon and never exit their loop, so they keep the JVM
			// running. The timer thread is a daemon.
			setDaemon(false);
			setPriority(Thread.MIN_PRIORITY);
			m_lock = queueLock;
			m_blessed = blessed;
		}
		
		public void start()
		{
			super.start();
		}
		
    public void run()
		{
			for (;;)
			{
				try
				{
					doWork();
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
				catch (Exception ex)
				{
					// A failing job is printed and the worker carries on with the next one; the
					// loop never exits.
					ex.printStackTrace();
				}
			}
		}
		
		private void doWork() throws InterruptedException
		{
			IDOMJob job;
    	synchronized(m_lock)
    	{
    		updateProgress(m_blessed);
    		m_idle = true;
    		while (m_queue.size() == 0)
    		{
    			m_lock.wait();
    		}
    		m_idle = false;
    		// Only worker 0, the blessed one, may take non-parse jobs, so every add, remove,
    		// clear, initialize and notify job runs on that single thread in queue order. Parse
    		// jobs can be taken by any worker and run concurrently. When the head is not a parse
    		// job, other workers leave it in place and go straight back round the loop.
    		job = m_queue.getFirst();
    		// non-blessed threads can only pull off of the queue if they have a parse job on top.
    		if (m_blessed || job.isParseJob()) job = m_queue.removeFirst();
    		else job = null;
    	}
    	// do the DOM (or parser) work
			if (job != null)
			{
				job.execute();
				// The timer picks this flag up at most every 5 seconds. Notify jobs are readers,
				// so running one never sets the flag again.
				if (job.isWriter()) m_isNotificationNeeded = true;
			}
		}
		
		public boolean isIdle()
		{
			return m_idle;
		}
	}
	
	/**
	 * Update the progress monitor.  This only works for the ui, not headless.
	 * @param blessed flag comes from a thread (worker #0)
	 */
	void updateProgress(boolean blessed)
	{
		// if the ui isn't running, do nothing
		if (!PlatformUI.isWorkbenchRunning()) return;
		// only do this check once on the blessed dom thread
		if (!blessed) return;
		// A job in state NONE has finished, so a new one may be scheduled.
		if (m_progressJob != null && m_progressJob.getState() == Job.NONE) m_progressJob = null; // if it's stale (no longer running) null the progress job
		int n = m_queue.size();
		// The progress bar appears only once at least 100 jobs are waiting. This check runs under
		// the queue lock each time worker 0 returns to the queue.
		if (m_progressJob == null && n >= m_jobThreshold)
		{
	  	m_progressJob = new ProgressJob(Messages.IDLDOMManager_ProgressDescription);
	  	m_progressJob.schedule();
		}
	}
		
	/**
	 * A job that updates the progress monitor for UI.
	 */
	private class ProgressJob extends Job
	{
	  public ProgressJob(String name)
	  {
	  	super(name);
	  }
	  
	  protected IStatus run(IProgressMonitor monitor)
    {
	  	// wait before putting up the dialog
	  	try
	  	{
	  	  Thread.sleep(2000);
	  	}
	  	catch (InterruptedException ex)
	  	{
	  		ex.printStackTrace();
	  	}
    	int last_count;
    	synchronized(m_queueLock)
    	{
        last_count = m_queue.size();
    	}
    	int top_count = last_count;
    	int count;
    	// The total is the queue size after the 2 second wait. Each poll reports the drop since
    	// the previous poll: 150 then 120 reports 30. The loop ends only when the queue is empty.
    	monitor.beginTask(Messages.IDLDOMManager_ProgressDescription, top_count);
    	do
    	{
    		synchronized(m_queueLock)
      	{
          count = m_queue.size();
          int signed_count = count;
          monitor.subTask(""+signed_count); //$NON-NLS-1$
      	}
    		try
    		{
    			Thread.sleep(m_monitorWaitTime);
    		}
    		catch (InterruptedException ex)
    		{
    			ex.printStackTrace();
    		}
    		// if the queue has grown, no work is reported for this cycle
    		int worked = last_count - count;
    		worked = worked > 0 ? worked : 0;
    		monitor.worked(worked);
    		last_count = count;
    	}
    	while (count > 0);
    	monitor.done();
    	return Status.OK_STATUS;
    }
	}

	/**
	 * Base class for DOM writer jobs.
	 */
	abstract class DOMJobWriter implements IDOMJob
	{
		public boolean isParseJob() { return false; }
		public boolean isWriter() { return true; }
	}

	/**
	 * Base class for DOM reader jobs.
	 */
	abstract class DOMJobReader implements IDOMJob
	{
		public boolean isParseJob() { return false; }
		public boolean isWriter() { return false; }
	}

	class DOMJobAddFile extends DOMJobWriter
	{
		private IDLDOMManager m_manager;
		private Object m_file;
		
		DOMJobAddFile(IFile f, IDLDOMManager m)
		{
			m_manager = m;
			m_file = f;
		}
		
		DOMJobAddFile(File f, IDLDOMManager m)
		{
			m_manager = m;
			m_file = f;
		}
		
  	public void execute()
  	{
  		if (isProFile(m_file))
			{
				IIDLCompilationUnit cu = (m_file instanceof IFile)?m_fileMap.get((IFile)m_file):m_fileMap.get((File)m_file);
				// if the file was already added/parsed, no need to do it again
				if (cu == null)
				{
					// A new unit is registered under its canonical path here but parsed by a
					// separate job queued at the back. Until that job runs, it sits in the map
					// with no children.
					cu = doCreateCompilationUnit(m_file);
					if (cu == null) return;
					m_manager.parseCompilationUnit(cu);
				}
				IDOMFile df = cu.getDOMFile();
				// Each add raises the reference count, even when the unit already existed. A file
				// added twice, say as a resource and as an editor, needs two removes before its
				// unit is dropped.
				df.incrementReferenceCount();
				if (m_file instanceof IFile)
				{
					String path = df.getCanonicalPath();
					// remember the resource's canonical path so it can still be found
					// when the resource no longer resolves to one
				  m_fileMap.add((IFile)m_file, path);
				}
			}
  	}
	}
	
	private class DOMJobRemoveFile extends DOMJobWriter
	{
		private Object m_file;
		
		public DOMJobRemoveFile(IFile f)
		{
			m_file = f;
		}
		
		public DOMJobRemoveFile(File f)
		{
			m_file = f;
		}
		
		public void execute()
		{
			IIDLCompilationUnit cu = null;
			if(m_file instanceof IFile)
			{
				cu = m_fileMap.get((IFile)m_file);
			}
			else if(m_file instanceof File)
			{
				cu = m_fileMap.get((File)m_file);
			}
			// the compilation unit may already be gone
			if (cu != null)
			{
				IDOMFile df = cu.getDOMFile();
				df.decrementReferenceCount();
				// A unit with references left stays in the map and lists.
				if (df.getReferenceCount() <= 0)
				{
					doRemoveCompilationUnit(cu);
				}
			}
			// The IFile-to-path entry is removed even when other references keep the unit alive.
			if (m_file instanceof IFile) m_fileMap.remove((IFile)m_file);
		}
	}

	private class DOMJobParse extends DOMJobWriter
	{
		private IIDLCompilationUnit m_cu;
		
		public DOMJobParse(IFile f)
		{
			// The unit is looked up when the job is created, not when it runs. A file not yet in
			// the map gives a null unit, and the job then does nothing.
			m_cu = m_fileMap.get(f);
		}
		
		public DOMJobParse(File f)
		{
			m_cu = m_fileMap.get(f);
		}
		
		public DOMJobParse(IIDLCompilationUnit cu)
		{
			m_cu = cu;
		}
		
		public boolean isParseJob() { return true; }
		
    public void execute()
    {
    	// Parses of one unit take turns: two at once (a save reparses it for the editor and for the
    	// workspace change) both find it without children and add its routines twice.
    	if (m_cu != null) synchronized (m_cu) { doParseCompilationUnit(m_cu); }
    }
	}
	
	private class DOMJobInitialize extends DOMJobWriter
	{
		private IDLDOMManager m_manager;
		
    public DOMJobInitialize(IDLDOMManager m)
    {
    	m_manager = m;
    }
    
    public void execute()
    {
    	IDLCatalogParser.parseCatalog(m_manager);
    }
	}
	
	class DOMJobClear extends DOMJobWriter
	{
		public void execute()
		{
  		freeDOM();
		}
	}
	
	private class DOMJobAddDirectory extends DOMJobWriter
	{
		private String m_directory; 
	  private IDLDOMManager m_manager;

	  public DOMJobAddDirectory(String s, IDLDOMManager m)
	  {
	  	m_manager = m;
  	  m_directory = s;
	  }
	    
	  public void execute()
	  {
	  	doAddDirectory(m_directory, m_manager);
	  }
	}
	
	private class DOMJobRemoveDirectory extends DOMJobWriter
	{
		private String m_directory; private IDLDOMManager m_manager;

		public DOMJobRemoveDirectory(String s, IDLDOMManager m)
		{
			m_manager = m; m_directory = s;
		}
	    
		public void execute()
		{
			doRemoveDirectory(m_directory, m_manager);
		}
	}
	
	private class DOMJobAddCore extends DOMJobWriter
	{
		private IIDLCompilationUnit m_cu;
		
	  public DOMJobAddCore(IIDLCompilationUnit cu)
	  {
	  	m_cu = cu;
	  }
	    
	  public void execute()
	  {
	  	doCreateCoreCompilationUnit(m_cu);
	  }
	}
	
	class DOMJobNotifyChangeListeners extends DOMJobReader
	{
	  DOMJobNotifyChangeListeners()
		{
		}
	    
	  public void execute()
	  {
	  	notifyListeners();
	  }
	}
	
	class ProFilter implements FilenameFilter
	{
	  public boolean accept(File dir, String name)
	  {
	    String extension="";
	    try
	    {
	      // A name shorter than four characters throws here and keeps the extension empty, so it
	      // is rejected; "a.PRO" is accepted.
	      extension = name.substring(name.length() - 4);
	    }
	    catch (IndexOutOfBoundsException e)
	    {
	    }    
	    if (extension.toLowerCase().compareTo(".pro") == 0) //$NON-NLS-1$
	      return true;
	    return false;
	  }
	} 
	
	void doAddDirectory(String directory, IIDLDOMManager manager)
	{
		File dir = new File(directory);
		// Only direct children are considered; subdirectories are not walked. listFiles returns
		// null when the path is not a readable directory, and then nothing is queued.
		File[] children = dir.listFiles(new ProFilter());
	  if (children != null)
	  {
	    for (int i=0; i<children.length; i++)
	    {
	    	// Each file becomes its own add job at the back of the queue rather than being added
	    	// here.
	    	manager.addFile(children[i]);
	    }
	    return;
	  }
	}

	void doRemoveDirectory(String directory, IIDLDOMManager manager)
	{
		File dir = new File(directory);
	  File[] children = dir.listFiles(new ProFilter());
	  if (children != null)
			{
	      for (int i=0; i<children.length; i++)
	      {
	      	// Each file becomes a queued remove job, which drops a unit only once its reference
	      	// count reaches zero.
	      	manager.removeFile(children[i]);
	      }
	      return;
			}
	}

	void doCreateCoreCompilationUnit(IIDLCompilationUnit cu)
	{
		if (cu != null)
		{
			// The core unit is stored in the path map under the fixed key. This makes it part of
			// getAllCompilationUnits and lets updateVariables find it for "$MAIN$". This is the
			// only place the system variable list gains entries, and only freeDOM clears it.
			m_fileMap.add(IDL_CORE_KEY, cu);
			m_routineList.sync(cu, true);
			m_structureList.sync(cu, true);
			m_structureGraph.sync(cu, true);
			m_sysVarList.sync(cu, true);
			m_scopeVarList.sync(cu, true);
		}
	}
	
	IIDLCompilationUnit doCreateCompilationUnit(Object f)
	{
		IIDLCompilationUnit cu = null;
		if (f instanceof IFile)
		{
  	  cu = new IDLCompilationUnit(null, (IFile)f, ((IFile)f).getName());
		}
		else if (f instanceof File)
		{
  	  cu = new IDLCompilationUnit(null, (File)f, ((File)f).getName());
		}
		else return null;
		IDOMFile df = cu.getDOMFile();
		String path = df.getCanonicalPath();
	  // register the compilation unit under its canonical path
	  m_fileMap.add(path, cu);
	  return cu;
	}
	
	void doRemoveCompilationUnit(IIDLCompilationUnit cu)
	{
    if (cu != null)
    {
     synchronized (m_fileMap)
     {
  	  IDOMFile df = cu.getDOMFile();
  	  String path = df.getCanonicalPath();
  	  m_fileMap.remove(path);
    	m_routineList.sync(cu, false);
    	m_structureList.sync(cu, false);
    	m_structureGraph.sync(cu, false);
    	// the system variable list is left as is
    	m_scopeVarList.sync(cu, false);
     }
    }
	}
	
  synchronized void parseCompilationUnit(IIDLCompilationUnit cu)
  {
  	m_queue.add(new DOMJobParse(cu));
  	notifyAll();
  }

  private void doParseFile(Object f)
  {
		IIDLCompilationUnit cu = null;
		if (f instanceof IFile || f instanceof File)
		{
		  cu = m_fileMap.get(DOMFile.getCanonicalPath(f));
		}
  	// Parsing here runs on the calling thread, not through the queue. Files with no unit in the
  	// map are ignored.
  	if (cu != null) doParseCompilationUnit(cu);
  }
  
  void doParseCompilationUnit(IIDLCompilationUnit cu)
  {
  	if (cu == null) return;
  	// A missing file leaves the existing tree, the list entries and the main-program flag
  	// untouched.
  	Object f = cu.getDOMFile().getFile();
  	// if this is an IFile, make sure the file exists
    if (f instanceof IFile && !((IFile)f).exists()) return;
  	// if this is a java File, make sure the file exists
    else if (f instanceof File && !((File)f).exists()) return;
    // The flag is reset before parsing, so a parse that throws leaves it false.
    cu.setHasMainProg(false);
    // the existing tree is cleared and rebuilt
    if (cu.hasChildren())
    {
      // clear list entries to avoid duplicates
    	m_routineList.sync(cu, false);
    	m_structureList.sync(cu, false);
    	m_structureGraph.sync(cu, false);
    	// the system and scope variable lists are not cleared here
    	cu.removeChildren(); // removes the tree
    }
    // Timestamps are taken only when Tracer.IS_DEBUGGING is set; otherwise they stay 0 and nothing
    // is accumulated.
    long t0=0,t1=0,t2=0,t3=0,t4;
    if (Tracer.IS_DEBUGGING) t0 = System.currentTimeMillis();
    BufferedInputStream stream = null;
    try
    {
    	if (f instanceof IFile) stream = new BufferedInputStream(((IFile)f).getContents());
    	else if (f instanceof File) stream = new BufferedInputStream(new FileInputStream((File)f));
      if (Tracer.IS_DEBUGGING) t1 = System.currentTimeMillis();
    	IDLLexer lexer = new IDLLexer(stream);
    	IDLParser parser = new IDLParser(lexer, cu);
    	parser.setFilename(f.toString());
      if (Tracer.IS_DEBUGGING) t2 = System.currentTimeMillis();
    	parser.compilationUnit();
      if (Tracer.IS_DEBUGGING) t3 = System.currentTimeMillis();
      synchronized (m_fileMap)
      {
        // a unit removed or cleared while it was being parsed is not put back in the lists
        if (m_fileMap.get(cu.getDOMFile().getCanonicalPath()) == cu)
        {
          m_routineList.sync(cu, true);
          m_structureList.sync(cu, true);
          m_structureGraph.sync(cu, true);
          m_scopeVarList.sync(cu, true);
        }
      }
      if (Tracer.IS_DEBUGGING) 
      {
      	t4 = System.currentTimeMillis();
      	m_streamOpen += (t1-t0);
      	m_createParser += (t2-t1);
      	m_parseStream += (t3-t2);
      	m_synchLists += (t4-t3);
      	m_totalTime += (t4-t0);
      }
    }
    catch(Exception ex)
    {
    	// If opening or parsing throws, the re-sync steps are skipped. The unit's routines and
    	// structures then stay out of the lists until the next successful parse.
    	ex.printStackTrace();
    }
    finally
    {
    	if (stream != null)
    	{
      	try
      	{
  	    	stream.close();
      	}
      	catch (IOException ex)
      	{
      		ex.printStackTrace();
      	}
    	}
    }
  }

  private static IIDLCompilationUnit doTemporaryParseString(String contents)
	{
  	// The unit is never put in the file map or lists. It is returned even when parsing throws,
  	// holding whatever was built before the failure.
  	IIDLCompilationUnit cu = new IDLCompilationUnit("temp");
		try
    {
			// getBytes() uses the platform default charset.
			ByteArrayInputStream stream = new ByteArrayInputStream(contents.getBytes());
    	IDLLexer lexer = new IDLLexer(stream);
    	IDLParser parser = new IDLParser(lexer, cu);
    	parser.compilationUnit();
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    }
		return cu;
	}
	
	private class FileMap
	{
		private HashMap<String, IIDLCompilationUnit> m_mapPath;
		private HashMap<IFile, String> m_mapIFile;
		
		public FileMap(int initialCapacity)
		{
			m_mapPath = new HashMap<String, IIDLCompilationUnit>(initialCapacity);
			m_mapIFile = new HashMap<IFile, String>(initialCapacity);
		}
	  
		public synchronized void add(String canonicalPath, IIDLCompilationUnit cu)
		{
			m_mapPath.put(canonicalPath, cu);
		}
		
		public synchronized void add(IFile f, String canonicalPath)
		{
			m_mapIFile.put(f, canonicalPath);
		}
		
		public synchronized void remove(String canonicalPath)
		{
			m_mapPath.remove(canonicalPath);
		}
		
		public synchronized void remove(IFile f)
		{
			m_mapIFile.remove(f);
		}
		
		public synchronized IIDLCompilationUnit get(String canonicalPath)
		{
			return m_mapPath.get(canonicalPath);
		}
		
		public synchronized IIDLCompilationUnit get(IFile f)
		{
			// use the file's current canonical path if it has one
			String canonicalPath = DOMFile.getCanonicalPath(f);
			// if it doesn't, use the old path that was stored in the table
			if (canonicalPath == null) canonicalPath = m_mapIFile.get(f);
			return m_mapPath.get(canonicalPath);
		}
	
		public synchronized IIDLCompilationUnit get(File f)
		{
			String canonicalPath = DOMFile.getCanonicalPath(f);
			return get(canonicalPath);
		}
		
		public synchronized Collection<IIDLCompilationUnit> getValues()
		{
			// This is the map's live values view, not a copy; getAllCompilationUnitsAsArray takes
			// a snapshot of it.
			return m_mapPath.values();
		}
		
		public synchronized void clear()
		{
			m_mapPath.clear();
			m_mapIFile.clear();
		}
	}
	
	void freeDOM()
	{
	 synchronized (m_fileMap)
	 {
		m_fileMap.clear();
  	m_routineList.clear();
  	m_structureList.clear();
  	m_structureGraph.clear();
  	m_sysVarList.clear();
  	m_scopeVarList.clear();
  	// Besides the lists, the static state reset by IDLStructure and IDLField is cleared.
  	IDLStructure.reset();
  	IDLField.reset();
	 }
	}

	boolean isProFile(Object f)
	{
		boolean result = false;
		try
		{
			String p = DOMFile.getCanonicalPath(f);
      // A null canonical path, or one shorter than four characters, throws and is caught, giving
      // false.
      String extension = p.substring(p.length() - 4);
		  result = extension.equalsIgnoreCase(".pro"); //$NON-NLS-1$
		}
		catch(Exception e)
		{
		}
		return result;
	} 

	private IIDLCompilationUnit doGetCompilationUnit(Object f)
	{
  	IIDLCompilationUnit cu = null;
  	if (f instanceof IFile)
  	{			
			cu = m_fileMap.get((IFile)f);
  	}
  	else if (f instanceof File)
  	{			
			cu = m_fileMap.get((File)f);
  	}
  	return cu;
	}

	/**
	 * Update the variables that are defined in the local scope.
	 * First, get the active process and debug target.  If
	 * we're at the main program level, process the core variables
	 * otherwise, get the file of the current stack frame
	 * and add the variables to the scope variable table.
	 * Note that the scope variable table is cleared BEFORE we
	 * begin populating it.
	 */
	public void updateVariables()
	{
		IIPSProxy processProxy = IPS.proxy();
   	if (processProxy != null)
   	{
       IDLDebugTarget debugTarget = processProxy.getDebugTarget();
       if (debugTarget != null)
       {
         IDLThread thread = debugTarget.getThread();
         if (thread != null)
         {
        	 IDLStackFrame topFrame = thread.getTopIDLStackFrame();
           if (topFrame != null)
           {
             String frameName = topFrame.getName();
             
             List<IDLVariable> varList = debugTarget.getIDLScopeVariables();
             
             IIDLCompilationUnit cu = null;
             // At main level the core unit collects the variables. Otherwise the unit of the
             // frame's source file does, and nothing changes if that file is not in the DOM.
             if ("$MAIN$".equals(frameName))
             {
            	 cu = m_fileMap.get(IDL_CORE_KEY);
             }
             else
             {
              String pathString = topFrame.getFilePath();
             	File file = new File(pathString);
             	cu = getCompilationUnit(file);
             }
             
             if (cu != null)
             {
             	// Clear our table of variables.
               m_scopeVarList.clear();
               cu.clearScopeVariables();
               for (IDLVariable v: varList)
               {
 						    cu.createScopeVariable(v.getName());
               }
               m_scopeVarList.sync(cu, true);
             }
          }
        }
      }
    }
  }

	@Override
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (int i=0; i<events.length; ++i)
		{
			int kind = events[i].getKind();
			if (kind == DebugEvent.CREATE || kind == DebugEvent.CHANGE || kind == DebugEvent.SUSPEND || kind == DebugEvent.RESUME)
			{
				updateVariables();
				// Variables are updated at most once per batch, however many matching events the
				// batch holds.
				break;
			}
		}
	}
}
