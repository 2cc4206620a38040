package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;

/**
 * Pushes the caller's preferences into IDL. Queued duplicates are kept, so each set is applied in
 * turn.
 */
public class SetIDLPreferencesCommand extends AbstractIDLCommand {


	IDLPreferencesDTO m_prefs;

	public SetIDLPreferencesCommand (IDLPreferencesDTO prefs) {

		m_prefs = prefs;
	}

	/**
	 * No need to update the debug model.
	 */
	public boolean shouldUpdateDebugModel() { return false; }

	/**
	 * @see com.cyroro.idldt.core.interp.AbstractIDLCommand#activate(IIDLProcessProxy)
	 */
	public void activate(IIDLProcessProxy idl) {
		long id = idl.getDebugID();
		// Exceptions from this call are not caught here.
		DMLAccess.setPreferences( id, m_prefs );
	}


	/**
	 * We don't want this command replaced.
	 */
	public boolean shouldReplaceDuplicate() { return false; }


	/**
	 * We need a toString for debugging purposes. 
	 * @return string
	 */
	public String toString() {
		return "SetIDLPreferencesCommand";
	}



}
