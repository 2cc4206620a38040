package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.jdml.KeyboardEvent;

/**
 * This is a default command line handler which discards all request coming from the IDL process,
 * only remembering the last prompt.
 */
public class DefaultCommandLineHandler implements ICommandLineHandler {
    /**
     * Set only by promptChanged, together with the prompt. It stays null until the first prompt
     * arrives.
     */
    private IIDLProcessProxy	m_idlProcess = null;
    /**
     * Holds only the most recent prompt state. Keys, text lines and recalled commands are not
     * kept, so input sent to this handler is lost.
     */
    private String				m_prompt = null;
    
    //---------------------------------------------------------------------------------------
    /**
     * Creates a default command line handler (does nothing).
     *
     */
    public DefaultCommandLineHandler() {
    }
    //---------------------------------------------------------------------------------------
    /**
     * @return The IDL process which was attached to this command line handler. Might be null.
     */
    public IIDLProcessProxy getIDL() { return m_idlProcess; }
    //---------------------------------------------------------------------------------------
    /**
     * @return The IDL process prompt. Might be null.
     */
    public String getPrompt() { return m_prompt; }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#commandRecalled(java.lang.String)
     */
    public void commandRecalled(String text) { }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#promptChanged(com.cyroro.idldt.core.IIDLProcessProxy, java.lang.String)
     */
    public void promptChanged(IIDLProcessProxy idl, String state) { m_idlProcess = idl; m_prompt = state; }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#sendKey(com.cyroro.jdml.KeyboardEvent)
     */
	public void sendKey(KeyboardEvent key) { }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#sendTextLine(java.lang.String)
     */
	public void sendTextLine(String text) { }
	//---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#stateChanged(com.cyroro.idldt.core.IIDLProcessProxy)
     */
    public void stateChanged(IIDLProcessProxy source) {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#transfer(com.cyroro.idldt.core.ICommandLineHandler)
     */
	public void transfer(ICommandLineHandler cmdLineHandler) { 
	    // The remembered prompt is forwarded only if a target is given and a prompt has already
	    // been seen. A handler that takes over before the first prompt receives no promptChanged
	    // call from here.
	    if (cmdLineHandler != null && m_idlProcess != null && m_prompt != null) {
	        // The IDL process and prompt are handed over exactly as last received, so the new
	        // handler starts at the same prompt.
	        cmdLineHandler.promptChanged(m_idlProcess, m_prompt);
	    }
	}
}
