/*
 * Registers default values for several preference stores: the plugin's own store, the debug UI
 * store for console limits, and the editor store. For each of three groups of keys (syntax
 * coloring, editor and IDLDT settings, IDL settings), a boolean marker key is checked; while it is
 * false, the group's stored values are cleared back to their defaults and the marker is then set
 * true. As a result, that reset happens only on runs where the marker has not yet been set. Each
 * reset block follows the setDefault calls it relies on, so clearing a key exposes the default
 * registered just above.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

/**
 * This class is invoked by the Eclipse platform at the appropriate time to
 * set up any default preferences for the com.cyroro.idldt.ui plugin which are
 * to be stored in the preference store managed by this plugin.
 */
public class UIPreferenceInitializer extends AbstractPreferenceInitializer
{

    /**
     * Initialize the default preference values.  Each group of preferences
     * is reset to its defaults once, the first time this runs.
     */ 
    public void initializeDefaultPreferences()
    {
        // getPreferenceStore returns null when UIPlugin has no default instance, and every later
        // ps call dereferences it, so this method expects the plugin to be started.
        IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
        
        // These four values come from the same colors table in UIPreferenceManager, so ids, rgb
        // and styles are parallel arrays of equal length and index i describes the same token kind
        // in each.
        String[] chromacodeIds         = UIPreferenceManager.getChromacodeIds();
        RGB[]    rgb                   = UIPreferenceManager.getChromacodeColors();
        int[]    styles                = UIPreferenceManager.getChromacodeStyles();
        RGB      bgColor               = UIPreferenceManager.getDefaultBackgroundColor();
        
        IPreferenceStore ds = DebugUIPlugin.getDefault().getPreferenceStore();
        ds.setDefault("Console.lowWaterMark", 120000);
        ds.setDefault("Console.highWaterMark", 140000);
        
        // Each id yields four keys. For "COMMENT_COLOR" they are COMMENT_COLOR with RGB
        // 64,128,128, COMMENT_COLOR_BACKGROUND with white, COMMENT_COLOR_BACKGROUND_USE_DEFAULT
        // with true, and COMMENT_COLOR_FONTSTYLE with 0.
        for(int i=0;i<chromacodeIds.length;i++)
        {
            PreferenceConverter.setDefault(ps,chromacodeIds[i],rgb[i]);
            
            String idBackgroundName = chromacodeIds[i] + "_BACKGROUND";
            PreferenceConverter.setDefault(ps,idBackgroundName,bgColor);
            
            idBackgroundName = chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT";
            ps.setDefault(idBackgroundName, true);
            
            String idFontStyleName = chromacodeIds[i] + "_FONTSTYLE";
            // The style is a bit mask built by getChromacodeStyles. NUMBERS_COLOR has bold "1" and
            // italic "0", giving 1|0 = 1, and STRUCTURE_FIELD_COLOR gives 0|2 = 2.
            ps.setDefault(idFontStyleName, styles[i]);
        }
        
        // An unset boolean preference reads as false, so on a store where this key has never been
        // written the block below runs.
        String defChromacodePref = "CHROMACODING_VALUES";
        /**
         * Make sure that we always issue the "Default" command at least once:
         */
        if(!ps.getBoolean(defChromacodePref))
        {
            for(int i=0; i<chromacodeIds.length; i++)
            {
                // setToDefault removes any stored value, so the key falls back to the default
                // registered in the loop above. The four suffixes here must match those used
                // there, or some keys would keep old values.
                ps.setToDefault(chromacodeIds[i]);
                ps.setToDefault(chromacodeIds[i] + "_BACKGROUND");
                ps.setToDefault(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT");
                ps.setToDefault(chromacodeIds[i] + "_FONTSTYLE");
            }
            
            // Writing the marker stops this reset from running again on later initializations.
            ps.setValue(defChromacodePref,true);
        }
        
        // A ProEditor is created only to reach its preference store. The defaults and the reset
        // below act on that store, not on ps.
        IPreferenceStore editorPrefStore = new ProEditor().getPrefStore();
        editorPrefStore.setDefault("autoCloseCodeBlocks", true);
        editorPrefStore.setDefault("autoPasteFormat", true);
        editorPrefStore.setDefault("matchingBrackets", true);
        PreferenceConverter.setDefault(editorPrefStore, "matchingBracketsColor", new RGB(255,0,0));

        ps.setDefault(UIPreferenceManager.IDLDT_TAB_WIDTH, 2);
        ps.setDefault(UIPreferenceManager.IDLDT_SPACES_FOR_TABS, true);
        ps.setDefault(UIPreferenceManager.IDLDT_TASK_TAG_HIGH,   "FIXME");
        ps.setDefault(UIPreferenceManager.IDLDT_TASK_TAG_NORMAL, "TODO");
        ps.setDefault(UIPreferenceManager.IDLDT_TASK_TAG_LOW,    "XXX");
        ps.setDefault(UIPreferenceManager.IDLDT_EDIT_CWD, false);
        ps.setDefault(UIPreferenceManager.IDLDT_ENABLE_CODE_FOLDING, true);
        ps.setDefault(UIPreferenceManager.IDLDT_AUTOVIS_IMAGES_ON_OPEN, true);
        ps.setDefault(UIPreferenceManager.IDLDT_PATH_COLLISION_WARNINGS, true);
        ps.setDefault(UIPreferenceManager.IDLDT_VISMGR_LAYOUT_PALETTE_SIDE, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_VISMGR_LAYOUT_FULL, false);
        ps.setDefault(UIPreferenceManager.IDLDT_VISMGR_SHOWING_KEYWORDS, true);
        ps.setDefault(UIPreferenceManager.IDLDT_MARK_OCCURRENCES, true);
        ps.setDefault(UIPreferenceManager.IDLDT_MARK_OCCURRENCES_WHILE_TYPING, true);
        ps.setDefault(UIPreferenceManager.IDLDT_IDLDOC_ROUTINE_POSITION, "above");
        ps.setDefault(UIPreferenceManager.IDLDT_IDLDOC_ROUTINE_TEMPLATE, "default");
        ps.setDefault(UIPreferenceManager.IDLDT_IDLDOC_FILE_TEMPLATE, "default");

        // formatting preferences:
        ps.setDefault(UIPreferenceManager.IDLDT_RESERVED_WORD_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_SYSTEM_ROUTINE_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_STRUCT_FIELD_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_STRUCTURE_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_SYSVAR_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_KEYWORD_FORMATTING, 0);
        ps.setDefault(UIPreferenceManager.IDLDT_IDLDOC_FORMATTING, 0);

        // default command-line preference values:
        ps.setDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_ENABLE_COLORING, true);
        ps.setDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR, true);
        // getSystemColor is called inside syncExec so it runs on the display thread. syncExec
        // blocks until run returns, so colorHolder[0] is filled before the next line reads it. The
        // one-element final array lets the anonymous Runnable hand its result back.
        final Color[] colorHolder = new Color[1];
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                colorHolder[0] = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            }
        });
        Color background = colorHolder[0];
        // The command-line background default is the platform's list background, taken as an RGB
        // value when this runs, unlike the fixed white used for token backgrounds.
        PreferenceConverter.setDefault(ps, UIPreferenceManager.IDLDT_COMMAND_LINE_BACKGROUND_COLOR, background.getRGB());
        ps.setDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_CONFIRM_RESET, true);
        ps.setDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET, true);        


        // The second marker covers the editor-store keys and the IDLDT keys in ps, and both are
        // reset together in the block below.
        String defDEPref = "IDLDT_VALUES";
        /**
         * Make sure that we always issue the "Default" command at least once:
         */
        if(!ps.getBoolean(defDEPref))
        {
            editorPrefStore.setToDefault("autoCloseCodeBlocks");
            editorPrefStore.setToDefault("autoPasteFormat");
            editorPrefStore.setToDefault("matchingBrackets");
            editorPrefStore.setToDefault("matchingBracketsColor");
            ps.setToDefault(UIPreferenceManager.IDLDT_TAB_WIDTH);
            ps.setToDefault(UIPreferenceManager.IDLDT_SPACES_FOR_TABS);
            ps.setToDefault(UIPreferenceManager.IDLDT_TASK_TAG_HIGH);
            ps.setToDefault(UIPreferenceManager.IDLDT_TASK_TAG_NORMAL);
            ps.setToDefault(UIPreferenceManager.IDLDT_TASK_TAG_LOW);
            ps.setToDefault(UIPreferenceManager.IDLDT_EDIT_CWD);
            ps.setToDefault(UIPreferenceManager.IDLDT_ENABLE_CODE_FOLDING);
            ps.setToDefault(UIPreferenceManager.IDLDT_AUTOVIS_IMAGES_ON_OPEN);
            ps.setToDefault(UIPreferenceManager.IDLDT_PATH_COLLISION_WARNINGS);
            ps.setToDefault(UIPreferenceManager.IDLDT_VISMGR_LAYOUT_PALETTE_SIDE);
            ps.setToDefault(UIPreferenceManager.IDLDT_VISMGR_LAYOUT_FULL);
            ps.setToDefault(UIPreferenceManager.IDLDT_VISMGR_SHOWING_KEYWORDS);
            ps.setToDefault(UIPreferenceManager.IDLDT_MARK_OCCURRENCES);
            ps.setToDefault(UIPreferenceManager.IDLDT_MARK_OCCURRENCES_WHILE_TYPING);
            ps.setToDefault(UIPreferenceManager.IDLDT_IDLDOC_ROUTINE_POSITION);
            ps.setToDefault(UIPreferenceManager.IDLDT_IDLDOC_ROUTINE_TEMPLATE);
            ps.setToDefault(UIPreferenceManager.IDLDT_IDLDOC_FILE_TEMPLATE);

            // formatting preferences:
            ps.setToDefault(UIPreferenceManager.IDLDT_RESERVED_WORD_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_SYSTEM_ROUTINE_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_STRUCT_FIELD_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_STRUCTURE_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_SYSVAR_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_KEYWORD_FORMATTING);
            ps.setToDefault(UIPreferenceManager.IDLDT_IDLDOC_FORMATTING);
            
            // command-line preferences:
            ps.setToDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_ENABLE_COLORING);
            // IDLDT_COMMAND_LINE_BACKGROUND_COLOR is reset along with the others, so it returns to
            // the list-background default computed above.
            ps.setToDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_BACKGROUND_COLOR);
            ps.setToDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR);
            ps.setToDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_CONFIRM_RESET);
            ps.setToDefault(UIPreferenceManager.IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET);
            
            // This marker is independent of CHROMACODING_VALUES and IDL_VALUES, so each group can
            // be reset on its own by clearing only its marker.
            ps.setValue(defDEPref,true);
        }

        // initialize IDL preference settings:
        ps.setDefault("IDL_CPU_TPOOL_MAX_ELTS", 0);
        ps.setDefault("IDL_CPU_TPOOL_MIN_ELTS", 100000);
        ps.setDefault("IDL_CPU_TPOOL_NTHREADS", 0);
        ps.setDefault("IDL_DATAFILE_USER_COMMENTS", true);
        ps.setDefault("IDL_DEVICE", "");
        ps.setDefault("IDL_DLM_PATH", "<IDL_DEFAULT>");
        ps.setDefault("IDL_EXCEPT", 1);
        ps.setDefault("IDL_GR_TILECACHESIZE", 512);
        ps.setDefault("IDL_GR_TTCACHESIZE", 256);
        ps.setDefault("IDL_GR_WIN_HEIGHT", 512);
        ps.setDefault("IDL_GR_WIN_LAYOUT", 0);
        ps.setDefault("IDL_GR_WIN_ONTOP", true);
        ps.setDefault("IDL_GR_WIN_QSCREEN", true);
        ps.setDefault("IDL_GR_WIN_RENDERER", 0);
        ps.setDefault("IDL_GR_WIN_RETAIN", 1);
        ps.setDefault("IDL_GR_WIN_WIDTH", 640);
        ps.setDefault("IDL_GR_X_HEIGHT", 512);
        ps.setDefault("IDL_GR_X_ONTOP", true);
        ps.setDefault("IDL_GR_X_QSCREEN", true);
        ps.setDefault("IDL_GR_X_RENDERER", 0);
        ps.setDefault("IDL_GR_X_RETAIN", 1);
        ps.setDefault("IDL_GR_X_WIDTH", 640);
        ps.setDefault("IDL_HELP_PATH", "<IDL_DEFAULT>");
        ps.setDefault("IDL_MAKE_DLL_COMPILE_DIRECTORY", "");
        // The message prefix "% " and the prompt "IDL> " include trailing spaces, and those spaces
        // are part of each default value.
        ps.setDefault("IDL_MSG_PREFIX", "% ");
        ps.setDefault("IDL_QUIET", false);
        ps.setDefault("IDL_PATH", "<IDL_DEFAULT>");
        ps.setDefault("IDL_PATH_CACHE_DISABLE", false);
        ps.setDefault("IDL_PROMPT", "IDL> ");
        ps.setDefault("IDL_RBUF_PERSIST", true);
        ps.setDefault("IDL_RBUF_SIZE", 500);
        ps.setDefault("IDL_START_DIR", "");
        ps.setDefault("IDL_STARTUP", "");
        ps.setDefault("IDL_TMPDIR", "");

        String defIDLPref = "IDL_VALUES";
        /**
         * Make sure that we always issue the "Default" command at least once:
         */
        if(!ps.getBoolean(defIDLPref))
        {
            // The reset walks the shared prefs array from UIPreferenceManager rather than the
            // literals above, and restores all 34 IDL keys in one pass.
            String[] prefs = UIPreferenceManager.getIDLPreferences();
            for(int i=0; i<prefs.length; i++)
                ps.setToDefault(prefs[i]);
            
            ps.setValue(defIDLPref,true);
        }
    }
}
