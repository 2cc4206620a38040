/*
 * Models a named parameter node: name and source offsets go unchanged to IDLCUMember, and this
 * class adds just its element type code and debug and display strings.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLParameter;

/**
 * Implementation of the IIDLParameter interface. 
 */
public class IDLParameter extends IDLCUMember implements IIDLParameter
{
	private static final long serialVersionUID = 1L;

	public IDLParameter(IDOMNode parent, String name, int offset, int length, int nameOffset,
			int nameLen) throws IllegalArgumentException
	{
		super(parent, name, offset, length, nameOffset, nameLen);
	}

	public int getElementType()
	{
		// Type codes are compared by child lookups; IDLCompilationUnit uses 5 for routines and 3
		// for structures.
		return 6;
	}

	public String getElementDebugName()
	{
		return "Param:" + getElementName();
	}

	public String toString()
	{
		return "Parameter ['" + m_name + "']";
	}
}
