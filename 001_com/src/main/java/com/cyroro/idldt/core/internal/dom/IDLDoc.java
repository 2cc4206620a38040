package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLDoc;

/**
 * Implementation of the IIDLDoc interface. Holds the comment and
 * syntax documentation of a routine.
 */
public class IDLDoc extends IDLCUMember implements IIDLDoc
{
	private static final long serialVersionUID = 1L;
	private String m_comment;
	private String m_syntax;

/**
 * Creates a documentation node without a name or source position.
 * 
 * @param parent - the parent DOM node
 * @throws java.lang.IllegalArgumentException
 */
	public IDLDoc(IDOMNode parent) throws IllegalArgumentException
	{
		// A doc node has no name and uses -1 for every position, as it has no source text of its
		// own.
		super(parent, null, -1, -1, -1, -1);
	}

/**
 * {@inheritDoc}
 */
	public void setComment(String s)
	{
		m_comment = s;
	}

/**
 * {@inheritDoc}
 */	
	public String getComment()
	{
		return m_comment;
	}

/**
 * {@inheritDoc}
 */
	public void setSyntax( String s )
	{
		m_syntax = s;
	}

/**
 * {@inheritDoc}
 */
	public String getSyntax()
	{
		return m_syntax;
	}

/**
 * {@inheritDoc}
 */
	public String getElementDebugName()
	{
		return "IDL Doc ['" + getElementName() + "']";
	}

/**
 * {@inheritDoc}
 */
	public String getElementName()
	{
		// Always empty, so the debug name reads IDL Doc [''].
		return "";
	}

/**
 * {@inheritDoc}
 */
	public int getElementType()
	{
		return 8;
	}
}
