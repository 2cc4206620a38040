package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLScopeVar;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.IIDLSysVar;
import com.cyroro.idldt.core.dom.ISourceCodeRange;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Implementation of the IIDLCompilationUnit interface. This is
 * the class that represents a single IDL source file or the 
 * <i>core</i> library.
 */
public class IDLCompilationUnit extends LazyLoadable implements IIDLCompilationUnit
{
	private static final long serialVersionUID = 1L;
	protected String m_name;
	protected DOMFile m_file;
	protected int m_sourceLength;
	private boolean m_hasMainProg = false;

/**
 * Creates a compilation unit object for source code in the workspace
 *
 * @param file the IFile object to create this compilation unit from
 * @param name the base name of the file
 */
	public IDLCompilationUnit(IDOMNode parent, IFile file, String name)
	{
		super(parent);
		m_name = name;
		m_file = new DOMFile(file);
	}

/**
 * Creates a compilation unit object for source code not necessarily in the workspace
 * 
 * @param file the File object to create this compilation unit from
 * @param name the base name of the file
 */
	public IDLCompilationUnit(IDOMNode parent, File file, String name)
	{
		super(parent);
		m_name = name;
		m_file = new DOMFile(file);
	}

/**
 * Don't use this directly. It is used for system supplied routines
 * like those found in the core library.
 *  
 * @param name the name of the compilation unit. 
 */
	public IDLCompilationUnit(String name)
	{
		// m_file stays null for such units, and toString then shows null as the file.
		super(null);
		m_name = name;
		m_file = null;
	}

/**
 * Indicates if two compilation units are equal. They are equal when
 * the other object is also a compilation unit and the base class
 * considers them equal.
 * 
 * @param obj another IDOMNode
 * @return true if the objects are equal, false otherwise
 */
	public boolean equals(Object obj)
	{
		// Refine equals() to be proper for CU's.
		if (!(obj instanceof IDLCompilationUnit))
			return false;
		return super.equals(obj);
	}

/**
* {@inheritDoc}
 */
	public boolean exists()
	{
		return true;
	}

/**
 * {@inheritDoc}
 */
	public String getElementName()
	{
		return m_name;
	}

/**
 * {@inheritDoc}
 */	
	public String getElementDebugName()
	{
		return "CU:" + m_name;
	}

/**
 * {@inheritDoc}
 */	
	public int getElementType()
	{
		return 1;
	}

/**
 * {@inheritDoc}
 */
	public IPath getResourcePath()
	{
		return m_file.getResourcePath();
	}

/**
 * {@inheritDoc}
 */
	public IResource getResource()
	{
		return m_file.getResource();
	}

/**
 * {@inheritDoc}
 */
	public boolean isResource()
	{
		return m_file.isResource();
	}
	
/**
 * {@inheritDoc}
 */
	public IDOMFile getDOMFile()
	{
		return m_file;
	}

/**
 * Sets the m_file member
 * @param file the DOM file for this compilation unit
 */
	public void setDOMFile(IDOMFile file)
	{
		m_file = (DOMFile) file;
	}

/**
 * @see com.cyroro.idldt.core.dom.IIDLCompilationUnit#createRoutine(java.lang.String, boolean, int, int, int, int)
 */
	public IIDLRoutine createRoutine(String name, boolean isFunction, int offset, int length,
			int nameOffset, int nameLen)
	{
		// The routine is returned even when a blank name keeps it out of the children, so callers
		// can still fill it.
		IIDLRoutine routine = new IDLRoutine(this, name, isFunction, offset, length, nameOffset,
				nameLen);
		// routines without a name are not added as children
		if(name != null && name.trim().length() > 0) 
		{
			addChild(routine);
		}
		return routine;
	}

/**
 * @see com.cyroro.idldt.core.dom.IIDLCompilationUnit#getRoutine(java.lang.String)
 */
	public IIDLRoutine getRoutine(String name)
	{
		// Children of type 5 are cast to IIDLRoutine, so only routine nodes may report that type.
		return (IIDLRoutine) getChildOfTypeAndName(5, name);
	}

/**
 * {@inheritDoc}
 */
	public IIDLRoutine[] getRoutines()
	{
		// toArray into an IIDLRoutine array requires every type 5 child to be a routine.
		ArrayList<IDOMNode> list = getChildrenOfType(5);
		IIDLRoutine[] routines = new IIDLRoutine[list.size()];
		list.toArray(routines);
		return routines;
	}	

/**
 * {@inheritDoc}
 */
	public boolean hasRoutine()
	{
		ArrayList<IDOMNode> list = getChildrenOfType(5);
		return(!list.isEmpty());
	}

/**
 * {@inheritDoc}
 */
	public IIDLSysVar createSystemVariable(String name)
	{
		IIDLSysVar v = new IDLSysVar(this, name, -1, -1, -1, -1);
		addChild(v);
		return v;
	}

/**
 * {@inheritDoc}
 */
	public IIDLScopeVar createScopeVariable(String name)
	{
		IIDLScopeVar v = new IDLScopeVar(this, name, -1, -1, -1, -1);
		addChild(v);
		return v;
	}

/**
 * {@inheritDoc}
 */
	public IIDLStructure createStructure(String name, int offset, int length, int nameOffset,
			int nameLen)
	{
		IIDLStructure structure = new IDLStructure(this, name, offset, length, nameOffset, nameLen);
		addChild(structure);
		return structure;
	}

/**
 * {@inheritDoc}
 */
	public IIDLStructure getStructure(String name)
	{
		// Children of type 3 are cast to IIDLStructure, so only structure nodes may report that
		// type.
		return (IIDLStructure) getChildOfTypeAndName(3, name);
	}

/**
 * {@inheritDoc}
 */
	public IIDLStructure[] getStructures()
	{
		ArrayList<IDOMNode> list = getChildrenOfType(3);
		IIDLStructure[] structures = new IIDLStructure[list.size()];
		list.toArray(structures);
		return structures;
	}
	
/**
 * {@inheritDoc}
 */
	public boolean hasResourceChanged()
	{
		return false;
	}

/**
 * {@inheritDoc}
 */
	public ISourceCodeRange getSourceRange()
	{
		// Return fake range for now.  
		return new SourceCodeRange(0, m_sourceLength);
	}

/**
 * {@inheritDoc}
 */
	public IDOMNode[] codeSelect(int offset, int length)
	{
		return null;
	}

/**
 * {@inheritDoc}
 */
	public String toString()
	{
		return "CU ['" + m_name + "', '" + m_file + "']";
	}

/**
 * Gets the routine whose source range contains the given position.
 * 
 * @param position the position in the file
 * @return the routine at the given position, or null if there is none
 */
	public IIDLRoutine getRoutineAt(int position)
	{
		// Both ends of a range count, e.g. offset 10 and length 5 match positions 10 through 15.
		// The first routine in child order that contains the position wins.
		IDOMNode[] children = getChildren();
		IIDLRoutine r = null;
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] instanceof IIDLRoutine)
			{
				r = (IIDLRoutine) children[i];
				ISourceCodeRange range = r.getSourceRange();
				int offset = range.getOffset();
				if (position >= offset && position <= offset + range.getLength())
					return r;
			}
		}
		return null;
	}

/**
 * Gets the routine closest to the given position, also for positions
 * that lie between routines.
 *
 * @param position the position in the file
 * @return the routine closest to the given position
 */
	public IIDLRoutine getRoutineClosestTo(int position)
	{
		// Scans from the last child back. Each routine ending at or after the position becomes the
		// match, and the first one ending before it stops the scan. With routines ending at 10 and
		// 30, position 15 gives the second. A position past every routine gives the last.
		IDOMNode[] children = getChildren();
		IIDLRoutine match = null;
		for (int i = children.length - 1; i >= 0; i--)
		{
			if (children[i] instanceof IIDLRoutine)
			{
				IIDLRoutine r = (IIDLRoutine) children[i];
				if (match == null)
				{
					match = r;
				}

				ISourceCodeRange range = r.getSourceRange();
				int end = range.getOffset() +  range.getLength();
				if (position <= end)
				{
					match =  r;
				}
				else
				{
					if (position > end)
						return match;
				}
			}
		}
		
		return match;
	}

/**
 * Sets the state of the m_hasMainProg member.
 * 
 * @param b the boolean value to set the flag to
 */
	public void setHasMainProg(boolean b)
	{
		m_hasMainProg = b;
	}

/**
 * Get the state of the m_hasMainProg member.
 * 
 * @return the boolean value of the flag
 */
	public boolean hasMainProg()
	{
		return m_hasMainProg;
	}

/**
 * Gets the range of the main program, which follows the last routine of the file.
 *
 * @return the main program range
 */
	public ISourceCodeRange getMainProgSourceRange()
	{
		int start = 0;
		for (IIDLRoutine r : getRoutines())
		{
			ISourceCodeRange range = r.getSourceRange();
			start = Math.max(start, range.getOffset() + range.getLength());
		}
		return new SourceCodeRange(start, Math.max(0, m_sourceLength - start));
	}

/**
 * {@inheritDoc}
 */
	public void clearScopeVariables()
	{

		// Only scope variable children are removed. Routines, structures and system variables
		// stay.
		IDOMNode[] children = getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] instanceof IIDLScopeVar)
			{
				removeChild(children[i]);
			}
		}

	}
}
