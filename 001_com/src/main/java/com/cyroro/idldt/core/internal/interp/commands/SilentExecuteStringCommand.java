package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;

/**
 * Runs an IDL string with no echo and no history entry, unlike ExecuteStringCommand.
 */
public class SilentExecuteStringCommand extends AbstractIDLCommand  {

    /**
     * The string to pass to DMLAccess.silentExecuteString(long, String).
     */
    String m_command;
    
    /**
     * True after string command has been executed.
     */
    private volatile boolean m_finished = false;


    /**
     * Constructor
     * @param c  the string representing the IDL command.
     */
    public SilentExecuteStringCommand(String c) {
        m_command = c;
    }

    /**
     * @see AbstractIDLCommand#activate
     * @param   com.cyroro.idldt.core.IIDLProcessProxy
     */
    synchronized public void activate(IIDLProcessProxy idl) {
        // activate is synchronized, so concurrent activations of one instance run one after the
        // other.
        try {
            long id = idl.getDebugID();
            DMLAccess.silentExecuteString(id, m_command);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Set even after a failure. It marks completion, not success.
        m_finished = true;
    }
        
    /**
     * If activate has been called.
     * The work may happen in another thread.
     * @return True if activate has been called.
     */
    public boolean hasFinished() {
        return m_finished;
        
    }
    
    /**
     * @see AbstractIDLCommand#isDuplicate
     * @param   cmd the command to compare with
     */
    public boolean isDuplicate(AbstractIDLCommand cmd) {
        // Never merged, so every string runs.
        return false;
    }


    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
    {
        return ("SilentExecuteStringCommand cmd=" + m_command);
    }
}
