package com.cyroro.idldt.ui;

/**
 * IDL Context IDs
 * Ids for the online help system.
 */
public interface IDLHelpContextIds
{
	/**
	 * IDLDE context IDs should be prefixed with the plug-in ID, 
	 * followed by a period, to avoid collisions in the global 
	 * namespace.
	 */
	public static final String PREFIX = "com.cyroro.idldt.ui."; //$NON-NLS-1$

    /**
     * Every id is PREFIX plus a lower-case key, for example "com.cyroro.idldt.ui.dialog_save_as".
     * Renaming a key breaks the link to its help entry.
     */
    public static final String DIALOG_SAVE_AS = PREFIX + "dialog_save_as"; //$NON-NLS-1$

	public static final String WIZARD_NEW_PROJECT = PREFIX + "wizard_new_project"; //$NON-NLS-1$
	public static final String VIEW_COMMAND_HISTORY = PREFIX + "view_command_history"; //$NON-NLS-1$
	public static final String VIEW_COMMAND_LINE = PREFIX + "view_command_line"; //$NON-NLS-1$
	public static final String VIEW_CONSOLE = PREFIX + "view_console"; //$NON-NLS-1$
    public static final String VIEW_OUTLINE_PAGE = PREFIX + "view_outline_page"; //$NON-NLS-1$
    public static final String VIEW_PROFILER = PREFIX + "view_profiler"; //$NON-NLS-1$
    
    public static final String PROPERTIES_IDL_PROJECT = PREFIX + "properties_idl_project"; //$NON-NLS-1$
    /**
     * The key is "properties_idl_update_site" and does not repeat "_properties" from the constant
     * name.
     */
    public static final String PROPERTIES_IDL_UPDATE_SITE_PROPERTIES =
    	PREFIX + "properties_idl_update_site"; //$NON-NLS-1$

	public static final String PREFERENCES_SYNTAX_COLOR = PREFIX + "preferences_syntax_color"; //$NON-NLS-1$
	public static final String PREFERENCES_CODE_TEMPLATES = PREFIX + "preferences_code_templates"; //$NON-NLS-1$
	public static final String PREFERENCES_IDLdoc = PREFIX + "preferences_idldoc"; //$NON-NLS-1$

	/**
	 * The key puts "plugin" first, unlike the order of words in the constant name.
	 */
	public static final String PROJECT_PLUGIN_PROPERTIES = PREFIX + "plugin_properties_idl_project"; //$NON-NLS-1$
	public static final String WIZARD_PLUGIN = PREFIX + "wizard_plugin"; //$NON-NLS-1$

	public static final String PROPERTIES_IDL_PROJECT_BUILD = PREFIX + "properties_idl_project_build"; //$NON-NLS-1$
	public static final String PROPERTIES_IDL_PROJECT_BUILD_COMPILE_ORDER =
		PREFIX + "properties_idl_project_build_compile_order"; //$NON-NLS-1$
}
