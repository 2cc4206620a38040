package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.BreakpointDTO;
import com.cyroro.jdml.DMLAccess;

/**
 * Command to interact with breakpoints in the IDL process.
 * 
 */
public class UpdateBreakpointCommand extends AbstractIDLCommand 
{

    /**
     * Breakpoint being updated.
     */
    private BreakpointDTO m_bkpt;
    
    /**
     * The updated operation.
     */
    private int m_op;

    
    /**
     * break_op is handed unchanged to DMLAccess.updateBreakpoint, which gives it meaning. The
     * caller's BreakpointDTO is kept by reference.
     */
    public UpdateBreakpointCommand(int break_op, BreakpointDTO bkpt )
    {
        m_op = break_op;        
        m_bkpt = bkpt;
    }


    /**
     * @see AbstractIDLCommand#addToFront
     */
    public boolean addToFront() { return false; }
    
    /**
     * @see AbstractIDLCommand#activate
     * @param   idl is the IDL proxy process implementation
     *
     */
    public void activate(IIDLProcessProxy idl)
    {
        long id = idl.getDebugID();
        // Not added to the front, so it runs after commands already waiting. Exceptions are not
        // caught here.
        DMLAccess.updateBreakpoint(id, m_op, m_bkpt);
    }

    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
    {
        return ("UpdateBreakpointCommand bkpt=" + m_bkpt);
    }


    /**
     * No need to update the debug model.
     *
     * @return false always
     */
    public boolean shouldUpdateDebugModel()
    {
        return false;
    }

} // class UpdateBreakpointCommand
