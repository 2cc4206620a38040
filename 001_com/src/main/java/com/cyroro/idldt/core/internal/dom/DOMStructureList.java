package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Holds the structure nodes of the DOM. Class structures also provide the class-name list.
 */
public class DOMStructureList extends DOMNodeList {

	/**
	 * A cache separate from DOMRoutineList's, computed the same way and also never reset.
	 */
	static String m_idlLibDir = null;

	public DOMStructureList() {
		super(
				3,	// node type
				256, // initial size
				128 // capacityIncrement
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
				// The trailing separator keeps the prefix test from matching a sibling directory
				// whose name starts the same way.
				m_idlLibDir = file.getCanonicalPath() + pathSep;
			} catch (IOException e) {
				m_idlLibDir = idldir;
			}

			// Lower-cased on Windows to match the lower-cased file names compared in
			// isStructureFromIDL_LIBDIR.
			if ( PlatformSupport.isWindows() )
				m_idlLibDir = m_idlLibDir.toLowerCase();
		}
		return m_idlLibDir;
	}
	
	/**
	 * Get all structures in the entire system
	 * @return array, possibly empty
	 */
	public synchronized IIDLStructure[] getStructures() {
		return (IIDLStructure[]) getListItemValues();
	}

	/**
	 * return the nodes found in the DOM structure list matching the given key and flags.
	 * @param theKey start or exact key to search for, any case
	 * @param flags flags to filter search results with
	 * @return matched structures, possible empty
	 */
	public synchronized IIDLStructure[] findStructures(String theKey, int flags) {
    	LinkedList<IIDLStructure> v = new LinkedList<IIDLStructure>();
    	HashMap<String, String> catFileList = new HashMap<String, String>();
		String key = theKey.toUpperCase();
    	// Same bit meanings as in DOMRoutineList.findRoutines, without the routine-kind and
    	// method-only bits.
    	boolean doNames = (flags & 0x800) == 0;
    	boolean doStarts = (flags & 0x200) != 0;
    	boolean doNormal = (flags & 4) != 0;
    	boolean doClass = (flags & 8) != 0;
    	boolean doFiles = (flags & 0x10) != 0;
    	boolean doInternal = (flags & 0x20) != 0;
    	boolean doLibDir = (flags & 0x40) != 0;
    	// catFileList collects the names of internal structures so that
    	// structures from files with the same name can be dropped afterwards

		Range range = doNames ? findRange(key, doStarts) : new Range(0, m_list.size() - 1);
        // A negative bound means no match; an empty list gives last = -1.
        if (range.first < 0 || range.last < 0) return v.toArray(new IIDLStructure[v.size()]);
        for (int i = range.first; i <= range.last; ++i) {
            IIDLStructure s = (IIDLStructure) getItemValue(i);
            boolean isClassItem = s.isClass();
            boolean ok = (doNormal && !isClassItem) || (doClass && isClassItem);
            if (ok) {
				IDOMFile df = ((IDLCompilationUnit) s.getParent()).getDOMFile();
				ok = (doFiles && df != null) || (doInternal && df == null);
				if (ok) {
					if (df == null && doInternal && doLibDir) {
						// Keys are upper-cased to match the upper-cased lookup in the second pass.
						// The stored value is never read.
						catFileList.put(s.getElementName().toUpperCase(), "null");
					}
					// The lib-directory test here uses the structure's own file name, not its DOM
					// file's canonical path.
					if (doLibDir || !isStructureFromIDL_LIBDIR(s)) {
						v.add(s);
					}
				}
            }
        }
        // When both internal and lib-directory structures are wanted, structures from files that
        // share a name with an internal structure are removed.
        if (doInternal && doLibDir) {
            Iterator<IIDLStructure> iter = v.iterator();
            while (iter.hasNext()) {
            	IIDLStructure current = iter.next();
                if (catFileList.containsKey(current.getElementName().toUpperCase())) {
                    if (current.getFilename() != null) {
                    	iter.remove();
                    }
                }
            }
        }
        return v.toArray(new IIDLStructure[0]);
	}

	public synchronized String[] getClassNames ()
	{
		return getClassNames (true);
	}

	/**
	 * Returns class names not under the IDL lib directory. With filterExclude true, classes marked
	 * as excluded are also left out.
	 */
	public synchronized String[] getClassNames (boolean filterExclude)
	{
		int n = m_list.size();
		Vector<String> v = new Vector<String>(n);
		for (int i = 0; i < n; ++i)
		{
			IIDLStructure s = (IIDLStructure) getItemValue(i);
			if (s.isClass() && !isStructureFromIDL_LIBDIR(s))
				if ( !filterExclude || !s.isExcludedFromClassList())
					v.add(s.getElementName());
		}
		return v.toArray(new String[v.size()]);
	}

	private boolean isStructureFromIDL_LIBDIR(IIDLStructure s)
	{
		String structSourceFilename = s.getFilename();
		if (structSourceFilename == null) return false;	// Builtin: not from LIBDIR

		if ( PlatformSupport.isWindows() ) {
			structSourceFilename = structSourceFilename.toLowerCase();
		}
		// A prefix match against the cached directory, which ends in a separator unless
		// canonicalization failed.
		if (structSourceFilename.startsWith( getIDLLibDir() ))
			return true;

		return false;
	}
}
