package com.cyroro.idldt.core;

import java.util.Comparator;

/**
 * Sort the IFiles by compileOrder, with the ones with compileOrder set (i.e.
 * != 0) first and the rest afterwards, sorted by name.
 * 
 */
class ProjectFileSortComparator implements Comparator<ProjectFile> {
	public int compare(ProjectFile file1, ProjectFile file2) {
		/*
		 * Check if file1 and file2 have an absolute defined compile order index
		 */
		if ((file1.compileOrderIndex > 0) && (file2.compileOrderIndex > 0)) {
			// Both indices are set, so lower indices come first. Example: 2 and 5 give -3, so
			// index 2 sorts before index 5.
			return (file1.compileOrderIndex - file2.compileOrderIndex);
		}

		/*
		 * file1 has a compile order index, file2 has none
		 */
		else if ((file1.compileOrderIndex > 0) && (file2.compileOrderIndex == 0)) {
			// Any negative result puts the ordered file1 before the unordered file2. Example:
			// index 3 gives -3.
			return (-file1.compileOrderIndex);
		}

		/*
		 * file2 has a compile order index, file1 has none
		 */
		else if ((file1.compileOrderIndex == 0) && (file2.compileOrderIndex > 0)) {
			// Any positive result puts the ordered file2 before the unordered file1.
			return (file2.compileOrderIndex);
		}

		// Neither of the files have a compile order
		return (file1.file.getName().compareTo(file2.file.getName()));
	}
}
