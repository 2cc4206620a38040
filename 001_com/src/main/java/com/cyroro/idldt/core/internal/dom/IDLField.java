package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLField;

/**
 * Implementation of the IIDLField interface. This represents an IDL 
 * structure field. Don't use this class, instead create one from a 
 * IIDLStructure or IIDLcompilationUnit object.
 */
public class IDLField extends IDLCUMember implements IIDLField
{
	private static final long serialVersionUID = 1L;
	private static final String ANONYMOUS_FIELD_PREFIX = "IDLAnonymousField";
	private static int anonymousCount = 0;
	protected String m_contents;
	protected boolean m_isInherit;
	protected String m_structureName;

/**
 * Creates a field object in the DOM.
 * 
 * @param parent 
 *        The parent DOM node to attach this field to. This should be a 
 *        class object or a structure object.  
 * @param name 
 *        The name of the field to be created
 * @param contents 
 *        The default field value in IDL
 * @param isInherit 
 *        True if the field is actually a superclass entry 
 * @param structureName 
 *        The name of the structure that is being inherited 
 * @param offset 
 *        The offset in source code where this field is located
 * @param length
 *        The length of this field in the source code
 * @param nameOffset
 *        The offset of the name of this node in the source code
 * @param nameLen
 *        The length of the name field
 * @throws java.lang.IllegalArgumentException
 */
	public IDLField(IDOMNode parent, String name, String contents, boolean isInherit,
			String structureName, int offset, int length, int nameOffset, int nameLen)
			throws IllegalArgumentException
	{
		// A null name starts as the prefix and gets a counter appended below, e.g. the third
		// anonymous field is IDLAnonymousField3.
		super(parent, name != null ? name : ANONYMOUS_FIELD_PREFIX, offset, length, nameOffset,
				nameLen);

		if (name == null)
		{
			// The counter is static and shared by every field, so it is updated under the class
			// lock.
			synchronized (IDLField.class)
			{
				m_name += ++anonymousCount;
			}
		}

		m_contents = contents;
		m_isInherit = isInherit;
		m_structureName = structureName;
	}

/**
 * {@inheritDoc}
 */
	public String getInitialValue()
	{
		return m_contents;
	}

/**
 * {@inheritDoc}
 */
	public boolean isInherit()
	{
		return m_isInherit;
	}

/**
 * {@inheritDoc}
 */
	public String getInheritedStructure()
	{
		return m_structureName;
	}

/**
 * {@inheritDoc}
 */
	public String getElementDebugName()
	{
		return "Field: " + getElementName();
	}

/**
 * {@inheritDoc}
 */
	public int getElementType()
	{
		return 2;
	}

/**
 * {@inheritDoc}
 */
	public String toString()
	{
		return "Field '" + m_name + "'";
	}

/**
 * Reset field {@link IDLField#ANONYMOUS_FIELD_PREFIX} count to 0
 */
	public static void reset()
	{
		// After this, generated names start again at IDLAnonymousField1 and can repeat names
		// handed out earlier.
		anonymousCount = 0;
	}
}
