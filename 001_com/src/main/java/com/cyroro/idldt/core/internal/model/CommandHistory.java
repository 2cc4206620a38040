package com.cyroro.idldt.core.internal.model;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandHistoryListener;
import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.jdml.ips.RecallHistoryList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Commands are kept oldest first. The browse cursor runs from -1, before the oldest, to size, past
 * the newest, and both ends read as empty text.
 */
public class CommandHistory implements ICommandHistory {
	private final AbstractList<IHistoricalCommand> m_commands;
	private int m_currentCommand;	
	private final AbstractList<ICommandHistoryListener> m_listeners; 
	private boolean m_bUpdateIsCommandAdded;
	private int m_ndxLastCmdMatch = -1;

	/**
	 * Matches the trailing timestamp that recall entries carry, including its comment markers.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("<!-- dd-MMM-yyyy HH:mm:ss.SS -->", Locale.US); ///$NON-NLS-1$
	
	/** 
	 * Constructs a new, empty command history.
	 */
	public CommandHistory() {
		m_commands = new ArrayList<IHistoricalCommand>(100);
		m_listeners = new Vector<ICommandHistoryListener>(1);
		m_bUpdateIsCommandAdded = false;
	}

	public void initializeHistory(RecallHistoryList rhistory) {
		this.m_commands.clear();
		Iterator<String> i = rhistory.iterator();
		while (i.hasNext()) {
			String rbuf = i.next();
			if (rbuf.length() == 0) {
				continue;
			}
			String cmdTS = "";
			// The last marker is the split point, so for "x <!-- ts -->" pos is 2 and the text is
			// "x". The one character before the marker is dropped, and a marker at index 0 leaves
			// the whole line as text.
			int pos = rbuf.lastIndexOf("<!-- ");
			String cmdText = "";
			if (pos <= 0) {
				cmdText = rbuf;			
			} else {
				cmdText = rbuf.substring(0, pos-1);
				cmdTS = rbuf.substring(pos);
			}
			if (cmdText.length() == 0 ) {
				continue;
			}
			if (cmdTS.length() == 0) {
				this.m_commands.add(new HistoricalCommand(cmdText, null));
				continue;
			}			
			try {
				Date cmdDate = formatter.parse(cmdTS);
				this.m_commands.add(new HistoricalCommand(cmdText, cmdDate));
			} catch (ParseException e) {
				// An entry whose timestamp fails to parse is dropped entirely, not kept without a
				// date.
				continue;
			}
		}
		// Start the cursor past the newest entry so the first previous() returns the newest
		// command.
		m_currentCommand = m_commands.size();
		m_bUpdateIsCommandAdded = false;
		dispatchChangeListeners();
	}	
	
	/**
	 * Only the newest entry is compared, exactly and case-sensitively, so older repeats are still
	 * stored.
	 */
	public boolean IsDuplicateLastCommand(String newCmd){
		Boolean bOK = false;
		IHistoricalCommand cmd = getLastCommand();
		if(cmd == null || cmd.getText().length() == 0){
			bOK = false;
		}else if( cmd.getText().equals(newCmd)){
			bOK = true;
		}
		return bOK;
	}

	/**
	 * Adds a new historical command to the command history.
	 * 
	 * @param cmd - an <code>IHistoricalCommand</code> instance
	 * @see IHistoricalCommand
	 * 
	 */
	public final synchronized void addCommand(IHistoricalCommand cmd) {
		
		// maker sure this is not a duplicate command
		String cmdText = cmd.getText(); 
		// Empty or repeated text is not stored, yet the cursor resets and listeners still see an
		// addition.
		if (!cmdText.equals("") && !IsDuplicateLastCommand(cmdText)) ///$NON-NLS-1$
		{ 
			m_commands.add(cmd);			
		} // not a duplicate
		m_currentCommand = m_commands.size();
		m_bUpdateIsCommandAdded = true;
		dispatchChangeListeners();
	}
	
	/**
	 * Null, empty or repeated text only resets the cursor; listeners are not notified.
	 */
	public void addCommand(String cmd) {
		m_currentCommand=m_commands.size();  // up it to the last command before we proceed
		// maker sure this is not a duplicate command
		if (cmd != null) {
			if (cmd.length() != 0 && !IsDuplicateLastCommand(cmd)) {
				m_commands.add(new HistoricalCommand(cmd, new Date()));
				m_currentCommand = m_commands.size();
				m_bUpdateIsCommandAdded=true;
				dispatchChangeListeners();
			}
		}			
	}
	
	public void removeCommand(IHistoricalCommand cmd)	{
		// Commands with empty text are never removed, but listeners are notified either way.
		if(!cmd.getText().equals("")){ 
			// remove the command from the list of commands.
			m_commands.remove(cmd);	
		}
	 	m_currentCommand = m_commands.size();
		m_bUpdateIsCommandAdded = false;	
		dispatchChangeListeners();
	}
	
	public String previous() {
		m_currentCommand--;
		boundCurrent();
		return getCurrentCommandText();
	}

	public String next() {
		m_currentCommand++;
		boundCurrent();
		return getCurrentCommandText();
	}
	
    private void boundCurrent() {
        // Repeated previous() at the oldest entry stays at -1 and keeps returning "".
        if (m_currentCommand >= m_commands.size()) {
            m_currentCommand=m_commands.size();
        } else if (m_currentCommand < 0) {
            m_currentCommand=-1;
        }
    }

	public String getCurrentCommandText() {
		IHistoricalCommand cmd=null;
		cmd=getCommandN(m_currentCommand);
		if (cmd==null) {return "";}
		return cmd.getText();
	}
	
	/**
	 * Searches backward, case-insensitively by prefix, and wraps around. Entries equal to the last
	 * match are skipped, so with [abc, abd, abc] and "ab" repeated calls alternate "abc" and
	 * "abd".
	 */
	public String getCommandMatch(String Phrase, boolean bNewMatch) {
		if (Phrase.length() == 0) {
			return "";
		}
		if (m_commands.size() == 0) {
			m_ndxLastCmdMatch = -1;
			return "";
		}
		if (bNewMatch == true){
			m_ndxLastCmdMatch = -1;
		}
		
		// With no prior match, or a match at index 0, the search starts from the newest entry.
		int ndxStartSearch = m_ndxLastCmdMatch - 1;
		if (ndxStartSearch < 0 || ndxStartSearch >= m_commands.size()) {
			ndxStartSearch = m_commands.size()-1;
		}
			
		int ndx = ndxStartSearch;
		String prevMatch;
		try {
			// A stale or -1 last-match index throws here, which means nothing is skipped.
			prevMatch = (bNewMatch==true) ? "" : m_commands.get(m_ndxLastCmdMatch).getText().toLowerCase();
		} catch ( Exception e ) {
			prevMatch = "";
		}
		String phraseToMatch = Phrase.toLowerCase();
		do {
			String cmd = m_commands.get(ndx).getText();
			String lower = cmd.toLowerCase();
			boolean bMatch =  lower.startsWith(phraseToMatch)&&!lower.equals(prevMatch);
			if(bMatch){
				m_ndxLastCmdMatch= ndx;
				return cmd;
			}
			ndx--;
			if (ndx < 0) {
				ndx = m_commands.size()-1;
			}
		} while ( ndx != ndxStartSearch );
		return "";
	}
		
	public IHistoricalCommand getCommandN(int n) {
		IHistoricalCommand cmd;
		// Indexes -1 and size, the cursor's ends, yield null here.
		try {
			cmd = m_commands.get(n);
		} catch (ArrayIndexOutOfBoundsException e) {
			cmd=null;
		} catch (IndexOutOfBoundsException e) {
			cmd=null;
		}
		return cmd;
	}
	/**
	 * Returns an array of all <code>IHistoricalCommand</code> objects in this command history.
	 * <p>
	 * Each command is an object which describes the type of command issued and also contains data specific to that particular command.
	 * </p>
	 * @return an array of all <code>IHistoricalCommand<code> objects in the command history.
	 * 
	 * @see IHistoricalCommand
	 */
	public IHistoricalCommand[] getCommands() {
		return m_commands.toArray(new IHistoricalCommand[0]);
	}
	/**
	 * Returns the number of <code>IHistoricalCommand</code> objects in this command history.
	 * 
	 * @return the number of <code>IHistoricalCommand</code> in the history
	 */
	public int getSize() {
		return m_commands.size();
	}
		
	/**
	 * Returns the most recent <code>IHistoricalCommand</code> in this history.
	 * 
	 * @return an <code>IHistoricalCommand</code> or <code>null</code> if there are no commands in the history.
	 * 
	 * @see ICommandHistoryListener
	 */
	public IHistoricalCommand getLastCommand() {
		if (m_commands.size() == 0) {
			return null;
		}
		return m_commands.get(m_commands.size()-1);
	}
	/**
	 * Adds a <code>ICommandHistoryListener</code> to this command history.
	 * 
	 * @param l a <code>ICommandHistoryListener</code> to be registered with the history
	 * 
	 * @see ICommandHistoryListener
	 */
	public void addCommandHistoryListener(ICommandHistoryListener l) {
		if (l != null && !m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}
	/**
	 * Removes a <code>ICommandHistoryListener</code> from this command history.
	 * 
	 * @param l the <code>ICommandHistoryListener</code> to unregister from the history
	 * 
	 * @see ICommandHistoryListener
	 */
	public void removeCommandHistoryListener(ICommandHistoryListener l) {
		if (l != null) {
			m_listeners.remove(l);
		}
	}
	/**
	 * Dispatches change listeners
	 */
	private void dispatchChangeListeners() {
		if (m_listeners != null && m_listeners.size()>0 ) {
			ICommandHistoryListener listener=null;
			for (int i=0;i<m_listeners.size();i++) {
				listener = m_listeners.get(i);
				listener.commandHistoryChanged();
			}
		}
	}	
	/**
	 * is last update appending the command history?
	 */	
	public boolean IsUpdateCommandAdded() {
		return m_bUpdateIsCommandAdded;
	}
	/**
	 * Removes all current entries
	 */	
	public synchronized void reset() {
		m_commands.clear();
		m_currentCommand = 0;
		m_bUpdateIsCommandAdded = false;
		dispatchChangeListeners();
	}	
}
