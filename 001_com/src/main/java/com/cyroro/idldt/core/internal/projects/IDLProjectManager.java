/*
 * Keeps a path manager and a DOM manager in step with the workspace and with the IDL path reported
 * by an IPS proxy. The constructor registers for path change callbacks. initialize() then, on a
 * background thread, starts the DOM manager, hooks it to debug events, passes the workspace root
 * to a startup visitor, and installs a resource change listener that holds this manager. Path
 * changes from the proxy, or a new working directory, come back as directory deltas that are
 * replayed onto the DOM manager. Path manager edits are finalised with commit(), which
 * walkWorkspace and touch each call once after their visit.
 */
package com.cyroro.idldt.core.internal.projects;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.IIDLPathListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.projects.IIDLPathManager;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.Tracer;

import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;

public class IDLProjectManager implements IIDLProjectManager, IIDLPathListener {
    private IIDLPathManager m_pathManager;
    IIDLDOMManager m_DOMManager;

    /**
     * Stays null until createResourceChangeListener runs on the initializer thread, or for good if
     * the workspace was unavailable; terminate and setProgressMonitor both guard against that.
     */
    private WorkspaceResourceChangeListener m_resourceChangeListener;

    public IDLProjectManager(IIPSProxy idl) {
        m_pathManager = new IDLPathManager();
        m_DOMManager = new IDLDOMManager();
        idl.addIDLPathListener(this);
    }

    public void initialize() {
        // Runs on its own thread so initialize() returns at once. The order matters: the DOM
        // manager is initialized before it gets debug events or resources from the walk, and the
        // change listener is added only after the walk and its commit. terminate() may run before
        // this thread finishes, which the null check there covers.
        Thread projectManagerInit = new Thread(null, new Runnable() {
            public void run() {
                m_DOMManager.initialize();
                // The cast relies on the DOM manager made in the constructor also implementing
                // IDebugEventSetListener; any other implementation would throw ClassCastException
                // here and in terminate().
                DebugPlugin.getDefault().addDebugEventListener((IDebugEventSetListener) m_DOMManager);
                walkWorkspace();
                createResourceChangeListener();
            }
        }, "Project Manager Initializer");

        projectManagerInit.start();
    }

    void walkWorkspace() {
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();
            root.accept(new WorkspaceResourceStartupVisitor(this));
            // Commits once after the whole walk; if accept throws, the stack trace is printed and
            // the commit is skipped.
            commit();
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        m_pathManager.reset();
    }

    public void terminate() {
        // An IllegalStateException from getWorkspace is swallowed so the debug listener is still
        // removed and the DOM manager still serialized during shutdown.
        if (m_resourceChangeListener != null) {
            try {
                ResourcesPlugin.getWorkspace().removeResourceChangeListener(m_resourceChangeListener);
            } catch (IllegalStateException e) {
            }
        }
        DebugPlugin.getDefault().removeDebugEventListener((IDebugEventSetListener) m_DOMManager);
        m_DOMManager.serialize();
    }

    public void idlPathChanged(String path) {
        Vector<PathDelta> deltas = null;

        // A null result means the path manager has nothing to apply, so the DOM is left untouched.
        if ((deltas = m_pathManager.handlePathChange(path)) != null)
            updateDOMWithPathChanges(deltas);
    }

    private void updateDOMWithPathChanges(Vector<PathDelta> deltas) {
        int n = deltas.size(), i;

        // Deltas are applied in list order; kinds other than 1 and 2 match no case and are
        // ignored.
        for (i = 0; i < n; ++i) {
            PathDelta d = deltas.get(i);
            String directory = d.getPath();
            switch (d.getKind()) {
            case 1: // directory added
                m_DOMManager.addDirectory(directory);
                break;
            case 2: // directory removed
                m_DOMManager.removeDirectory(directory);
                break;
            }
        }
    }

    public void setCurrentWorkingDir(String cwd) {
        Vector<PathDelta> deltas = null;

        if( ( deltas = m_pathManager.setCurrentWorkingDirectory(cwd) ) != null )
            updateDOMWithPathChanges( deltas );
    }

    public String getCurrentWorkingDir() {
        return m_pathManager.getCurrentWorkingDir();
    }

    void createResourceChangeListener() {
        IWorkspace workspace = null;

        try {
            // getWorkspace throws IllegalStateException when the workspace is not running;
            // returning here leaves no listener installed.
            workspace = ResourcesPlugin.getWorkspace();
        } catch (IllegalStateException e) {
            return;
        }

        m_resourceChangeListener = new WorkspaceResourceChangeListener(this);
        // The mask covers exactly the five event types that
        // WorkspaceResourceChangeListener.resourceChanged switches on.
        if (workspace != null)
            workspace.addResourceChangeListener(m_resourceChangeListener,
                    IResourceChangeEvent.PRE_CLOSE
                            | IResourceChangeEvent.PRE_DELETE
                            | IResourceChangeEvent.PRE_BUILD
                            | IResourceChangeEvent.POST_CHANGE
                            | IResourceChangeEvent.POST_BUILD);
    }

    public void commit() {
        m_pathManager.commit();
    }

    public void setProgressMonitor(IProgressMonitor pm) {
        if (m_resourceChangeListener != null)
            m_resourceChangeListener.setProgressMonitor(pm);
    }

    /**
     * An open project always goes to the DOM manager, but to the path manager only when its nature
     * says the path is managed. A closed project returns false, which changeProject passes on as
     * its visitChildren result.
     */
    public boolean addProject(IProject project) {
        printProjectMessage("+P: " + project.getName());
        if (project.isOpen()) {
            if (isManaged(project))
                m_pathManager.addResource(project);

            m_DOMManager.addResource(project);
            return true;
        }
        return false;
    }

    public boolean removeProject(IProject project) {
        printProjectMessage("-P: " + project.getName());
        m_pathManager.removeResource(project);
        m_DOMManager.removeResource(project);
        return true;
    }

    /**
     * Three cases. If the open state toggled, the project is added or removed as a whole. If only
     * properties changed, path membership is re-synced with the managed flag. Otherwise the nature
     * is checked and a managed project missing from the path is added. Example: a project just
     * closed has openChanged true and isOpen false, so removeProject runs and true is returned.
     */
    public boolean changeProject(IProject project, boolean openChanged,
            boolean propertyChanged) {
        printProjectMessage("*P: " + project.getName());
        boolean visitChildren = true;

        if (openChanged) {
            if (project.isOpen()) {
                verifyIDLNature(project);
                visitChildren = addProject(project);
            } else
                visitChildren = removeProject(project);
        } else if (propertyChanged) {
            if (isManaged(project)) {
                m_pathManager.addResource(project);
            } else // not on path - remove it
            {
                m_pathManager.removeResource(project);
            }
        } else {
            verifyIDLNature(project);
            if (isManaged(project)) {
                // The check keeps an already listed project from being added to the path manager
                // again.
                boolean isOnPath = m_pathManager.isOnPath(project);
                if (!isOnPath)
                    m_pathManager.addResource(project);
            }
        }

        return visitChildren;
    }

    public void preBuildProject(IProject project) {
    }

    public void postBuildProject(IProject project) {
    }

    /**
     * The DOM manager gets the folder even when its project is closed or unmanaged; only the path
     * manager is gated.
     */
    public void addFolder(IFolder folder) {
        printProjectMessage("+F: " + folder.getName());
        IProject project = folder.getProject();
        if (project.isOpen() && isManaged(project))
            m_pathManager.addResource(folder);

        m_DOMManager.addResource(folder);
    }

    public void removeFolder(IFolder folder) {
        printProjectMessage("-F: " + folder.getName());
        m_pathManager.removeResource(folder);
        m_DOMManager.removeResource(folder);
    }

    /**
     * Re-syncs only path membership with the project's managed flag; the DOM manager is not told
     * about the change.
     */
    public void changeFolder(IFolder folder) {
        printProjectMessage("*F: " + folder.getName());
        if (isManaged(folder.getProject()))
            m_pathManager.addResource(folder);
        else
            m_pathManager.removeResource(folder);
    }

    public void addCompilationUnit(IFile file) {
        printProjectMessage("+L: " + file.getName());

        // Adding a .pro or .sav file to a managed project makes the path manager drop its path
        // cache. Other files only reach the DOM manager.
        if (isManaged(file.getProject()) && isProOrSaveFile(file))
            m_pathManager.clearPathCache();

        m_DOMManager.addResource(file);
    }

    public void removeCompilationUnit(IFile file) {
        printProjectMessage("-L: " + file.getName());
        m_DOMManager.removeResource(file);
    }

    public void changeCompilationUnit(IFile file, boolean contentChanged) {
        printProjectMessage("*L: " + file.getName());
        // Only content changes trigger a re-parse; other file changes are traced and nothing else.
        if (contentChanged)
            m_DOMManager.parseCompilationUnit(file);
    }

    /**
     * Visits the project and every descendant. Folders go through changeFolder, and the project
     * goes through changeProject with propertyChanged true, so each is re-synced with the managed
     * flag. Files are skipped. A single commit follows the whole walk.
     */
    public void touch(IProject p) {
        IResourceVisitor visitor = new IResourceVisitor() {
            public boolean visit(IResource r) {
                switch (r.getType()) {
                case IResource.FOLDER:
                    changeFolder((IFolder) r);
                    break;
                case IResource.PROJECT:
                    changeProject((IProject) r, false, true);
                    break;
                }
                return true;
            }
        };
        try {
            p.accept(visitor);
            commit();
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }


    public boolean isOnPath(IResource resource) {
        // Only folders and project can be on the IDL Path

        if (!(resource instanceof IProject) && !(resource instanceof IFolder))
            return false;

        return m_pathManager.isOnPath(resource);
    }
    
    
	/**
	 * Depth-first search that stops at the first .pro or .sav file found at any depth. If
	 * members() throws, the loop is abandoned and false is returned for that container.
	 */
	private boolean containsProOrSave(IContainer c) {
		try {
			IResource[] children = c.members();
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof IContainer) {
					if (containsProOrSave((IContainer) children[i]))
						return true;
				} else {
					if (isProOrSaveFile(children[i]))
						return true;
				}
			}
		} catch (CoreException e) {
		}
		return false;
	}
	
	/**
	 * Extensions are compared upper-cased, so "a.pro" and "b.Sav" both match. Non-files and files
	 * with no extension give false.
	 */
	private boolean isProOrSaveFile(IResource r) {
		if (r.getType() == IResource.FILE) {
			String extension = r.getFileExtension();
			if (extension != null) {
				extension = extension.toUpperCase();
				if (extension.compareTo("PRO") == 0
						|| extension.compareTo("SAV") == 0)
					return true;
			}
		}
		return false;
	}

    /**
     * The nature is set by a WorkspaceJob holding a modify rule on the workspace root, so it runs
     * later on the job queue. Until then isManaged still sees no nature. A project with no .pro or
     * .sav file anywhere is left without the nature.
     */
    private void verifyIDLNature(IProject project) {
        //Make sure the nature is set on the project. If not, set it
        //only if there is a .pro or .sav file

        IDLProjectNature nature = IDLProjectNature.getIDLNature(project);
        if (nature == null) {
        	if( containsProOrSave(project)) {
	            WorkspaceJob job = new WorkspaceJob("IDL Project Nature") {
	                @Override
	                public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
	                    IDLProjectNature.setIDLNature(project);
	                    return Status.OK_STATUS;
	                }
	            };
	            
	            ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(project.getWorkspace().getRoot());
	            job.setRule(rule);
	            job.schedule();
        	}
        }
    }

    /**
     * A project without the IDL nature never counts as managed, whatever its properties say.
     */
    private boolean isManaged(IProject p) {
        IDLProjectNature nature = IDLProjectNature.getIDLNature(p);

        if (nature != null) {
            IDLProjectProperties props = nature.getIDLProjectProperties();
            return props.isProjectPathManaged();
        }
        return false;
    }

    public IIDLDOMManager getDOMManager() {
        return m_DOMManager;
    }

    public IIDLPathManager getPathManager() {
        return m_pathManager;
    }

    public void clear() {
        m_DOMManager.clear();
        m_pathManager.clear();
    }

    /**
     * Output goes to standard out only when Tracer.TRACE_RESOURCE_CHANGES is set.
     */
    private void printProjectMessage(String s) {
        if (Tracer.TRACE_RESOURCE_CHANGES)
            System.out.println("Projects: " + s);
    }
}
