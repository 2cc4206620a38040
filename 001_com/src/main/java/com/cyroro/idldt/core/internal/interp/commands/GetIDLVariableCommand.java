package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLVariable;

/**
 * Fetches one IDL variable by name. Callers poll hasFinished, then read getIDLVariable.
 */
public class GetIDLVariableCommand extends AbstractIDLCommand {

		
	String m_name;
	
	IDLVariable m_var;
	
	/**
	 * True after the command has been executed.  Note, work could be done by
	 * IDL in another thread.
	 */
	private volatile boolean m_finished = false;
	
    /**
     * Constructor
     * @param   name is the variable name.
     */
    public GetIDLVariableCommand(String name) {
    	
    	m_name = name;

    }

   
    /**
     * @see com.cyroro.idldt.core.interp.AbstractIDLCommand#activate(IIDLProcessProxy)
     */
    public void activate(IIDLProcessProxy idl) {
    	
    	// A new IDLVariable is made on each run, so earlier results are never reused. Before
    	// activate runs, getIDLVariable returns null.
    	m_var = new IDLVariable();
    	
    	// On a RuntimeException, the new, possibly unfilled IDLVariable is still what
    	// getIDLVariable returns.
    	try {
            long id = idl.getDebugID();
            DMLAccess.getIDLVariable(id, m_name, m_var);
    	} catch ( RuntimeException e ) {
    		//TODO: log
    	}
    	
        // Written after m_var, so a reader that sees true through this volatile field also sees
        // the new m_var.
        m_finished = true;

	}

    public IDLVariable getIDLVariable() {
    	return m_var;
    }
    
    public boolean hasFinished() {
        return m_finished;
    }    
    
    /**
     * No need to update the debug model. This command doesn't change the
     * state of the IDLProcess.
     */
    public boolean shouldUpdateDebugModel() { return false; }
    
    
	/**
	 * Returns false because this command doesn't have to be added to the
	 * front of the queue
	 *
	 * @return  false 
	 */
	public boolean addToFront() {return false;}

    
	/**
	 * Duplicates of this command are not replaced.
	 */
	public boolean shouldReplaceDuplicate() { return false; }

	
    /**
     * We need a toString for debugging purposes. 
     * @return string
     */
    public String toString() {
		return "GetIDLVariableCOmmand name="+m_name;
    }

	
	
}
