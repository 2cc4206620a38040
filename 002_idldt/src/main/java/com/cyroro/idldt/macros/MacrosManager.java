/*
 * Loads macro definitions from a file into MacroAction instances kept in one static list, writes
 * MacroItem definitions back in the same sectioned format, and rebuilds the Macros menu and the
 * macro toolbars from that list. init records the file path and reads the actions; addAll then
 * puts them into the menu and toolbar, and setMacros clears both and rebuilds them from new items.
 * The show/hide toolbar action is created only by the private constructor, so get() must run once
 * before addAll or toolbarToggled can use it.
 */
package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.UIPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IWorkbenchWindow;

public class MacrosManager
{
	public static final String FILE_SEP = System.getProperty("file.separator"); //$NON-NLS-1$
	/**
	 * Separator that readMacros appends after each command line and that writeMacros puts after
	 * every line it writes.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator"); //$NON-NLS-1$
	public static final String MACROS_INI = "macros.ini"; //$NON-NLS-1$
	
	/**
	 * Written after the File, User and Date lines; every line starts with ';', so readMacros skips
	 * them as comments.
	 */
	private final static String[] FILE_HEADER = {
		";",  //$NON-NLS-1$
		"; This is your IDL macros.ini file. IDL created it for", //$NON-NLS-1$
		"; you on the date shown above. It contains the definitions of", //$NON-NLS-1$
		"; your IDL macros. The IDL Workbench reads it every time it starts", //$NON-NLS-1$
		"; so they persist between IDL sessions.", //$NON-NLS-1$
		";",  //$NON-NLS-1$
		"; It is best to avoid editing this file by hand. Instead,", //$NON-NLS-1$
		"; use the Macros->Edit menu item from within the IDL Workbench", //$NON-NLS-1$
		"; to open the macro editor dialog." //$NON-NLS-1$
	};
	
	/**
	 * Lines between these tags are the command text, kept verbatim rather than parsed as sections
	 * or keys; the open tag only counts once a section has started.
	 */
	private final static String OPEN_CMD_TAG = "[IDLCommand]";  //$NON-NLS-1$
	private final static String CLOSE_CMD_TAG = "[/IDLCommand]";  //$NON-NLS-1$
	
	/** Image used in case images can not be found */
	private static ImageDescriptor MISSING_IMAGE = ImageDescriptor.getMissingImageDescriptor();
	
	/**
	 * 16x16 fallback that rescaleImage returns when an icon file cannot be loaded.
	 */
	static ImageData MISSING_IMAGE_DATA = MISSING_IMAGE.getImageData().scaledTo(16, 16);
	
	/**
	 * Replaced by init, cleared and refilled by setMacros; getMacroActions hands out this same
	 * list.
	 */
	private static ArrayList<MacroAction> _macroActions = new ArrayList<MacroAction>(); 
	private static ShowHideToolBarAction _showHideToolBarAction = null;
	public static String SHOW_HIDE_ACTION_ID = "com.cyroro.idldt.showHideMacroToolBarAction"; //$NON-NLS-1$
	static ImageDescriptor _gears = UIPlugin.getImageDescriptor("icons/procedure.gif");  //$NON-NLS-1$
	
	/**
	 * The show/hide action lives in a static field but is only set here, so static callers depend
	 * on get() having been called.
	 */
	private MacrosManager() {
		// prevent creation from outside
		_showHideToolBarAction = new ShowHideToolBarAction();
		_showHideToolBarAction.setId(SHOW_HIDE_ACTION_ID);
	}
	private static MacrosManager _instance;
	
	/**
	 * Checked once without the lock for the common case and again inside it, so two threads racing
	 * past the first check do not both construct.
	 */
	public static MacrosManager get() {
		if (_instance == null) {
			synchronized (MacrosManager.class) {
				if (_instance == null)
					_instance = new MacrosManager();
			}
		}
		return _instance;
	}

	/** path to the ini file containing the macro definitions */
	private static String PATH_TO_INI_FILE;
	
	/** 
	 * return the fully qualified path to the file that contains the saved definitions
	 * of all the macros
	 */
	static String getIniFilePath() {
		return PATH_TO_INI_FILE;
	}

	//----------------------------------------------------------------------------
	
	/**
	 * Converts an accelerator string in the form of "0x155" into 
	 * "Ctrl+U" or <em>like</em> using '+' to separate the modifier keys. 
	 * 
	 */
	private static String convertAccel(String accelIn)
	{
		if ((accelIn == null) || (accelIn.length() == 0))
			return ""; //$NON-NLS-1$
		
		String accelOut = accelIn;
		// Only "0x" strings are decoded; other text such as "Ctrl+U" is returned unchanged.
		// Example: "0x155" gives low byte 0x55, 'U', and bit 0x100 set, so "Ctrl+U". Prefixes are
		// added innermost first, giving the order Ctrl+Alt+Shift+key.
		if ((accelIn.charAt(0) == '0') && (accelIn.charAt(1) == 'x')) {
			int code = Integer.decode(accelIn).intValue();
			char ascii = (char)(code & 0xFF);
		
			// A low byte of space or below leaves the input string as is.
			if (ascii > ' ') {
				accelOut = "" + ascii; //$NON-NLS-1$
				accelOut = accelOut.toUpperCase();
				if ((code & 0x400) != 0)
					accelOut = "Shift+" + accelOut;  //$NON-NLS-1$
				if ((code & 0x200) != 0)
					accelOut = "Alt+" + accelOut;  //$NON-NLS-1$
				if ((code & 0x100) != 0)
					accelOut = "Ctrl+" + accelOut;  //$NON-NLS-1$				
			}
		}
		return accelOut;
	}
	
	/**
	 * Reads all the macro definitions from the given file.
	 * @param file       fully qualified path to macros.ini file
	 * @return a collection with instances of MacroAction
	 */
	public static ArrayList<MacroAction> readMacros(String file)
	{
		// An empty list comes back for a null or empty path or a file that cannot be opened.
		ArrayList<MacroAction> macros = new ArrayList<MacroAction>(10);
		
		MacroItem macro = null;
		String line = ""; //$NON-NLS-1$
		
		if ((file == null) || (file.length() == 0))
			return macros;
		
		FileInputStream fis;
		try {
		    fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return macros;
		}
		
	    InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return macros;
		}
	    LineNumberReader lnr = new LineNumberReader(isr);
	    try {
	    	// A line starting with '[' finishes the pending macro and starts a new one named by
	    	// the text up to the first ']'; "[]" leaves no current macro, so key lines are ignored
	    	// until the next valid section.
	    	lines: while ( (line = lnr.readLine()) != null) {
	    		line = line.trim();
	    		// Checked before the '[' test because the open tag itself starts with '['. Command
	    		// lines are kept untrimmed until the close tag, matched exactly, or end of file.
	    		if (macro != null && line.equals(OPEN_CMD_TAG)) {
	    			StringBuilder cmd = new StringBuilder();
	    			line = lnr.readLine();
	    			while (line != null && line.equals(CLOSE_CMD_TAG) == false) {
	    				cmd.append(line + LINE_SEP);
	    				line = lnr.readLine();
	    			}
	    			macro.setCommand(cmd.toString());
	    			continue lines;
	    		}
	    		
	    		int length = line.length();
	    		if (length == 0)
	    			continue;
	    		
	    		char cFirst = line.charAt(0);
	    		if (cFirst == ';')
	    			continue;
	    		
	    		if (cFirst == '[') {
	    			if (macro != null) {
	    				macros.add(createAction(macro));
	    				macro = null;
	    			}
	    			int endName = line.indexOf(']');
	    			if (endName > 1) {
	    				macro = new MacroItem(line.substring(1, endName));
	    			}
	    		} else if (macro != null) {
	    			String value;
	    			// The '=' must be neither first nor last, so a key with an empty value is
	    			// skipped and the item keeps its previous value.
	    			int tagValueSplit = line.indexOf('=');
	    			if (tagValueSplit <= 0 || tagValueSplit >= length-1)
	    				continue;
	    			
	    			value = line.substring(tagValueSplit+1);
	    			// Only the key's first letter is used: "MenuItem=Plot" sets the label to
	    			// "Plot". 'B' also turns the toolbar flag on, but a later "InToolbar=false"
	    			// overrides it; writeMacros writes ButtonFile before InToolbar so the saved
	    			// flag wins. Boolean.valueOf yields false for anything but "true", ignoring
	    			// case.
	    			switch(cFirst) {
	    				case 'A' :  macro.setAccelerator(convertAccel(value));	break;
	    				case 'B' :  macro.setIcon(value);  macro.setInToolbar(true);	 break;
	    				case 'I' :	macro.setInToolbar(Boolean.valueOf(value));	break;
	    				case 'M' :	macro.setLabel(value);	        			break;
	    				case 'T' :	macro.setTooltip(value);	        		break;
	    				case 'S' :  macro.setDescription(value);                break;
	    			}
	    		}
	    	}
	    } catch (IOException ex) {
	    	System.out.println("IOException reading macros.ini file: " + file); //$NON-NLS-1$
	    	System.out.println("at line: " + lnr.getLineNumber());    //$NON-NLS-1$
	    	ex.printStackTrace();
	    } finally {
	        try {
	        	fis.close();
	        	lnr.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
			}
	    }
	    // The last section has no following '[' to close it, so it is added here.
	    if (macro != null) {
	    	macros.add(createAction(macro));
	    }
	    return macros;		
	}

	/**
	 * Replaces the current contents of the macros.ini file.
	 *
	 * @param file   fully qualified path to macros.ini file
	 * @param macros the new collection of macros
	 */
	public static void writeMacros(String file, ArrayList<MacroItem> macros)
	{
		OutputStreamWriter wout = null;
		
		// Nothing is written for a null or empty path.
		if ((file == null) || (file.length() == 0))
			return;
		
		// may have to create the folder in case it is missing
		IPath macroIniPath = new Path(file);
		// Only the immediate parent folder is created, with mkdir rather than mkdirs, and its
		// result is not checked.
		IPath macroFolder = macroIniPath.removeLastSegments(1);
		File f = macroFolder.toFile();
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
		}
		
		try {
			OutputStream fout = new FileOutputStream(file);
		    OutputStream bout = new BufferedOutputStream(fout);
		    wout = new OutputStreamWriter(bout, "UTF8");

		    wout.write("; File:    "); //$NON-NLS-1$
		    wout.write(file);
		    wout.write(LINE_SEP);

		    wout.write("; User:    "); //$NON-NLS-1$
		    wout.write(System.getProperty("user.name", "<username>")); //$NON-NLS-1$ //$NON-NLS-2$
		    wout.write('@');

		    String hostName = "<hostname>"; //$NON-NLS-1$
		    try {
		    	InetAddress localMachine = InetAddress.getLocalHost();
		    	hostName = localMachine.getHostName();
		    } catch (UnknownHostException e) {
		    	// keep the placeholder name
		    }
		    wout.write(hostName);
		    wout.write(LINE_SEP);

		    wout.write("; Date:    "); //$NON-NLS-1$
		    wout.write(DateFormat.getDateTimeInstance().format(new Date()));
		    wout.write(LINE_SEP);

		    for (String headerLine : FILE_HEADER) {
				wout.write(headerLine);
				wout.write(LINE_SEP);
			}

		    // Each macro becomes one section in the order readMacros expects. The command is
		    // trimmed because readMacros adds a separator after every line, so blank lines do not
		    // pile up over save and load cycles.
		    for (MacroItem macro : macros) {
				wout.write(LINE_SEP);
				wout.write('[');
				wout.write(macro.getName());
				wout.write(']');
				wout.write(LINE_SEP);
				
				wout.write("MenuItem="); //$NON-NLS-1$
				wout.write(macro.getLabel());
				wout.write(LINE_SEP);
				
				wout.write("ButtonFile="); //$NON-NLS-1$
				wout.write(macro.getIcon());
				wout.write(LINE_SEP);
				
				wout.write("InToolbar="); //$NON-NLS-1$
				wout.write(String.valueOf(macro.isInToolbar()));
				wout.write(LINE_SEP);
				
				wout.write("ToolTip="); //$NON-NLS-1$
				wout.write(macro.getTooltip());
				wout.write(LINE_SEP);
				
				wout.write("StatusLine="); //$NON-NLS-1$
				wout.write(macro.getDescription());
				wout.write(LINE_SEP);
				
				wout.write(OPEN_CMD_TAG);
				wout.write(LINE_SEP);
				wout.write(macro.getCommand().trim());
				wout.write(LINE_SEP);
				wout.write(CLOSE_CMD_TAG);
				wout.write(LINE_SEP);
				
				wout.write("Accelerator="); //$NON-NLS-1$
				// After a read the accelerator is already in "Ctrl+U" form, which convertAccel
				// passes through unchanged on the next read.
				wout.write(macro.getAccelerator());
				wout.write(LINE_SEP);
		    }
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flushing in finally pushes out whatever was buffered even when a write failed
			// midway.
			if (wout != null) {
			    try {
			    	wout.flush();
			    	wout.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @return the root Macro menu manager, or null if it can not be found
	 **/
	static IMenuManager getMacroMenu() {
		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if (ww instanceof WorkbenchWindow) {
			MenuManager mm = ((WorkbenchWindow) ww).getMenuManager();
			if (mm != null) {
				// A menu contributed through an action set is wrapped in a SubContributionItem, so
				// the inner item is unwrapped first.
				IContributionItem macroActionSet = mm.find("com.cyroro.idldt.ui.menu.macros"); //$NON-NLS-1$
				if (macroActionSet instanceof SubContributionItem) {
					IContributionItem macroMenu = ((SubContributionItem) macroActionSet).getInnerItem();
					if (macroMenu instanceof MenuManager) {
						return (IMenuManager) macroMenu;
					}
				}
				// A menu contributed through the workbench model is added without a wrapper.
				if (macroActionSet instanceof MenuManager) {
					return (IMenuManager) macroActionSet;
				}
			}
		}
		return null;
	}
	
	private static void clearAll() {

		_macroActions.clear();
		
		// remove all the macros from the menu
		IMenuManager macroMenu = getMacroMenu();
		if (macroMenu != null) {
			// This is a copy taken before removing, so removals do not shift the loop. Separators
			// and group markers are kept because appendToGroup needs the "additions" and "editGroup" markers.
			IContributionItem[] menuItems = macroMenu.getItems();
			
			IContributionItem iSep;
			iSep = macroMenu.find("editGroup"); //$NON-NLS-1$
			if (iSep != null) {
				// Removes the macro actions that sit before the "editGroup" marker while keeping
				// separators and group markers. The loop has no bounds check, so it relies on the
				// marker being among the top-level items of the menu.
				for (int i = 0; (menuItems[i] != iSep); i++) {
					if (menuItems[i].isSeparator() || menuItems[i].isGroupMarker())
						continue;
					macroMenu.remove(menuItems[i]);
				}
				// The show/hide action was appended to "editGroup", after the marker, so the loop
				// above does not reach it.
				macroMenu.remove(SHOW_HIDE_ACTION_ID);
			}
		}
		
		MacrosToolBarManager.get().clearToolBars();
	}
	
	public static MacroAction createAction(final MacroItem macro) {

		MacroAction action = new MacroAction(macro);
		// Replaces the tooltip that MacroAction sets from the command text with the item's own
		// tooltip.
		action.setToolTipText(macro.getTooltip());
		if ((macro.getAccelerator() != null) && (macro.getAccelerator().length() > 0)) {
			// The stored accelerator text, for example "Ctrl+U", is turned into an SWT key code
			// here.
			int keyCode = LegacyActionTools.convertAccelerator(macro.getAccelerator());
			action.setAccelerator(keyCode);
		}
		
		String iconFile = macro.getIconFile();
		if (iconFile != null) {
			action.setImageDescriptor(rescaleImage(iconFile));
		}
		else
		{
			action.setImageDescriptor(_gears);
		}
		return action;
	}
	
	public static ImageDescriptor rescaleImage(String iconFile) {
	
		// Null signals no icon at all, which differs from the missing-image fallback for a file
		// that fails to load.
		if (iconFile == null || iconFile.isEmpty())
			return null;
		
		ImageDescriptor desc = ImageDescriptor.createFromFile(null, iconFile);
		
		ImageData data = null;
		// Any failure while loading, including errors, is treated like missing data.
		try {
				data = desc.getImageData();
		} catch (Throwable e) {
			// just catch it and fall through
		}
		
		if (data == null) {
			return ImageDescriptor.createFromImageData(MISSING_IMAGE_DATA);
		}
		
		ImageData scaled = null;
		float ratio;
		// The longer side is cut to 16 and the other keeps the ratio: 32x16 becomes 16x8, and
		// 10x40 becomes 4x16. A square above 16 becomes 16x16, and images no larger than 16 on
		// either side are kept as they are.
		if (data.width > data.height && data.width > 16) {
			ratio = (float)data.height/(float)data.width;
			scaled = data.scaledTo(16, (int)(ratio*16f));
		}
		else if (data.height > data.width && data.height > 16) {
			ratio = (float)data.width/(float)data.height;
			scaled = data.scaledTo((int)(ratio*16f), 16);
		}
		else {
			if (data.width > 16) {
				scaled = data.scaledTo(16,16);
			}
			else {
				scaled = data;
			}
		}
						
		return ImageDescriptor.createFromImageData(scaled);
	}
	
	public static ArrayList<MacroAction> getMacroActions() {
		return _macroActions;
	}
	
	/**
	 * Clearing first removes the old menu items and toolbar contents before the new actions are
	 * built and added.
	 */
	public void setMacros(ArrayList<MacroItem> macros) {
		clearAll();
		if (macros != null) {
			for (MacroItem macro : macros) {
				_macroActions.add(createAction(macro));				
			}
		}
		addAll();
	}

	
	public void addAll() {
		// getMacroMenu is called again for each use and is assumed to find the menu; each action
		// goes into the "additions" group.
		for (MacroAction action : _macroActions)
			getMacroMenu().appendToGroup("additions", action); //$NON-NLS-1$
		
		// The show/hide entry only appears when there is at least one macro to show.
		if (_macroActions.size() > 0) {
			getMacroMenu().appendToGroup("editGroup", _showHideToolBarAction); //$NON-NLS-1$
		}
		
		getMacroMenu().updateAll(true);
		MacrosToolBarManager.get().refresh(_macroActions);
		// Refreshes the show/hide label after the toolbar has been rebuilt.
		toolbarToggled();
	}

	public static void toolbarToggled() {
		_showHideToolBarAction.setText();
	}
	
	public void init(String pathToIniFile) {
		// Only loads the actions; the menu and toolbar stay unchanged until addAll runs.
		PATH_TO_INI_FILE = pathToIniFile;
		_macroActions = readMacros(pathToIniFile);
	}
}
