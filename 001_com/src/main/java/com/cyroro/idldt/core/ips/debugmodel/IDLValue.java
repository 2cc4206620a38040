package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.ips.IIDLVariableContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Models a value in the IDL debugger. Typically this is a scalar value, such as
 * an integer, or a reference to a variable.
 */
public class IDLValue extends IDLDebugElement implements IValue, IIDLVariableContainer
{
    private int m_type;
    private String m_value;
    private boolean m_hasVariables;
    private Map<String, IDLVariable> m_vars;
    private long m_cookie;
    private boolean m_isArrayValue = false;
    private IDLVariable m_arrayVariable;
    private String m_dimensions;
    private long m_lastDetailPaneStringTime = 0;
    private String m_lastDetailPaneString;

    /**
     * Constructor. Refrain from querying the idl
     * This would create a really slow startup where each variable scanned needs to
     * run idl commands
     * 
     * @param target
     * @param type
     * @param value
     * @param cookie
     */
    public IDLValue(IDLDebugTarget target, int type, String value,
            long cookie)
    {
        super(target);
        m_type = type;
        m_hasVariables = false;
        m_cookie = cookie;
        // setRawValueString reads getType(), so m_type must be assigned before this call.
        setRawValueString(value);
    }

    /**
     * Get the active cookie of the value
     */
    public long getCookie()
    {
        return m_cookie;
    }

    /**
     * Marks this IDLValue as being for an Array
     * 
     * @param var
     */
    public void setIsArrayValue(IDLVariable var)
    {
        m_isArrayValue = true;
        m_arrayVariable = var;
    }

    /**
     * Get the association of an array
     */
    public boolean isArrayValue()
    {
        return m_isArrayValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.IValue#getReferenceTypeName()
     */
    public String getReferenceTypeName() throws DebugException
    {
        // A negative type has no name and yields null. Explicit dimensions take priority over the
        // one-element "[1]" suffix.
        if (getType() >= 0)
        {
            String typename = com.cyroro.jdml.ips.IDLVariable.getTypeName(getType());
            if (m_dimensions != null)
            {
                typename = typename + m_dimensions;
            }
            else if (m_arrayVariable != null && m_arrayVariable.isOneElementArray())
            {
                typename = typename + "[1]";
            }
            return typename;
        }
        return null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.IValue#getValueString()
     */
    public String getValueString()
    {
        return m_value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.IValue#isAllocated()
     */
    public boolean isAllocated() throws DebugException
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.IValue#getVariables()
     */
    public IVariable[] getVariables() throws DebugException
    {
        // The array operations below will be resynchronized by the map
        // operations.
        Map<String, IDLVariable> map = getVariablesAsMap();
        Collection<IDLVariable> values = map.values();
        // The identity test matches the shared empty map returned when no child was ever added. A
        // map that was cleared falls through and yields an empty array.
        if (values == Collections.EMPTY_SET)
        {
            return new IVariable[0];
        }
        
        // params are copied as needed
        return values.toArray(new IVariable[m_vars.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.IValue#hasVariables()
     */
    public boolean hasVariables()
    {
        return m_hasVariables;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyroro.jdml.ips.IIDLVariableContainer#addIDLVariable
     */
    // this is called when a child value is added.
    public void addIDLVariable(IDLVariable variable)
    {
        m_hasVariables = true;
        if (m_vars == null)
        {
            // use a tree map so that the variables always appear alphabetically,
            // and the order shown never changes
            m_vars = new TreeMap<String, IDLVariable>();
        }
        m_vars.put(variable.getName(), variable);

        // ugly hack to reflect that pointer is non-NULL in tree display
        if (m_type == 10)
        {
            m_value = m_value.replaceFirst("Null pointer", "Pointer");
        }
    }

    public void removeAllChildren()
    {
        m_hasVariables = false;
        if (m_vars != null)
        {
            m_vars.clear();
        }

        // restore pointer display to reflect null
        if (m_type == 10)
        {
            m_value = m_value.replaceFirst("Pointer", "Null pointer");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyroro.jdml.ips.IIDLVariableContainer#getIDLVariable(java.lang.String)
     */
    public IDLVariable getIDLVariable(String name)
    {
        if (m_vars == null)
        {
            return null;
        }
        return m_vars.get(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyroro.jdml.ips.IIDLVariableContainer#getIDLVariables()
     */
    public IDLVariable[] getIDLVariables()
    {
        // The array operations below will be resynchronized by the map
        // operations.
        Map<String, IDLVariable> map = getVariablesAsMap();
        Collection<IDLVariable> values = map.values();
        if (values == Collections.EMPTY_SET)
        {
            return new IDLVariable[0];
        }
        return values.toArray(new IDLVariable[map.size()]);
    }

    // retrieve the children as a map.
    protected synchronized Map<String, IDLVariable> getVariablesAsMap()
    {
        if (m_vars != null)
        {
            return m_vars;
        }
        return Collections.emptyMap();
    }

    /**
     * Sets the value, either through the variable's cookie or locally
     * followed by a model refresh.
     */
    public void setValueString(String theExpression)
    {
        String expression = theExpression;
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLValue::setValueString("
                + expression + ")");

        // A cookie of -1 means no IDL-side variable. The value is kept locally and a refresh
        // command is queued instead.
        if (m_cookie != -1)
        {
            IPS.commands().updateVariableValue(m_cookie, expression);
            m_value = expression;
        }
        else
        {
            // Null or blank input is stored as an empty string.
            if (expression == null || expression.trim().length() == 0)
            {
                expression = ""; //$NON-NLS-1$
            }
            m_value = expression;
            forceModelUpdate();
        }
    }

    /**
     * Cleans up and interprets the raw value string from IDL
     * 
     * @param value
     */
    private void setRawValueString(String value)
    {
        m_value = value;

        // special handling for array values since they are prefaced with "Array"
        if (getType() == 8)
        {
            String val = m_value.trim();
            int arrayIndex = val.indexOf("Array[");
            if (val.startsWith("-> ") && arrayIndex > 0)
            {
                m_value = "{ " + val.substring(3, arrayIndex) + " }";
                // Keeps the bracketed part after "Array", e.g. "-> 1 2 3 Array[3]" gives m_value
                // "{ 1 2 3  } [3]". The dimension suffix is kept only when it is not "[1]".
                String arrayDims = val.substring(arrayIndex+5);
                if (!"[1]".equals(arrayDims))
                {
                    m_dimensions = arrayDims;
                    m_value = m_value + ' ' + m_dimensions;
                }
                return;
            }
        }
        if (m_value.startsWith("Array"))
        {
            // m_dimensions must be set before getReferenceTypeName runs, because that method
            // appends it to the type name. "Array[2,3]" gives "[2,3]". A "[1]" suffix stays in
            // m_dimensions and the value still goes through the type switch below.
            m_dimensions = m_value.substring(5);
            if (!"[1]".equals(m_dimensions))
            {
                try
                {
                    m_value = getReferenceTypeName();
                }
                catch (DebugException e)
                {
                }
                return;
            }
        }

        // fix up some values that IDL doesn't return in desired format
        switch (getType())
        {
            // remove extra white space in value
            case 6:
            case 9:
                // Collapses runs of spaces to one space for types 6 and 9.
                m_value = m_value.replaceAll(" +", " ");
                break;

            // left untouched
            case 7:
                break;

            // Substitute 0 for pointers with unique ID of NULL
            case 10:
            {
                int rBracket = m_value.indexOf('>');
                // Takes the heap id from index 11 up to '>'. The check guarantees the id is at
                // least one character long. An id of "r" is shown as 0.
                if (rBracket >= 12)
                {
                    String heapID = m_value.substring(11, rBracket);
                    if (heapID.equals("r"))
                    {
                        heapID = "0";
                    }
                    m_value = "Null pointer (Id=" + heapID + ')';
                }
                break;
            }

            // objref and null objref values are prefaced with the type name
            case 11:
            {
                int lParen = m_value.indexOf('(');
                int rParen = m_value.indexOf(')');

                // non-null object
                if (lParen >= 12 && lParen < rParen)
                {
                    m_value = m_value.substring(lParen + 1, rParen)
                            + " (Id=" + m_value.substring(11, lParen) + ')';
                    break;
                }

                // null object
                int rBracket = m_value.indexOf('>');
                // Without a usable '>', the id defaults to 0.
                if (rBracket > 11)
                {
                    m_value = "Null object (Id="
                            + m_value.substring(11, rBracket)
                            + ')';
                }
                else
                {
                    m_value = "Null object (Id=0)";
                }
                break;
            }

            default:
                // remove extraneous spaces
                m_value = m_value.trim();
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLValue::equals");
        // Equality and hashCode depend only on the value text, so values of different type or
        // cookie with equal text compare equal.
        if (obj instanceof IDLValue && ((IDLValue) obj).m_value.equals(m_value))
        {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return m_value.hashCode();
    }

    /**
     * returns the type of this IDLValue
     * 
     * @return
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * Runs a harmless silent command so that the debug model refreshes.
     */
    protected void forceModelUpdate()
    {
        // Writes the same temporary variable that GetArrayValue uses, so it overwrites any earlier
        // contents.
        String cmd = "_idlidetempvar_ = 1";
        SilentExecuteString c = new SilentExecuteString(cmd, true, false);
        IPS.commands().queueCommand(c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "IDLValue [ty=" + getType() + " val=" + getValueString()
                + " hasChildren=" + m_hasVariables + "]";
    }

    public String getDetailPaneString()
    {
        // 0 or 1 element arrays come back ok from just using the
        // value string
        if (isArrayValue() && m_arrayVariable != null && !m_arrayVariable.isOneElementArray())
        {
            // Do not unnecessarily re-run getting the array values
            // within 5 seconds of the last run
            long current = System.currentTimeMillis();
            // Each cache hit resets the timer, so the cached string is reused for as long as calls
            // keep arriving less than 5 s apart.
            if (current - m_lastDetailPaneStringTime < 5000)
            {
                m_lastDetailPaneStringTime = System.currentTimeMillis();
                return m_lastDetailPaneString;
            }

            // get the dimensioning variables to print with
            String printDims = m_arrayVariable.getUserPrintDims();
            if (printDims == null || printDims.trim().length() == 0)
            {
                printDims = getDefaultPrintDimensions();
            }
            // We need [ ] wrapping around the dimensions supplied by the user
            if (!printDims.startsWith("["))
            {
                printDims = "[" + printDims;
            }
            if (!printDims.endsWith("]"))
            {
                printDims = printDims + "]";
            }

            // Execute the command to get the array values
            com.cyroro.jdml.ips.IDLVariable v = runIDLPrintCommand(printDims);
            if (v == null)
            {
                // Nothing is cached on this path, so the next call runs the print again.
                return ""; //$NON-NLS-1$
            }

            // Print successfully returned a value
            // Massage returned values and return Array values
            String finalString = "";
            finalString = finalString + v.getString();
            // Text "null" with type 0 means the temporary variable was not replaced or the result
            // was marked invalid.
            if (finalString.equalsIgnoreCase("null")
                    && v.getType() == 0)
            {
                finalString = Messages.IDLValue_ArrayPrintDimsErr;
            }
            m_lastDetailPaneString = finalString;
            
            return finalString;
        }

        // By default return the value string
        m_lastDetailPaneStringTime = System.currentTimeMillis();
        return getValueString();
    }

    public com.cyroro.jdml.ips.IDLVariable runIDLPrintCommand(String printDims) 
    {
        GetArrayValue idlCmd = new GetArrayValue(m_arrayVariable, printDims);
        IPS.commands().queueCommand(idlCmd);

        // Wait until idlCmd finishes
        while (!idlCmd.hasFinished())
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // An interrupt ends the wait early, and isValidResults may then still be false.
                break;
            }
        }
        
        m_lastDetailPaneStringTime = System.currentTimeMillis();
        
        // Signal a visible error
        if (!idlCmd.isValidResults() && idlCmd.result != null)
        {
            // Type 0 makes the result show the print-dimensions error message in
            // getDetailPaneString.
            idlCmd.result.setUnsupportedType(0);
        }
        return(idlCmd.result);
    }
    
    /*
     * Queued message that prints a slice of the array into a temporary
     * IDL variable and reads it back.
     */
    private static class GetArrayValue extends JavaToIDLMessage
    {
        /**
         * These fields are volatile because process() writes them on the command thread while
         * runIDLPrintCommand polls them.
         */
        volatile com.cyroro.jdml.ips.IDLVariable result = null;
        IDLVariable m_arrayVariable;
        String m_printDims;
        private volatile boolean m_finished = false;
        private volatile boolean m_bValidResults = false;

        public GetArrayValue(IDLVariable av, String printDims)
        {
            m_arrayVariable = av;
            m_printDims = printDims;
        }

        public void process()
        {
            // Suppress log output while the helper commands run
            IPS.proxy().getLogWindowHandler().setSuppressOutput(true);
            
            try
            {
                // Run IDL Variable creation command.
                String cmd = "_idlidetempvar_ = 'null'";
                IPS.commands().queueSilentExecuteString(cmd, false, true);
                /*
                 * The command carries the <!--VWWEval--> token
                 */
                cmd = ("_idlidetempvar_ = strjoin(string(" +
                        m_arrayVariable.getParentQualifiedName() +
                        m_printDims +
                        ", /print), 13b) ;<!--VWWEval-->") ;
                IPS.commands().queueSilentExecuteString(cmd, false, true);

                // read back the concatenated values of the variable
                // created above
                result = IPS.commands().getIDLVariable("_idlidetempvar_");
                
                // Set before m_finished, so a poller that sees the finished flag through the
                // volatile read also sees this flag.
                m_bValidResults = true;
            }
            finally
            {
                // Restore our output handler
                IPS.proxy().getLogWindowHandler().setSuppressOutput(false);
                m_finished = true;
            }
        }
        
        public boolean isValidResults()
        {
            return m_bValidResults;
        }
        
        public boolean hasFinished()
        {
            return m_finished;
        }
    }

    public long[] getDimensions()
    {
        if (m_arrayVariable != null)
        {
            // One-element arrays always report a single dimension of 1, whatever m_dimensions
            // holds.
            if (m_arrayVariable.isOneElementArray())
            {
                long result[] = new long[1];
                result[0] = 1;
                return result;
            }
        }

        if (m_dimensions != null && m_dimensions.length() != 0)
        {
            // Parses between the first '[' and the last ']', e.g. "[4, 5]" gives {4, 5}. A
            // non-numeric entry throws NumberFormatException.
            int i = m_dimensions.indexOf('[');
            String s = m_dimensions.substring(i + 1);
            i = s.lastIndexOf(']');
            s = s.substring(0, i);
            String[] dims = s.split(",");
            long result[] = new long[dims.length];
            for (int j = 0; j < dims.length; j++)
                result[j] = Long.parseLong(dims[j].trim());
            return result;
        }
        return null;
    }
    
    /**
     * This function calculates the dimensioning string used by the detail pane
     * or variable value column in eclipse.
     * 
     * The default maximum number of cells 100.
     * 
     * [ 0:d1, 0:d2, 0:d3, 0:d4 ]
     */
    public String getDefaultPrintDimensions()
    {
        long[] dims = getDimensions();
        if (dims == null || dims.length == 0)
        {
            return("");
        }
        
        int maxBinAmount = 100; // an arbitrary choice but could prove to be too small or large
        String s = "[";
        
        int num_dims = dims.length;
        int binAmount = 1; // multiplied by successive dimension numbers
        for (int i=0; i < num_dims; i++)
        {
            long d = dims[i];
            // Shrinks each dimension until the running product of cell counts is at most 100. For
            // dims {50, 10} the first gives "0:49" (product 50) and the second drops to 2, giving
            // "[0:49,0:1]". Once the product reaches 100, every later dimension becomes "0:0".
            while (d > 0 && d*binAmount > maxBinAmount)
            {
                --d;
            }
            // A zero-length dimension still prints as "0:0", so binAmount never becomes 0.
            d = (d <= 0) ? 1 : d;
            binAmount *= d;
            
            // Print the dimensions string
            s = s + "0:" + Long.toString(d-1) + ",";
        }
        
        int i = s.lastIndexOf(',');  // Chop off the last comma
        s = s.subSequence(0, i) + "]";

        return(s);
    }

    public void dumpRecursively(String spacing)
    {
        // Each nesting level indents by two more spaces.
        System.out.println(spacing + this);
        
        IDLVariable[] vars = getIDLVariables();
        for (int i=0; i < vars.length; i++)
        {
            vars[i].dumpRecursively(spacing + "  ");
        }        
        
    }

}
