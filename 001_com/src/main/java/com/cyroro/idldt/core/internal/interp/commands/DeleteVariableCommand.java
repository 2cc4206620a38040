package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;

/**
 * Deletes a named IDL variable by queueing a DELVAR string instead of calling IDL directly.
 */
public class DeleteVariableCommand extends AbstractIDLCommand {
    
    String m_name;
    
    /**
     * Constructor
     *@param   name variable name
     */
    public DeleteVariableCommand(String name)
        {
        m_name = name;
        }

    /**
     * @see AbstractIDLCommand#addToFront
     * @return  true if the command should be added to the front of the queue
     *          and false otherwise.
     */
    public boolean addToFront()
        {
        return true;
        }
    /**
     * @see AbstractIDLCommand#activate
     * @param   idl is the IDL proxy process implementation
     *
     */
    public void activate(IIDLProcessProxy idl)
        {
        
        // The name goes in unquoted, so it must be a plain IDL variable name. For example, "x"
        // gives "DELVAR, x".
        String cmdString = "DELVAR, " + m_name;
        ExecuteStringCommand cmd = new ExecuteStringCommand(cmdString);
        // The generated string goes through the normal queue, so it is echoed and recorded in
        // history like typed input.
        idl.queueCommand(cmd);
        
        }
    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
        {
        return ("DeleteVariableCommand name=" + m_name);
        }
    }
