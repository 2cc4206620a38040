package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * This is a default command line handler which discards all request coming from the IDL process,
 * only remembering the last prompt.
 */
public class DefaultCommandLineHandler implements ICommandLineHandler {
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
     * @see com.cyroro.idldt.core.ICommandLineHandler#promptChanged(java.lang.String)
     */
    public void promptChanged(String state) { m_prompt = state; }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#sendKey(com.cyroro.jdml.ips.KeyboardEvent)
     */
	public void sendKey(KeyboardEvent key) { }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#sendTextLine(java.lang.String)
     */
	public void sendTextLine(String text) { }
	//---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#stateChanged()
     */
    public void stateChanged() {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.ICommandLineHandler#transfer(com.cyroro.idldt.core.ICommandLineHandler)
     */
	public void transfer(ICommandLineHandler cmdLineHandler) { 
	    // The remembered prompt is forwarded only if a target is given and a prompt has already
	    // been seen. A handler that takes over before the first prompt receives no promptChanged
	    // call from here.
	    if (cmdLineHandler != null && m_prompt != null) {
	        // The prompt is handed over exactly as last received, so the new handler starts at the
	        // same prompt.
	        cmdLineHandler.promptChanged(m_prompt);
	    }
	}
}
