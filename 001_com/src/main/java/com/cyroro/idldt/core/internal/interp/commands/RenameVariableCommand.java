package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;

/**
 * A private command to rename one IDL variable to another.
 *
 */
public class RenameVariableCommand extends AbstractIDLCommand {
    
    /**
     * The old name
     */
    String m_oldName;

    /**
     * The new name
     */
    String m_newName;
    
    /**
     * Constructor
     *@param   oldName the current name of the variable
     *@param   newName the new string to identify this variable with
     */
    public RenameVariableCommand(String oldName, String newName)
        {
        m_oldName = oldName;
        m_newName = newName;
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
        
        // TEMPORARY hands the old variable's data to the new name without a copy, and "&" joins
        // both statements on one line. For example, old "a" and new "b" give "b = TEMPORARY(a) &
        // DELVAR, a".
        String cmdString = m_newName + " = TEMPORARY(" + m_oldName + ") & " +
            "DELVAR, " + m_oldName;
        ExecuteStringCommand cmd = new ExecuteStringCommand(cmdString);
        // Queued like typed input, so it is echoed and added to history.
        idl.queueCommand(cmd);
        
        }
    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
        {
        return ("RenameVariableCommand oldName=" + m_oldName + " newName=" + m_newName);
        }
    }
