/*
 * Walks existing workspace resources and registers each one with an IIDLProjectManager as an
 * addition: projects via addProject, folders via addFolder, files via addCompilationUnit. Only a
 * project can stop descent, when addProject returns false, and each file advances the optional
 * progress monitor by one unit.
 */
package com.cyroro.idldt.core.internal.projects;

import com.cyroro.idldt.core.projects.IIDLProjectManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkspaceResourceStartupVisitor implements IResourceVisitor {
	private IIDLProjectManager m_projectManager;
	private IProgressMonitor m_progressMonitor;
	
	public WorkspaceResourceStartupVisitor(IIDLProjectManager projectManager) {
		this(projectManager, null);
	}
	
	public WorkspaceResourceStartupVisitor(IIDLProjectManager projectManager, IProgressMonitor processMonitor) {
		m_projectManager = projectManager;
		m_progressMonitor = processMonitor;
	}	
	
	/**
	 * Unlike the delta visitor, every resource is treated as newly added; other types, such as the
	 * workspace root, are passed over while their children are still visited.
	 */
	public boolean visit(IResource resource) throws CoreException {
		boolean visitChildren = true;
		if (resource instanceof IProject) {
			visitChildren = m_projectManager.addProject((IProject)resource);
		}
		else if (resource instanceof IFolder) {
			m_projectManager.addFolder((IFolder)resource);
		}
		else if (resource instanceof IFile) {
			m_projectManager.addCompilationUnit((IFile)resource);
			showProgress();
		}
		return visitChildren;
	}

	private void showProgress() {
		if (m_progressMonitor != null)
			m_progressMonitor.worked(1);
	}
}
