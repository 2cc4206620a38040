package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLSysVar;

/**
 * An IDLSysVar represents an IDL system variable.
 */
public class IDLSysVar extends IDLCUMember implements IIDLSysVar
{
	private static final long serialVersionUID = 1L;

	/**
	 * Create the IDLSysVar.
	 * @param parent the parent.
	 * @param name the name of this system variable.
	 * @param offset source area offset.
	 * @param length source area length.
	 * @param nameOffset variable name offset.
	 * @param nameLength variable name length.
     * @throws IllegalArgumentException
	 */
    protected IDLSysVar(IDOMNode parent, String name, int offset, int length,
                      int nameOffset, int nameLength) throws IllegalArgumentException
    {
    	// Source positions are passed unchanged to IDLCUMember. Being protected, the constructor
    	// is reachable only from this package or subclasses.
    	super(parent, name, offset, length, nameOffset, nameLength);
    }
    
	/**
     * Get the IDLSysVar element type.
     * @return the element type.
     */
    public int getElementType() { return 4; }

    public String getElementDebugName() { return "System Variable: "+getElementName(); }

    public String toString()
    {
        // Used for debugging, and shows only the variable name.
        return "SysVar '" + m_name + "'";
    }
}
