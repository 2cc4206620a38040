package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;

/**
 * Fills the caller's preferences object with IDL's default preferences. The listener passed in is
 * registered on construction.
 */
public class GetDefaultIDLPreferencesCommand extends AbstractIDLCommand {

		
	
	IDLPreferencesDTO m_prefs;
	
    
    public GetDefaultIDLPreferencesCommand(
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
		// Results are written into the object given to the constructor, and the caller reads them
		// through its own reference. Exceptions are not caught here.
		DMLAccess.getDefaultPreferences( id, m_prefs );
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
		return "GetDefaultIDLPreferencesCommand";
    }

	
	
}
