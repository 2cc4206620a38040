/*
 * Receives workspace resource change events and routes them to a project manager. POST_CHANGE
 * deltas are walked by a delta visitor built from the manager and the current progress monitor,
 * then the manager commits. Build events forward their source project, or null when the source is
 * not a project. PRE_CLOSE and PRE_DELETE do nothing at this stage. Then, for any event carrying a
 * delta, a second pass looks for removed resources, and if it finds any it asks the workbench to
 * refresh the problems label decorator.
 */
package com.cyroro.idldt.core.internal.projects;

import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.Tracer;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class WorkspaceResourceChangeListener implements
        IResourceChangeListener {
    private IIDLProjectManager m_projectManager;
    private IProgressMonitor m_progressMonitor;
    /**
     * Used only as a flag: the REMOVED visitor appends to it, and it is cleared within the same
     * event once any entry is found.
     */
    ArrayList<Boolean> m_resourceDeleted = new ArrayList<Boolean>();

    public WorkspaceResourceChangeListener(IIDLProjectManager pm) {
        m_projectManager = pm;
    }

    protected void printFlags(int flags) {
        if ((flags & IResourceDelta.CONTENT) != 0)
            System.out.println("Content Changed");
        if ((flags & IResourceDelta.ADDED) == 1)
            System.out.println("Resource Added");
    }

    public void resourceChanged(IResourceChangeEvent event) {
        printEventInfo(event);

        WorkspaceResourceChangeDeltaVisitor deltaVisitor = null;

        switch (event.getType()) {
        case IResourceChangeEvent.PRE_CLOSE:
            // Don't handle this here. We'll handle projects as they go away
            // through the visitor
            break;
        case IResourceChangeEvent.PRE_DELETE:
            // Don't handle this here. We'll handle projects as they go away
            // through the visitor
            break;
        case IResourceChangeEvent.POST_CHANGE:
            deltaVisitor = new WorkspaceResourceChangeDeltaVisitor(
                    m_projectManager, m_progressMonitor);
            break;
        case IResourceChangeEvent.PRE_BUILD:
            // Declared inside the PRE_BUILD case but in the switch's scope, so the POST_BUILD case
            // reuses it.
            Object o;
            if ((o = event.getSource()) instanceof IProject)
                m_projectManager.preBuildProject((IProject) o);
            else
                m_projectManager.preBuildProject(null);
            break;
        case IResourceChangeEvent.POST_BUILD:
            if ((o = event.getSource()) instanceof IProject)
                m_projectManager.postBuildProject((IProject) o);
            else
                m_projectManager.postBuildProject(null);
        }

        if (deltaVisitor != null) {
            try {
                // Committing after the visit applies the event's path changes in one step; on
                // CoreException the trace is printed and the commit is skipped.
                event.getDelta().accept(deltaVisitor);
                m_projectManager.commit();
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }        
        
		// Returning true lets the visit reach every child, so removals nested anywhere in the
		// delta tree are counted.
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
			public boolean visit(IResourceDelta delta) {
				if (delta.getKind() == IResourceDelta.REMOVED) {
					m_resourceDeleted.add(new Boolean(true));
				}
				return true;
			}
		};

		try {
			// getDelta() can return null (for example on PRE_CLOSE and PRE_DELETE), in which case
			// this pass is skipped.
			if( event.getDelta() != null ) {
				event.getDelta().accept(visitor);
			}
		} catch (CoreException e) {
		}
		
		if (m_resourceDeleted.size() > 0) {
			m_resourceDeleted.clear();
			updateProblemMarkers();
		}
    }
    
    
	/**
	 * asyncExec queues the decorator update on the display thread and returns at once, so the
	 * listener does not wait for the UI. The update targets the decorator with id
	 * "com.cyroro.idldt.ui.problemsLabelDecorator".
	 */
	public static void updateProblemMarkers() {
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		final IDecoratorManager decoratorManager = workbench.getDecoratorManager();
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				decoratorManager.update(
						"com.cyroro.idldt.ui.problemsLabelDecorator");
			}
		});

	}

	
    /**
     * Builds the label for every event even when tracing is off; the message falls back to "?"
     * when the event has no resource.
     */
    private void printEventInfo(IResourceChangeEvent event) {
        String s;
        IResource res;

        switch (event.getType()) {
        case IResourceChangeEvent.POST_CHANGE:
            s = "POST_CHANGE";
            break;
        case IResourceChangeEvent.PRE_CLOSE:
            s = "PRE_CLOSE";
            break;
        case IResourceChangeEvent.PRE_DELETE:
            s = "PRE_DELETE";
            break;
        case IResourceChangeEvent.PRE_BUILD:
            s = "PRE_BUILD";
            break;
        case IResourceChangeEvent.POST_BUILD:
            s = "POST_BUILD";
            break;
        default:
            s = "UNKNOWN";
            break;
        }
        res = event.getResource();
        printProjectMessage(s + ": " + (res != null ? res.getFullPath().toString() : "?"));
    }

    /**
     * The monitor reaches only delta visitors created after this call; a visitor already running
     * keeps the one it was given.
     */
    public void setProgressMonitor(IProgressMonitor pm) {
        m_progressMonitor = pm;
    }

    private void printProjectMessage(String s) {
        if (Tracer.TRACE_RESOURCE_CHANGES)
            System.out.println("Projects: " + s);
    }
}
