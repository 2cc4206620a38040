package com.cyroro.idldt.core;

import com.cyroro.jdml.ips.IDLVariable;

import java.util.HashMap;

/**
 * Base for handlers bound to a single notification name; callers test isInterestedInEvent before
 * calling handleIDLNotification. Names are matched case-insensitively, so two notification
 * constants must never differ only in letter case.
 */
public abstract class IDLNotifyListener 
{
	// -- member constants --//////////////////////////////////////////////////
	
	/** A notification that an IDL property has been changed */
	public static final String IDL_PROPERTY_CHANGED = "IDLPropertyChanged";
	/** A notification to update the iTool thumbnail */
	public static final String IDL_ITOOL_THUMBNAIL_CHANGED = "IDLitThumbnail";
	/** A notification that the iTool was closed */
	public static final String IDL_ITOOL_CLOSED = "IDLitShutdown";
	/** A notification that the iTool is dirty and needs to be saved */
	public static final String IDL_ITOOL_DIRTY = "ItoolDirty";
	/** A notification that the IDL Workbench method was called to give focus */
	public static final String IDL_WORKBENCH_FOCUS = "IDLWorkbenchFocus";
	/** A notification that the IDL console should be reset */
	public static final String IDL_RESET = "IDLReset";
	/** A notification that the IDL Workbench method was called to open a file */
	public static final String IDL_OPEN_FILE = "IDLOpenFile";
	/** A notification that the IDL Workbench method was called to activate the IDL Console */
	public static final String IDL_ACTIVATE_CONSOLE = "IDLActivateConsole";
	/** A notification that IDL thinks a particular iTool should be the 'current' */
	public static final String IDL_ISETCURRENT = "IDLitSetCurrent";
	/** A notification that the IDL Workbench was called to execute IDL commands */
	public static final String IDL_EXECUTE = "IDLExecute";
	/** A notification that IDL wants EDT to create a canvas */
	public static final String WB_CREATE_CANVAS="wb_create_canvas";
	/** A notification that IDL wants EDT to attach the iTool ui adapter to an actual show in the workbench */
	public static final String ATTACH_UIADAPTOR_TO_CANVAS = "attachUIAdaptorToCanvas";
	/** A notification from the iTool for various requests */
	public static final String ITOOL_NOTIFICATION = "iToolNotification";
	/** A notification to set the current cursor */
	public static final String GRWINDOW_SET_CURRENT_CURSOR = "GrWindowSetCurrentCursor";
	/** A notification to define a cursor */
	public static final String GRWINDOW_DEFINE_CURSOR = "GrWindowDefineCursor";
	
	
	// -- member properties --/////////////////////////////////////////////////
	
	/** the name of the IDL notification to listen for */
	protected String m_idlNotificationName;
	/** a holder for data from the calling method */
	protected HashMap<String, Object> m_listenerData = new HashMap<String, Object>();
	
    // -- member methods --////////////////////////////////////////////////////
	
	/**
	 * Constructor for the IDLNotifyListener.  
	 * 
	 * @param idlNotificationName The name of the IDL notification for which this
	 * 							  listener is listening.
	 */
	public IDLNotifyListener(String idlNotificationName) 
	{
		// Must be non-null, because isInterestedInEvent calls a method on it.
		m_idlNotificationName = idlNotificationName;
	}
	
	/**
	 * Is this listener interested in the passed event name?  
	 * 
	 * @param eventName The name of the event
	 * @return boolean Yes or no
	 */
	public boolean isInterestedInEvent(final String eventName)
	{
		// Case-insensitive, so "idlreset" matches IDL_RESET; a null eventName returns false.
		return m_idlNotificationName.equalsIgnoreCase(eventName);
	}
	
	/**
	 * If the listener needs data from the calling method, then the method can
	 * use this to pass that data.
	 * 
	 * @param key The name of the value to place in the map
	 * @param data The data object to place in the map
	 */
	public void setData(final String key, final Object data)
	{
		// A repeated key replaces the earlier value; the map is per listener and has no
		// synchronization.
		m_listenerData.put(key, data);   
	}
	
	/** The listeners handler method.  This is where the listener code goes as well. */
	public abstract long handleIDLNotification(IDLVariable fieldNameVar, IDLVariable dataVar);

}
