package com.cyroro.idldt.core.internal.projects;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.messages.javatoidl.GetIDLVariable;
import com.cyroro.idldt.core.ips.messages.javatoidl.InducePathChangeCommand;
import com.cyroro.idldt.core.projects.IIDLPathManager;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class IDLPathManager implements IIDLPathManager {

    private final String ID_ONPATH_DECORATOR = 
        "com.cyroro.idldt.core.ui.onPathDecorator";
    /**
     * A simple collection of file system directories managed in this path
     * Workspace path -> File system canonical path
     */
    private TreeMap<String,String> m_pathMap;
    private Vector<String> m_pendingAdditions;
    private Vector<String> m_pendingDeletions;
    private boolean        m_pendingPathCacheClear;
    // these lists are snapshots of the current IDL path, the working directory must
    // be included as it is not maintained on the path.
    private Vector<String> m_bangPath;
    private String m_currentWorkingDirectory = "";
    private final String m_separator = File.pathSeparator;
    private final String m_obsolete = "lib" + File.separator + "obsolete";
    private InducePathChangeCommand m_transaction;
    // tracks maximum size of IDL! variable assignment
    private static int MAX_BUFF_SIZE = 4000;

    private IInterpreterCommands _ips;


    public IDLPathManager() {
        m_pathMap =                new TreeMap<String,String>();
        m_pendingAdditions =       new Vector<String>(100, 100);
        m_pendingDeletions =       new Vector<String>(100, 100);
        m_bangPath =               new Vector<String>(100, 100);
        _ips = IPS.commands();
    }
    
    /**
     * Implementing this IIDLPathManager interface method.
     */
    public void addResource(IResource r) {
        if (r instanceof IProject || 
                (r instanceof IFolder)) {
            if (!isManaged(r)) {
                String canonicalPath = addToMap(r);
                if (canonicalPath != null) {
                    m_pendingAdditions.add(canonicalPath);
                    m_pendingDeletions.remove(canonicalPath);
                }
            }
        }
    }
    
    public void removeResource(IResource r) {
        if (r instanceof IProject || 
                r instanceof IFolder) {
            if (isManaged(r)) {
                String canonicalPath = removeFromMap(r);
                if (canonicalPath != null && !m_pathMap.containsValue(canonicalPath)) {
                    m_pendingDeletions.add(canonicalPath);
                    m_pendingAdditions.remove(canonicalPath);
                }
            }
        }
    }
    
    /**
     * Remove all entries and clear the caches.
     */
    public void clear() {
        synchronized(m_pathMap) {
            m_pathMap.clear();
        }
        m_pendingAdditions.clear();
        m_pendingDeletions.clear();
        m_pendingPathCacheClear = false;
        m_bangPath.clear();
    }

    /**
     * Clear the IDL path cache.
     */
    public void clearPathCache() {
        m_pendingPathCacheClear = true;
    }

    /**
     * Implementing this IIDLPathManager interface method.
     */
    public synchronized void commit() {
        if (m_pendingAdditions.size() > 0 || m_pendingDeletions.size() > 0) {
            m_transaction = new InducePathChangeCommand();
            m_transaction.addCommand("DEFSYSV, '!IDLDT_TempString', ''");
            m_transaction.addCommand("!IDLDT_TempString=EXPAND_PATH(PREF_GET('IDL_PATH'))", this, "doPathAddRemove");
            m_pendingPathCacheClear = false;
            _ips.queueCommand(m_transaction);
        }

        if (m_pendingPathCacheClear) {
            _ips.queueSilentExecuteString("PATH_CACHE,/CLEAR");
            m_pendingPathCacheClear = false;
        }
    }

    /**
     * Perform the actual pending adds/subtracts of workspace paths against the path in the IPS. 
     * Gets the variable !IDLDT_TempString, which contains the contents of the IDL_PATH pref,
     * and appends the resulting !PATH assignment to the current transaction.
     *  
     * @return always true
     */
    public boolean doPathAddRemove() {
        GetIDLVariable getVar = new GetIDLVariable("!IDLDT_TempString");
        _ips.queueCommand(getVar);

        IDLVariable var = getVar.getIDLVariable();
        if (var != null) {
            // if there are paths on the IDL_PATH pref get them
            String pathPref = var.getString();
            String [] pathPrefs =  pathPref != null ? pathPref.split(m_separator) : new String[0];

            // build a list of workspace paths we will build into a !PATH assignment on the interpreter            
            Vector<String> bangPath = (Vector<String>) m_bangPath.clone();
            
            // deletions.
            for (int i=0; i<pathPrefs.length; i++) {
                while (m_pendingDeletions.contains(pathPrefs[i])) {
                    m_pendingDeletions.remove(pathPrefs[i]);
                }
            }
            for (int i=0; i<m_pendingDeletions.size(); i++) {
                String p = m_pendingDeletions.get(i);
                while (bangPath.contains(p)) {
                    bangPath.remove(p);
                }
            }
            
            // additions
            for (int i=0; i<m_pendingAdditions.size(); i++) {
                String p = m_pendingAdditions.get(i);
                if (!bangPath.contains(p)) {
                    bangPath.add(p);
                }
            }
            
            // the new paths are now pending add, we can clear the local pending lists
            m_pendingAdditions.clear();
            m_pendingDeletions.clear();
            
            // walk the resulting list of paths building a !PATH expression 
            // keeping the expression length to reasonable sizes.
            String sep = "";
            StringBuffer sb = new StringBuffer("!IDLDT_TempString='");
            for (int i=0; i<bangPath.size(); i++) {
                String nextPath = bangPath.get(i);
                nextPath = nextPath.replaceAll("'", "''");
                if (sb.length() + nextPath.length() > MAX_BUFF_SIZE) {
                    m_transaction.addCommand(sb.toString() + "'");
                    sb.delete(0, sb.length());
                    sb.append("!IDLDT_TempString+='");
                }
                sb.append(sep);
                sb.append(nextPath);
                sep = m_separator;
            }
            sb.append("' & !PATH=!IDLDT_TempString");
            
            // final command for this transaction
            m_transaction.addCommand(sb.toString());
            return true;
        }
        return true;
    }

    /**
     * JDMNotify - When IDL Workbench starts, append our managed paths which
     * the IDL Desktop didn't include on startup.
     */
    private boolean appendMissingWorkbenchPaths(String[] paths) {
        boolean bResult = false;
        synchronized (m_pathMap) {
            ArrayList<String> workbenchPaths = 
                new ArrayList<String>(m_pathMap.values());
            // removes the paths that are already assigned !PATH
            // in the IDL desktop
            for (int i=0; i<paths.length; i++) {
                while (workbenchPaths.contains(paths[i])) {
                    workbenchPaths.remove(paths[i]);
                }
            }
            
            // inducing construction of a new list.
            m_transaction = new InducePathChangeCommand();
             
            if (workbenchPaths.size() > 0) {
                String sep = "";
                m_transaction.addCommand("DEFSYSV, '!IDLDT_TempString', ''");
                
                StringBuffer sb = new StringBuffer("!IDLDT_TempString='");
                // dump the paths already assigned by IDL Desktop
                for (int i=0; i<paths.length; i++) {
                    String nextPath = paths[i];
                    nextPath = nextPath.replaceAll("'", "''");
                    if (nextPath.length() > 0) {
                        if (sb.length() + nextPath.length() > MAX_BUFF_SIZE) {
                            m_transaction.addCommand(sb.toString() + "'");
                            sb.delete(0, sb.length());
                            sb.append("!IDLDT_TempString+='");
                        }
                        sb.append(sep);
                        sb.append(nextPath);
                        sep = m_separator;
                    }
                }
                // Add the paths from our map which are not currently 
                // assigned by the IDL Desktop.
                for (int i=0; i<workbenchPaths.size(); i++) {
                    String nextPath = workbenchPaths.get(i);
                    nextPath = nextPath.replaceAll("'", "''");
                    if (sb.length() + nextPath.length() > MAX_BUFF_SIZE) {
                        m_transaction.addCommand(sb.toString() + "'");
                        sb.delete(0, sb.length());
                        sb.append("!IDLDT_TempString+='");
                    }
                    sb.append(sep);
                    sb.append(nextPath);
                    sep = m_separator;
                }
                
                sb.append("' & !PATH=!IDLDT_TempString");
                m_transaction.addCommand(sb.toString());
                bResult = true;
            }
            _ips.queueCommand(m_transaction);
            return bResult;
        }
    }
    
    /**
     * Receive and process a path change.
     * Update decorators for the IDL Package Explorer
     * Return the paths added to and removed from the IDL!PATH
     * @param path the new path, entries separated by the path separator
     * @return the path deltas, or null if there are none
     */
    public Vector<PathDelta> handlePathChange(String path) {
        // while the interpreter is resetting, do nothing
        if (IPS.proxy().isExecutingReset()) {
            return null;
        }

        // PATH responses come back with null or entries separated by the path separator
        String[] p = path == null ? new String[0] : path.split(m_separator);
        // JDMNotify Handle IDL paths that are defined prior to IDL Workbench startup
        if (appendMissingWorkbenchPaths(p)) {
            return null;
        }
        
        Vector<PathDelta> deltas = new Vector<PathDelta>(100, 100);

        // create a copy of the existing path
        Vector<String> prevPath = (Vector<String>) m_bangPath.clone();
        // collect the paths that are new on the path
        for (int i=0; i<p.length; i++) {
            if (!isOnPath(p[i]) && !isObsolete(p[i])) {
                deltas.add(new PathDelta(p[i], 1));
            }
        }
        rebuildPathList(p);
        // any paths no longer on the running IPS path need to be uncached
        int n = prevPath.size();
        for (int i=0; i < n; i++) {
            String prevDir = prevPath.get(i);
            if (!isOnPath(prevDir)) {
                deltas.add(new PathDelta(prevDir, 2));
            }
        }
        
        updateDecorators();
        if(deltas.size() == 0) {
            return null;
        }
        return deltas;
    }
    
    /**
     * Implementing this IIDLPathManager interface method.
     */
    synchronized public boolean isOnPath(String dir) {
        if (PlatformSupport.isWindows()) {
            String switchDriveLetterCase = switchFirstLetterCase(dir);
            if (!m_bangPath.contains(dir) && !m_bangPath.contains(switchDriveLetterCase) && !dir.equalsIgnoreCase(m_currentWorkingDirectory)) {
                return false;
            }
            return true;
        } else {
            if (!m_bangPath.contains(dir) && !dir.equalsIgnoreCase(m_currentWorkingDirectory)) {
                return false;
            }
            return true;
        }
    }
    
    public String switchFirstLetterCase(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0 || !Character.isLetter(str.charAt(0))) {
            return str;
        }
        char newChar = '\u0000';
        if (Character.isUpperCase(str.charAt(0))) {
            newChar = Character.toLowerCase(str.charAt(0));
        } else {
            newChar = Character.toUpperCase(str.charAt(0));
        }
        return new StringBuffer(strLen).append(newChar).append(
                str.substring(1)).toString();
    }
    
    /**
     * Implementing this IIDLPathManager interface method.
     */
    synchronized public boolean isOnPath(IResource r) {
        String canonicalPath = getCanonicalPath(r);
        if (canonicalPath != null) {
            return isOnPath(canonicalPath);
        }
        return false;
    }
    
    public boolean isObsolete(String path) {
        if(path.indexOf(m_obsolete) >= 0) {
            return true;
        }
        return false;
    }

    synchronized private void rebuildPathList(String [] p) {
        m_bangPath.clear();
        for (int i=0; i<p.length; i++) {
            if (p[i].length() > 0) {
                m_bangPath.add(p[i]);
            }
        }
    }
    
    /**
     * Implementing this IIDLPathManager interface method.
     */

    public void reset() {
        // re-assigning !PATH makes the interpreter report the path again
        _ips.queueSilentExecuteString("!PATH=!PATH", false);
    }

    // update the decorators of all items in the IDL Package Explorer using 
    // runnable on the main thread.
    private void updateDecorators() {
        // no decorators yet while the workbench starts (IDL can be ready before it runs)
        if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isStarting()) return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IDecoratorManager decoratorManager =  workbench.getDecoratorManager();
        workbench.getDisplay().asyncExec(new Runnable() {
            public void run() {
                // update the IDL path decorator
                decoratorManager.update(ID_ONPATH_DECORATOR);
            }
        });
    }
    
    /**
     * Implementing this IIDLPathManager interface method.
     */
    public Vector<PathDelta> setCurrentWorkingDirectory(String cwd) {
        if (cwd.equalsIgnoreCase(m_currentWorkingDirectory)) {
            return null;
        }
        Vector<PathDelta> deltas = new Vector<PathDelta>(2);
        if(!m_bangPath.contains(cwd)) {
            deltas.add(new PathDelta(cwd, 1));
        }
        if(m_currentWorkingDirectory != null &&
           !m_bangPath.contains(m_currentWorkingDirectory)) {
            deltas.add(new PathDelta(m_currentWorkingDirectory, 2));
        }
        m_currentWorkingDirectory = cwd;
        updateDecorators();
        if(deltas.size() == 0) {
            return null;
        }
        return deltas;
    }

    public String getCurrentWorkingDir()
    {
        return m_currentWorkingDirectory;
    }
    
    
    // return the canonical path of the resource, adding it to m_pathMap
    // workspacePath -> canonicalPath
    private String addToMap(IResource r) {
        String workspacePath = getWorkspacePath(r);
        String canonicalPath = getCanonicalPath(r);
        synchronized(m_pathMap) {
            m_pathMap.put(workspacePath, canonicalPath);
        }
        return canonicalPath;
    }
    
    //return the canonical path of the resource removing it from m_pathMap
    private String removeFromMap(IResource r) {
        String workspacePath = getWorkspacePath(r);
        String canonicalPath = m_pathMap.get(workspacePath);
        synchronized(m_pathMap) {
            m_pathMap.remove(workspacePath);            
        }
        return canonicalPath;
    }

    private boolean isManaged(IResource r) {
        String workspacePath =  getWorkspacePath(r);
        return m_pathMap.containsKey(workspacePath);
    }
    
    private String getWorkspacePath(IResource r) {
        return r.getFullPath().toOSString();
    }

    private String getCanonicalPath(IResource r) {
        IPath p = r.getLocation();
        File f = p.toFile();
        String s = null;
        try {
            s = f.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Is the directory containing the ICompilationUnit on IDL!PATH?
     * 
     * @param icu
     *            An IDL compilation unit.
     * @return True if the directory containing the file is on the IDL path, or
     *         if the unit has no file and is named "Core". False otherwise.
     */

    public boolean isOnPath(IIDLCompilationUnit icu) {
        if (icu == null) {
            return false;
        }
        IDOMFile domFile = icu.getDOMFile();
        if (domFile == null) {
            // test for the idlcore core ICU that doesn't have associated
            // file.
            if ("Core".equalsIgnoreCase(icu.getElementName())) {
                return true;
            }
            return false;
        }
        String path = domFile.getCanonicalPath();
        IPath ipath = new Path(path);
        IPath dir = ipath.removeLastSegments(1);
        return isOnPath(dir.toOSString());
    }

    
}
