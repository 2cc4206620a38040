/*
 * Finds routines on the IDL path that share a name and kind (procedure or function) with another
 * routine, and shows each as a warning marker on the workspace root. Each DOM-change callback
 * cancels and joins the running worker thread, then starts a new one. The new thread holds _lock
 * while doWork gathers on-path routines, groups same-named neighbours with findDupes, deletes
 * stale markers and adds missing ones. Marker edits run in system WorkspaceJobs that use the
 * root's marker rule and also lock _lock. ROUTINE_NAME, ROUTINE_TYPE, CHAR_START and
 * EXTERNAL_FILE_PATH attributes let markerMatches pair a marker with a routine. The constructor
 * queues IDL commands that fill the system procedure and function name lists.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.internal.projects.IDLPathManager;
import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.projects.IIDLPathManager;
import com.cyroro.idldt.core.utils.StringUtils;
import com.cyroro.idldt.proeditor.ProblemsLabelDecorator;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class IDLPathCollisionDetector implements IIDLDOMListener {

  /**
   * Marker type used for every create, find and delete of collision markers in this class.
   */
  public static final String    IDL_DUPE_ROUTINE_WARNING_MARKER = "com.cyroro.idldt.ui.marker.IDLDupeRoutineWarningMarker"; //$NON-NLS-1$
  
  /**
   * Environment variable read by the constructor; only the value "1" turns debug output on.
   */
  private static final String IDL_PATH_COLLISION_DEBUG="IDL_PATH_COLLISION_DEBUG";
  
  /**
   * Marker attribute keys; ROUTINE_TYPE holds PROCEDURE or FUNCTION, and doWork uses it to choose
   * which duplicate map a marker is checked against.
   */
  private static final String ROUTINE_NAME="ROUTINE_NAME";
  private static final String ROUTINE_TYPE="ROUTINE_TYPE";
  private static final String PROCEDURE = "Procedure";
  private static final String FUNCTION = "Function";
  
  /**
   * Worker thread started last; it is replaced only inside the synchronized methods IDLDOMChanged
   * and removeAllWarnings.
   */
  private Thread  _current = null;
  /**
   * Volatile so a running worker sees a cancel request without locking; doWork and findDupes poll
   * it inside their loops.
   */
  volatile boolean _canceled = false;
  
  public void setCanceled(boolean canceled) {
    _canceled = canceled;
  }
  
  private boolean DEBUG = false;
  private IIDLPathManager  _pathManager;
  /**
   * Source of the routine snapshot read by doWork and of the lib-directory checks in findDupes.
   */
  IIDLDOMManager  _domManager;

  /* boolean updated whenever path warning marker is added or removed
   * and should trigger a UI update
   */
  private boolean _changeOccurred = false;

  /**
   * Held by the detection thread and by every marker job, so a detection run and marker deletion
   * or creation never interleave.
   */
  Object _lock= new Object();

  /* The number of unique dupe routine messages we should show. */
  private int _numUniqueDupes = 0;
  /**
   * Counts routines in duplicate groups, while _numUniqueDupes counts matching neighbour pairs;
   * both are reset each run and only reported in debug output.
   */
  private int _numDupes=0;
  
  /*
   * ArrayLists of all the system routines known to IDL
   */
  private ArrayList<String> _cProcedures = new ArrayList<String>();
  /**
   * Names of system functions reported by IDL; findDupes uses these and the procedure list to keep
   * a two-routine collision that involves a core routine.
   */
  private ArrayList<String> _cFunctions = new ArrayList<String>();
  
  /**
   * Registers for DOM callbacks, takes the path and DOM managers from the IPS proxy, then queues
   * IDL commands that fill the system routine lists.
   */
  public IDLPathCollisionDetector() {
    IDLDOMManager.getActiveManager().addListener(this);
    _pathManager = IPS.proxy().getProjectManager().getPathManager();
    _domManager = IPS.proxy().getProjectManager().getDOMManager();
    
    String debug = System.getenv(IDL_PATH_COLLISION_DEBUG);
    if ("1".equals(debug)) DEBUG = true;
    
    // The command joins all system procedure names into one space-separated string in a temporary
    // IDL variable; GetCRoutines.process reads it, and the DELVAR is queued after it so the
    // variable is read before it is deleted.
    String proceduresVar = "_idlidetempvar___procedures__";   //$NON-NLS-1$
    String cmd = proceduresVar+" = STRJOIN(ROUTINE_INFO(/SYSTEM), \" \")";
    GetCRoutines procs = new GetCRoutines(proceduresVar,cmd);
    IPS.commands().queueCommand(procs);
    // the list that process() fills once IDL has run the command
    _cProcedures = procs.getResult();
    IPS.commands().queueSilentExecuteString("DELVAR, "+proceduresVar); //$NON-NLS-1$
    
    String functionsVar = "_idlidetempvar___functions__";   //$NON-NLS-1$
    cmd = functionsVar+" = STRJOIN(ROUTINE_INFO(/SYSTEM, /FUNCTIONS), \" \")";
    GetCRoutines funcs = new GetCRoutines(functionsVar,cmd);
    IPS.commands().queueCommand(funcs);
    _cFunctions = funcs.getResult();
    IPS.commands().queueSilentExecuteString("DELVAR, "+functionsVar); //$NON-NLS-1$
  }
  
  /**
   * Splits a space-separated name list into tokens; null gives an empty list, and runs of spaces
   * give no empty entries, so "PRINT  PLOT" gives [PRINT, PLOT].
   */
  ArrayList<String> parseRoutineList(String stringList) {
    ArrayList<String> resultList = new ArrayList<String>();
    StringTokenizer tok = new StringTokenizer(stringList==null?"":stringList," ");
    while (tok.hasMoreElements()) {
      resultList.add((String)tok.nextElement());
    }
    return resultList;
  }
  
  /**
   * Queued IDL message that runs its command and then reads the named IDL variable; getResult
   * returns the same list object that process appends to, so a caller holding it sees the names
   * once process has run.
   */
  private class GetCRoutines extends JavaToIDLMessage {
    ArrayList<String> _result = new ArrayList<String>();
    String _varName;
    String _cmd;
    public GetCRoutines(String varName, String cmd) {
      _varName = varName;
      _cmd = cmd;
    }
    public void process() {
      IPS_Access.get().IPS_ExecuteString(_cmd, true, false, true);
      IDLVariable var = IPS.commands().getIDLVariable(_varName);
      String stringResult = var.getString();
      _result.addAll(parseRoutineList(stringResult));
    }
    public ArrayList<String> getResult() { return _result; }
  }
  
  /**
   * Remove any existing IDL_DUPE_ROUTINE warning markers
   */
  public synchronized void removeAllWarnings() {
    // Cancels and waits for any running worker so it stops before this removal thread takes its
    // place in _current.
    setCanceled(true);
    if (_current != null) {
      try {
        _current.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // The thread only schedules the delete job, so the finally block clears the cancel flag as
    // soon as the job is queued, not when the deletion finishes.
    _current = new Thread(new Runnable() {
      public void run() {
        try {
          debug("************************************************"); //$NON-NLS-1$
          debug("******* Path Collision Warning Preference turned off. Removing all warnings."); //$NON-NLS-1$
          final IResource root = getRoot();
          if (root == null) return;
          WorkspaceJob job = new WorkspaceJob("Batch delete all markers") { //$NON-NLS-1$
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
              debug("batch deleting all markers"); //$NON-NLS-1$
              synchronized (_lock) {
                // Depth 0 without subtypes finds only markers of this exact type on the root
                // itself, which is where createMarker puts them.
                IMarker[] markers = root.findMarkers(IDL_DUPE_ROUTINE_WARNING_MARKER, false, 0);
                for (int i=0; i<markers.length; i++) {
                  markers[i].delete();
                }
              }
              updateUI();
              return Status.OK_STATUS;
            }
          };
          // The marker rule on the root serialises this job with the add and delete jobs, which
          // use the same rule.
          ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(root);
          job.setRule(rule);
          // System jobs are not shown in the progress UI.
          job.setSystem(true);
          job.schedule();
          debug("************************************************"); //$NON-NLS-1$
        } finally {
          setCanceled(false);
          updateUI();
        }
      }
    });
    _current.start();
  }
  

  /**
   * Called on the UI thread, it starts a helper thread, because IDLDOMChanged may block on join()
   * while the previous worker finishes.
   */
  public void runWithoutDOMUpdate() {
      debug("************************************************"); //$NON-NLS-1$
      debug("******* Path Collision Warning Preference turned on. Running collision detector."); //$NON-NLS-1$
      if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
         new Thread(new Runnable() {
           public void run() {
             IDLDOMChanged(null);
           }
          }).start(); 
        } else {
          IDLDOMChanged(null);
        }
    
  }

  /**
   * The domManager argument is ignored; each run reads the _domManager field. On the first call it
   * just starts a worker. Later calls set the cancel flag, join the old worker, clear the flag,
   * then start a new one. Synchronization lets only one caller replace _current at a time.
   */
  public synchronized void IDLDOMChanged(IIDLDOMManager domManager) {
    if (_current == null) {
      _current = new Thread(new Runnable() {
        public void run() {
          synchronized (_lock) {
            doWork();
          }
        }
      });
      _current.start();
    } else {
      setCanceled(true);
      try {
        _current.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      setCanceled(false);
      _current = new Thread(new Runnable() {
        public void run() {
          synchronized (_lock) {
            doWork();
          }
        }
      });
      _current.start();
    }
  }

  /**
   * Returns null when the workspace can't be reached; every caller returns early on null.
   */
  IWorkspaceRoot getRoot() {
    try {
      return ResourcesPlugin.getWorkspace().getRoot();
    } catch (Exception e) {
      return null; 
    }
  }
  
  /*
   * Does the collision detection work. Needs to work on a single snapshot
   * of the DOM, and shouldn't run if the DOM is being updated.
   */
  void doWork() {
    // Runs on the worker thread while it holds _lock. Each cancel check returns before any marker
    // is touched.
    final long startTime = System.currentTimeMillis();
    
    _numUniqueDupes = 0;
    _numDupes = 0;
    
    // Set by markerShouldBeRemoved and markerShouldBeAdded when the marker set must change.
    _changeOccurred = false;
    
    debug("************************************************"); //$NON-NLS-1$
    debug ("******* Got IDLDOMChanged callback at: "+new Date()); //$NON-NLS-1$
    
    // Don't run at all if the path collision detector is turned off in the prefs
    boolean warn=true;
    // With no preference store, warn stays true and detection runs.
    IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
    if (store != null) {
      warn = store.getBoolean("IDLDT_PATH_COLLISION_WARNINGS"); //$NON-NLS-1$
    }
    if (!warn) { 
        debug("******* Preference turned off. Returning."); //$NON-NLS-1$
        debug("************************************************"); //$NON-NLS-1$
        return; 
    }
    
    debug ("******* Running path collision detector..."); //$NON-NLS-1$
    
    /* get current dom snapshot */
    IIDLRoutine[] allProcedures = _domManager.findRoutines("", 637); //$NON-NLS-1$
    // Both queries use an empty name, and their results form the single procedure and function
    // snapshot used for the rest of the run.
    IIDLRoutine[] allFunctions = _domManager.findRoutines("", 638); //$NON-NLS-1$
    debug("num routines in dom: "+(allProcedures.length+allFunctions.length)); //$NON-NLS-1$

    Collection<IIDLRoutine> proceduresOnpath = new ArrayList<IIDLRoutine>();
    Collection<IIDLRoutine> functionsOnpath = new ArrayList<IIDLRoutine>();
    IIDLCompilationUnit icu = null;
    IIDLRoutine r=null;
    /*
     * Get all the procedures and functions that are on the path, excluding reserved words
     */
    for (int i=0; i<allProcedures.length; i++) {
      // A cancel request ends the run here without changing any marker.
      if (_canceled) {
        debug("operation canceled, returning 1");
        return;
      }
      r = allProcedures[i];
      icu = r.getCompilationUnit();
      // A null compilation unit is only logged; it is still passed to isOnPath.
      if (icu == null)
        debug(">>>>> unexpected: compilation unit null for: "+r); //$NON-NLS-1$
      // Reserved words are never counted as collisions.
      if (isOnPath(icu) && !r.isReservedWord()) {
        proceduresOnpath.add(r);
      }
    }
    for (int i=0; i<allFunctions.length; i++) {
      if (_canceled) {
        debug("operation canceled, returning 2");
        return;
      }
      r = allFunctions[i];
      icu = r.getCompilationUnit();
      if (icu == null)
        debug(">>>>> unexpected: compilation unit null for: "+r); //$NON-NLS-1$
      if (isOnPath(icu) && !r.isReservedWord()) {
        functionsOnpath.add(r);
      } 
    }
    
    debug("num routines on path: "+(proceduresOnpath.size()+functionsOnpath.size())); //$NON-NLS-1$
    
    // Case-insensitive keys, so "foo" and "FOO" share one entry, matching the equalsIgnoreCase
    // test in findDupes; iteration is in sorted name order.
    TreeMap<String, Collection<IIDLRoutine>> dupeProcedures = new TreeMap<String, Collection<IIDLRoutine>>(String.CASE_INSENSITIVE_ORDER);

    TreeMap<String, Collection<IIDLRoutine>> dupeFunctions = new TreeMap<String, Collection<IIDLRoutine>>(String.CASE_INSENSITIVE_ORDER);
    
    if (_canceled) {
      debug("operation canceled, returning 3");
      return;
    }
    // findDupes compares each routine only with the one before it, so a collision is found only
    // when same-named routines are adjacent in the snapshot order.
    findDupes(proceduresOnpath, _cProcedures, dupeProcedures);
    
    findDupes(functionsOnpath, _cFunctions, dupeFunctions);
    
    IResource root = getRoot();
    if (root == null) return;
    
    IMarker[] markers = (IMarker[])null;
    
    // clean up existing markers
    try {
      // This array is kept and reused in markerShouldBeAdded, so routines are compared with the
      // markers that existed before this run's deletions.
      markers = root.findMarkers(IDL_DUPE_ROUTINE_WARNING_MARKER,false,0);
      ArrayList<IMarker> markersToRemove = new ArrayList<IMarker>();
      for (int i=0; i<markers.length; i++) {
        // Markers whose ROUTINE_TYPE is neither value are never chosen for removal here.
        String type = (String)markers[i].getAttribute(ROUTINE_TYPE);
        IMarker marker = null;
        if (PROCEDURE.equals(type)) {
          marker = markerShouldBeRemoved(markers[i], dupeProcedures);
        } else if (FUNCTION.equals(type)) {
          marker = markerShouldBeRemoved(markers[i], dupeFunctions);
        }
        if (marker != null) markersToRemove.add(marker);
      }
      // Deletion is only scheduled here; it runs later as a workspace job.
      batchDeleteMarkers(markersToRemove);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    
    
    // add any new markers
    ArrayList<IIDLRoutine> markersToAdd = new ArrayList<IIDLRoutine>();
    
    // Every routine in a duplicate group gets its own marker, including the first one found.
    Set<String> dupeProcedureNames = dupeProcedures.keySet();
    for (String routineName : dupeProcedureNames) {
      Collection<IIDLRoutine> dupes = dupeProcedures.get(routineName);
      for (IIDLRoutine routine : dupes) {
        IIDLRoutine r1 = markerShouldBeAdded(routine, markers);
        if (r1!=null) { 
          markersToAdd.add(r1);
        }
      }
    }
    Set<String> dupeFunctionNames = dupeFunctions.keySet();
    for (String routineName : dupeFunctionNames) {
      Collection<IIDLRoutine> dupes = dupeFunctions.get(routineName);
      for (IIDLRoutine routine : dupes) {
        IIDLRoutine r1 = markerShouldBeAdded(routine, markers);
        if (r1!=null) { 
          markersToAdd.add(r1);
        }
      }
    }
    
    // The add job checks again for existing markers inside _lock, so a routine already marked by
    // an earlier run's job is not marked twice.
    batchAddMarkers(markersToAdd);
    
    // The marker jobs also call updateUI once their changes are made.
    if (_changeOccurred) {
      updateUI();
    }
    
    if (DEBUG) {
      if (!_changeOccurred)
        debug("No collision changes detected");
      debug("*** Finished running path collision detector");
      debug("*** Found: "+_numDupes+" total duplicate routines");
      debug("*** Time: "+(System.currentTimeMillis()-startTime)+" millis");
      debug("************************************************");
    }
  }
  
  /**
   * The cast requires the path manager to be an IDLPathManager; any other implementation fails
   * with ClassCastException.
   */
  private boolean isOnPath(IIDLCompilationUnit icu) {
    return ((IDLPathManager) _pathManager).isOnPath(icu);
  }
  
  /**
   * Does nothing once the display is disposed. The view highlight runs later on the UI thread,
   * while the decorator update runs on the calling thread.
   */
  void updateUI() {
    if (!PlatformUI.getWorkbench()
        .getDisplay().isDisposed()) {
      PlatformUI.getWorkbench()
      .getDisplay().asyncExec(new Runnable() {
        public void run() {
          IDLViewUtilities.highlightView(
              "org.eclipse.ui.views.ProblemView",true); //$NON-NLS-1$
          
        }
      });
      ProblemsLabelDecorator.update();
    }
  }

  /**
   * Creates markers in a system job under the root marker rule; an empty batch schedules nothing.
   */
  private void batchAddMarkers(final List<IIDLRoutine> batch) {
    if (batch.size()==0) return;
    
    WorkspaceJob job = new WorkspaceJob("Batch add "+batch.size()+" markers") { //$NON-NLS-1$ //$NON-NLS-2$
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        debug("Batch adding "+batch.size()+" markers");
        synchronized (_lock) {
          // Fetched again when the job runs, because earlier jobs may have added markers after
          // doWork took its snapshot.
          IMarker[] existing = getRoot().findMarkers(IDL_DUPE_ROUTINE_WARNING_MARKER, false, 0);
          
          for (IIDLRoutine r : batch) {
            boolean exists = false;
            for (int i=0; i<existing.length; i++) {
              if (markerMatches(existing[i], r)) {
                exists=true;
                break;
              }
            }
            // Only create new a marker if one doesn't already exist and
            // the routine's file still exists (i.e. it wasn't just 
            // deleted)
            if (!exists && fileExistsForRoutine(r)) {
              createMarker(r);
            }
          }
        }
        updateUI();
        return Status.OK_STATUS;
      }
    };
    // Same root marker rule as the delete jobs, so add and delete jobs never run at the same time.
    ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(getRoot());
    job.setSystem(true);
    job.setRule(rule);
    job.schedule();
  }
  
  /*
   * Returns true if routine doesn't have a ICU with a DOM file or has one whose file really does exist
   */
  boolean fileExistsForRoutine (IIDLRoutine r) {
    // Core routines have no DOM file, so they always count as existing; a file object that is
    // neither a File nor an IFile also counts as existing.
    boolean exists = true;
    if (!isCore(r)) {
      Object o = r.getCompilationUnit().getDOMFile().getFile();
      if (o instanceof File) {
        File f = (File)o;
        if (!f.exists()) exists = false;
      } else if (o instanceof IFile) {
        IFile f = (IFile)o;
        if (!f.exists()) exists = false;
      }
    } 
    return exists;
  }
  
  /**
   * Deletes the given markers in a system job under the root marker rule; an empty batch schedules
   * nothing.
   */
  private void batchDeleteMarkers(final List<IMarker> batch) {
    if (batch.size()==0) return;
    
    WorkspaceJob job = new WorkspaceJob("Batch delete "+batch.size()+" markers") { //$NON-NLS-1$ //$NON-NLS-2$
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        debug("Batch deleting "+batch.size()+" markers");
        synchronized (_lock) {
          for (IMarker m : batch) {
            m.delete();
          }
        }
        updateUI();
        return Status.OK_STATUS;
      }
    };
    ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(getRoot());
    job.setSystem(true);
    job.setRule(rule);
    job.schedule();
  }

  /**
   * Example with on-path [foo in a.pro, FOO in b.pro, foo in c.pro, bar]: the first pair creates
   * key FOO holding a and b (_numDupes 2). The second pair finds that key case-insensitively and
   * adds c (_numDupes 3). bar matches nothing, leaving _numUniqueDupes at 2.
   */
  private void findDupes(Collection<IIDLRoutine> routinesOnpath, ArrayList<String> cRoutines, TreeMap<String, Collection<IIDLRoutine>> dupeRoutines) {
    IIDLRoutine prevRoutine = null;
    IIDLRoutine currRoutine = null;
    
    /*
     * find duplicate routines, excluding routines that are taken
     * from lib and core routines defined in IDL that are not on path
     */
    
    for (Iterator<IIDLRoutine> iter = routinesOnpath.iterator(); iter.hasNext();) {

      if (_canceled) {
        debug("operation canceled, returning 4");
        return;
      }
      
      currRoutine = iter.next();

      // Routines collide only when both are functions or both are not.
      if (prevRoutine != null // this is only null for the first item in the iterator, so skip it
          && isOnPath(prevRoutine.getCompilationUnit()) // redundant check (but just in case)
          && currRoutine.getElementName().equalsIgnoreCase(prevRoutine.getElementName())
          && ((currRoutine.isFunction() && prevRoutine.isFunction()) ||
              (!currRoutine.isFunction() && !prevRoutine.isFunction())) ) {

        // If this routine was taken from a lib routine, but it collided with a core routine, don't mark it
        if (_domManager.isRoutineFromIDLLibDir(currRoutine) && isCore(prevRoutine)) {
          // continue also skips the update of prevRoutine, so the next routine is compared with
          // the same earlier routine rather than this lib one.
          continue;
        }
        // If the previous routine was taken from a lib routine, but it collided with a core routine, don't mark it
        else if (_domManager.isRoutineFromIDLLibDir(prevRoutine) && isCore(currRoutine)) {
          continue;
        } 
        /* skip if routine is in the IDL_DIR/lib, and the other 
        * version is a taken routine
        */
        else {
          // Counted once per matching neighbour pair, not once per name.
          _numUniqueDupes++;
          // dupe!
          String routineName = currRoutine.getElementName();
          if (!dupeRoutines.containsKey(routineName)) {
            // first time we've seen this dupe
            Collection<IIDLRoutine> dupes = new ArrayList<IIDLRoutine>();
            dupes.add(prevRoutine);
            _numDupes++;   
            dupes.add(currRoutine);
            _numDupes++;
            dupeRoutines.put(routineName, dupes);
          } else {
            // this dupe already exists in dupeRoutines, just add current routine
            Collection<IIDLRoutine> dupes = dupeRoutines.get(routineName);
            dupes.add(currRoutine);
            _numDupes++;
          }
        }
      }
      prevRoutine = currRoutine;
    }
       
    /* de-dupe again, this time removing taken lib versions */
    Set<String> dupeKeys = dupeRoutines.keySet();
    // Second pass drops groups of exactly two routines where one is core, unless the name is in
    // the system list from IDL; groups of three or more are always kept. Names are collected first
    // because removing keys while iterating keySet would throw ConcurrentModificationException.
    ArrayList<String> dupesToRemove = new ArrayList<String>();
    for (String name : dupeKeys) {
      // Ignore dupes that are in an explicitly taken list of core routines 
      if (!containsIgnoreCase(cRoutines, name)) {
        Collection<IIDLRoutine> potentialDupes = dupeRoutines.get(name);
        if (potentialDupes.size()==2) { 
          // The list keeps insertion order, so this gives the earlier routine first.
          IIDLRoutine[] array = potentialDupes.toArray(new IIDLRoutine[2]);
          // Remove taken lib versions from dupes
          if (isCore(array[0]) || isCore(array[1])) {
            dupesToRemove.add(name);
          }
        } 
      }
    }
    for (String name : dupesToRemove) {
      Collection<IIDLRoutine> removed = dupeRoutines.remove(name);
      // Both counters are reduced so the debug totals cover only the groups that remain.
      _numDupes-=removed.size();
      _numUniqueDupes--;
    }
  }
  
  /**
   * Linear, case-insensitive scan; an empty list never matches.
   */
  private boolean containsIgnoreCase(List<String> list, String name) {
    for (String s : list) {
      if (s.equalsIgnoreCase(name)) return true;
    }
    return false;
  }

  // Returns true if the routine comes from a compilation unit that
  // doesn't have a file (implies it is a taken routine)
  boolean isCore(IIDLRoutine routine) {
    // A compilation unit without a DOM file is treated as a core routine throughout this class.
    if (routine.getCompilationUnit().getDOMFile()==null) return true;
    return false;
  }
  
  /**
   * Skips to the routine's character offset, then reads the rest of that line; the reader counts
   * line ends from 0, so the result is 1-based. For "pro a\npro foo\n" at offset 10, one line end
   * is passed and readLine consumes the second, giving 2. It returns -1 when there is no DOM file,
   * no raw location, or an I/O failure.
   */
  private int getLineNumber(IIDLRoutine routine){
    int start = routine.getSourceRange().getOffset();
    int lineNumber=-1;
    IDOMFile domFile=routine.getCompilationUnit().getDOMFile();
    if (domFile == null) return lineNumber;
    
    Object f=domFile.getFile();
    File file=null;
    if (f instanceof IFile)
    {
        IPath ipath=((IFile)f).getRawLocation();
        if (ipath == null) {
          // this isn't actually a file, we can't get a line number for it
          return lineNumber;
        }
        file=new File(ipath.toOSString());
    }
    else if (f instanceof File)
    {
        file=(File)f;
    }
    FileReader fr=null;
    LineNumberReader lnr=null;
    try
    {
        fr=new FileReader(file);
        lnr=new LineNumberReader(fr);
        lnr.skip(start);  //move to correct line
        lnr.readLine();
        lineNumber=lnr.getLineNumber();
    }
    catch(FileNotFoundException e)
    {
        e.printStackTrace();
        return lineNumber;
    }
    catch(IOException e)
    {
        e.printStackTrace();
        return lineNumber;
    }
    finally
    {
        if (fr!=null)
        {
            try
            {
                fr.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        if (lnr != null) {
          try
          {
              lnr.close();
          }
          catch(IOException e)
          {
              e.printStackTrace();
          }          
        }
    }
    
    return lineNumber;
  }

  /**
   * Markers are always attached to the workspace root; the routine's file is recorded only in the
   * attributes below.
   */
  void createMarker(IIDLRoutine routine) {
    IResource root = getRoot();
    if (root == null) return;

      String message=Messages.BangPathCollision_description+": "+ //$NON-NLS-1$
         routine.getElementName();
      int priority = IMarker.PRIORITY_NORMAL;
      int severity = IMarker.SEVERITY_WARNING;
      int line = getLineNumber(routine);// get the line number for message location
      
      // The name range gives CHAR_START, which offsetsMatch later compares with the routine's
      // current name offset.
      ISourceCodeRange range=((IIDLCUMember)routine).getNameRange();
      int charStart=range.getOffset(); //get the char start for cursor location
      int charEnd=charStart+range.getLength(); //get the char end for highlighting & cursor location
      Map<String, Object> attributes=new HashMap<String, Object>();
      
      // For duplicates detection, see markerMatches()
      attributes.put(ROUTINE_NAME, routine.getElementName());
      
      String type=PROCEDURE;
      if (routine.isFunction()) type=FUNCTION;
      
      attributes.put(ROUTINE_TYPE,type);
      
      // Normal marker attributes
      attributes.put(IMarker.MESSAGE, message);
      attributes.put(IMarker.PRIORITY, new Integer(priority));
      attributes.put(IMarker.SEVERITY, new Integer(severity));
      attributes.put(IMarker.USER_EDITABLE, new Boolean(false));
      // LINE_NUMBER is set only when getLineNumber found a line.
      if (line>-1) {
        attributes.put(IMarker.LINE_NUMBER, new Integer(line));
      }
      attributes.put(IMarker.CHAR_START, new Integer(charStart));
      attributes.put(IMarker.CHAR_END, new Integer(charEnd));
      
      // Extra marker attributes
      IDOMFile domFile = routine.getCompilationUnit().getDOMFile();
      // The canonical path is split for display, so "/p/lib/foo.pro" becomes folder "/p/lib" and
      // name "foo.pro".
      String path = null;
      if (domFile!=null) {
        path = domFile.getCanonicalPath();
        IPath ipath = new Path(path);
        String folder = ipath.removeLastSegments(1).removeTrailingSeparator().toString();
        attributes.put("EXTERNAL_FILE_PATH", path); //$NON-NLS-1$
        attributes.put("org.eclipse.ui.views.markers.path", folder);
        attributes.put("org.eclipse.ui.views.markers.name", ipath.lastSegment());
      } else {
        // Core routines store Messages.System_Routine as the path; markerMatches treats that value
        // as the sign of a core-routine marker.
        attributes.put("EXTERNAL_FILE_PATH", Messages.System_Routine); //$NON-NLS-1$
        attributes.put("org.eclipse.ui.views.markers.path", "");
        attributes.put("org.eclipse.ui.views.markers.name",Messages.System_Routine);
      }
      
      try {
        IMarker marker = root.createMarker(IDL_DUPE_ROUTINE_WARNING_MARKER);
        marker.setAttributes(attributes);
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }

  /*
   * Return the marker if the marker should be removed, null otherwise
   */
  private IMarker markerShouldBeRemoved(IMarker marker, TreeMap<String, Collection<IIDLRoutine>> dupeRoutines) {
    // Keeps the marker if any routine in its name's group matches it. Otherwise it flags a change
    // and returns the marker for deletion, as it also does when the name is no longer a collision.
    String routineName = marker.getAttribute(ROUTINE_NAME, "");
    boolean found=false;
    if (dupeRoutines.containsKey(routineName)) {
      Collection<IIDLRoutine> dupes = dupeRoutines.get(routineName);
      for (Iterator<IIDLRoutine> iter = dupes.iterator(); iter.hasNext();) {
        IIDLRoutine routine = iter.next();
        if (markerMatches(marker, routine)) {
          found=true;
          break;
        }
      }
    }
    if (!found) {
      _changeOccurred = true;
      return marker;
    } else {
      return null;
    }
  }
  
  /*
   * Return the IIDLRoutine if a marker for the routine should be added, null otherwise
   */
  private IIDLRoutine markerShouldBeAdded(IIDLRoutine routine, IMarker[] markers) {
    // Returns the routine, flagging a change, when no marker in the pre-run snapshot matches it.
    boolean found = false;
    for (int j=0; j<markers.length; j++) {
      if (markerMatches(markers[j], routine)) {
        found=true;
        break;
      }
    }
    if (!found) {
      _changeOccurred = true;
      return routine;
    } else {
      return null;
    }
  }
  
  /**
   * Names must match case-insensitively. A core routine matches any marker whose path is
   * System_Routine, with no offset check. A file routine must also match both offset and path, so
   * a routine whose name offset moves loses its old marker and gets a new one.
   */
  boolean markerMatches(IMarker marker, IIDLRoutine routine) {
    String routineName = marker.getAttribute(ROUTINE_NAME,"");
    if (!routine.getElementName().equalsIgnoreCase(routineName)) return false;
    IDOMFile domFile = routine.getCompilationUnit().getDOMFile();
    String path = marker.getAttribute("EXTERNAL_FILE_PATH", "");  //$NON-NLS-1$ //$NON-NLS-2$
    if (domFile==null) {
      if (!path.equals(Messages.System_Routine)) return false;
      return true;
    }
    //first check if offsets match: marker stores IRoutine's offset along with routine name and file path that it is defined in
    if (!offsetsMatch(marker, routine)) return false;
    return StringUtils.equalsWindowsIgnoreCase(path, domFile.getCanonicalPath());//return true only when all three are matching
  }
  /**
   * If reading CHAR_START throws CoreException, the marker offset stays -1.
   */
  private boolean offsetsMatch(IMarker marker, IIDLRoutine routine) {
      int markerOffset=-1;
      try {
        markerOffset = ((Integer)marker.getAttribute(IMarker.CHAR_START));
      } catch (CoreException e) {
        e.printStackTrace();
      }
      int routineOffset = routine.getNameRange().getOffset();
      if (markerOffset== routineOffset) {
        return true;
      } 
    return false;
  }

  /**
   * Output goes to standard out only when DEBUG was set from the environment.
   */
  void debug(String msg) {
    if (DEBUG)
      System.out.println(msg);
  }  
}
