/*
 * Holds the plug-in's user-interface strings and formats them. When the class loads, the static
 * block asks the Eclipse NLS machinery to read the messages property bundle and copy each value
 * into the public static String field whose name matches the key. Code elsewhere reads those
 * fields directly. Where a text has numbered slots, callers pass it through one of the bind
 * overloads, all of which end in a single java.text.MessageFormat call. No state exists beyond the
 * static fields, and they are filled once, before any of them can be read from outside the class.
 */
package com.cyroro.idldt.internal.ui;

import java.text.MessageFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets the static block fill this class's own fields by reflection. Because the four
 * static bind methods here share NLS's bind signatures, they hide its versions: a call written as
 * Messages.bind(...) formats with MessageFormat, not with NLS's own substitution.
 */
public final class Messages extends NLS {
    /**
     * Base name of the bundle, resolved like a class name: the file is messages.properties in this
     * package's directory, and locale variants such as messages_fr.properties are tried first for
     * the default locale. Moving or renaming the file means changing this constant too.
     */
    private static final String BUNDLE_NAME = "com.cyroro.idldt.internal.ui.messages"; //$NON-NLS-1$

    /**
     * Every field of this form is assigned by NLS.initializeMessages from the bundle key spelled
     * exactly like the field name. A key with no matching field, or a field with no key, is
     * reported by NLS. A field without a key gets a "missing message" placeholder text rather than
     * null. The fields must stay public static and non-final for the reflective assignment to
     * work.
     */
    public static String AddIDLDocStubOperation_AddIDLDocComments;
    /**
     * Renaming any field here without renaming its key in messages.properties leaves the field
     * holding the missing-message placeholder. The compiler won't catch this, because the link is
     * made only at class load time.
     */
    public static String CommandHistory_LastMonth;
    public static String CommandHistory_LastWeek;
    public static String CommandHistory_NoDate;
    public static String CommandHistory_Older;
    public static String CommandHistory_ThisMonth;
    public static String CommandHistory_ThisWeek;
    public static String CommandHistory_Today;
    public static String CommandHistory_Yesterday;
    public static String CommandLineView_ClearCommandLine;
    public static String CommandLineView_CopyText;
    public static String CommandLineView_CutText;
    public static String CommandLineView_DontAskMeAgain;
    public static String CommandLineView_PasteText;
    public static String CommandLineView_ResetConfirmMessage;
    public static String CommandLineView_ResetConfirmTitle;
    public static String CommandLineView_ResetMenuText;
    public static String CommandLineView_ResetToolTip;
    public static String CommandLineView_FullResetConfirmMessage;
    public static String CommandLineView_FullResetConfirmTitle;
    public static String CommandLineView_FullResetMenuText;
    public static String CommandLineView_FullResetToolTip;
    public static String IDLdocPrefPage_FileComments;
    public static String IDLdocPrefPage_RoutineComments;
    public static String IDLdocPrefPageCompletionProcessor_TemplateVariable;
    public static String IDLdocPrefPageTemplateEditor_Above;
    public static String IDLdocPrefPageTemplateEditor_AddComments;
    public static String IDLdocPrefPageTemplateEditor_Below;
    public static String IDLdocPrefPageTemplateEditor_Declaration;
    public static String IDLdocPrefPageTemplateEditor_InsertVariable;
    public static String IDLdocPrefPageTemplateEditor_RedoTyping;
    public static String IDLdocPrefPageTemplateEditor_SelectAll;
    public static String IDLdocPrefPageTemplateEditor_UndoTyping;
    /**
     * Values are stored exactly as written in the bundle, braces included. Text with slots such as
     * {0} has to go through bind before display, or the slot markers appear literally.
     */
    public static String IDLExportPluginWizard_NonIDLProject;
    public static String IDLExportPluginWizard_PluginsNotIncludedMessage;
    public static String IDLExportPluginWizard_PluginsNotIncludedTitle;
    public static String IDLProjectBuildPropertyPage_CompileOrderLinkDesciption;
    public static String IDLProjectBuildPropertyPage_CompileProjectFilesDescription;
    public static String IDLProjectBuildPropertyPage_CreateBuildScriptButtonText;
    public static String IDLProjectBuildPropertyPage_ExecuteResetBeforeBuildDescription;
    public static String IDLProjectBuildPropertyPage_ExecuteResolveAllDescription;
    public static String IDLProjectBuildPropertyPage_IDLDefaultBuildProcessDescription;
    public static String IDLProjectBuildPropertyPage_PostCompileCommandDescription;
    public static String IDLProjectBuildPropertyPage_PreCompileCommandDescription;
    public static String IDLProjectBuildPropertyPage_RestoreReferencedSavedFilesDescription;
    public static String IDLProjectPropertyCompileOrderPage_Description;
    public static String IDLProjectPropertyCompileOrderPage_MoveDown;
    public static String IDLProjectPropertyCompileOrderPage_MoveToBottom;
    public static String IDLProjectPropertyCompileOrderPage_MoveToTop;
    public static String IDLProjectPropertyCompileOrderPage_MoveUp;
    public static String IDLProjectPropertyPage_BuildCommand;
    public static String IDLProjectPropertyPage_Browse;
    public static String IDLProjectPropertyPage_BuildSeparateSession;
    public static String IDLProjectPropertyPage_CompileAllAndResolveAll;
    public static String IDLProjectPropertyPage_CreateSaveFile;
    public static String IDLProjectPropertyPage_DialogTitleSaveFile;
    public static String IDLProjectPropertyPage_ExecuteRunBeforeBuild;
    public static String IDLProjectPropertyPage_ExecuteResetSessionBeforeRunOrBuild;
    public static String IDLProjectPropertyPage_FirstCharOfRunCmdIsInvalid;
    public static String IDLProjectPropertyPage_GroupTextSaveFile;
    public static String IDLProjectPropertyPage_IDLProjectProperties;
    public static String IDLProjectPropertyPage_IDLBuildProperties;
    public static String IDLProjectPropertyPage_InvalidProjectRunCommand;
    public static String IDLProjectPropertyPage_LicensedSaveFile;
    public static String IDLProjectPropertyPage_MustSpecifyBuildCommand;
    public static String IDLProjectPropertyPage_MustSpecifyAProjectRunCommand;
    public static String IDLProjectPropertyPage_MustSpecifyASaveFileName;
    public static String IDLProjectPropertyPage_OnPath;
    public static String IDLProjectPropertyPage_ProjectBuildBeforeRunCommand;
    public static String IDLProjectPropertyPage_RunCommand;
    public static String IDLProjectPropertyPage_SeeCompileOnSavePreference;
    public static String IDLProjectPropertyPage_UseCustomBuildCommand;
    /**
     * NLS matches on the whole field name, so a key with no prefix is looked up as is. Prefixes
     * are only a naming convention and play no part in loading.
     */
    public static String InitialPrompt;
    public static String IDLMacrosCommand;
    public static String IDLMacrosDialogText;
    public static String IDLMacrosDialogTitle;
    public static String IsvFileLauncher_UnableToRunIsvFile;
    public static String OpenLocalFileAction_ErrorOnOpen;
    public static String OpenLocalFileAction_FileNotFound;
    public static String OpenLocalFileAction_FilesNotFound;
    public static String OpenLocalFileAction_OpenFileTitle;
    public static String PluginProperties_FileReadError;
    public static String PluginProperties_ImportButtonText;
    public static String PluginProperties_ImportErrorMessage;
    /**
     * The PPC_ fields load the same way as the rest; grouping them together has no effect on which
     * value each one receives.
     */
    public static String PPC_AutoVisImagesOnOpen;
    public static String PPC_CommandLineConfirmFullReset;
    public static String PPC_CommandLineConfirmReset;
    public static String PPC_CommandLineEnableColoring;
    public static String PPC_CPUTPoolMaxElements;
    public static String PPC_CPUTPoolMinElements;
    public static String PPC_CPUTPoolNThreads;
    public static String PPC_ChangeDirOnOpen;
    public static String PPC_DatafileUserComments;
    public static String PPC_DirectoryBrowse_Browse;
    public static String PPC_DirectoryBrowse_MessageSelectDirectory;
    public static String PPC_DirectoryBrowse_TitleSelectDirectory;
    public static String PPC_EnableCompileOnSave;
    public static String PPC_EnableCodeFolding;
    public static String PPC_Except_AfterStatement;
    public static String PPC_Except_Never;
    public static String PPC_Except_WhenHalts;
    public static String PPC_FileBrowse_Browse;
    public static String PPC_FileBrowse_SelectFile;
    public static String PPC_FormattingNoFormatting;
    public static String PPC_FormattingUpperCase;
    public static String PPC_FormattingLowerCase;
    public static String PPC_FormattingUpperOnlyFirstLetter;
    public static String PPC_HighlightMatchingBracket;
    public static String PPC_HighlightMatchingBracketColor;
    public static String PPC_IDLPaths_DLMPath;
    public static String PPC_IDLPaths_HelpPath;
    public static String PPC_IDLPaths_IDLPath;
    public static String PPC_IDLPaths_SelectPath;
    public static String PPC_Layout_Cascade;
    public static String PPC_Layout_Layout;
    public static String PPC_Layout_Tile;
    public static String PPC_Left;
    public static String PPC_MakeDLLCompileDir_CompileDirectory;
    public static String PPC_MarkOccurrences;
    public static String PPC_MsgPrefix_Prefix;
    public static String PPC_OnTop_StayOnTop;
    public static String PPC_Path_Expand;
    public static String PPC_Path_IncludeSubdirs;
    public static String PPC_Path_Insert;
    public static String PPC_Path_InsertDefault;
    public static String PPC_Path_MoveDown;
    public static String PPC_Path_MoveUp;
    public static String PPC_Path_Remove;
    public static String PPC_PathCache_Enable;
    public static String PPC_Prompt_IDLPrompt;
    public static String PPC_Quiet_PrintMessages;
    public static String PPC_RBufPersist_SaveBuffer;
    public static String PPC_RBufSize_Size;
    public static String PPC_Renderer_Hardware;
    public static String PPC_Renderer_Software;
    public static String PPC_Retain_IDL;
    public static String PPC_Retain_None;
    public static String PPC_Retain_System;
    public static String PPC_Right;
    public static String PPC_SplashScreen_ShowSplashScreen;
    public static String PPC_StartUp_StartUpFile;
    public static String PPC_SystemRoutineFormat;
    public static String PPC_TabToSpaces_UseSpaces;
    public static String PPC_TabWidth_TabWidth;
    public static String PPC_TaskTag_High;
    public static String PPC_TaskTag_Normal;
    public static String PPC_TaskTag_Low;
    public static String PPC_TempDir_TempDirectory;
    public static String PPC_TileCacheSize_TileCache;
    public static String PPC_TTCacheSize_Glyphs;
    public static String PPC_UserRoutineFormat;
    public static String PPC_ReservedWordFormat;
    public static String PPC_WindowLayout_DefaultSize;
    public static String PPC_WindowLayout_Height;
    public static String PPC_WindowLayout_QScreenSize;
    public static String PPC_WindowLayout_Width;
    public static String PPC_WorkingDirectory_WorkingDirectory;
    public static String ProCompletionProcessor_IDLdocAttribute;
    public static String ProCompletionProcessor_IDLdocTag;
    public static String ProEditor_FindOccurrencesJob;
    public static String ProEditorChroma_Comment;
    public static String ProEditorChroma_Number;
    public static String ProEditorChroma_Other;
    public static String ProEditorChroma_Reserved;
    public static String ProEditorChroma_String;
    public static String ProEditorChroma_StructField;
    public static String ProEditorChroma_SysFunc;
    public static String ProEditorChroma_SysPro;
    public static String ProEditorChroma_UserFunc;
    public static String ProEditorChroma_UserPro;
    public static String ProEditorChroma_UserUncomp;
    public static String ProTextHover_System;
    public static String RunIDLProjectAction_BuildProject;
    public static String RunIDLProjectAction_IssuedCommandReset;
    public static String RunIDLProjectAction_QueuedCommandToRunProject;
    public static String RunIDLProjectAction_RunProject;
    public static String RunIDLProjectAction_RunProject2;
    public static String SaveToExternalLocationAction_SaveToExternalLocation;
    public static String SavFileLauncher_UnableToRunSavFile;
    public static String SyntaxColorPrefPage_Bold;
    public static String SyntaxColorPrefPage_Color;
    public static String SyntaxColorPrefPage_EditorBackgroundColor;
    public static String SyntaxColorPrefPage_Element;
    public static String SyntaxColorPrefPage_Italic;
    public static String SyntaxColorPrefPage_Preview;
    public static String SyntaxColorPrefPage_UseEditorBackgroundColor;
    public static String PrefPage_BackgroundColor;
    public static String PrefPage_UseSystemDefault;
    public static String UIPlugin_PostStartJob;
    public static String UIPlugin_ErrorOpeningFile;
    public static String UIPlugin_Type;
    public static String UIPreferenceManager_Comments;
    public static String UIPreferenceManager_Numbers;
    public static String UIPreferenceManager_PlainText;
    public static String UIPreferenceManager_ReservedWords;
    public static String UIPreferenceManager_Strings;
    public static String UIPreferenceManager_StructureFields;
    public static String UIPreferenceManager_SystemFunctions;
    public static String UIPreferenceManager_SystemProcedures;
    public static String UIPreferenceManager_UserFunctions;
    public static String UIPreferenceManager_UserProcedures;
    public static String UIPreferenceManager_Structures;
    public static String UIPreferenceManager_Sysvars;
    public static String UIPreferenceManager_Keywords;
    public static String UIPreferenceManager_IDLdocTags;
    public static String UntitledPrefix;
    public static String CannotOpenFileTitle;
    public static String CannotOpenFileText;
    public static String FileDoesNotExist;
    public static String SaveType_Save;
    public static String SaveType_Embedded;
    public static String SaveType_Source;
    public static String ProEditor_ErrorNoOpenProjectsTitle;
    public static String ProEditor_ErrorNoOpenProjectsMessage;
    public static String ProEditor_ErrorSavingTitle;
    public static String ProEditor_ErrorSavingMessage;
    public static String ProEditor_CodeFoldingMenuItem;
    public static String GotoMatchingBracket_ErrorInvalidSelection;
    public static String GotoMatchingBracket_ErrorNoMatchingBracket;
    public static String IDLProcessGoneTitle;
    public static String IDLProcessGoneText;
    public static String CommandHistoryView_CommandColumnHeading;
    public static String CommandHistoryView_DateColumnHeading;
    public static String CommandHistoryView_ClearIDLHistoryConfirm;
    public static String CommandHistoryView_ClearIDLHistoryTitle;
    public static String CommandHistoryView_TreeViewAction;
    
	/**
	 * The mix of tab and space indentation and the blank lines between groups don't matter. NLS
	 * scans all declared fields regardless of their position or grouping in the class.
	 */
	public static String NewProjWiz_Title;
	public static String NewProjWiz_NameLabel;
	public static String NewProjWiz_LocationLabel;
	public static String NewProjWiz_BrowseButton;
	public static String NewProjWiz_MsgCreate;
	public static String NewProjWiz_MsgEnterName;
	public static String NewProjWiz_MsgNameAlreadyUsed;
	public static String NewProjWiz_MsgNameNoBeginEndSpaces;
	public static String NewProjWiz_MsgNotWritable;
	public static String NewProjWiz_MsgLocationNotValid;
	public static String NewProjWiz_MsgProjectsOverlap;
	public static String NewProjWiz_MsgErrorComputingCanonicalPath;
    public static String NewProjWiz_BrowseDialogTitle;
    public static String NewProjWiz_BrowseDialogInstructions;
    public static String NewProjWiz_MsgBadCharacterInName;
    public static String NewProjWiz_LocationGroupText;
	public static String NewProjWiz_UseWorkspaceButtonText;
	public static String NewProjWiz_UseExternalButtonText;
	
	public static String RunAction_MenuItem;
    public static String CompileAction_MenuItem;
   
    public static String SaveAction_ErrorMsgBoxText;
    public static String SaveAction_ErrorMsgBoxMessage;
    public static String SaveAction_OverwriteMsgBoxText;
    public static String SaveAction_OverwriteMsgBoxMessage;
    public static String SaveAction_ShowErrorMsgBoxText;
    public static String SaveAction_ShowErrorMsgBoxMessage;
    
    public static String OutputLogSaveAction_DefaultFileName;
    
    public static String ComboFilterText;
    public static String ComboFilterTooltip;
    
	public static String ProfilerTable_Routine;
	public static String ProfilerTable_RoutineTooltip;
	public static String ProfilerTable_Count;
	public static String ProfilerTable_CountTooltip;
	public static String ProfilerTable_TimeSelf;
	public static String ProfilerTable_TimeSelfTooltip;
	public static String ProfilerTable_TimePerHit;
	public static String ProfilerTable_TimePerHitTooltip;
	public static String ProfilerTable_TimeSub;
	public static String ProfilerTable_TimeSubTooltip;
	public static String ProfilerTable_TimeSubPerHit;
	public static String ProfilerTable_TimeSubPerHitTooltip;
	
	public static String ProfilerPrintAction_Header;

    /**
     * Initializes the messages
     */
    static {
        // Runs once, when the class is first initialized. That happens before any outside code can
        // read a field, so readers never see the unloaded null. It fills all the String fields,
        // including those declared further down the file. Those fields keep the loaded values only
        // because they have no initializer of their own: static initializers run in textual order,
        // so adding "= ..." to a later field would overwrite what was loaded here.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Constructor for Messages
     */
    private Messages() {
        // Do not instantiate
    }

	/**
	 * Declared after the static block but loaded by it all the same. Like every field below this
	 * point, it must not be given an initializer, or that assignment would run after loading and
	 * replace the bundle text.
	 */
	public static String NewProjWiz_MsgError;
	
	/**
	 * Same rule as the fields above: name must equal the bundle key, and no initializer.
	 */
	public static String NewProjWiz_MonitorMsg;
	
    /**
     * Binds the given message's substitution locations with the given
     * string values.
     *
     * @param message the message to be manipulated
     * @return the manipulated String
     */
    public static String bind(String message) {
        // The cast picks the array overload explicitly, so the text is formatted with no arguments
        // at all. MessageFormat then writes each slot back literally: "Step {0}" stays "Step {0}".
        // Quote rules still apply, though. "Don''t" becomes "Don't", while a lone apostrophe opens
        // a quoted run: "Don't {0}" comes out as "Dont {0}". Bundle texts read through here
        // therefore need doubled apostrophes.
        return bind(message, (Object[]) null);
    }
    
    /** 
     * Binds the given message's substitution locations with the given
     * string values.
     *
     * @param message the message to be manipulated
     * @param binding an object to be inserted into the message
     * @return the manipulated String
     */
    public static String bind(String message, Object binding) {
        // Wraps the single value in a one-element array, so it always fills {0}. A null binding is
        // printed as the word "null". A caller whose argument has static type Object[] reaches the
        // array overload instead, and its elements fill {0}, {1} and so on rather than {0} getting
        // the whole array.
        return bind(message, new Object[] {binding});
    }
    
    /**
     * Binds the given message's substitution locations with the given
     * string values.
     *
     * @param message the message to be manipulated
     * @param binding1 an object to be inserted into the message
     * @param binding2 a second object to be inserted into the message
     * @return the manipulated String
     */
    public static String bind(String message, Object binding1, Object binding2) {
        // Fills {0} with the first value and {1} with the second. A slot numbered past the
        // supplied values, such as {2}, is written back unchanged: bind("{0} of {1} ({2})", 3, 5)
        // gives "3 of 5 ({2})".
        return bind(message, new Object[] {binding1, binding2});
    }
    
    /**
     * Binds the given message's substitution locations with the given
     * string values.
     *
     * @param message the message to be manipulated
     * @param bindings An array of objects to be inserted into the message
     * @return the manipulated String
     */
    public static String bind(String message, Object[] bindings) {
        // Every overload ends here. MessageFormat.format builds a new formatter on each call using
        // the default locale, so numbers and dates follow that locale: with an English locale,
        // bind("Read {0} bytes", 1234) yields "Read 1,234 bytes". A malformed pattern, such as an
        // unmatched "{", throws IllegalArgumentException to the caller. A null message is not
        // accepted.
        return MessageFormat.format(message, bindings);
    }

	/**
	 * Fields declared after the bind methods are loaded in the same pass by the static block.
	 * Their position relative to the methods makes no difference to NLS.
	 */
	public static String ViewActionLinkWithEditor_Label;

	public static String ViewActionSort_Label;

	/**
	 * The name must exactly match the key in the bundle. Any slots in the text are filled only if
	 * the caller passes it through bind.
	 */
	public static String ProTextHover_Template;

	public static String ProTextHover_NumberOfMatchesFound;

	public static String ProTextHover_FileHeader;

    /**
     * Loaded like every other field here. The key must exist in messages.properties, or the field
     * holds the missing-message placeholder.
     */
    public static String ProCompletionProcessor_SystemVariable;
    
    public static String ProCompletionProcessor_ScopeVariable;

	public static String ProCompletionProcessor_InheritedFrom; 
	
	/**
	 * The IDLStackFrame_ values are read as stored. Any that contain slot markers need bind before
	 * they are shown.
	 */
	public static String IDLStackFrame_LineNumber;
	
	public static String IDLStackFrame_LineNotAvailable;
	
    public static String IDLStackFrame_Interpreter;
    
    public static String IDLStackFrame_InterpIdle;
    
    public static String IDLStackFrame_InterpRunning;
    
    public static String IDLStackFrame_InterpStepping;
    
    public static String IDLStackFrame_InterpSuspended;

	/**
	 * Declaration order carries no meaning for NLS: fields are matched to keys by name alone, so
	 * they can be regrouped freely.
	 */
	public static String IDLProjectFeaturePage_IDLFeatureProperties;

	public static String IDLProjectFeaturePage_IDLInvalidFeatureId;

	public static String IDLProjectFeaturePage_IDLInvalidFeatureVersion;
	
	public static String IDLProjectFeaturePropertyPage_CopyrightLabel;
	
	public static String IDLProjectFeaturePropertyPage_DescriptionLabel;
	
	public static String IDLProjectFeaturePropertyPage_FeatureLabel;
	
	public static String IDLProjectFeaturePropertyPage_IdLabel;

	public static String IDLProjectFeaturePropertyPage_LicenseLabel;

	public static String IDLProjectFeaturePropertyPage_NameLabel;

	public static String IDLProjectFeaturePropertyPage_ProviderLabel;
	
	public static String IDLProjectFeaturePropertyPage_UpdateSiteLabel;

	public static String IDLProjectFeaturePropertyPage_UpdateSiteNameLabel;
	
	public static String IDLProjectFeaturePropertyPage_UpdateSiteUrlLabel;

	public static String IDLProjectFeaturePropertyPage_VersionLabel;

	/**
	 * Names are used verbatim as keys, including their exact spelling. Correcting a field's
	 * spelling therefore means changing the bundle key in the same step.
	 */
	public static String IDLPluginWizard_CopyrightErrorMsg;

	public static String IDLPluginWizard_IDLInvalidDir;

	public static String IDLPluginWizard_OuputLocationLabel;

	public static String IDLPluginWizard_DescriptionErrorMsg;

	public static String IDLPluginWizard_Description;

	public static String IDLPluginWizard_LicenseErrorMsg;

	public static String IDLPluginWizard_Page1Title;

	public static String IDLPluginWizard_WizardTitle;

	public static String UpdateSiteBuilder_CreateSiteLabel;

	public static String UpdateSiteBuilder_ErrorDialogTitle;

    /**
     * Same loading rule as above. New strings can be added anywhere in the class as a public
     * static non-final String with no initializer, together with a key of the same name in
     * messages.properties.
     */
    public static String IDLVariableView_DeleteVariableMenuText;

    public static String IDLVariableView_DeleteVariableToolTip;

    public static String IDLVariableView_DeleteVariableConfirmTitle;

    public static String IDLVariableView_DeleteVariableConfirmMessage;

    public static String IDLVariableView_RenameVariableMenuText;

    /**
     * Last field read by the static block. Nothing after it affects loading, since NLS looks only
     * at declared fields and not at where they sit.
     */
    public static String IDLVariableView_RenameVariableToolTip;
}
