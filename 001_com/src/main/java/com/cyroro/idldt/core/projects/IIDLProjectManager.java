package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.IIDLPathListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface describes those methods that must be implemented by
 * an IDL project manager in order for the manager to be wired up to
 * the necessary listeners.
 */
public interface IIDLProjectManager extends IIDLPathListener {

	/**
	 * Initializes the project manager.
	 */
	public abstract void initialize();
	
	/**
	 * Gets the project manager to reset to a known state.
	 */
	public abstract void reset();
	
	/**
	 * Shuts down the project manager.
	 */
	public abstract void terminate();
	
	/**
	 * Commits changes to the project.  For resources that need to be
	 * reparsed, this is where it happens.
	 */
	public abstract void commit();
	
	/**
	 * Adds the specified project: IDL-izing it, adding its files to the
	 * path, etc. Returns true if it was added to the path, false otherwise.
	 * @param project
	 * @return
	 */
	public abstract boolean addProject(IProject project);
	
	/**
	 * Removes the specified project. Returns true if it was removed from the
	 * path.
	 * @param project
	 * @return
	 */
	public abstract boolean removeProject(IProject project);
	
	/**
	 * Informs the manager that the passed in project was touched, even though no
	 * information about what happened is known.
	 * @param project
	 */
	public abstract void touch(IProject project);
	
	/**
	 * Called when a project has changed. This can occur for many reasons, and the
	 * project manager should respond appropriately.
	 * @param project
	 */
	public abstract boolean changeProject(IProject project, boolean processIfChanging, boolean canAffectPath);
	
	/**
	 * Called before project build events are fired.
	 * @param project
	 */
	public abstract void preBuildProject(IProject project);
	/**
	 * Called after project build events are fired.
	 * @param project
	 */
	public abstract void postBuildProject(IProject project);
	
	/**
	 * Adds the specified folder to the path.
	 * @param folder
	 */
	public abstract void addFolder(IFolder folder);
	
	/**
	 * Removes the specified folder from the path.
	 * @param folder
	 */
	public abstract void removeFolder(IFolder folder);
	
	/**
	 * Called when the specified folder has changed.
	 * @param folder
	 */
	public abstract void changeFolder(IFolder folder);
	
	/**
	 * Adds the specified file to the path and the DOM.
	 * @param file
	 */
	public abstract void addCompilationUnit(IFile file);
	
	/**
	 * Removes the specified file from the path and the DOM.
	 * @param file
	 */
	public abstract void removeCompilationUnit(IFile file);
	
	/**
	 * Changes the specified file.
	 * @param file
	 * @param contentChanged
	 */
	public abstract void changeCompilationUnit(IFile file, boolean contentChanged);
	
	/**
	 * Answers true if the file is on the path
	 * @param file
	 * @return
	 */
	public abstract boolean isOnPath(IResource file);
	
	/**
	 * Allows clients to set the current-working-directory path.
	 * @param path
	 */
	public abstract void setCurrentWorkingDir(String path);
	public abstract String getCurrentWorkingDir();
	
	/**
	 * Sets the progress monitor to use.
	 * @param monitor
	 */
	public abstract void setProgressMonitor(IProgressMonitor monitor);
	
	/**
	 * Gives access to the DOM manager kept by this project manager. clear() is documented to clear
	 * it along with the manager and the path manager.
	 */
	public abstract IIDLDOMManager getDOMManager();
	
	/**
	 * Gives access to the path manager, which holds the path state that isOnPath answers from.
	 * clear() is documented to clear it as well.
	 */
	public abstract IIDLPathManager getPathManager();
	
	/**
	 * Clears the manager, DOM, and path manager.
	 */
	public abstract void clear();
}
