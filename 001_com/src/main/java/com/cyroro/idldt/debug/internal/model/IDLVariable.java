package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.IIDLVariableContainer;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;

/**
 * Debug-model variable for an IDL process. Its children live in its IDLValue, and one flags word
 * holds both the low bits and the add-on bits.
 */
public class IDLVariable extends IDLDebugElement
    implements IVariable, IIDLVariableContainer, Comparable, IRenameVariable, IDeleteVariable {
      
    /**
     *	Variable bit flags
     */
    public static final int VAR_IS_PARAM = 0x1;
    public static final int VAR_IS_READ_ONLY = 0x2;
    public static final int VAR_IS_INDEXABLE = 0x4;
    public static final int VAR_IS_COMMON_BLOCK = 0x8;
    public static final int VAR_HAS_CHANGED = 0x10;
    public static final int VAR_HAS_CHILD_CHANGED = 0x20;
    public static final int VAR_SHOULD_REDO_CHILD = 0x40;
    
    /**
     *	Variable types 
     */
    public final static int VARTYPE_UNDEF     = 0;
    public final static int VARTYPE_BYTE      = 1;
    public final static int VARTYPE_INT       = 2;
    public final static int VARTYPE_LONG      = 3;
    public final static int VARTYPE_FLOAT     = 4;
    public final static int VARTYPE_DOUBLE    = 5;
    public final static int VARTYPE_COMPLEX   = 6;
    public final static int VARTYPE_STRING    = 7;
    public final static int VARTYPE_STRUCT    = 8;
    public final static int VARTYPE_DCOMPLEX  = 9;
    public final static int VARTYPE_PTR       = 10;
    public final static int VARTYPE_OBJREF    = 11;
    public final static int VARTYPE_UINT      = 12;
    public final static int VARTYPE_ULONG     = 13;
    public final static int VARTYPE_LONG64    = 14;
    public final static int VARTYPE_ULONG64   = 15;
    
    /**
     * Variable flags add-ons 
     */
    public static final int ARRAY_VAL_PRINT_DIMS_CHILD = (1 << 12);
    public static final int VAR_IS_CATEGORY= (1 << 13);
    public static final int VAR_IS_ONE_ELEMENT_ARRAY= 1 << 14;
    
    /**
     * These names are matched case-insensitively by isVariableHidden. IDL_HIDE_PREFIX is compared
     * against a lowercased name, so it must stay lowercase.
     */
    public static final String IDL_DE_TEMP_VAR_NAME = "_idlidetempvar_";
    public static final String IDL_DE_VAR_HELPINFO = "_idlidevarhelpinfo_";
    public static final String IDL_VARIABLE_BUILD_OBJECT = "__oIDLDT_PROJECT_BUILDER";
    public static final String IDL_VARIABLE_EXEC_SAVEFILE = "__oIDLDT_EXEC_SAVFILE";
    public static final String IDL_HIDE_PREFIX = "_idl_hidden_wbv_";
    
    /**
     * The lookup in getUserPrintDims and the test in isSpecialPlaceholder both match this exact
     * name, so changing it affects both.
     */
    protected static final String PRINT_DIMS_CHILD = "Print Dimensions";
    
    /**
     * -1 means no change has been recorded yet. hasValueChanged compares this value with the
     * target's suspend count.
     */
    private int m_lastChangeIndex = -1;
    private String m_name;
    private IDLValue m_value;
    private int m_flags;	// type dependent information
    private int m_numDims;	// dimensions
    private String m_arrayIndex;
    private String m_arrayValue;
    private String m_commonBlockName; // if this variable belongs to a common block, this value is != null
    private IIDLVariableContainer m_parent;
    private IDLVariableEditor variableEditor = new IDLVariableEditor();
    private boolean isRenaming;
    
    /**
     * Creates a variable belonging to the debug target of the IDL process with the given id.
     */
    public static IDLVariable createIDLVariable( 
        long debugID,
        String name,
        int flags, 
        long cookie,
        int type, 
        String value,
        int numDims, 
        String arrayIndex, 
        String arrayValue,
        String commonBlockName )
    {
        // debugID must identify a registered process, because the result is used without a null
        // check.
        IIDLProcessProxy idl = IDLProcessManager.getProcessByID(debugID);
        IDLDebugTarget target = idl.getDebugTarget();
        IDLVariable v = new IDLVariable(target, name, flags, cookie, type, value, numDims, arrayIndex, arrayValue, commonBlockName);
        return v;
    }
    
    
    private IDLVariable(
        IDLDebugTarget target, 
        String name, 
        int flags,
        long cookie, 
        int type, 
        String value, 
        int numDims, 
        String arrayIndex, 
        String arrayValue, 
        String commonBlockName )
    {
        super(target);
        m_name = name;
        // m_value stays null until initializeValue runs, which is why getType guards against null.
        initializeValue(target, type, value, flags, cookie, numDims, arrayIndex, arrayValue, commonBlockName);
    }
    
    private void initializeValue(
        IDLDebugTarget target, 
        int type, 
        String value, 
        int flags, 
        long cookie, 
        int numDims, 
        String arrayIndex, 
        String arrayValue, 
        String commonBlockName )
    {
        String displayValue = value;
        m_flags = flags;
        m_numDims = numDims;
        m_arrayIndex = arrayIndex;
        m_arrayValue = arrayValue;
        m_commonBlockName = commonBlockName;
        // isArray reads m_flags, so it must run after m_flags is assigned above.
        boolean bArray = isArray();
        boolean bStruct = (type == VARTYPE_STRUCT);
        // Only the exact value string "Array[1]" counts. When arrayValue is given, it is shown
        // instead; for example "Array[1]" with arrayValue "5" displays "5".
        boolean bIsOneElementArray = "Array[1]".equals(value);
        if (bIsOneElementArray)
        {
           // This bit is set before isOneElementArray is called below, so one-element arrays never
           // get a print-dimensions child.
           m_flags |= VAR_IS_ONE_ELEMENT_ARRAY;
           if (arrayValue != null)
              displayValue = arrayValue;
        }
        m_value = new IDLValue(target, type, displayValue, cookie);
        // A struct with no arrayValue takes its summary from the second space-separated token. For
        // example, "x y z w" splits into "x", "y", "z w", giving "{ y }".
        if (bStruct && arrayValue == null)
        {
            String val = m_value.getValueString().trim();
            String tokens[] = val.split(" ", 3);
            if (tokens.length > 1)
            {
                m_arrayValue = "{ "+tokens[1]+" }";
            }
        }
        // add a child variable for the 'print dimensions' settings --
        // only applies to arrays (but not structs)
        if (bArray && ((flags & ARRAY_VAL_PRINT_DIMS_CHILD) != ARRAY_VAL_PRINT_DIMS_CHILD))
        {
            // This runs for one-element arrays too; only the child is skipped for them.
            m_value.setIsArrayValue(this);
            String childValueName = PRINT_DIMS_CHILD;
            if (!isOneElementArray())
            {
               String print_dims_default_value = m_value.getDefaultPrintDimensions();
               IDLVariable v = new IDLVariable(target, childValueName, ARRAY_VAL_PRINT_DIMS_CHILD, 
                  -1, VARTYPE_STRING, print_dims_default_value, numDims, arrayIndex, "", commonBlockName);
               addIDLVariable(v);
            }
        }   
    }
    
    public void setParent(IIDLVariableContainer parent)
    {
        m_parent = parent;
    }
    
    /**
     * Returns the parent variable, or null if the parent is not a variable.
     */
    public IDLVariable getParent()
    {
        // A parent container that is not a variable yields null here.
        if (m_parent instanceof IDLVariable)
            return (IDLVariable)m_parent;
        return null;
    }
    
    /**
     * Implement comparable
     */
    public int compareTo(Object obj)
    {
        if (obj instanceof IDLVariable)
        {
            IDLVariable other = (IDLVariable)obj;
            // Names are ordered case-insensitively. Any object that is not an IDLVariable compares
            // as smaller than this one.
            return getName().compareToIgnoreCase(other.getName());   
            
        }
        return 1;
    }
    
    /**
     * @see IVariable
     */
    public IValue getValue() 
    {
        return m_value;
    }
    
    /**
     * Returns true if the value of this variable has changed since last suspend.
     */
    public boolean hasValueChanged()
    {
        // A value counts as changed only when the change was stamped at the current suspend count,
        // by handleVariableChanged or setChildChanged.
        boolean changed = getChangeCount() == m_debugTarget.getSuspendCount();
        return changed;
    }
    
    /**
     * @see IVariable
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Returns the parent-qualified name of this variable.
     * For example, if this variable represents a structure member named
     * <tt>b</tt> in a structure <tt>a</tt> (which is a local variable in the
     * active stack frame), this returns <tt>a.b</tt>.
     * @return the parent-qualified name
     * @see #getName()
     */
    public String getParentQualifiedName()
    {
    	String name = getName();
    	if (m_parent != null && m_parent instanceof IDLVariable)
    	{
    		IDLVariable p = (IDLVariable)m_parent;
    		// Only structure parents qualify the name; children of other parents keep their bare
    		// name.
    		if (p.isStructure())
    		{
    			String parentName = null;
    			// Heap-variable names are tested case-insensitively. An object heap variable is
    			// skipped, and the qualifier is taken from its parent.
    			if (p.getName().toLowerCase().startsWith("<objheapvar"))
    			{
    				// skip heap variables, use parent's parent
    				p = p.getParent();
    				if (p != null)
    				{
    					parentName = p.getParentQualifiedName();
    				}
    			}
    			else if (p.getName().toLowerCase().startsWith("<ptrheapvar"))
    			{
    				p = p.getParent();
    				if (p != null)
    				{
    					// A pointer heap variable is shown as a dereference. For example, member b
    					// under a pointer heap variable whose parent is p gives "(*p).b".
    					parentName = "(*" + p.getParentQualifiedName() + ")";
    				}
    			}
    			else
    				parentName = p.getParentQualifiedName();
    			name = parentName + "." + name;
    		}
    	}
    	return name;
    }
    
    public String getCommonBlockName()
    {
        return m_commonBlockName;
    }
    
    public int getFlags()
    {
        return m_flags;
    }
    
    
    
    public int getType()
    {
    	if (m_value == null)
    		return VARTYPE_UNDEF;
    	
        return m_value.getType();		
    }
    
    public String getArrayIndex()
    {
        return m_arrayIndex;
    }
    
    public String getArrayValue()
    {
        return m_arrayValue;
    }
    
    public int getNumDims()
    {
        return m_numDims;
    }
    
    /**
     * Gets the value of the print dimensions child variable.
     * @return A string containing the user-specified print dimensions,
     * or null if an error occurred.
     */
    public String getUserPrintDims()
    {
        // Reads the child added by initializeValue or handleVariableChanged, looked up by
        // PRINT_DIMS_CHILD.
        IDLVariable v = getIDLVariable(PRINT_DIMS_CHILD);
        String userPrintDims = null;
        try
        {
            userPrintDims = v.getValue().getValueString();
        }
        catch (DebugException e)
        {
            // TODO: log?
        }
        return userPrintDims;
    }
    
    /**
     * @see IVariable
     */
    public String getReferenceTypeName() throws DebugException
    {
        if (m_value != null)
            return m_value.getReferenceTypeName();
        return null;
    }
    
    public void setValue(String expression) throws DebugException
    {
        // The expression is passed unchanged to the value object.
        m_value.setValueString(expression);
    }
    
    /**
     * @see IVariable.setValue
     */
    public void setValue(IValue value) throws DebugException
    {
        setValue(value.getValueString());
    }
    
    /**
     * @see IVariable.supportsValueModification
     */
    public boolean supportsValueModification()
    {
        // Every check must pass. Only leaf scalars and one-element arrays outside heap variables,
        // categories and structures can be edited.
        if (isReadOnly())
            return false;
		
        if (isArray() && !isOneElementArray())
            return false;
        
        if (isStructure())
            return false;
        
        if (isCategory())
        	return false;	
		
        if (m_value.hasVariables())
            return false;
		
        if (hasHeapParent())
            return false;
        
        return true;
    }
    
    /**
     * @see IVariable.verifyValue
     */
    public boolean verifyValue(String expression) throws DebugException
    {
        // For now, just accept whatever...
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=NYI IDLVariable::verifyValue returns true");
        // Every expression is accepted here.
        return true;
    }
    
    public boolean verifyValue(IValue value) throws DebugException
    {
        return verifyValue(value.getValueString());
    }
    
    public void addIDLVariable(IDLVariable var)
    {
        m_value.addIDLVariable(var);
    }
    
    /**
     * @see IIDLVariableContainer
     */
    public IDLVariable[] getIDLVariables()
    {
        return m_value.getIDLVariables();
    }
    
    public IDLVariable getIDLVariable(String name)
    {
        return m_value.getIDLVariable(name);
    }
    
    /**
     * Sets the iteration count of the last change
     */
    protected void setChangeCount(int count)
    {
        m_lastChangeIndex = count;
    }
    
    /**
     * Gets the iteration count of the last change
     */
    protected int getChangeCount()
    {
        return m_lastChangeIndex;
    }
    
    /**
     * 
     *  @return true if this is a common block variable
     */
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
        if ((m_flags & VAR_IS_PARAM) != 0)
            return true;
        return false;
    }
    
    public boolean isReadOnly()
    {
        if ((m_flags & VAR_IS_READ_ONLY) != 0)
            return true;
        return false;
    }
    
    public boolean isArray()
    {
        // Tests the same bit as isIndexable.
        if ((m_flags & VAR_IS_INDEXABLE) != 0)
            return true;
        return false;
    }
    
    /**
     * see {@link #VAR_IS_ONE_ELEMENT_ARRAY}
     */
    public boolean isOneElementArray()
    {
        if ((m_flags & VAR_IS_ONE_ELEMENT_ARRAY) != 0)
            return true;
        return false;
    }
    
    /**
     * Determines whether this variable represents a structure.
     * Call this method rather than <code>isIndexable</code>.
     * @return <code>true</code> iff this variable represents a structure
     */
    public boolean isStructure()
    {
        if (m_value.getType() == VARTYPE_STRUCT)
            return true;
        return false;
    }
    
    /**
     * Determines whether this varibable represents a pointer.
     * @return <code>true</code> iff this variable represents a pointer
     */
    public boolean isPointer()
    {
    	if (m_value.getType() == VARTYPE_PTR)
    		return true;
    	return false;
    }
    
    /**
     * Determines whether this varibable represents an object.
     * @return <code>true</code> iff this variable represents an object reference
     */
    public boolean isObjref()
    {
    	if (m_value.getType() == VARTYPE_OBJREF)
    		return true;
    	return false;
    }
    
    public boolean hasChildChanged()
    {
        if ((m_flags & VAR_HAS_CHILD_CHANGED) != 0)
            return true;
        return false;
    }
    
    /**
     * Determines whether this variable represents a pointer or 
     * an object.
     * @return <code>true</code> iff this variable represents a pointer or object
     */
    public boolean isHeapref()
    {
    	int type = m_value.getType();
    	if (type == VARTYPE_PTR || type == VARTYPE_OBJREF)
    		return true;
    	return false;
    }
    
    /**
     * Determines whether this variable represents a heap var, or a child
     * variable of a heap variable.
     * @return <code>true</code> iff this variable represents a heap var, or a child
     * variable of a heap variable
     */
    public boolean hasHeapParent()
    {
    	IDLVariable var = this;
    	while (var != null)
    	{
    		// A name starting with '<' marks a heap variable. The walk goes up to the root, and
    		// every name on the way must be non-empty for charAt(0).
    		if (var.getName().charAt(0) == '<')
    		{
    			return true;
    		}
    		var = var.getParent();
    	}
    	return false;
    }
    
    public boolean hasChanged()
    {
        if ((m_flags & VAR_HAS_CHANGED) != 0)
            return true;
        return false;
    }
    
    public boolean shouldRedoChild()
    {
        if ((m_flags & VAR_SHOULD_REDO_CHILD) != 0)
            return true;
        return false;
    }
    
    /**
     * Merges the changes reported in the given variable into this variable
     */
    public void handleVariableChanged(IDLVariable changedVar)
    {
        boolean changed = false;
        // Stamping the count here makes hasValueChanged report true for this suspend, whether the
        // variable itself or one of its children changed.
        if (changedVar.hasChanged() || changedVar.hasChildChanged())
        {
            // set the count to cause a refresh
            setChangeCount(m_debugTarget.getSuspendCount());
        }
        if (changedVar.hasChanged())
        {
            // The incoming value object is adopted, so the children held by the old value are
            // dropped with it.
            m_value = (IDLValue) changedVar.getValue();
            m_flags = changedVar.m_flags;
            m_numDims = changedVar.m_numDims;
            m_arrayIndex = changedVar.m_arrayIndex;
            m_arrayValue = changedVar.m_arrayValue; 
            m_commonBlockName = changedVar.m_commonBlockName;
            boolean bArray = isArray();
            if (bArray && !isOneElementArray())
            {
                // if no print dimensions child exists add it!
                if ((m_flags & ARRAY_VAL_PRINT_DIMS_CHILD) != ARRAY_VAL_PRINT_DIMS_CHILD)
                {
                	String printDimsVar 
                    	= PRINT_DIMS_CHILD;
                    String print_dims_default_value = m_value.getDefaultPrintDimensions();
                    IDLVariable v = new IDLVariable(getIDLDebugTarget(), printDimsVar, 
                        ARRAY_VAL_PRINT_DIMS_CHILD, -1, VARTYPE_STRING, 
                        print_dims_default_value, m_numDims, m_arrayIndex, "", m_commonBlockName);
                    addIDLVariable(v);
                }
            }
            changed = true;
        }
        else
        {
            // The old children are cleared before merging, so every incoming child is then added
            // as new.
            if (changedVar.shouldRedoChild())
            {
                m_value.removeAllChildren();
            }
            if (changedVar.hasChildChanged())
            {			
                IDLVariable[] newVars = changedVar.getIDLVariables();
                // Children are merged by name. Unknown names are added and count as a change,
                // known ones are merged recursively, and children missing from changedVar are
                // kept.
                for (int i = 0; i < newVars.length; i++)
                {
                    String newName = newVars[i].getName();
                    IDLVariable matchingVar = getIDLVariable(newName);
                    if (matchingVar == null)
                    {
                        addIDLVariable(newVars[i]);
                        changed = true;
                    }
                    else 
                        matchingVar.handleVariableChanged(newVars[i]);
                }
            }
        }
        // CONTENT fires only when this variable's value was replaced or a child was added.
        // Recursive merges fire their own events.
        if (changed)
            fireChangeEvent(DebugEvent.CONTENT);
    }
    
    
    /**
     * @see IAdaptable
     */
    public Object getAdapter(Class adapter)
    {
        // The editor adapter is answered before the superclass lookup.
        if (adapter.equals(IElementEditor.class)) 
            return variableEditor;
        Object retVal = null;
        retVal = super.getAdapter (adapter);
        Tracer.trace
        ( Tracer.TRACE_DEBUG_MODEL_ADAPTERS,
          "=IDLVariable:getAdapter(" + adapter + ") --> returns " + retVal );
        return retVal;
    }
    
    /**
     * Dump the variable contents to stdout, in a human-readable form.
     */
    public void dumpRecursively(String spacing)
    {
        System.out.println(spacing + this);
        m_value.dumpRecursively(spacing + "  ");
    }
    
    public String toString()
    {
        return "IDLVariable [" + m_name + "=" + m_value.getValueString() + "]";
    }
    
    /**
     * Diagnostic method to print why the variable changed
     */
    public static void printVarChangedDiagnostic(IDLVariable v) 
    {
        System.out.print("Var="+v+" changed:");
        if (v.hasChanged())
            System.out.print("changed, ");
        if (v.shouldRedoChild())
            System.out.print("redo child, ");
        if (v.hasChildChanged())
            System.out.print("child changed, ");
        System.out.println(")");
    }
    
    
    /**
     * Sets the VAR_HAS_CHILD_CHANGED flag, indicating that this variable
     * has a child variable that has changed.
     */
    public void setChildChanged()
    {
        // Sets the flag and stamps the change count, so hasValueChanged is true for the current
        // suspend.
        m_flags |= VAR_HAS_CHILD_CHANGED;
        setChangeCount(m_debugTarget.getSuspendCount());
    }
    
    /**
     * Marks this variable read-only
     */
    public void setReadOnly()
    {
        m_flags |= VAR_IS_READ_ONLY;
    }
    
    /**
     * Marks this variable as a category
     */
    public void setVarIsCategory()
    {
        m_flags |= VAR_IS_CATEGORY;
    }
    
    /**
     * Determines whether this variable is actually a category, ie if it
     * represents a grouping mechanism only, and is not actually a variable
     * 
     * @return true if this is a category
     */
    public boolean isCategory()
    {
        if ((m_flags & VAR_IS_CATEGORY) != 0)
            return true;
        return false;
    }
    /**
     * Determines whther this variable should be displayed in the user interface
     * 
     * @param 	variableName	The name of the variable
     * @return  true if this is a hidden variable, false otherwise
     */
   
    public static boolean isVariableHidden(String variableName)
    {
    	// internal temporary variable
    	if (variableName.equalsIgnoreCase(IDL_DE_TEMP_VAR_NAME) ) 
    		return true;
    	
    	// internal help info variable
    	if (variableName.equalsIgnoreCase(IDL_DE_VAR_HELPINFO) )
    		return true;

    	// internal project builder variable
    	if (variableName.equalsIgnoreCase(IDL_VARIABLE_BUILD_OBJECT))
    		return true;
    	
    	// internal save file variable
    	if (variableName.equalsIgnoreCase(IDL_VARIABLE_EXEC_SAVEFILE))
    		return true;
    	
    	// Any name that starts with the prefix, in any case, is hidden.
    	if (variableName.toLowerCase().startsWith( IDL_HIDE_PREFIX))
    		return true;
    	return false;
    }
    /* (non-Javadoc)
     * @see com.cyroro.idldt.debug.internal.model.IRenameVariable#setName(java.lang.String)
     */
    public void setName(String name)
    {
        // The rename is sent to the IDL process under the old name before the local name changes.
        getIDLProcess().getCommandManager().renameVariable(m_name, name);
        m_name = name;
    }

    /* (non-Javadoc)
     * @see com.cyroro.idldt.debug.internal.model.IRenameVariable#supportsRename()
     */
    public boolean supportsRename()
    {
        return canBeRenamedOrDeleted();
    }
    
    /**
     * Determines whether this variable may be renamed or deleted.
     */
    public boolean canBeRenamedOrDeleted()
    {
        // Rename and delete are allowed only while a thread exists and is not debugging, and only
        // for top-level variables that are not system, common-block or placeholder variables.
        if (m_debugTarget == null || m_debugTarget.getThread() == null 
                || m_debugTarget.getThread().isDebugging())
            return false;
        if (getParent() != null)
            return false;
        if (isSystemVariable())
            return false;
        if (isCommonBlock())
            return false;
        if (isSpecialPlaceholder())
            return false;

        return true;
    }
    

    /**
     * Determines whether this variable is the system variables category,
     * a common block category or a print dimensions child.
     */
    public boolean isSpecialPlaceholder()
    {
        // Common block categories are matched by prefix; the other two names must match exactly.
        if (!m_name.equals(IDLStackFrame.SYSTEM_VARIABLES_CATEGORY) && 
                !m_name.startsWith(IDLStackFrame.COMMON_BLOCK_CATEGORY_PREFIX) &&
                !m_name.equals(PRINT_DIMS_CHILD))
            return false;
        return true;
    }
    
    /**
     * Checks whether this is a system variable
     */
    private boolean isSystemVariable()
    {
        // System variable names begin with '!'.
        return (m_name.startsWith("!"));
        
    }
    
    /* (non-Javadoc)
     * @see com.cyroro.idldt.debug.internal.model.IRenameVariable#verifyName(java.lang.String)
     */
    public boolean verifyName(String name)
    {
        if (name == null)
            return false;
        String trimmedName = name.trim();
        // An unchanged name is rejected, so no rename is sent when nothing changed.
        if (trimmedName.length() == 0 || trimmedName.equals(m_name))
            return false;
        // Names are letters, digits and '_' and cannot start with a digit. For example, "a1_b"
        // passes, while "1a" and "a-b" fail; isLetterOrDigit also accepts non-ASCII letters.
        if (Character.isDigit(trimmedName.charAt(0)))
            return false;
        
        char[] chars = new char[trimmedName.length()];
        trimmedName.getChars(0, trimmedName.length(), chars, 0);
        for (int i = 0; i < chars.length; i++)
        {
            if (!(Character.isLetterOrDigit(chars[i])) && chars[i] != '_')
                return false;
        }
        return true;
    }


    /**
     * @see com.cyroro.idldt.debug.internal.model.IDeleteVariable#deleteVariable()
     */
    public void deleteVariable()
    {
        // This only sends the delete command to the IDL process; the local model is not changed
        // here.
        getIDLProcess().getCommandManager().deleteVariable(m_name);
    }


    /**
     * @see com.cyroro.idldt.debug.internal.model.IDeleteVariable#supportsDelete()
     */
    public boolean supportsDelete()
    {
        return canBeRenamedOrDeleted();
    }


    /**
     * States whether we are currently renaming this variable.
     * 
     * @return Returns true if currently renaming, false otherwise.
     */
    public boolean isRenaming()
    {
        return isRenaming;
    }
    
    /**
     * Sets whether we are currently renaming this variable.
     */
    public void setRenaming(boolean b)
    {
        // While this is true, the cell modifier lets the name column be edited.
        isRenaming = b;
    }
}
