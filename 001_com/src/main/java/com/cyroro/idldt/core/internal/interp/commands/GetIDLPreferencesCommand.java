package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;

/**
 * Fills the caller's preferences object with IDL's current preferences. A queued duplicate is
 * replaced, so only one fetch stays pending.
 */
public class GetIDLPreferencesCommand extends AbstractIDLCommand {

	
	IDLPreferencesDTO m_prefs;
	
    
    public GetIDLPreferencesCommand(
            IDLPreferencesDTO          prefs,
            ICommandListener			listener) {
		m_prefs = prefs;
        addCommandListener( listener );
    }

   
    /**
     * No need to update the debug model. This command doesn't change the
     * state of the IDLProcess.
     */
    public boolean shouldUpdateDebugModel() { return false; }


    /**
     * @see com.cyroro.idldt.core.interp.AbstractIDLCommand#activate(IIDLProcessProxy)
     */
    public void activate(IIDLProcessProxy idl) {
        long id = idl.getDebugID();
		// Results land in the object passed to the constructor. Exceptions are not caught here.
		DMLAccess.getPreferences( id, m_prefs );
    }

    
	/**
	 * Replaces a queued duplicate of this command.
	 */
	public boolean shouldReplaceDuplicate() { return true; }

	
    /**
     * We need a toString for debugging purposes. 
     * @return string
     */
    public String toString() {
		return "GetIDLPreferencesCommand";
    }

	
	
}
