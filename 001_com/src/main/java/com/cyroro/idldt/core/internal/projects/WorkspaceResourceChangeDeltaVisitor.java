/*
 * Translates workspace resource-change deltas into calls on an IIDLProjectManager. For each delta
 * the workspace walk hands to visit, it first writes a trace description, then dispatches on
 * resource type (project, folder or file) and delta kind (added, changed or removed) to the
 * matching add, change or remove method. Only the project branch can stop descent into children,
 * using the manager's boolean answer. Each added file advances the optional progress monitor by
 * one unit.
 */
package com.cyroro.idldt.core.internal.projects;

import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.Tracer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkspaceResourceChangeDeltaVisitor implements IResourceDeltaVisitor {
	private IIDLProjectManager m_projectManager;
	/**
	 * May be null; showProgress then does nothing.
	 */
	private IProgressMonitor m_progressMonitor;
	
	public WorkspaceResourceChangeDeltaVisitor(IIDLProjectManager projectManager) {
		// No progress monitor, so added files are not reported as work.
		this(projectManager, null);
	}
	
	public WorkspaceResourceChangeDeltaVisitor(IIDLProjectManager projectManager, IProgressMonitor progressMonitor) {
		m_projectManager = projectManager;
		m_progressMonitor = progressMonitor;
	}	
	
	/**
	 * Called by the Eclipse delta walk once per changed resource, parents before children;
	 * returning false prunes the subtree below this resource.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource res = delta.getResource();
		boolean visitChildren = true;
		// Tracing runs before dispatch, so every delta is described, even those whose kind no case
		// handles.
		printDeltaInfo(delta);
		if (res instanceof IProject) {
			IProject p = (IProject)res;
			switch (delta.getKind()) {
			case IResourceDelta.ADDED: {
				// The manager's result decides whether the new project's folders and files are
				// visited too.
				visitChildren = m_projectManager.addProject(p);
				break;
			}
			case IResourceDelta.CHANGED: {
				// The OPEN flag is set when a project is opened or closed, so the second argument
				// tells the manager the open state toggled; the third is always false here.
				visitChildren = m_projectManager.changeProject(p,
						(delta.getFlags() & IResourceDelta.OPEN) != 0, false);
				break;
			}
			case IResourceDelta.REMOVED: {
				visitChildren = m_projectManager.removeProject(p);
				break;
			}
			// Other delta kinds, such as phantom additions, are ignored, but children are still
			// visited.
			default:
				break;
			}
		}
		else if (res instanceof IFolder) {
			IFolder f = (IFolder)res;
			switch (delta.getKind()) {
			case IResourceDelta.ADDED: {
				m_projectManager.addFolder(f);
				break;
			}
			case IResourceDelta.CHANGED: {
				m_projectManager.changeFolder(f);
				break;
			}
			case IResourceDelta.REMOVED: {
				m_projectManager.removeFolder(f);
				break;
			}
			default:
				break;
			}
		}
		else if (res instanceof IFile) {
			IFile f = (IFile)res;
			switch (delta.getKind()) {
			case IResourceDelta.ADDED: {
				m_projectManager.addCompilationUnit(f);
				// Only added files count as progress; changed and removed files do not advance the
				// monitor.
				showProgress();
				break;
			}
			case IResourceDelta.CHANGED: {
				// True only when the file's contents changed, false for marker-only or other
				// flag-only changes.
				m_projectManager.changeCompilationUnit(f, (delta.getFlags() & IResourceDelta.CONTENT) != 0);
				break;
			}
			case IResourceDelta.REMOVED: {
				m_projectManager.removeCompilationUnit(f);
				break;
			}
			default:
				break;
			}
		}
		// Folders and files never change this, so anything below them is always visited.
		return visitChildren;
	}

	private void showProgress() {
		if (m_progressMonitor != null)
			m_progressMonitor.worked(1);
	}
	
	/**
	 * Builds a multi-line trace: kind, resource type and full path, then the names of the set
	 * flags, then one line per marker delta when MARKERS is set. With CONTENT and MARKERS set, the
	 * flags line reads "\tFlags: CONTENT MARKERS".
	 */
	private void printDeltaInfo(IResourceDelta delta) {
		printProjectMessage(kindToString(delta.getKind()) + " " +
				resourceKindToString(delta.getResource().getType()) + ": " + delta.getResource().getFullPath());
		int flags = delta.getFlags();
		String s = "";
		if ((flags & IResourceDelta.CONTENT) != 0)
			s += " CONTENT";
		if ((flags & IResourceDelta.ENCODING) != 0)
			s += " ENCODING";
		if ((flags & IResourceDelta.DESCRIPTION) != 0)
			s += " DESCRIPTION";
		if ((flags & IResourceDelta.OPEN) != 0)
			s += " OPEN";
		if ((flags & IResourceDelta.TYPE) != 0)
			s += " TYPE";
		if ((flags & IResourceDelta.SYNC) != 0)
			s += " SYNC";
		if ((flags & IResourceDelta.MARKERS) != 0)
			s += " MARKERS";
		if ((flags & IResourceDelta.REPLACED) != 0)
			s += " REPLACED";
		if ((flags & IResourceDelta.MOVED_TO) != 0)
			s += " MOVED_TO";
		if ((flags & IResourceDelta.MOVED_FROM) != 0)
			s += " MOVED_FROM";
		printProjectMessage("\tFlags:" + s);
		if ((flags & IResourceDelta.MARKERS) != 0) {
			IMarkerDelta[] markerDelta = delta.getMarkerDeltas();
			for (int i = 0; i < markerDelta.length; i++) {
				IMarker marker = markerDelta[i].getMarker();
				// Kept for removed markers, which no longer exist by the time the delta is
				// described.
				String markerString = "marker does not exist";
				try {
					if (marker.exists()) {
						markerString = "type: " + marker.getType() + ", ";
						markerString +="attributes: ";
						if (marker.getAttributes() != null)
							markerString += marker.getAttributes().values();
						else
							markerString += "none";
					}
				}
				catch (CoreException e) {
					// A failure leaves markerString as built so far, such as "type: T, attributes:
					// ", and that line is still printed.
					e.printStackTrace();
				}
				printProjectMessage("\tmarkerDelta[" + i + "]: " + kindToString(markerDelta[i].getKind()) + " " + markerString);
			}
		}
	}
	
	private String kindToString(int kind) {
		String s;
		switch (kind) {
		case IResourceDelta.ADDED:
			s = "Added";
			break;
		case IResourceDelta.REMOVED:
			s = "Removed";
			break;
		case IResourceDelta.CHANGED:
			s = "Changed";
			break;
		default:
			// Catch-all wording for phantom or other kinds.
			s = "Did something to";
			break;			
		}
		return s;
	}
	
	private String resourceKindToString(int type) {
		// These values match the IResource type constants FILE, FOLDER, PROJECT and ROOT.
		final int PROJECT = 4, FILE = 1, FOLDER = 2, ROOT = 8;
		switch (type) {
		case PROJECT:
			return "project";
		case FILE:
			return "file";
		case FOLDER:
			return "folder";
		case ROOT:
			return "root";
		default:
			return "?";
		}
	}
	
	/**
	 * All trace output goes through here and reaches standard output only when
	 * Tracer.TRACE_RESOURCE_CHANGES is set; callers build the strings either way.
	 */
	private void printProjectMessage(String s) {
		if (Tracer.TRACE_RESOURCE_CHANGES)
			System.out.println("Projects: " + s);		
	}
}
