package com.cyroro.idldt.core.internal.interp.commands;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.DMLAccess;

/**
 * Sets the IDL console width and height in characters.  This command replaces
 * any queued duplicate of itself.
 */
public class SetTTYCommand extends AbstractIDLCommand 
 {
	
	/**
	 * May be null before a terminal exists. toString handles that case, and activate passes it on
	 * unchanged.
	 */
	Rectangle m_tty;
	
	public boolean shouldUpdateDebugModel() { return false; }
	
	/**
	 * Adds this command to the front of the queue.
	 */
	public boolean addToFront() { return true; }
	
	/**
	 * Replaces existing TTY commands.
	 */
	public boolean shouldReplaceDuplicate() { return true; }
	

	
	public SetTTYCommand(Rectangle tty) {
		m_tty = tty;
	}
	
	public void activate( IIDLProcessProxy idl ) {
		long id = idl.getDebugID();
		// Only the newest size matters, which is why this command goes to the front and replaces
		// queued duplicates.
		DMLAccess.setTTYSize( id, m_tty );
	}

	/**
	 * @see Object#toString()
	 * @return description of the current TTY set.
	 */
	public String toString() {
		if (m_tty == null)
			return "SetTTYCommand - no terminal yet.";
		return ("SetTTYCommand w="+m_tty.width+" h="+m_tty.height);
	}
	
	
	
 }
