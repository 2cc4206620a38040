/*
 * Implements the GUI handler for the IDL process by ignoring every request it receives. Each void
 * callback has an empty body, and the two methods that return a boolean give a fixed answer
 * without looking at their argument. The class has no fields, so it keeps no state between calls.
 * Callbacks may therefore arrive in any order, any number of times, and with null arguments, and
 * each one still gives the same result. Because nothing is shown to the user, any prompt or dialog
 * routed here is settled entirely by these fixed return values.
 */
package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.jdml.ips.IModalDialogInfo;

/**
 * This is a default GUI handler which discards all request coming from the IDL process.
 */
public class DefaultGUIHandler implements IGUIHandler {
    //---------------------------------------------------------------------------------------
    /**
     * Creates a default GUI handler (does nothing).
     *
     */
    public DefaultGUIHandler() {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#alertCompileFile(java.lang.String)
     */
    public void alertCompileFile(String filePath) {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleCompileError(com.cyroro.idldt.core.ips.interpreter.ICompilerError)
     */
    public void handleCompileError(ICompilerError error) {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleDeathHint()
     */
    public void handleDeathHint() {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleHelpTopic(java.lang.String)
     */
    public void handleHelpTopic(String topic) {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleIDLProcessGone()
     */
    public void handleIDLProcessGone() {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleModalResponse(com.cyroro.jdml.ips.IModalDialogInfo)
     */
    public boolean handleModalResponse(IModalDialogInfo info) {
        // Returns false for every dialog, and the info argument is never read, so a null info is
        // accepted too. The caller always gets the same answer whatever dialog was raised.
        return false;
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleOpenFile(java.lang.String)
     */
    public void handleOpenFile(String nativeFilePath) {
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleResetConfirm()
     */
    public boolean handleResetConfirm() {
        // Returns true on every call without asking anyone, so a reset confirmation sent here
        // never comes back false.
        return true;
    }
    //---------------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.cyroro.idldt.core.IGUIHandler#handleWorkingDirChanged(java.lang.String)
     */
    public void handleWorkingDirChanged(String cd) {
    }
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IGUIHandler#handleReset()
	 */
	public void handleReset()
	{
	}
}
