package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.IIDLVariableContainer;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;

/**
 * Debug model variable for an IDL variable, holding its value and child variables.
 */
public class IDLVariable extends IDLDebugElement
	implements IVariable, IIDLVariableContainer, Comparable<Object>, IRenameVariable, IDeleteVariable 
{		
	// Encoded type and flag values:
	// IDL Variable flags
	public static final int VAR_IS_PARAM 				= 0x0001;
	public static final int VAR_IS_READ_ONLY 			= 0x0002;
	public static final int VAR_IS_INDEXABLE 			= 0x0004;
	public static final int VAR_IS_COMMON_BLOCK			= 0x0008;
	public static final int VAR_HAS_CHANGED 			= 0x0010;
	public static final int VAR_HAS_CHILD_CHANGED 		= 0x0020;
	public static final int VAR_SHOULD_REDO_CHILD 		= 0x0040;
																
	/// IDL type constants
	public static final int VARTYPE_UNDEF 				= 0;
	public static final int VARTYPE_BYTE				= 1;
	public static final int VARTYPE_INT 				= 2;
	public static final int VARTYPE_LONG 				= 3;
	public static final int VARTYPE_FLOAT 				= 4;
	public static final int VARTYPE_DOUBLE 				= 5;
	public static final int VARTYPE_COMPLEX 			= 6;
	public static final int VARTYPE_STRING 				= 7;
	public static final int VARTYPE_STRUCT				= 8;
	public static final int VARTYPE_DCOMPLEX 			= 9;
	public static final int VARTYPE_PTR 				= 10;
	public static final int VARTYPE_OBJREF 				= 11;
	public static final int VARTYPE_UINT				= 12;
	public static final int VARTYPE_ULONG 				= 13;
	public static final int VARTYPE_LONG64 				= 14;
	public static final int VARTYPE_ULONG64 			= 15;
	
	/// Extra flags just used internally by the IDE
	public static final int ARRAY_VAL_PRINT_DIMS_CHILD	        = 0x1000;	/// is a "Print Dimensions" child variable element
	public static final int VAR_IS_CATEGORY                     = 0x2000;  /// is category container for common blocks
    public static final int VAR_IS_ONE_ELEMENT_ARRAY            = 0x4000;  /// is an array with only one element

    /// Internal user variable names
	public static final String IDL_DE_TEMP_VAR_NAME 	= "_idlidetempvar_";
	public static final String IDL_DE_VAR_HELPINFO 		= "_idlidevarhelpinfo_";
	public static final String IDL_VARIABLE_BUILD_OBJECT= "__oIDLDT_PROJECT_BUILDER";
	public static final String IDL_VARIABLE_EXEC_SAVEFILE= "__oIDLDT_EXEC_SAVFILE";
	
	/// prefix for variables that should not show up in the workbench but
	///  still be available to other non-workbench calls
	public static final String IDL_HIDE_PREFIX = "_idl_hidden_wbv_";

    /// utility message for arrays
    protected static final String PRINT_DIMS_CHILD = "Print Dimensions";
    
	/// the last suspend count when this variable changed its state
	private int	m_lastChangeIndex = -1;	 
	
	/// the variable name (may be changed by user interaction)
	private String m_name;
	
	/// the variable value
	private IDLValue m_value;
	
	/// the flags from the variable information
	private int 	m_flags;
	
	// Array info
	/// the number of dimensions for array values
	private int	m_numDims;
	private String m_arrayIndex;		/// array/structure reference text for its place in the IDL expression chain
	private String m_arrayValue;		/// array/structure subscript/value text 
	
	/// the common block name, null if not in a common block
	private String m_commonBlockName;
	
	/// reference to the parent
	private IIDLVariableContainer m_parent;
    private IDLVariableEditor variableEditor = new IDLVariableEditor();
    private boolean isRenaming;
	
	/**
	* Construct a new IDLVariable
	*/
	public static IDLVariable
	createIDLVariable(String name, int flags, long cookie,
			int type, String data, int numDims,
			String arrayIndex, String arrayValue, String commonBlockName)
	{
		// The variable is bound to the debug target of the current IPS proxy.
		IIPSProxy idl = IPS.proxy();
		IDLDebugTarget target = idl.getDebugTarget();
		IDLVariable v = new IDLVariable(target, name, flags, cookie,
				type, data, numDims, arrayIndex, arrayValue, commonBlockName);
		return v;
	}

	/**
	 * Creates an IDL variable based on provided parameters
	 */
	private IDLVariable(IDLDebugTarget target, String name, int flags, long cookie,
		int type, String value, int numDims,
		String arrayIndex, String arrayValue, String commonBlockName)
	{
		super(target);
		
		// save some info:
		m_name = name;
		initializeValue(target, type, value, flags, cookie, numDims, arrayIndex, arrayValue, commonBlockName);
	}
	
	/// Creates the top-level IDLVariable's wrapped value, initializing it with IDL variable information
	private void initializeValue(IDLDebugTarget target, int type, String value, int flags,
		long cookie, int numDims, String arrayIndex, String arrayValue, String commonBlockName)
	{
		String displayValue = value;
		
		m_flags = flags;
		m_numDims = numDims;
		m_arrayIndex = arrayIndex;
		m_arrayValue = arrayValue;
		m_commonBlockName = commonBlockName;		// TODO might be nice to avoid null here...
		
		// m_flags must be assigned above first, since isArray reads VAR_IS_INDEXABLE from it.
		boolean bArray = isArray();
		boolean bStruct = type == VARTYPE_STRUCT;
		boolean bIsOneElementArray = ("Array[1]".equals(value));
		// A one-element array shows its single value (arrayValue) instead of "Array[1]". The flag
		// lets supportsValueModification allow editing it.
		if (bIsOneElementArray)
		{
			m_flags |= VAR_IS_ONE_ELEMENT_ARRAY;
			if (arrayValue != null)
			{
				displayValue = arrayValue;
			}
		}
		
		m_value = new IDLValue(target, type, displayValue, cookie);
		
		if (bStruct && arrayValue == null)
		{
			String val = m_value.getValueString().trim(); 
			// At most three tokens are produced, so token[1] is the second space-separated word.
			// For "a b c d" the tokens are "a", "b" and "c d", and m_arrayValue becomes "{ b }". A
			// value with no space leaves m_arrayValue null.
			String[] tokens = val.split(" ", 3); // Take out the structure name in token[1]
			if ( tokens.length > 1 )  
				m_arrayValue = "{ " + tokens[1] + " }";
		}
		if (bArray)
		{
			// A "Print Dimensions" child is never marked as an array value, even when its flags
			// make isArray true.
			if ((flags & ARRAY_VAL_PRINT_DIMS_CHILD) != ARRAY_VAL_PRINT_DIMS_CHILD)
			{
				m_value.setIsArrayValue(this);
			}
		}
	}
	
	/**
	* Set the parent of this variable
	*/
	public void
	setParent(IIDLVariableContainer parent)
	{
		m_parent = parent;
	}
	
	public IDLVariable
	getParent()
	{
		if (m_parent instanceof IDLVariable)
			return (IDLVariable) m_parent;
			
		return null;
	}

	/**
	* Returns the result of calling String.compareToIgnoreCase()
	* on the variable names.
	* 
	* this should return:  <0 if this < obj, =0 if this==obj, >0 if this > obj
	*/
	public int compareTo(Object obj1)
	{
		// Names compare case-insensitively. Any object that is not an IDLVariable orders before
		// this one.
		if (obj1 instanceof IDLVariable)
		{
			IDLVariable v1 = (IDLVariable)obj1;

			return getName().compareToIgnoreCase(v1.getName());
		}
		return 1;	// if obj1 isnt an IDLVariable, it definitely isnt greater than this
	}
	
	/**
	* Returns the value contained by this variable.
	*/
	@Override
    public IValue getValue()
	{
		return m_value;
	}
	
	/**
	* Returns true if this variable changed during the current suspend cycle
	* of the debug target.
	*/
	@Override
    public boolean hasValueChanged()
	{
		// first suspend? ignore
		if ( m_debugTarget.getSuspendCount() == 1 ) 
		{
			return false;
		}
		
		// m_lastChangeIndex starts at -1, so a variable never stamped by setChangeCount never
		// counts as changed.
		return (getChangeCount() == m_debugTarget.getSuspendCount());
	}
	
	/**
	* Returns this variable's name.
	*/
	@Override
    public String
	getName()
	{
		return m_name;
	}
	
	/**
	 * getParentQualifiedName
	 * 
	 * Get the fully qualified name of this variable in terms of its parent.
	 * given the IDL variable structure:
	 *   Variable: A 
	 *     Field: B
	 *         Field: C
	 *   
	 * calling this element's getName will yield "C", however getParentQualifiedName
	 * will yield "A.B.C"
	 */
	public String 
	getParentQualifiedName()
	{
		String name = getName();
		
		// Only structure parents add a prefix. Array parents and non-variable containers leave the
		// plain name.
		if ( m_parent != null && m_parent instanceof IDLVariable )
		{
			IDLVariable p = (IDLVariable)m_parent;
			if ( p.isStructure() )
			{	
				String parentName = null;

				// Heap placeholder parents are not part of the IDL expression, so the name
				// continues from the variable that links to them.
				if ( p.getName().toLowerCase().startsWith("<objheapvar") )
				{
					p = p.getParent();	// cast from objheap parent to link
					if ( p != null )
						parentName = p.getParentQualifiedName();
				}
				else if ( p.getName().toLowerCase().startsWith("<ptrheapvar") )
				{
					// A pointer heap target is dereferenced: pointer P to a structure with field X
					// yields "(*P).X".
					p = p.getParent();	// cast from ptrheap parent to link
					if ( p != null )
						parentName = "(*" + p.getParentQualifiedName() + ")"; 
				}
				else 
				{
					parentName = p.getParentQualifiedName();
				}
				
				name = parentName + "." + name;
			}
		}
		
		return name;
	}
	
		
	/**
	* if this variable is a common block,
	* this will yield its name, null otherwise
	*/
	public String
	getCommonBlockName()
	{
		return m_commonBlockName;
	}
	
	public int
	getFlags()
	{
		return m_flags;
	}
	
	/**
	* Get the IDL type code of this variable
	*/
	public int
	getType()
	{
		if ( m_value == null )
			return VARTYPE_UNDEF;
		return m_value.getType();
	}
	
	/** 
	* The array index of this variable, if it is an array element,
	*  null otherwise.  The array index can be an immediate index
	*  like "[1,2]" or, if it is a structure array reference,
	*  it is an "array reference"  
	*/	
	public String
	getArrayIndex()
	{	
		return m_arrayIndex;
	}
	
	/**
	* The array value of this structure, 
	* Some structures, like pointer refs,
	* wont have one.
	*/
	public String
	getArrayValue()
	{	
		return m_arrayValue;
	}
	
	/**
	* Return the number of dims this array has, or zero if not an array
	*/
	public int
	getNumDims()
	{
		return m_numDims;
	}
	
	// Print Dimensions support
	public String getUserPrintDims()
	{
		IDLValue v = (IDLValue)getValue();
        return v != null ? v.getDefaultPrintDimensions() : null;
	}
	
	/**
	* Returns the name of the reference type of this varaible,
	* or null if doesn't have one
	*/
	public String
	getReferenceTypeName() throws DebugException
	{
		if (m_value != null)
			return m_value.getReferenceTypeName();
			
		return null;
	}
	
	/**
	* Sets this variable's value to the expression given.
	*/
	@Override
    public void
	setValue(String expression)
	throws DebugException
	{
		m_value.setValueString(expression);
	}
			
	/**
	* Sets this variable's value to the given value.
	*/
	@Override
    public void
	setValue(IValue value)
	throws DebugException
	{
		setValue(value.getValueString());
	}
			
	/**
	* Returns whether this variable's value may be modified by the
	* debugger UI.
	*/
	@Override
    public boolean
	supportsValueModification()
	{
		// Only simple leaves are editable. Read-only variables, multi-element arrays, structures,
		// categories, values with children and anything under a heap placeholder are refused.
		if ( isReadOnly() )
			return false;	
		if ( isArray() && !isOneElementArray() ) 
			return false;
		if ( isStructure() )
			return false;
        if ( isCategory() ) 
        	return false;
        if ( m_value.hasVariables() ) 
        	return false;
        if (hasHeapParent()) 
        	return false;	// dont allow the editing of any heap var
		return true;
	}		
			
	/**
	* Returns whether the given expression is a valid value for
	* this variable.
	*/
	@Override
    public boolean
	verifyValue(String expression)
	throws DebugException
	{
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
			"=NYI IDLVariable::verifyValue returns true");
		return true;
	}
	
	/**
	* Returns whether the given value is a valid value for
	* this variable.
	*/
	@Override
    public boolean
	verifyValue(IValue value)
	throws DebugException
	{
		return verifyValue(value.getValueString());
	}

	/**
	* Add a variable to this variable
	*/
	public void
	addIDLVariable(IDLVariable var)
	{
		m_value.addIDLVariable(var);
	}
	
	/**
	 * Returns the variables of the value represented by this variable
	 */
	public IDLVariable[]
	getIDLVariables()
	{
		return m_value.getIDLVariables();
	}
	
	/**
	* Return the variable with the name given,
	* or null if none by that name.
	*/
	public IDLVariable
	getIDLVariable(String name)
	{
		return m_value.getIDLVariable(name);
	}
	
	/**
	* Remember the suspend count that we were changed.
	* This is used in hasValueChanged.
	*/
	protected void setChangeCount(int count)
	{
		m_lastChangeIndex = count;
	}
	
	/**
	 * returns the change count we were updated
	 */
	protected int getChangeCount()
	{
		return m_lastChangeIndex;
	}

	public boolean isCommonBlock()
	{
		if ((m_flags & VAR_IS_COMMON_BLOCK) != 0)
			return true;
		return false;
	}
	
	public boolean isIndexable()
	{
		if ((m_flags & VAR_IS_INDEXABLE) != 0)
			return true;
		return false;
	}

	public boolean isParam()
	{
		if ( (m_flags & VAR_IS_PARAM) != 0 )
			return true;
		return false;
	}
	
	public boolean isReadOnly()
	{
		if ( (m_flags & VAR_IS_READ_ONLY) != 0 )
			return true;
		return false;
	}
	
	public boolean isArray()
	{
		if ( (m_flags & VAR_IS_INDEXABLE) != 0 )
			return true;
		return false;
	}
	
    public boolean isOneElementArray()
    {
        if ((m_flags & VAR_IS_ONE_ELEMENT_ARRAY) != 0) return true;
        return false;
    }
	public boolean isStructure()
	{
		if (m_value.getType() == VARTYPE_STRUCT)
			return true;
		return false;
	}
	
	public boolean isPointer()
	{
		if (m_value.getType() == VARTYPE_PTR)
			return true;
		return false;
	}
	
	public boolean isObjref()
	{
		if (m_value.getType() == VARTYPE_OBJREF)
			return true;
		return false;
	}
	
	public boolean hasChildChanged()
	{
		if ( (m_flags & VAR_HAS_CHILD_CHANGED) != 0 )
			return true;
		return false;
	}
	
	public boolean isHeapref()
	{
		int type = m_value.getType();
		if (type == VARTYPE_PTR || type == VARTYPE_OBJREF )
			return true;
		return false;
	}
	
	/*
	 * returns true is this variable or any of its
	 * parents are heap vars.
	 */
	public boolean hasHeapParent()
	{
		// Heap placeholder names start with '<'. The walk checks this variable and every ancestor,
		// stopping where getParent returns null because the parent is not an IDLVariable.
		IDLVariable var = this;
		
		while ( var != null )
		{
			if ( var.getName().charAt(0) == '<' )
			{
				return true;
			}
			
			var = var.getParent();
		}
		
		return false;
	}
	
	public boolean hasChanged()
	{
		if ( (m_flags & VAR_HAS_CHANGED) != 0 )
			return true;
		return false;
	}

	public boolean shouldRedoChild()
	{
		if ((m_flags & VAR_SHOULD_REDO_CHILD) != 0 )
			return true;
		return false;
	}
	
	/**
	* Merges the state of a post change duplicate of this variable into
	* this variable: a changed variable replaces this one's value and info,
	* otherwise its changed children are merged recursively.
	* Fires a content change event when something was replaced or added.
	*/
	public void handleVariableChanged(IDLVariable changedVar)
	{
        // A changed variable replaces this one's value, flags and array info wholesale, children
        // included. Otherwise only the changed children are merged, matched by name.
        boolean changed = false;
		if ( changedVar.hasChanged() || changedVar.hasChildChanged() )
		{
			// Either flag stamps the current suspend count, so hasValueChanged reports this
			// variable during this suspend cycle.
			setChangeCount(m_debugTarget.getSuspendCount());
		}

		if ( changedVar.hasChanged() )
		{
			m_value			= (IDLValue)changedVar.getValue();
			m_flags 		= changedVar.m_flags;
			m_numDims 		= changedVar.m_numDims;
			m_arrayIndex 	= changedVar.m_arrayIndex;
			m_arrayValue 	= changedVar.m_arrayValue;
			m_commonBlockName = changedVar.m_commonBlockName;			
			changed = true;
		}
		else 
		{
			// removes all children if this variable should redo its child
			//  because a new list of children is being brought in
			if (changedVar.shouldRedoChild())
			{
			    // Clearing happens before the merge below, so every incoming child is added as new
			    // rather than merged into a stale child of the same name.
			    m_value.removeAllChildren();
			}
	        if ( changedVar.hasChildChanged() )
	        {
	            IDLVariable newVars[] = changedVar.getIDLVariables();
	            for ( int i = 0; i<newVars.length; i++ )
	            {
	                String newName = newVars[i].getName();
	                IDLVariable matchingVar = getIDLVariable(newName);
	                if ( matchingVar == null ) 
	                {
	                    addIDLVariable(newVars[i]);
                        changed = true;
	                }
	                else
	                {
	                    // A matched child fires its own event when it changes. This level fires
	                    // only when it replaced its value or added a child.
	                    matchingVar.handleVariableChanged(newVars[i]);
	                }
	            }
	        }			
		}
		
		if (changed)
	    {
	    	fireChangeEvent(DebugEvent.CONTENT);
	    }
	}
	
	
	
	@Override
    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) 
    {
    	// IElementEditor is answered with this variable's own editor before the superclass lookup
    	// is consulted.
    	if (adapter.equals(IElementEditor.class))
    	{
    		return variableEditor;
    	}
    	
		Object retVal = null;
		
		retVal = super.getAdapter(adapter);
		
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL_ADAPTERS,
				"=IDLVariable:getAdapter(" + adapter + ") --> returns " + retVal);
		
		return retVal; 
	} 
	
	public void dumpRecursively(String spacing)
	{
		System.out.println(spacing + this);
		m_value.dumpRecursively(spacing + "  ");
	}
	
	@Override
    public String toString()
	{
		return "IDLVariable [" + m_name + "=" + m_value.getValueString() + "]";
	}
	
	public static void printVarChangedDiagnostic(IDLVariable v)
	{ 
		System.out.print("Var=" + v + " changed:");

		if ( v.hasChanged() )
			System.out.print("changed, ");
		if ( v.shouldRedoChild() )
			System.out.print("redo child, ");
		if ( v.hasChildChanged() )
			System.out.print("child changed, ");
		System.out.println(")");
	}
	
	public void setChildChanged()
	{
		m_flags |= VAR_HAS_CHILD_CHANGED;
		setChangeCount(m_debugTarget.getSuspendCount() );
	}
	
	/**
	 * Set the variable readonly.
	 */
	public void setReadOnly()
	{
		m_flags |= VAR_IS_READ_ONLY;
	}
	
    public void setVarIsCategory()
    {
        m_flags |= VAR_IS_CATEGORY;
    }

    public boolean isCategory()
    {
        if ((m_flags & VAR_IS_CATEGORY) != 0) return true;
        return false;
    }
	
	public static boolean isVariableHidden(String variableName)
    {
		// Matching is case-insensitive. IDL_HIDE_PREFIX is lowercase, so comparing it against the
		// lowercased name covers any casing.
		if (variableName.equalsIgnoreCase("!IDLDT_TempString") ||
			variableName.equalsIgnoreCase(IDL_DE_TEMP_VAR_NAME) ||
			variableName.equalsIgnoreCase(IDL_DE_VAR_HELPINFO) ||
			variableName.equalsIgnoreCase(IDL_VARIABLE_BUILD_OBJECT) ||
			variableName.equalsIgnoreCase(IDL_VARIABLE_EXEC_SAVEFILE) ||
			variableName.toLowerCase().startsWith(IDL_HIDE_PREFIX)) return true;
		return false;
	}
    
    /*
     * IRenameVariable interface
     */
    public void setName(String name)
    {
    	// TEMPORARY hands the value to the new name and leaves the old one undefined, then DELVAR
    	// removes the old name. The command is built before m_name changes, so it still names the
    	// old variable. The command is only queued, while m_name changes at once.
    	IPS.commands().queueExecuteString(name  + " = TEMPORARY(" + m_name + ") & DELVAR, " + m_name );
    	m_name = name;
    }

	public boolean supportsRename()
	{
		return canBeRenamedOrDeleted();
	}

	/*
	 * DE has a pretty large concept of what a variable is. There are several special
	 * cases that we must exclude from being rename or deleted.
	 */
	public boolean canBeRenamedOrDeleted()
	{
 		// Rename and delete issue IDL commands. They are refused while no thread exists or it is
 		// debugging, and only top-level user variables qualify. Children, "!" system variables,
 		// common blocks and placeholder categories are excluded.
 		if (m_debugTarget == null || m_debugTarget.getThread() == null || m_debugTarget.getThread().isDebugging()) 
 		{
			return false;
		}
		if (getParent() != null) 
		{
			return false;
		}
		if (isSystemVariable()) 
		{
			return false;
		}
		if (isCommonBlock()) 
		{
			return false;
		}
		if (isSpecialPlaceholder()) 
		{
			return false;
		}
		return true;
	}

	public boolean isSpecialPlaceholder()
	{
		if (m_name.equals(IDLStackFrame.SYSTEM_VARIABLES_CATEGORY) || m_name.startsWith(IDLStackFrame.COMMON_BLOCK_CATEGORY_PREFIX) || m_name.equals(IDLVariable.PRINT_DIMS_CHILD)) 
		{
			return true;
		}
		return false;
	}

	private boolean isSystemVariable() 
	{
		return m_name.startsWith("!");
	}

	/**
	 * Accepts a trimmed name made of letters, digits and underscores that does not start with a
	 * digit and differs from the current name. "my_var2" passes, while "2x", "a.b" and "" fail.
	 * Character.isLetterOrDigit also accepts non-ASCII letters.
	 */
	public boolean verifyName(String name)
	{
		if(name == null) return false;
		String trimmedName = name.trim();
		if(trimmedName.length() == 0 || trimmedName.equals(m_name)) return false;
		if (Character.isDigit(trimmedName.charAt(0))) return false;
		char[] chars = new char[trimmedName.length()];
		trimmedName.getChars(0, trimmedName.length(), chars, 0);
		for (int i=0; i<chars.length; i++)
		{
			if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '_')
			{
				return false;
			}
		}
		return true;
	}

	/*
	 * IDeleteVariable interface
	 */
	public void deleteVariable()
	{
		// Deletion is only queued. This object is not removed from its parent here.
		IPS.commands().queueSilentExecuteString("DELVAR, " + m_name, true);
	}
	
	public boolean supportsDelete()
	{
		return canBeRenamedOrDeleted();
	}


	public boolean isRenaming()
	{
		return isRenaming;
	}
	
	
	public void setRenaming(boolean b)
	{
		this.isRenaming = b;
	}
	
}
