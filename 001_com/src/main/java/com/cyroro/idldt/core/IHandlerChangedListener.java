/*
 * Listener with one callback per handler kind (command line, output log, GUI), each taking the old
 * handler and the new one.
 */
package com.cyroro.idldt.core;

public interface IHandlerChangedListener
{
    public void commandLineHandlerChanged(ICommandLineHandler oldCmdLine, ICommandLineHandler newCmdLine);
    public void logHandlerChanged(IOutputLogHandler oldLogHandler, IOutputLogHandler newLogHandler);
    public void guiHandlerChanged(IGUIHandler oldGUIHandler, IGUIHandler newGUIHandler);
}
