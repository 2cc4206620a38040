package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLProperty;
import com.cyroro.idldt.core.dom.IIDLStructure;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;

/**
 * An IDLStructure represents an IDL structure definition.
 */
public class IDLStructure extends IDLCUMember implements IIDLStructure
{
	private static final long serialVersionUID = 1L;

    private static final String ANONYMOUS_STRUCT_PREFIX = "IDLAnonymousStruct";
    private static int anonymousCount = 0;
    
	protected boolean     m_isNamed;
	
	protected boolean     m_isClass;
	
	protected boolean     m_isResolved;

	protected boolean     m_isExcludedFromClassList;
    
    public IDLStructure(IDOMNode parent, String name, int offset, int length,
                        int nameOffset, int nameLen) throws IllegalArgumentException
    {
    	// An anonymous structure gets the prefix plus a counter. For example, the third one after
    	// a reset is named "IDLAnonymousStruct3".
    	super(parent, (name != null) ? name : ANONYMOUS_STRUCT_PREFIX ,
    		  offset, length, nameOffset, nameLen);
    	if (name == null)
    	{
            // The counter is shared by all instances. The increment is synchronized on the class
            // so two concurrent constructions never get the same number.
            synchronized(IDLStructure.class) {
                m_name += (++anonymousCount);
            }
    	}
    	// Follows the argument rather than m_name, which is never null.
    	m_isNamed = (name!=null);
    	// Runs at construction, so the "__define" routine must already be a child of the parent.
    	// setClass can change the result later.
    	m_isClass = determineIsClass();
    	m_isResolved = false;
    }

    /**
     * Define a structure field.
     * @param name field variable name.
     * @param contents extracted field source.
	 * @param isInherit true if this field is inherited.  Name must correspond
	 * to partial structure name matching tag.  If false this field corresponds
	 * to one of its member structures.
     * @param structName structure name in cases where field corresponds to one
     * of its member structures
     * @param offset source area offset.
     * @param length source area length.
     * @param nameOffset variable name offset.
     * @param nameLength variable name length.
	 */
    public IIDLField createField(String name, String contents, boolean isInherit,
    		                   String structName, int offset, int length,
    		                   int nameOffset, int nameLength)
    {
    	IIDLField field = new IDLField(this, name, contents, isInherit, structName,
    		                        offset, length, nameOffset, nameLength);

    	addChild(field);

    	return field;
    }

    public IIDLField getField(String name)
    {
        return (IIDLField) getChildOfTypeAndName(2,name);
    }
    
    public IIDLField [] getFields()
    {
    	ArrayList<IDOMNode> list = getChildrenOfType(2);
		IIDLField [] fields = new IIDLField[list.size()];
		list.toArray(fields);
    	return fields;
    }

    public boolean inherits()
    {
    	return getSuperclassNames().length > 0;
    }

    /**
     * The names of the structures this one inherits, taken from its INHERITS fields.
     */
    public String [] getSuperclassNames()
    {
    	ArrayList<String> names = new ArrayList<String>();
    	for (IIDLField f : getFields())
    	{
    		if (f.isInherit() && f.getInheritedStructure() != null)
    			names.add(f.getInheritedStructure());
    	}
    	return names.toArray(new String[names.size()]);
    }

    /**
     * Define a class property. The class is this structure, so className only names it again.
     */
    public IIDLProperty createProperty(String name, String className, int offset, int length,
    		int nameOffset, int nameLength, boolean useInContentAssist)
    {
    	IIDLProperty property = new IDLProperty(this, name, offset, length, nameOffset, nameLength,
    			useInContentAssist);
    	addChild(property);
    	return property;
    }

    public IIDLProperty [] getProperties()
    {
    	ArrayList<IDOMNode> list = getChildrenOfType(10);
    	return list.toArray(new IIDLProperty[list.size()]);
    }

    /**
     * True for catalog classes marked special: they are made by calling a function of their
     * name, not by OBJ_NEW, so class name lists leave them out.
     */
    public boolean isExcludedFromClassList()
    {
    	return m_isExcludedFromClassList;
    }

    public void setExcludedFromClassList(boolean excluded)
    {
    	m_isExcludedFromClassList = excluded;
    }
    
    public IIDLStructure [] getTypes()
    {
        return null;
    }

    public boolean isNamed()
    {
        return m_isNamed;
    }

	/**
	 * Determines if this structure defines an IDL class. In order to be a
	 * class this structure is required to be 1) named and 2) a class
	 * procedure method exists with the name classname__define.  This is
	 * not an absolute rule for defining a class but this is certainly how
	 * we determine it within this IDE.  A class consists of many parts and
	 * not just a structure whose name matches that of a class.
	 * @return true if this is an IDL class.
	 */
	public boolean isClass()
	{
		return m_isClass;
	}
    
	/**
	 * This method is used by the IDL DOM parser.
	 * @param isClass true if this structure is an IDL class.
	 */
    public void setClass(boolean isClass)
    {
        m_isClass = isClass;
    }
    
    public String getElementDebugName() { return "Struct:"+getElementName(); }

	/**
     * Get the IDL structure element type.
     * @return the element type.
     */
    public int getElementType() { return 3; }

    public String toString()
    {
        return "Structure '" + m_name + "'";
    }
    
    /**
     * The next anonymous structure is numbered 1 again. Names already given keep their numbers.
     */
    public static void reset()
    {
        anonymousCount = 0;
    }
    
	/**
	 * Determines if this structure defines an IDL class. 
	 * @return boolean
	 */
	private boolean determineIsClass()
	{
		boolean isClass = false;
		if (isNamed())
		{
			// does a procedure method exist with a name which matches that of
			// ...__define.
			String defineName = getElementName() + "__define";
			IDOMNode parent = getParent();
			if (parent != null)
			{
				// Type 5 is the element type IDLRoutine reports. For example, "Shape" is a class
				// when the parent holds a routine named "Shape__define".
				isClass = (parent.getChildOfTypeAndName(5,
						    defineName) != null);
			}
		}
		return isClass;
	}

    public String getFilename()
    {
    	String filename = null;

    	IIDLCompilationUnit cu = getCompilationUnit();
    	IDOMFile df = cu.getDOMFile();
    	if (df != null)
    	{
	        /* Workspace resources use the resource location, other files
	           their canonical path */
	        if (cu.isResource()) {
                IFile resource = df.getResource();
                filename = resource.getLocationURI().getPath();
	        }
	        else {
	            filename = df.getCanonicalPath();
	        }
    	}
    	return filename;
    }
}
