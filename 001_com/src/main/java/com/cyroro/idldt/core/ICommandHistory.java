package com.cyroro.idldt.core;

import com.cyroro.jdml.ips.RecallHistoryList;

/**
 * Interface to the command history collection.
 */
@SuppressWarnings("restriction")
public interface ICommandHistory 
{
    
    /**
     * Sync up command history with received recall history list from IDL.
     */
    public void initializeHistory( RecallHistoryList recallList );
    
    /*
     * Add Command
     */
    void addCommand(IHistoricalCommand cmd);

    /**
     * Remove command
     */
    void removeCommand(IHistoricalCommand cmd);
    
    
    /**
     * Add/Append Current Command Text
     */
    void addCommand(String cmd);

    /*
     * Get Current Command Text
     */
    String getCurrentCommandText();    
    
    /**
     * Takes the text to match plus a direction flag, and returns the matched command as a string.
     */
    String getCommandMatch(String cmd, boolean prev);

    /*
     * Get the Nth command in the history
     */
    IHistoricalCommand getCommandN(int n);
    
    /*
     * Get all the commands
     */
    public IHistoricalCommand[] getCommands();
    
    /*
     * Get the previous command
     */  
    String previous();
    
    /*
     * Get the next command
     */    
    String next();
    
    IHistoricalCommand getLastCommand();
    
    /* 
     * Returns the size of the history
     */
    int getSize();
    
    
    /**
     * Add/Remove command history listener
     */
    void addCommandHistoryListener(ICommandHistoryListener listener);
    /**
     * Pairs with addCommandHistoryListener for the same listener instance.
     */
    void removeCommandHistoryListener(ICommandHistoryListener listener);
    
    /**
     * Notifies the command history that the command line has been reset
     */
    public void reset();
    
    /**
     * Return true if the command history contains blocks of editor commands that contain update commands.
     * @return true if there is code in the history that could cause updates to the filesystem; false otherwise. 
     */
    public boolean IsUpdateCommandAdded();
}
