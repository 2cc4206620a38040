package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.ISourceCodeRange;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Base for members of a compilation unit. It keeps the name, the full source range and the range
 * of the name alone.
 */
public abstract class IDLCUMember extends DOMNode implements IIDLCUMember {

	private static final long serialVersionUID = 1L;
	/**
	 * override default equals
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;	// shortcut
		if (obj instanceof IDLCUMember)
		{
			IDLCUMember cu = (IDLCUMember) obj;
			if (getElementType() != cu.getElementType()) return false;
			// Equal when element type, name and name range all match. If name or name range is
			// null, DOMNode's equals decides.
			if (m_name != null && m_nameRange != null)
			{
				boolean sameNameAndRange = m_nameRange.equals(cu.getNameRange()) && m_name.equals(cu.getElementName());
				// routines with the same name and range may still differ
				// by parent or by being a function or a procedure
				if (sameNameAndRange && this instanceof IDLRoutine && cu instanceof IDLRoutine)
				{
					// Routines equal by name and range still differ if their parents are different
					// objects, or if one is a function and the other a procedure.
					IDLRoutine t = (IDLRoutine) this;
					IDLRoutine r = (IDLRoutine) cu;

					// check parents
					if (t.getParent() != r.getParent()) return false;

					// check if one of them is a function, other is not
					if ((t.isFunction() && !r.isFunction()) || (r.isFunction() && !t.isFunction()))
						return false;
				}
				return sameNameAndRange;
			}
		}
		// Also reached for other types, and for members of a different element type are rejected
		// before this point.
		return super.equals(obj);
	}

	/**
	 * Protected member to store the name of the item
	 */
	protected String m_name;

	/**
	 * Protected member to store the source range of the item
	 */
	protected ISourceCodeRange m_sourceRange;
	
	/**
	 * Protected member to store the name range of the item
	 */
	protected ISourceCodeRange m_nameRange; 

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent DOM node
	 * @param name
	 *            the name of the node
	 * @param offset
	 *            the source code offset of the item
	 * @param length
	 * 			  the source code length of the item            
	 * @param nameOffset
	 *            the source code offset of the item name
	 * @param nameLength
	 * 			  the source code length of the item name
	 */
	protected IDLCUMember(IDOMNode parent, String name, int offset, int length, int nameOffset, int nameLength)
			throws IllegalArgumentException {
		super(parent);
		m_name = name;
		m_nameRange = new SourceCodeRange(nameOffset, nameLength);
		m_sourceRange = new SourceCodeRange(offset, length);
	}

	/**
	 * Get the name of the CU member node (routine, pro/func, structure)
	 * 
	 * @return the name of the CU member
	 */
	@Override
	public String getElementName() {
		return m_name;
	}

	/**
	 * Get the compilation unit wrapper for this member
	 * 
	 * @return the compilation unit wrapper of this member
	 */
	@Override
	public IIDLCompilationUnit getCompilationUnit() {
		// climb up until you hit the CU node
		return (IIDLCompilationUnit) getAncestor(1);
	}

	/**
	 * Get the source range for the item
	 * 
	 * @return the source range for this item
	 */
	@Override
	public ISourceCodeRange getSourceRange() {
		return m_sourceRange;
	}

	/**
	 * Get the full path to the underlying resource
	 *
	 * @see com.cyroro.idldt.core.dom.IDOMNode#getResourcePath()
     */
	@Override
	public IPath getResourcePath() {		
		// Delegates to the enclosing compilation unit, so every member reports its file's path.
		return getCompilationUnit().getResourcePath();				
	}

	/**
	 * Get the Eclipse IResource for the item
	 * 
	 * @see com.cyroro.idldt.core.dom.IDOMNode#getResource()
	 */
	@Override
	public IResource getResource() {
		return getCompilationUnit().getResource();
	}
	
	/**
	 * Is a resource 
	 * 
	 * @see com.cyroro.idldt.core.dom.IDOMNode#isResource()
	 */
	@Override
	public boolean isResource() {
		// Members are parts of a file and never resources themselves. getResource returns the
		// file's resource.
		return false;
	}
		
	/**
	 * Get the source range for the item's name
	 * 
	 * @return the source range for this item's name
	 */	
	@Override
	public ISourceCodeRange getNameRange() {
		return m_nameRange;
	}

	/**
	 * Give the length of a node, update source range
	 * @param len
	 */
	@Override
	public void setLength(int len) {
		// Keeps the offset and replaces only the length. A new range object is built, so ranges
		// handed out earlier keep their old values.
		m_sourceRange = new SourceCodeRange(m_sourceRange.getOffset(), len);
	}
}
