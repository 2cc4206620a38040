package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;

/**
 * Executes an IDL string command in the IDL process.  This command keeps track
 * of whether it has been executed or not.
 */
public class ExecuteStringCommand extends AbstractIDLCommand  {

    /**
     * The string to pass to DMLAccess.executeString(long, String).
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
    public ExecuteStringCommand(String c) 
        {
        m_command = c;
        }

    /**
     * @see AbstractIDLCommand#activate
     * @param   com.cyroro.idldt.core.IIDLProcessProxy
     */
    public void activate(IIDLProcessProxy idl)
        {

        try {
            long id = idl.getDebugID();

            // Echo is optional. With no log window handler, the string still runs.
            IOutputLogHandler lwh = idl.getLogWindowHandler();
            if (lwh != null) {
                lwh.echoAfterPrompt(idl, m_command);
            }

            ICommandHistory history = idl.getCommandHistory();
            // History is recorded before execution, so a string that fails in IDL still shows up
            // in history.
            history.addCommand(m_command);

            // If the ID lookup, the echo or the history step throws, the string is not executed,
            // but m_finished still becomes true.
            DMLAccess.executeString(id, m_command);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Set even after a failure, so anyone polling hasFinished sees an end. It means "done",
        // not "succeeded".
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
    public boolean isDuplicate(AbstractIDLCommand cmd)
        {
        // Never merged with other queued commands, so every string runs.
        return false;
        }

    /**
     * Returns a description of the this command for debug purposes
     * 
     * @return string description of the this command
     */
    public String toString()
        {
        return ("ExecuteStringCommand cmd=" + m_command);
        }
}
