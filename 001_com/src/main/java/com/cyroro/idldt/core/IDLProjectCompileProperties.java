/*
 * Stores each file's build settings, a compile order index and an exclude-from-build flag, as
 * string-valued Eclipse persistent resource properties, and reads them back with defaults of 0 and
 * false. getAllProjectFilesInCompileOrder walks the whole project to collect .pro and .sav files
 * and sorts them with ProjectFileSortComparator. getAllIncludedFilesInOrder then drops the
 * excluded ones. Workspace exceptions are swallowed throughout, so callers get default values or
 * shorter lists instead of errors.
 */
package com.cyroro.idldt.core;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class IDLProjectCompileProperties {

	public static final QualifiedName KEY_EXCLUDE_FROM_BUILD = new QualifiedName("", IDLProjectBuilder.EXCLUDE_FROM_BUILD_PROPERTY); //$NON-NLS-1$
	public static final QualifiedName KEY_COMPILE_ORDER = new QualifiedName("", IDLProjectBuilder.COMPILE_ORDER_PROPERTY); //$NON-NLS-1$
	
	public IDLProjectCompileProperties() { }
	
	/**
	 * A missing or non-numeric stored value yields 0, so all such files share index 0.
	 */
	public static int getCompileOrderIndex(IFile file) {
		return getIntValue(file,KEY_COMPILE_ORDER);
	}
	
	public static boolean isExcludedFromBuild(IFile file) {
		return getBooleanValue(file,KEY_EXCLUDE_FROM_BUILD);
	}
	
	public static void setCompileOrderIndex(IFile file, int index) {
		setStringValue(file,KEY_COMPILE_ORDER,String.valueOf(index));
	}
	
	public static void setExcludedFromBuild(IFile file, boolean exclude) {
		setStringValue(file,KEY_EXCLUDE_FROM_BUILD,String.valueOf(exclude));
	}
	
	public static Vector<IFile> getAllProjectFilesInCompileOrder(final IProject project) {
		final Vector<ProjectFile> rawList = new Vector<ProjectFile>();		
		
		try {
			// The visitor returns true for every resource, so the walk descends into all folders.
			// If the walk throws partway, the files gathered so far are still sorted and returned.
			project.accept(new IResourceVisitor(){
				public boolean visit(IResource resource) throws CoreException {
					if (resource instanceof IFile) {
						IFile file = (IFile)resource;
						String name = file.getName();
	  					if(name.endsWith(".pro")) {
	  						rawList.add(new ProjectFile((IFile)resource,getCompileOrderIndex((IFile)resource)));
	  					}
	  					else if(name.endsWith(".sav")) {
	  						//If it is the project level save file do not include it in the build list.
	  						File outputFile = new File(getProjectSaveFileName(project));
	  						File buildFile  = resource.getLocation().toFile();
	  						// A .sav file is kept unless its filesystem location equals the
	  						// project's configured save output file, so the build never consumes
	  						// its own output.
	  						if(buildFile.equals(outputFile) == false)
	  							rawList.add(new ProjectFile((IFile)resource,getCompileOrderIndex((IFile)resource)));
	  					}
	  				}
	  				return true;
				}});
		} catch (CoreException e) { }		
		
		// Sorting happens on the wrapper objects, which still carry the stored index; only
		// afterwards are the bare IFiles copied out in that order.
		Collections.sort(rawList,new ProjectFileSortComparator());
		
		Vector<IFile> fileList = new Vector<IFile>(rawList.size());
		
		for(int count = 0 ; count < rawList.size(); count++) {
			fileList.add(rawList.get(count).file);
		}
		
		return fileList;
	}
	
	
	public static Vector<IFile> getAllIncludedFilesInOrder(IProject project) {
		return removeExcludedFiles(getAllProjectFilesInCompileOrder(project));
	}
	
	/**
	 * Builds a new vector and leaves the input unchanged; an empty input gives an empty result.
	 */
	public static Vector<IFile> removeExcludedFiles(Vector<IFile> fileList) {
		Vector<IFile> returnValue = new Vector<IFile>();
		Iterator<IFile> iterator = fileList.iterator();
		IFile temp = null;
		while (iterator.hasNext()) {
			temp = iterator.next();
			if (isExcludedFromBuild(temp) == false) {
				returnValue.add(temp);
			}
		}
		return returnValue;	
	}
	
	private static int getIntValue(IFile file, QualifiedName key) {
		int value = 0;
		try {
			String stringValue = file.getPersistentProperty(key);
			// Integer.parseInt(null) throws NumberFormatException, so an unset property lands here
			// too. For example "3" gives 3 and "abc" gives 0.
			value = Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			value = 0;
		} catch (CoreException e) {
			value = 0;
		}		
		return value;
	}
	
	private static boolean getBooleanValue(IFile file, QualifiedName key) {
		boolean value = false;
		try {
			String stringValue = file.getPersistentProperty(key);
			// Boolean.valueOf is true only for "true", ignoring case; null or any other text gives
			// false.
			value = (Boolean.valueOf(stringValue)).booleanValue();
		} catch (CoreException e) {
			value = false;
		}		
		return value;
	}
		
	private static void setStringValue(IFile file, QualifiedName key, String theValue)	{
		String value = theValue;
	    // A null value is stored as an empty string. A failed write is ignored, so the setting may
	    // not persist.
	    if (value == null) { value = ""; } //$NON-NLS-1$
	    try { file.setPersistentProperty(key, value); } 
	    catch (CoreException e) {}	    
	}	
	
	static String getProjectSaveFileName(IProject project) {
		String fileName = "";
		try {
			IDLProjectNature nature = (IDLProjectNature)(project.getNature(IDLProjectNature.IDL_NATURE_ID));
			fileName = nature.getIDLProjectProperties().getSaveFileOutputPath();
		} catch (CoreException e) {  }
		// Returns an empty string if the nature lookup throws.
		return fileName;
	}
}
