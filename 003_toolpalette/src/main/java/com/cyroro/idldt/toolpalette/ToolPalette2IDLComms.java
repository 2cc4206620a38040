package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.Vector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class is used for obtaining data and executing instructions 
 * directly in IDL.
 *
 */
public class ToolPalette2IDLComms 
{
	/**
	 * Both fields are set by waitForIDLToBecomeActive. Until then, the execute helpers below
	 * return without doing anything.
	 */
	protected static IDLCommandHelper m_cmdHelper = null;
	protected static IIPSProxy m_idlProcess = null;


	static public String getAppUserDirectory()
	{
		// wait for IDL to become active
		waitForIDLToBecomeActive();
		
		String tempIDLVar1 = "_idl_hidden_wbv_appUserDir1";
		String tempIDLVar2 = "_idl_hidden_wbv_appUserDir2";
		
		// "&" joins two IDL statements on one line; the second keeps only element [0] of the query
		// result.
		String command = tempIDLVar1 
				+ " = APP_USER_DIR_QUERY('itt', 'pref', /RESTRICT_IDL_RELEASE, /RESTRICT_FAMILY) & "
				+ tempIDLVar2 + " = " + tempIDLVar1 + "[0]";
		m_cmdHelper.silentExecuteStringAndWait(command);
		String value = getIdlVariableValueAsString(tempIDLVar2);
		// delvar does nothing while debugging, so these scratch variables then stay in the IDL
		// session.
		delvar(tempIDLVar1);
		delvar(tempIDLVar2);
		return value;
	}
	
	static public Vector<String> getIOpenFileExtensions()
	{
		Vector<String> extensions = new Vector<String>();
		
		// get extensions from IDL
		// return one string that contains the extensions
		// and break it apart on Eclipse side
		// this will require less communication with IDL
		extensions = new Vector<String>();
		
		String valueReturnedFromIDL = null;
		try {
			String tempIDLVar = "_idl_hidden_wbv_iopen_suffixes";
			// Rows 1 and 2 of igetreaders hold a filter name and a suffix for each reader,
			// flattened and joined by '@'. For example, "Images@.png@Text@.txt" gives two pairs.
			String command = tempIDLVar + "=strjoin(((igetreaders())[1:2,*])[*],'@')";	
			m_cmdHelper.silentExecuteStringAndWait(command);
			valueReturnedFromIDL = getIdlVariableValueAsString(tempIDLVar);
			delvar(tempIDLVar);
			// An odd token count throws on tokens[i+1]; that is logged below, and the pairs added
			// so far are still returned.
			String [] tokens = valueReturnedFromIDL.split("@");
			for (int i=0; i<tokens.length; i+=2)
			{
				String filterName = tokens[i].trim(); 
				String suffix = tokens[i+1].trim();
				
				// add it to our list
				if (suffix.equalsIgnoreCase(".isv") == false && 
					suffix.equalsIgnoreCase(".sav") == false && 
					extensions.contains(suffix) == false)
				{
					extensions.add(filterName);
					extensions.add(suffix);
				}
			}		
			return extensions;
		} catch (Exception e)
		{
			// general error to warn the user
			String message = "Error processing IOPEN file extensions " +
			  "returned from IDL.\n";
			
			// if IDL did return data, then display what it returned
			if (valueReturnedFromIDL != null)
			{
				message += "Data returned from igetReaders(): \n\n";
				message += valueReturnedFromIDL;
			} else
			{
				message += "IDL returned no data from the command:  igetReaders()";
			}
			
			IStatus status = new Status(IStatus.ERROR, "com.cyroro.idldt.toolpalette", IStatus.OK, message, null);
			ToolPalettePlugin.getDefault().getLog().log(status);
		}
		return extensions;
	}
	
	/** 
	 * Pause until IDL sends variableName's string value back to Eclipse. 
	 * If IDL returns no string value, blank is returned.
	 * IDL should show no side-effects of running this command.
	 * @param idlVariableName
	 * @return String
	 */
	public static String getIdlVariableValueAsString(String idlVariableName) 
	{
		return m_cmdHelper.getIdlVariableValueAsString(idlVariableName);
	}	

	/**
	 * Waits until there is an active IDL process, so that IDL
	 * can be queried for directory and other data.
	 * 
	 * If interrupted, stops waiting.
	 */
	static public void waitForIDLToBecomeActive() 
	{
		// Polls every 2 s. Thread.interrupted() clears the interrupt flag, and on interrupt the
		// loop ends with the process possibly still null.
		while (Thread.interrupted() == false && m_idlProcess == null) {
			try {
				Thread.sleep(2000);		
				// NoClassDefFoundError is expected while the system is still coming up, so waiting
				// continues; any other exception stops waiting, and the helper is still built.
				m_idlProcess = IPS.proxy().isInitialized() ? IPS.proxy() : null;
			} catch (NoClassDefFoundError e) {
				// keep waiting while the system comes up
			} catch (Exception e) {
				break;
			}
		}

		// A new helper is built on each call, which also resets IDLCommandHelper's static process.
		m_cmdHelper = new IDLCommandHelper(m_idlProcess);
	}
	
	/**
	 * Queues the command without waiting for IDL to finish running it.
	 * Does NOT print any output from the command.  If you need more than
	 * just to run the command, then use the JDMLib directly.
	 * @param command
	 */
	static public void silentExecuteString(String command) 
	{
        if (m_idlProcess == null) {
        	return;
        }
        IPS.commands().queueSilentExecuteString(command);
	}
	
	/**
	 * Does NOT return until IDL finishes running the command. Does NOT print output
	 * from the IDL command. If the JDMLib framework should be needed instead,
	 * then it can be used directly.
	 * 
	 * @param command
	 */
	static public void silentExecuteStringAndWait(String command) 
	{
        if (m_idlProcess == null) {
        	return;
        }
        
        m_cmdHelper.silentExecuteStringAndWait(command);
	}	
	
	static public void executeString(String command) 
	{
        if (m_idlProcess == null) {
        	return;
        }
        IPS.commands().queueExecuteString(command);
	}	
	
	static public void callIOpen(IPath file) {		
			
			String idlRoutineToCall = "iOpen";
			// single quotes are doubled so the path stays one IDL string literal
			String iOpenCommand = idlRoutineToCall + ", '" + file.toOSString().replace("'", "''") + "'" + ", /WBOPEN";
			
			boolean bVizOnOpen = true; // set default to true in case there is trouble getting the preference store
			IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
			if (store != null) {
				// A missing key reads as false from an IPreferenceStore, so the default of true
				// applies only when there is no store.
				bVizOnOpen = store.getBoolean("IDLDT_AUTOVIS_IMAGES_ON_OPEN");
			}

			if (bVizOnOpen == true) {
				iOpenCommand += ", /VISUALIZE";
			}

			executeString(iOpenCommand);
	}
	
	static protected String createIDLVariableNameForFile(IPath file)
	{
		String name = file.lastSegment();
		// The regex matches literal dots, so "data.file.png" becomes "data_file_png".
		name = name.replaceAll("\\.", "_");
		return name;
	}
	
	/**
	 * Delete the passed in name from IDL. Waits for IDL, so a later query that sets the same
	 * scratch variable is not undone by this deletion.
	 * @param variableName
	 */
	public static void delvar(String variableName){
		// Deletion is skipped entirely while IDL is debugging.
		if (IPS.proxy().isDebugging() == false){
			String command = "delvar, " + variableName;
			silentExecuteStringAndWait(command);
		} 
	}
	
}
