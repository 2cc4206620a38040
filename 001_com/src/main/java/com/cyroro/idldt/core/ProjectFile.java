package com.cyroro.idldt.core;

import org.eclipse.core.resources.IFile;

/**
 * Simple storage class to hold an IFile and its position in compileOrder
 * within this project.
 * 
 */
class ProjectFile {
	/**
	 * The workspace file whose position this entry records.
	 */
	public IFile file;
	/**
	 * A value of 0 means no compile order is set. Only positive values are ordered by index in
	 * ProjectFileSortComparator.
	 */
	public int compileOrderIndex;

	public ProjectFile(IFile file, int compileOrderIndex) {
		this.file = file;
		this.compileOrderIndex = compileOrderIndex;
	}
}
