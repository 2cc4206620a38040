package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.toolpalette.internal.ui.ActionBar;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

/**
 * Stores a system-defined or a user-defined Action, which 
 * has an icon and a hidden action. 
 */
public class ActionSig implements Comparable<ActionSig> {
	/**
	 * Each constant maps to one string through getActionTypeAsString and getActionTypeFromString,
	 * so adding a constant needs a branch in both.
	 */
	public enum ActionType { PROCESSING, DIRECTGRAPHICS, OBJECTGRAPHICS, ITOOL };

	private static final String STRING_ITOOL            = "iTool"; //$NON-NLS-1$
	private static final String STRING_DIRECT_GRAPHICS  = "DirectGraphics"; //$NON-NLS-1$
	private static final String STRING_OBJECT_GRAPHICS  = "ObjectGraphics"; //$NON-NLS-1$
	private static final String STRING_PROCESSING       = "Processing"; //$NON-NLS-1$

	public Composite m_plotBar = null;
	public ActionType m_actionType = null;
	/**
	 * Any value other than 0 or 1 makes both isUserDefined and isSystemDefined return false.
	 */
	public int m_sigSystemOrUser = 0; // 0 means system, 1 means user-defined
	public String m_procName = null;
	public String m_overplotCmd = null; 
	public ArrayList<String> m_argNames = null; // user-defined params
	public String m_staticArgs = null;
	public String m_desc = null;
	public String m_title = null;
	protected ActionSig m_backupSig = null;  // saves previous values if user cancels edit(s)
	private ActionBar m_actionBar;

	/**
	 * Create a default, unpopulated ActionSig
	 * @param systemOrUser
	 */
	public ActionSig(int systemOrUser) {
		m_sigSystemOrUser = systemOrUser;
	}
	
	public ActionSig(ActionType actionType, int systemOrUser, 
					 String actionProcName, String overPlotCmd, 
					 ArrayList<String> argNames, String staticArgs, 
					 String desc, String title) {
		m_actionType = actionType;
		m_sigSystemOrUser = systemOrUser;
		// actionProcName must be non-null; it is stored upper-cased.
		m_procName = actionProcName.toUpperCase();
		m_overplotCmd = overPlotCmd;
		m_argNames = argNames;
		m_staticArgs = staticArgs;
		m_desc = desc;
		m_title = title;
		
		// Only the static args, description and title have repeated whitespace collapsed; argNames
		// and the overplot command are kept as given.
		if (m_staticArgs != null) {
			m_staticArgs = ToolCatalogParser.removeDuplicateWhitespace(m_staticArgs);
		}

		if (m_desc != null) {
			m_desc = ToolCatalogParser.removeDuplicateWhitespace(m_desc);
		}
		
		if (m_title != null) {
			m_title = ToolCatalogParser.removeDuplicateWhitespace(m_title);
		}
	}
	
	/**
	 * Is this a user-defined action?
	 */
	public boolean isUserDefined() {
		if (m_sigSystemOrUser == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is this a system-defined action?
	 */
	public boolean isSystemDefined() {
		if (m_sigSystemOrUser == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Make a backup of the current information only if the
	 * backup value is currently null (so no backups are
	 * currently being held on to).  Next, populate this ActionSig
	 * with the passed in sig values.
	 * 
	 * @param sig
	 */
	public void applyEdits(ActionSig sig) {
		// The backup is taken only on the first edit of a session, so repeated applyEdits calls
		// before cancelEdits still revert to the values from before the first edit.
		if (m_backupSig == null) { // nothing is currently being stored
			m_backupSig = new ActionSig(m_sigSystemOrUser);			
			m_backupSig.m_procName   = this.m_procName;
			m_backupSig.m_overplotCmd = this.m_overplotCmd;
			m_backupSig.m_actionType = this.m_actionType;
			// This is the same list object, not a copy, so changes made to the list's contents are
			// seen through the backup as well.
			m_backupSig.m_argNames   = this.m_argNames;
			m_backupSig.m_staticArgs = this.m_staticArgs;
			m_backupSig.m_desc       = this.m_desc;
			m_backupSig.m_title      = this.m_title;
		}
		
		// sig must be non-null; the system/user flag and the action bar are left unchanged.
		m_procName    = sig.m_procName;
		m_overplotCmd = sig.m_overplotCmd;
		m_actionType  = sig.m_actionType;
		m_argNames    = sig.m_argNames;
		m_staticArgs  = sig.m_staticArgs;
		m_desc        = sig.m_desc;
		m_title       = sig.m_title;
	}
	
	/**
	 * Remove the current values of this ActionSig by
	 * reverting back to what was stored in m_backupSig,
	 * if and only if m_backupSig is non-null.
	 * 
	 * basically, if the user canceled this editing session,
	 * then we revert back to the original values
	 */
	public void cancelEdits(boolean bRevertBack) {
		// With no backup there is no session to end. With bRevertBack false the edits are kept and
		// the backup is simply dropped.
		if (m_backupSig == null) {
			return;
		} else if (bRevertBack == true) {
			m_procName    = m_backupSig.m_procName;
			m_overplotCmd = m_backupSig.m_overplotCmd;
			m_actionType  = m_backupSig.m_actionType;
			m_argNames    = m_backupSig.m_argNames;
			m_staticArgs  = m_backupSig.m_staticArgs;
			m_desc        = m_backupSig.m_desc;
			m_title       = m_backupSig.m_title;
		}

		// Clearing the backup ends the session, so the next applyEdits takes a fresh backup.
		m_backupSig = null;
	}
	
	/**
	 * Returns the IDL user-defined params as a comma-delimited
	 * String.  If trimmed it has a length of zero, null will
	 * be returned.
	 * 
	 * @return
	 */
	public String getCommaDelimitedArgNames() {
		StringBuffer b = new StringBuffer();

		// m_argNames must be non-null. For example, [" x ", "y"] gives "x, y", and an empty list
		// gives null.
		int nSize = m_argNames.size();
		for (int i = 0; i < nSize; ++i) {
			String argName = m_argNames.get(i);
			b.append(argName.trim());
			
			if ((i + 1) < nSize) {
				b.append(", "); //$NON-NLS-1$
			}
		}

		String argNames = b.toString().trim();
		if (argNames.length() == 0) {
			argNames = null;
		}
		
		return argNames;
	}
	
	public void setActionBar(ActionBar actionBar) {
		m_actionBar = actionBar;
	}
	
	
	public void setOverplotCommand(String overplotCmd) {
		m_overplotCmd = overplotCmd;
	}
	
	
	public boolean hasOverplotCommand() {
		// A blank command is turned into null here, so this check also changes the stored value.
		if ((m_overplotCmd != null) && (m_overplotCmd.trim().length() == 0)) {
			m_overplotCmd = null;
		}
		if (m_overplotCmd != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public ActionBar getActionBar() {
		return m_actionBar;
	}
	
	public static ActionType getActionTypeFromString(String actionType) {
		// Matching ignores case; any string that matches none of these, "iTool" included, gives
		// ITOOL. A null argument throws.
		if (actionType.equalsIgnoreCase(STRING_PROCESSING)) {
			return ActionType.PROCESSING;
		} else if (actionType.equalsIgnoreCase(STRING_OBJECT_GRAPHICS)) {
			return ActionType.OBJECTGRAPHICS;
		} else if (actionType.equalsIgnoreCase(STRING_DIRECT_GRAPHICS)) {
			return ActionType.DIRECTGRAPHICS;
		} else {
			return ActionType.ITOOL;
		}
	}
	
	/**
	 * A null type falls through to "iTool".
	 */
	protected static String getActionTypeAsString(ActionType type) {
		if (type == ActionType.PROCESSING) {
			return STRING_PROCESSING;
		} else if (type == ActionType.OBJECTGRAPHICS) {
			return STRING_OBJECT_GRAPHICS;
		} else if (type == ActionType.DIRECTGRAPHICS) {
			return STRING_DIRECT_GRAPHICS;
		} else {
			return STRING_ITOOL;
		}
	}
	
	public String getActionTypeAsString() {
		return getActionTypeAsString(m_actionType);
	}
	
	public static String[] getAllActionTypesAsString() {
		// The order follows the enum declaration: Processing, DirectGraphics, ObjectGraphics,
		// iTool.
		ActionType[] types = ActionType.values();
		String[] strValues = new String[types.length];
		
		int i = 0;
		for (ActionType type : types) {
			strValues[i++] = getActionTypeAsString(type);
		}
		
		return strValues;
	}
	
	
	/* Orders by title, then procedure name, number of arguments
	 * and static arguments.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ActionSig o) {		
		// Title, procName, argNames and staticArgs must be non-null on both sides. Arguments are
		// compared by count only, not by name.
		int compare =  m_title.compareTo(o.m_title);
		if (compare != 0) {
			return compare;
		}
		
		compare = m_procName.compareTo(o.m_procName);
		if (compare != 0) {
			return compare;
		}
		
		if (m_argNames.size() < o.m_argNames.size()) {
			return -1;
		} else if (m_argNames.size() > o.m_argNames.size()) {
			return 1;
		}	
		
		compare = m_staticArgs.compareTo(o.m_staticArgs);
		if (compare != 0) {
			return compare;
		}		
		
		return 0;		
	}
}
