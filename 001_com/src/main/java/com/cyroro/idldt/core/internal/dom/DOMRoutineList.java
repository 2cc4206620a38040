/*
 * Holds IDL routine nodes (node type 5) and answers filtered lookups. findRoutines picks an index
 * range by name, filters each item by the flag bits, and can then drop library-directory routines
 * shadowed by internal ones of the same name. The library-directory prefix is computed once from
 * the IPS IDL directory and shared by all instances.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class DOMRoutineList extends DOMNodeList {

	/**
	 * Canonical IDL directory plus trailing separator, lowercased on Windows, filled on the first
	 * getIDLLibDir call.
	 */
	static String m_idlLibDir = null;

	public DOMRoutineList() {
		super(
				5,	// node type
				8 * 1024, // initial size
				1024 // capacityIncrement
				);
	}

	/**
	 * Get the value of m_idlLibDir, logically initializing it if necessary.
	 *
	 * @return String Contents of m_idlLibDir plus the OS dependent path separator
	 *         at the end.
	 */
	public static String getIDLLibDir() {
		if (m_idlLibDir == null) {
			String idldir = IPS.proxy().getIdlDir();
			File file = new File(idldir);
			try {
				String pathSep = System.getProperty("file.separator");
				m_idlLibDir = file.getCanonicalPath() + pathSep;
			} catch (IOException e) {
				// The fallback is the raw directory string with no separator appended.
				m_idlLibDir = idldir;
			}

			if ( PlatformSupport.isWindows() )
				m_idlLibDir = m_idlLibDir.toLowerCase();
		}
		return m_idlLibDir;
	}

	/**
	 * return the nodes found in the DOM routine list matching the given key and flags
	 */
	public synchronized IIDLRoutine[] findRoutines(String theKey, int flags)
	{
		// Flag bits: 0x800 turns off name matching, 0x200 selects prefix rather than exact
		// matching, 0x400 tests names per item, 1 and 2 select procedures and functions, 4 and 8
		// select normal routines and class methods, 0x10 and 0x20 select file-backed and internal
		// routines, 0x40 keeps library-directory routines. For example, 0x217 prefix-matches
		// non-method procedures and functions from files outside the library directory.
		boolean doNames = (flags & 0x800) == 0;
		boolean doStarts = (flags & 0x200) != 0;
		boolean doJustMethod = (flags & 0x400) != 0;
    	boolean doProcedures = (flags & 1) != 0;
    	boolean doFunctions = (flags & 2) != 0;
    	boolean doNormal = (flags & 4) != 0;
    	boolean doClass = (flags & 8) != 0;
    	boolean doFiles = (flags & 0x10) != 0;
    	boolean doInternal = (flags & 0x20) != 0;
    	boolean doLibDir = (flags & 0x40) != 0;
    	// catFileList collects the names of internal routines so that
    	// library file routines with the same name can be dropped afterwards
		String key = theKey.toUpperCase();
		LinkedList<IIDLRoutine> v = new LinkedList<IIDLRoutine>();
    	TreeMap<String, String> catFileList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// For per-item name tests, or with name matching off, the whole list is scanned.
		DOMNodeList.Range range = ((doNames && !doJustMethod) ? findRange(key, doStarts) : new Range(0, m_list.size() - 1));

		// An empty list gives last = -1, which returns an empty array.
		if (range.first < 0 || range.last < 0) return v.toArray(new IIDLRoutine[v.size()]);
		for (int i = range.first; i <= range.last; i++)
		{
			IIDLRoutine r = (IIDLRoutine) getItemValue(i);
			// Skips items only when per-item name testing is on and the upper-cased routine name
			// fails the prefix or exact test.
			if (!((doNames && doJustMethod) && !(doStarts ? r.getRoutineName().toUpperCase().startsWith(key) : r.getRoutineName().toUpperCase().equals(key))))
			{
				boolean isFunction = r.isFunction();
				if ((doProcedures && !isFunction) || (doFunctions && isFunction))
				{
					boolean isClassItem = r.isClassMethod();
					if ((doNormal && !isClassItem) || (doClass && isClassItem))
					{
						IDOMFile df = ((IDLCompilationUnit) r.getParent()).getDOMFile();
						if ((doFiles && df != null) || (doInternal && df == null))
						{
							if (df == null && doInternal && doLibDir)
							{
								catFileList.put(r.getElementName(), null);
							}
							// Internal routines always pass, since isRoutineFromIDL_LIBDIR returns
							// false for a null file.
							if (doLibDir || !isRoutineFromIDL_LIBDIR(df))
							{
								v.add(r);
							}
						}
					}
				}
			}
		}
		// For example, an internal FOO and a library FOO both collected leaves only the internal
		// one.
		if (doInternal && doLibDir)
		{
			Iterator<IIDLRoutine> iter = v.iterator();
			while (iter.hasNext())
			{
				IIDLRoutine current = iter.next();
				if (isRoutineFromIDL_LIBDIR(current.getCompilationUnit().getDOMFile()))
				{
					if (catFileList.containsKey(current.getElementName()) && current.getFilename() != null)
					{
						iter.remove();
					}
				}
			}
		}
		return v.toArray(new IIDLRoutine[v.size()]);
	}

	protected boolean isRoutineFromIDL_LIBDIR(IDOMFile df)
	{
		if (df == null) return false;
		String p = df.getCanonicalPath();
		if (PlatformSupport.isWindows()) p = p.toLowerCase();
		// A plain prefix test, with both sides lowercased on Windows.
		return p.startsWith(getIDLLibDir());
	}

}
