package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;

/**
 * This command triggers an update of the debug model.
 */
public class UpdateDebugModelCommand extends AbstractIDLCommand  {

	/**
	 * Constructor
	 */
    public UpdateDebugModelCommand() {
    }

    /**
     * @see AbstractIDLCommand#activate
     * @param   com.cyroro.idldt.core.IIDLProcessProxy
     */
    public void activate(IIDLProcessProxy idl)
        {
        // Goes to the front of the queue and asks for a model refresh once done. Failures here are
        // swallowed.
        try {
            long id = idl.getDebugID();
            // A null command string only lets the IDL process report its state.
            DMLAccess.silentExecuteString(id, null);
        } catch (Exception e) {
            // TODO: log
        }
        }    
    
    @Override
    public boolean addToFront() {
        return true;
    }

    
    /**
     * Will cause the pda model to refresh upon completion of this command.
     */
    public boolean shouldUpdateDebugModel() {
        return true;
    }

}
