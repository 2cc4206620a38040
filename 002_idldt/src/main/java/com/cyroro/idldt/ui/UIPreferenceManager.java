package com.cyroro.idldt.ui;

import com.cyroro.idldt.preferences.IDLCorePreferences;
import com.cyroro.jdml.ips.PlatformSupport;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

/**
 * This class manages preference values for the IDLDT UI plugin.
 * 
 */
public class UIPreferenceManager
{
    /**
     * It is created once when the class loads and shared by every caller of
     * getIDLPreferenceObject.
     */
    static IDLCorePreferences m_IDLPref = new IDLCorePreferences();
    
    // The IDLDE preference keys...
    
    /**
     * This preference key returns a boolean indicating whether or not to use
     * space characters when tabbing.
     * 
     * The default is true
     */
    public static final String IDLDT_SPACES_FOR_TABS  = "IDLDT_SPACES_FOR_TABS";

    /**
     * This preference key returns the width in space characters of a tab.
     * 
     * The default is 2
     */
    public static final String IDLDT_TAB_WIDTH        = "IDLDT_TAB_WIDTH";
    
    /**
     * These preference keys return the formatting applied to the various
     * kinds of IDL words.  The default for each is 0.
     */
    public static final String IDLDT_RESERVED_WORD_FORMATTING = "IDLDT_RESERVED_WORD_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_SYSTEM_ROUTINE_FORMATTING = "IDLDT_SYSTEM_ROUTINE_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_USER_ROUTINE_FORMATTING = "IDLDT_USER_ROUTINE_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_STRUCT_FIELD_FORMATTING = "IDLDT_STRUCT_FIELD_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_STRUCTURE_FORMATTING = "IDLDT_STRUCTURE_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_SYSVAR_FORMATTING = "IDLDT_SYSVAR_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_KEYWORD_FORMATTING = "IDLDT_KEYWORD_FORMATTING"; //$NON-NLS-1$
    public static final String IDLDT_IDLDOC_FORMATTING = "IDLDT_IDLDOC_FORMATTING"; //$NON-NLS-1$
    
    /**
     * This preference key returns an integer indicating the "paletteSide" 
     * state variable for the Variable Manager view. 
     * 
     * The default value is 0.
     */
    public static final String IDLDT_VISMGR_LAYOUT_PALETTE_SIDE = "IDLDT_VISMGR_LAYOUT_PALETE_SIDE";

    /**
     * This preference key returns a boolean indicating the full layout
     * state of the Variable Manager view.
     * 
     * The default is false
     */
    public static final String IDLDT_VISMGR_LAYOUT_FULL = "IDLDT_VISMGR_LAYOUT_FULL";
    
    /**
     * This preference key returns a boolean indicating whether or not the
     * Variable Manager view is showing keywords.
     * 
     * The default is true
     */
    public static final String IDLDT_VISMGR_SHOWING_KEYWORDS = "IDLDT_VISMGR_showing_KEYWORDS";
    
    /**
     * This preference key returns a string containing the task tag sequence that
     * shall be recognized as a task of high priority.
     * 
     * The default value is "FIXME".
     */
    public static final String IDLDT_TASK_TAG_HIGH    = "IDLDT_TASK_TAG_HIGH"; //$NON-NLS-1$

    /**
     * This preference key returns a string containing the task tag sequence that
     * shall be recognized as a task of normal priority.
     * 
     * The default value is "TODO".
     */
    public static final String IDLDT_TASK_TAG_NORMAL  = "IDLDT_TASK_TAG_NORMAL"; //$NON-NLS-1$

    /**
     * This preference key returns a string containing the task tag sequence that
     * shall be recognized as a task of low priority.
     * 
     * The default value is "XXX".
     */
    public static final String IDLDT_TASK_TAG_LOW     = "IDLDT_TASK_TAG_LOW"; //$NON-NLS-1$

    /**
     * This preference key returns a boolean concerning the current working directory.
     * 
     * The default value is "false".
     */
    public static final String IDLDT_EDIT_CWD  = "IDLDT_EDIT_CWD"; //$NON-NLS-1$

    /**
     * This preference key returns a boolean indicating whether or not to enable code folding in the 
     * editor panels.
     * 
     * The default value is "true".
     */
    public static final String IDLDT_ENABLE_CODE_FOLDING = "IDLDT_ENABLE_CODE_FOLDING"; //$NON-NLS-1$
    
    /**
     * This preference key returns a boolean indicating whether or not to auto visualize images
     * on open.
     * 
     * The default value is "true".
     */
    public static final String IDLDT_AUTOVIS_IMAGES_ON_OPEN = "IDLDT_AUTOVIS_IMAGES_ON_OPEN"; //$NON-NLS-1$
    
    /**
     * Its default of true is set by UIPreferenceInitializer.
     */
    public static final String IDLDT_PATH_COLLISION_WARNINGS = "IDLDT_PATH_COLLISION_WARNINGS"; //$NON-NLS-1$
    
    /**
     * UIPreferenceInitializer sets no default for this key, so getBoolean reads false until a
     * value is stored.
     */
    public static final String IDLDT_COMPILE_ON_SAVE = "IDLDT_COMPILE_ON_SAVE"; //$NON-NLS-1$
    
    /**
     * This preference key returns a boolean indicating whether the Editor should highlight occurrences
     * of the selected word in the Editor. 
     * 
     * The default value is "true".
     */
    public static final String IDLDT_MARK_OCCURRENCES = "IDLDT_MARK_OCCURRENCES"; //$NON-NLS-1$
    
    /**
     * This preference key returns a boolean indicating whether the Editor should mark
     * occurrences while typing.
     * 
     * The default value is "true".
     */
    public static final String IDLDT_MARK_OCCURRENCES_WHILE_TYPING = "IDLDT_MARK_OCCURRENCES_WHILE_TYPING"; //$NON-NLS-1$

    /**
     * This preference key specifies the position of the IDLDoc block relative to
     * the routine header when an IDLDoc comment is generated in an Editor.
     * 
     * The default value is "above".
     */ 
    public static final String IDLDT_IDLDOC_ROUTINE_POSITION = "IDLDT_IDLDOC_ROUTINE_POSITION"; //$NON-NLS-1$
    /**
     * Both IDLDoc template keys default to "default".
     */
    public static final String IDLDT_IDLDOC_ROUTINE_TEMPLATE = "IDLDT_IDLDOC_ROUTINE_TEMPLATE"; //$NON-NLS-1$
    
    public static final String IDLDT_IDLDOC_FILE_TEMPLATE = "IDLDT_IDLDOC_FILE_TEMPLATE"; //$NON-NLS-1$

	/**
	 * For the command-line keys, coloring, use-default background and both confirm prompts default
	 * to true. The background color defaults to the platform's list background.
	 */
	public static final String IDLDT_COMMAND_LINE_ENABLE_COLORING = "IDLDT_COMMAND_LINE_ENABLE_COLORING"; //$NON-NLS-1$
	
	public static final String IDLDT_COMMAND_LINE_BACKGROUND_COLOR = "IDLDT_COMMAND_LINE_BACKGROUND_COLOR"; //$NON-NLS-1$
	
	public static final String IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR = "IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR"; //$NON-NLS-1$

	public static final String IDLDT_COMMAND_LINE_CONFIRM_RESET = "IDLDT_COMMAND_LINE_CONFIRM_RESET"; //$NON-NLS-1$
	
	public static final String IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET = "IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET"; //$NON-NLS-1$

    /**
     * It is evaluated once at class load, so the platform string stays fixed for the whole run.
     */
    private static final String platform = PlatformSupport.isWindows() ? "WIN" : "X"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * This resolves to "IDL_GR_WIN_ONTOP" on Windows and "IDL_GR_X_ONTOP" elsewhere. Both keys are
     * in prefs and get a default of true.
     */
    public static final String IDL_GR_ONTOP = "IDL_GR_" + platform + "_ONTOP";

    /**
     * This is the key list for the one-time IDL_VALUES reset in UIPreferenceInitializer, which
     * also sets a default for each entry. A key added here without a matching setDefault there
     * resets to the store's type default. getIDLPreferences returns this array itself, so an
     * element changed by one caller is seen by all.
     */
    private static String[] prefs = new String[]
    {   "IDL_CPU_TPOOL_MAX_ELTS", //$NON-NLS-1$
        "IDL_CPU_TPOOL_MIN_ELTS", //$NON-NLS-1$
        "IDL_CPU_TPOOL_NTHREADS", //$NON-NLS-1$
        "IDL_DATAFILE_USER_COMMENTS", //$NON-NLS-1$
        "IDL_DEVICE", //$NON-NLS-1$
        "IDL_DLM_PATH", //$NON-NLS-1$
        "IDL_EXCEPT", //$NON-NLS-1$
        "IDL_GR_TILECACHESIZE", //$NON-NLS-1$
        "IDL_GR_TTCACHESIZE", //$NON-NLS-1$
        "IDL_GR_WIN_HEIGHT", //$NON-NLS-1$
        "IDL_GR_WIN_LAYOUT", //$NON-NLS-1$
        "IDL_GR_WIN_ONTOP", //$NON-NLS-1$
        "IDL_GR_WIN_QSCREEN", //$NON-NLS-1$
        "IDL_GR_WIN_RENDERER", //$NON-NLS-1$
        "IDL_GR_WIN_RETAIN", //$NON-NLS-1$
        "IDL_GR_WIN_WIDTH", //$NON-NLS-1$
        "IDL_GR_X_HEIGHT", //$NON-NLS-1$
        "IDL_GR_X_ONTOP", //$NON-NLS-1$
        "IDL_GR_X_QSCREEN", //$NON-NLS-1$
        "IDL_GR_X_RENDERER", //$NON-NLS-1$
        "IDL_GR_X_RETAIN", //$NON-NLS-1$
        "IDL_GR_X_WIDTH", //$NON-NLS-1$
        "IDL_HELP_PATH", //$NON-NLS-1$
        "IDL_MAKE_DLL_COMPILE_DIRECTORY", //$NON-NLS-1$
        "IDL_MSG_PREFIX", //$NON-NLS-1$
        "IDL_PATH", //$NON-NLS-1$
        "IDL_PATH_CACHE_DISABLE", //$NON-NLS-1$
        "IDL_PROMPT", //$NON-NLS-1$
        "IDL_QUIET", //$NON-NLS-1$
        "IDL_RBUF_PERSIST", //$NON-NLS-1$
        "IDL_RBUF_SIZE", //$NON-NLS-1$
        "IDL_START_DIR", //$NON-NLS-1$
        "IDL_STARTUP", //$NON-NLS-1$
        "IDL_TMPDIR" //$NON-NLS-1$
    };

    /**
     * The format of the next array is:
     * 
     * { name, string name,r,g,b,bold(0/1),italic(0/1) }
     * 
     * The name is the key used for the color value stored in the
     * preference store.  For instance, "COMMENT_COLOR" holds the color,
     * and "COMMENT_COLOR_FONTSTYLE" holds the style.
     */
    private static final String colors[][] = new String[][]
    {                       //R  G   B  B  I
        { "COMMENT_COLOR",          Messages.UIPreferenceManager_Comments,        "64","128","128","0","0" }, //$NON-NLS-1$
        { "STRING_COLOR",           Messages.UIPreferenceManager_Strings,         "255","0","0","0","0" }, //$NON-NLS-1$
        { "NUMBERS_COLOR",          Messages.UIPreferenceManager_Numbers,         "127","127","0","1","0" }, //$NON-NLS-1$
        { "STRUCTURE_FIELD_COLOR",  Messages.UIPreferenceManager_StructureFields,  "0","0","0","0","1" }, //$NON-NLS-1$
        { "RESERVED_WORD_COLOR",    Messages.UIPreferenceManager_ReservedWords,   "127","0","0","1","0" }, //$NON-NLS-1$
        { "SYSTEM_PROCEDURE_COLOR", Messages.UIPreferenceManager_SystemProcedures, "0","0","127","1","0" }, //$NON-NLS-1$
        { "SYSTEM_FUNCTION_COLOR",  Messages.UIPreferenceManager_SystemFunctions,  "0","0","255","1","0" }, //$NON-NLS-1$
        { "USER_PROCEDURE_COLOR",   Messages.UIPreferenceManager_UserProcedures,  "0","127","127","1","0" }, //$NON-NLS-1$
        { "USER_FUNCTION_COLOR",    Messages.UIPreferenceManager_UserFunctions,    "0","192","192","1","0" }, //$NON-NLS-1$
        { "PLAIN_TEXT_COLOR",       Messages.UIPreferenceManager_PlainText,        "0","0","0","0","0" }  //$NON-NLS-1$
    };

    /**
     * Both arrays are sized from colors and filled lazily from its first two columns. The same
     * array is returned on every call.
     */
    private static final String[] chromacodeIds = new String[colors.length];
    private static final String[] chromacodeNames = new String[colors.length];

    /**
     * This method returns the preferences from the IDL library that can
     * be manipulated via our IDL preferences page.
     * 
     * @return An array of the IDL preference IDs (suitable for use with 
     *         getString and setValue())
     */
    public static String[] getIDLPreferences()
    { return prefs; }
    
    /**
     * This method returns an IDL preference object that is used to
     * manage the IDL preferences that can be manipulated in the UI.
     * 
     * @return The IDL preference object.
     */
    public static IDLCorePreferences getIDLPreferenceObject()
    { return m_IDLPref; }

    /**
     * This method returns the preference store being used by the
     * IDLDE UI plugin.
     * 
     * Clients should reference the above preference keys to get
     * the desired values.
     * 
     * @return The preference store, or null if the plugin is not available.
     */
    public static IPreferenceStore getPreferenceStore()
    {
        // The plugin may not have been started yet.
        if(UIPlugin.getDefault() == null)
           return null;
        return UIPlugin.getDefault().getPreferenceStore();
    }

    /**
     * This method returns the default background color.
     * 
     * @return white as an RGB.
     */
    public static RGB getDefaultBackgroundColor() { return new RGB(255,255,255); }
    
    /**
     * This method returns an array of ID constants.
     * 
     * @return An array of the IDs.
     */
    public static String[] getChromacodeIds()
    {
        // A null first slot means the array is not yet filled. The loop fills every slot, so after
        // one call this check is false. An empty colors table would make this index throw
        // ArrayIndexOutOfBoundsException.
        if(chromacodeIds[0] == null)
        {
            for(int i=0; i<colors.length; i++)
                chromacodeIds[i] = colors[i][0];
        }
        return chromacodeIds;
    }
    
    /**
     * This method returns array of name constants.
     * 
     * @return An array of the names.
     */
    public static String[] getChromacodeNames()
    {
        // This is the same lazy fill as getChromacodeIds. The labels are read from Messages at the
        // first call.
        if(chromacodeNames[0] == null)
        {
            for(int i=0; i<colors.length; i++)
                chromacodeNames[i] = colors[i][1];
        }
        return chromacodeNames;
    }
    
    /**
     * This method returns a list of RGB values corresponding to the
     * default color values for the various IDL pieces.
     * 
     * @return An array of RGBs.
     */
    public static RGB[] getChromacodeColors()
    {
        // Unlike the id and name arrays, a new array is built on each call, so a caller's changes
        // never reach other callers.
        RGB[] rgb = new RGB[colors.length];
        for(int i=0; i<colors.length; i++)
        {
            int r,g,b;
            
            // A parse failure in any of the three cells turns the whole entry black:
            // "64","x","128" gives (0,0,0), not (64,0,128).
            try
            {
                r = Integer.parseInt(colors[i][2]);
                g = Integer.parseInt(colors[i][3]);
                b = Integer.parseInt(colors[i][4]);
            }
            catch(NumberFormatException e)
            {
                r = b = g = 0;
            }
            // Numbers outside 0..255 parse fine, but the SWT RGB constructor rejects them with
            // IllegalArgumentException, which is not caught here.
            rgb[i] = new RGB(r,g,b);
        }
        return rgb;
    }
    
    /**
     * This method returns the styles for the color pieces described
     * above as bitwise-ORed values (1 for bold, 2 for italic).
     * 
     * @return The appropriate styles as integers.
     */
    public static int[] getChromacodeStyles()
    {
        int[] style = new int[colors.length];
        for(int i=0; i<colors.length; i++)
        {
            int bold, italic;
            
            // Each cell is 0 or 1. Bold becomes 1 and italic 2, matching SWT.BOLD and SWT.ITALIC.
            // NUMBERS_COLOR ("1","0") gives 1, STRUCTURE_FIELD_COLOR ("0","1") gives 2, and both
            // set gives 3.
            try 
            {
                // A cell value other than 0 or 1 shifts the bits: "2" in the bold column yields 2,
                // which reads as italic.
                bold = 1 * Integer.parseInt(colors[i][5]);
                italic = 2 * Integer.parseInt(colors[i][6]);
            }
            catch(NumberFormatException e)
            {
                // A bad value in either cell clears both flags for that entry.
                bold = italic = 0;
            }
            style[i] = bold | italic;
        }
        return style;
    }
}
