package com.cyroro.idldt.core.dom;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * Keeps the source model for the known IDL files and projects and answers searches over it. The
 * FIND_, SEARCH_ and MATCH_ constants are separate bits, combined with | into the options argument
 * of the find methods.
 */
public interface IIDLDOMManager {

	/** Search for/find any matching item... */
	public static final int FIND_PROCEDURES = 1;
	/** Search for/find any matching item... */
	public static final int FIND_FUNCTIONS = 2;
	/** Search for/find any matching item... */
	public static final int FIND_NORMAL_ITEMS = 4;
	/**
	 * Search for/find any matching item... Applies to methods ONLY as variables and
	 * structure names don't change case!
	 */
	public static final int FIND_CLASS_ITEMS = 8;
	
	
	/** Search through local on-disk .pro files. */
	public static final int SEARCH_FILES = 16;
	/** Search for matches in internal IDL files. */
	public static final int SEARCH_INTERNAL = 32;
	/** Search .pro files within the libdir portions of the IDL path. */
	public static final int SEARCH_LIBDIR = 64;
	
	/** Whenever possible, match from the start of the word */
	public static final int MATCH_START = 1 << 9;
	
	/**
	 * Finds method names in the format <proc/func>::<name> where name matches or
	 * finds on the specified method name (See MATCH_START). Double colon
	 * <classname>::<methodname> is included by default. Specifying MATCH_START
	 * limits the search for the method name to procedure/function items only (i.e.
	 * PRO/FUNC must be provided). Not specifying MATCH_START includes all methods
	 * i.e. object oriented names of the format <classname>::init for example.
	 */
	public static final int MATCH_METHOD = 1 << 10;
	
	/** If simple names are matched, match all of them against the specified string. */
	public static final int MATCH_ALL_NAMES = 1 << 11;
	
	/**
	 * FIND_ALL is 15 (1|2|4|8) and SEARCH_ALL is 112 (16|32|64), so FIND_DEFAULT is 127. That
	 * means every kind of item from every source, with none of the MATCH_ bits (512, 1024, 2048)
	 * set. Bits 128 and 256 are not used by any constant here.
	 */
	public static final int FIND_ALL = FIND_PROCEDURES | FIND_FUNCTIONS | FIND_NORMAL_ITEMS | FIND_CLASS_ITEMS;
	public static final int SEARCH_ALL = SEARCH_FILES | SEARCH_INTERNAL | SEARCH_LIBDIR;
	public static final int FIND_DEFAULT = FIND_ALL | SEARCH_ALL;
	
	public void addListener(IIDLDOMListener listener);
	
	public void removeListener(IIDLDOMListener listener);
	
	/** Add a new resource of ANY kind, including project! */
	public void addResource(IResource resource);
	
	/** Remove a resource of ANY kind, including project! */
	public void removeResource(IResource resource);
	
	/** Add a new file to parse and add. */
	public void parseCompilationUnit(IFile ifile);
	
	/** Add a new file to parse and add. */
	public void parseCompilationUnit(File file);

	/** Immediately! Add a new file to parse and add. */
	public void parseCompilationUnitNow(IFile ifile);
	
	/** Immediately! Add a new file to parse and add. */
	public void parseCompilationUnitNow(File file);

	/**
	 * Add a new managed directory - somewhat borrowed nomenclature from Eclipse,
	 * but we will only work with files at this level!
	 */
	public void addDirectory(String dirname);
	
	/** Remove the managed directory from the manager. */
	public void removeDirectory(String dirname);

	/** Add an individual .pro file. */
	public void addFile(File file);
	
	/** Remove an individual .pro file from the manager. */
	public void removeFile(File file);

	/** Add an IDE editor, which should also temporarily lock on the IFile! */
	public void addEditor(Object o);
	
	/** Remove an IDE editor, which should ALSO release temporary locking! */
	public void removeEditor(Object o);

	/**
	 * This is meant to add a local copy of a file from a user's working copy, such
	 * as in the Eclipse IDE.
	 */
	public void addCoreCompilationUnit(IIDLCompilationUnit coreIdl);
	
	public void initialize();
	
	public void unserialize();

	public void serialize();
	
	public void clear();
	
	public void syncLists();
	
	public void synchronizeWithFileSystem();
	
	///////////////
	/// Methods for access
	
	public Collection<IIDLCompilationUnit> getAllCompilationUnits();

	public IIDLCompilationUnit[] getAllCompilationUnitsAsArray();

	public IIDLCompilationUnit getCompilationUnit(IFile ifile);
	
	public IIDLCompilationUnit getCompilationUnit(File file);
	
	public void visitDescendantsOfType(IDOMNode node, int type, Object objectToInvoke, Method method, Object arg);

	/**
	 * options is an OR of the constants above. For example, FIND_FUNCTIONS | SEARCH_FILES is 18:
	 * functions from local .pro files only.
	 */
	public IIDLRoutine[] findRoutines(String name, int options);

	public IIDLStructure[] findStructures(String name, int options);

	public String[] getClassNames();

	public String[] getClassNames(boolean filterExclude);

	public DOMStructureGraph.GraphNode createEmptyGraphNode();

	public boolean isRoutineFromIDLLibDir(IIDLRoutine routine);
	
	/**
	 * Takes the same options bits as findRoutines.
	 */
	public IIDLSysVar[] findSystemVariables(String name, int options);
	
	/**
	 * Takes the same options bits as findRoutines.
	 */
	public IIDLScopeVar[] findScopeVariables(String name, int options);	
	
	public void updateVariables();
	
   // Serialization
    public File getSerializedDOM();
    public boolean writeSerializedDOM();
    public boolean readSerializedDOM();
    
	public void parseFile(IFile file);
	public void waitUntilIdle();
	
}
