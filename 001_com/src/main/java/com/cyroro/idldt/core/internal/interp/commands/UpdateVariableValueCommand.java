package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;

/**
 * Change the value of an IDL variable.
 *
 */
public class UpdateVariableValueCommand extends AbstractIDLCommand 
 {
	
    /**
     * The variable is identified by this cookie, not by name.
     */
    long m_cookie;
    String m_value;
    
    public UpdateVariableValueCommand(long variableCookie, String newValue)
        {
        m_cookie = variableCookie;
        m_value = newValue;
        }


    /**
     * @see AbstractIDLCommand#addToFront
     * @return  true if the command should be added to the front of the queue
     *          and false otherwise.
     */
    public boolean addToFront()
        {
        // Added to the front, so the change runs ahead of commands already waiting.
        return true;
        }
    /**
     * @see AbstractIDLCommand#activate
     * @param   idl is the IDL proxy process implementation
     *
     */
    public void activate(IIDLProcessProxy idl)
        {
        long id = idl.getDebugID();
        // The value travels as text. Exceptions are not caught here, unlike the string commands.
        DMLAccess.updateVariableValue(id, m_cookie, m_value);
        }
    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
        {
        return ("UpdateVariableValueCommand cookie=" + m_cookie + " val=" + m_value);
        }
 }
