package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLKeyword;

/**
 * Implementation of the IIDLKeyword interface. This represents a 
 * single keyword in a routine definition. Don't use this directly
 * use the methods in the IIDLRoutine interface to get at keywords.
 * 
 * @see com.cyroro.idldt.core.dom.IIDLRoutine
 */
public class IDLKeyword extends IDLCUMember implements IIDLKeyword
{
	private static final long serialVersionUID = 1L;
	private String m_variableName;

/**
  * Constructs a keyword with the given keyword name and variable name (local variable
  * referred to inside the routine). For example on a usage block like:
  * <pre>
  * pro foo, TITLE=bahrTitle
  * </pre>
  * The keyword name is 'TITLE' and the variable name is 'bahrTitle'
  * 
  * @param parent an IDL library DOM node (like {@link IDLCompilationUnit})
  * @param name the keyword name
  * @param varName the variable name
  * @param offset the offset into source code for this keyword
  * @param length the length of this keyword in source code 
  * @param nameOffset the offset into source code for this keywords name
  * @param nameLen the length of this keywords name field in source code
  * @throws java.lang.IllegalArgumentException
  */
	public IDLKeyword(IDOMNode parent, String name, String varName, int offset, int length,
			int nameOffset, int nameLen) throws IllegalArgumentException
	{
		// varName may be null for keywords without a local variable. The catalog parser always
		// passes null.
		super(parent, name, offset, length, nameOffset, nameLen);
		m_variableName = varName;
	}

/**
	* {@inheritDoc}
 */
	public int getElementType()
	{
		return 7;
	}

/**
  * {@inheritDoc}
 */
	public String getElementDebugName()
	{
		return "Keyword:" + getElementName();
	}

/**
  * {@inheritDoc}
 */
	public String toString()
	{
		// Shows 'null' as the variable name when none was given.
		return "Keyword ['" + m_name + "','" + m_variableName + "']";
	}

/**
  * {@inheritDoc}
 */
	public String getVariableName()
	{
		return m_variableName;
	}
}
