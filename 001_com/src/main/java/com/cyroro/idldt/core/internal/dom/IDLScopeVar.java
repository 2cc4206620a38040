package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLScopeVar;

/**
 * An IDLScopeVar represents a scope variable.
 * @see IIDLScopeVar
 */
public class IDLScopeVar extends IDLCUMember implements IIDLScopeVar
{
	private static final long serialVersionUID = 1L;

	/**
	 * Create the IDLScopeVar.
	 * @param parent the parent.
	 * @param name the name of this variable.
	 * @param offset source area offset.
	 * @param length source area length.
	 * @param nameOffset variable name offset.
	 * @param nameLength variable name length.
     * @throws IllegalArgumentException
	 */
    protected IDLScopeVar(IDOMNode parent, String name, int offset, int length,
                      int nameOffset, int nameLength) throws IllegalArgumentException
    {
    	// Source positions are passed unchanged to IDLCUMember. Being protected, the constructor
    	// is reachable only from this package or subclasses.
    	super(parent, name, offset, length, nameOffset, nameLength);
    }
    
	/**
     * Get the IDLScopeVar element type.
     * @return the element type.
     */
    public int getElementType() { return 9; }

    public String getElementDebugName() { return "Scope Variable: "+getElementName(); }

    public String toString()
    {
        // Used for debugging, and shows only the variable name.
        return "ScopeVar '" + m_name + "'";
    }
    
}
