/*
 * Holds the tool palette's user-interface texts as public static String fields, which are filled
 * once when the class is first used. The static initializer passes BUNDLE_NAME and this class to
 * NLS.initializeMessages. That call loads the matching properties file and gives each field the
 * value stored under the key spelled exactly like the field name. Callers read the fields
 * directly, as ToolPaletteExportOperation does for its progress and error texts, so there is no
 * lookup method and the class is never instantiated.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved on the class path as messages.properties in
	 * this package; a locale-specific file such as messages_fr.properties is preferred when it
	 * matches the current locale. If no bundle is found under this name, every field is left
	 * holding NLS's missing-message text.
	 */
	private static final String BUNDLE_NAME = "com.cyroro.idldt.toolpalette.internal.ui.messages"; //$NON-NLS-1$

	/**
	 * Like every field below, this one must stay public, static and not final so NLS can assign
	 * it. Renaming a field without renaming its key in the properties file leaves the
	 * missing-message text in its place.
	 */
	public static String ActionBar_EditAction;

	public static String ActionBar_EditActionTooltipText;

	/**
	 * Keys must match field names letter for letter, including case, because NLS pairs them by
	 * exact name; a bundle key with no field here is not loaded into this class.
	 */
	public static String ActionBarComposite_AcceptEdits;

	public static String ActionBarComposite_AcceptEditsToolTip;

	public static String ActionBarComposite_Action;

	public static String ActionBarComposite_Actions;

	public static String ActionBarComposite_AddNewActionDlgTitle;

	public static String ActionBarComposite_AddNewUserDefinedAction;

	public static String ActionBarComposite_CancelAllEdits;

	public static String ActionBarComposite_CancelEdits;

	public static String ActionBarComposite_CommandMustBeAnIDLProcedure;

	public static String ActionBarComposite_CreateNewAction;

	public static String ActionBarComposite_CreateNewActionFromExistingAction;

	public static String ActionBarComposite_Description;

	public static String ActionBarComposite_DragAction;

	public static String ActionBarComposite_DragToCreateNew;

	public static String ActionBarComposite_Edit;

	public static String ActionBarComposite_EditAction;

	public static String ActionBarComposite_EditSystemDefinedAction;

	public static String ActionBarComposite_EditUserDefinedAction;

	public static String ActionBarComposite_IllFormedCommandForAnAction;

	public static String ActionBarComposite_NewAction;

	public static String ActionBarComposite_OverplotCommand;

	public static String ActionBarComposite_Question;

	public static String ActionBarComposite_RemoveAction;

	public static String ActionBarComposite_Restore;

	public static String ActionBarComposite_RestoreSystemDefinedActions;

	public static String ActionBarComposite_SaveActionModifications;

	public static String ActionBarComposite_Title;

	public static String ActionBarComposite_ToThisArea;

	public static String ActionBarComposite_UnableToCreateNewAction;

	/**
	 * Texts for the action edit dialog; several come in pairs of a label and a TooltipText
	 * variant, and each half needs its own key.
	 */
	public static String ActionBarEditDialog_ActionTitleIsAlreadyUsedChooseAnother;

	public static String ActionBarEditDialog_DefineActionData;

	public static String ActionBarEditDialog_Description;

	public static String ActionBarEditDialog_DescriptionTooltipText;

	public static String ActionBarEditDialog_IDLProcedure;

	public static String ActionBarEditDialog_IDLProcedureTooltipText;

	public static String ActionBarEditDialog_InvalidData;

	public static String ActionBarEditDialog_Keywords;

	public static String ActionBarEditDialog_KeywordsTooltipText;

	public static String ActionBarEditDialog_NotAValidProcedureName;

	public static String ActionBarEditDialog_PositionalArguments;

	public static String ActionBarEditDialog_PositionalArgumentsTooltipText;

	public static String ActionBarEditDialog_RequiredData;

	public static String ActionBarEditDialog_Title;

	public static String ActionBarEditDialog_TitleTooltipText;

	public static String ActionBarEditDialog_UnknownIdlProcedure;

	/**
	 * Texts keyed ExistingVisView_, including label and tooltip pairs for the close and close-all
	 * commands.
	 */
	public static String ExistingVisView_ClickHereForHelpOnGettingStarted;

	public static String ExistingVisView_ClickHereToSeeAQuickStartVideo;

	public static String ExistingVisView_Close;

	public static String ExistingVisView_CloseAbandoningChanges;

	public static String ExistingVisView_CloseAll;

	public static String ExistingVisView_CloseAllAbandoningChanges;

	public static String ExistingVisView_CloseAllBypass;

	public static String ExistingVisView_CloseAllTooltipText;

	public static String ExistingVisView_CloseBypass;

	public static String ExistingVisView_CloseTooltipText;

	public static String ExistingVisView_ToLearnMore;

	public static String ExistingVisView_WatchVideos;

	public static String ExistingVisView_ReadOnlineHelp;

	/**
	 * Texts keyed ExportVisToolDialog_, covering file choice, overwrite confirmation and action
	 * selection.
	 */
	public static String ExportVisToolDialog_AllFiles;

	public static String ExportVisToolDialog_Browse;

	public static String ExportVisToolDialog_DeselectAll;

	public static String ExportVisToolDialog_ExportFileName;

	public static String ExportVisToolDialog_ExportProblems;

	public static String ExportVisToolDialog_FileExists;

	public static String ExportVisToolDialog_InvalidOutputFilename;

	public static String ExportVisToolDialog_OkayToOverwriteQuestion;

	public static String ExportVisToolDialog_Save;

	public static String ExportVisToolDialog_SelectActionsForExportAndExportFilename;

	public static String ExportVisToolDialog_SelectActionsToExport;

	public static String ExportVisToolDialog_SelectAll;

	public static String ExportVisToolDialog_SelectAtLeastOneActionForExport;

	public static String ExportVisToolDialog_SupplyAValidOutputFilename;

	public static String ExportVisToolDialog_UnableToCreateOutputFile;

	public static String ExportVisToolDialog_UnableToWriteToOutputFileChooseAnother;

	public static String FieldWithAssist_ActionMacro;

	public static String FieldWithAssist_ContentAssistAvailable;

	public static String FieldWithAssist_Keyword;

	public static String FieldWithAssist_SubstitutePositionalArgument;

	public static String IDLVisTool_EnterActionText;

	public static String IDLVisTool_EnterText;

	/**
	 * Ten macro description texts, one for each suffix from 0 to T plus QuestionMark; adding one
	 * means adding both a field here and a key with the same name in the bundle.
	 */
	public static String IDLVisTool_MacroDescription_0;

	public static String IDLVisTool_MacroDescription_B;

	public static String IDLVisTool_MacroDescription_D;

	public static String IDLVisTool_MacroDescription_F;

	public static String IDLVisTool_MacroDescription_L;

	public static String IDLVisTool_MacroDescription_N;

	public static String IDLVisTool_MacroDescription_P;

	public static String IDLVisTool_MacroDescription_QuestionMark;

	public static String IDLVisTool_MacroDescription_S;

	public static String IDLVisTool_MacroDescription_T;

	public static String ImportVisToolDialog_VisMgrExportFiles;

	public static String ImportVisToolDialog_ImportToolsAndActions;

	/**
	 * Texts keyed ToolCatalogParser_, used for replacement confirmations and for catalog read,
	 * write and parse errors.
	 */
	public static String ToolCatalogParser_AddActionsToASystemTool;

	public static String ToolCatalogParser_MissingActionIdsWillBeHiddenInTheView;

	public static String ToolCatalogParser_ActionExistsForTool;

	public static String ToolCatalogParser_VisMgrPluginCatalog;

	public static String ToolCatalogParser_AdditionsToTheToolPalette;

	public static String ToolCatalogParser_ChangeActionShowOrderOfSystemTools;

	public static String ToolCatalogParser_ConfirmActionReplacement;

	public static String ToolCatalogParser_ConfirmToolReplacement;

	public static String ToolCatalogParser_CustomizationsToTheSystemTools;

	public static String ToolCatalogParser_DontAskMeAgain;

	public static String ToolCatalogParser_ErrorReadingCatalog;

	public static String ToolCatalogParser_ErrorSavingToolCatalog;

	public static String ToolCatalogParser_ReplaceExisting;

	public static String ToolCatalogParser_ReplaceItQuestion;

	public static String ToolCatalogParser_ToolActionModificationsCannotBeSaved;

	public static String ToolCatalogParser_ToolShowOrder;

	public static String ToolCatalogParser_UnableToOpenFileForWrite;

	public static String ToolCatalogParser_Written;

	public static String ToolCatalogParser_XMLErrorParsingFile;

	public static String ToolPaletteAssociationHandler_RefreshingWorkspace;

	public static String ToolPaletteAssociationHandler_RegisteringIOpenFileAssociations;

	/**
	 * Texts used by ToolPaletteExportOperation. UnableToCreateDirectory, UnableToOpenFileForWrite,
	 * CantDeleteFileOrDirectory and CouldntDeleteDirectoryBecause are joined directly to a path
	 * there, so any separating space or colon has to be part of the bundle value.
	 */
	public static String VisPaletteExportOperation_CantDeleteFileOrDirectory;

	public static String VisPaletteExportOperation_CouldntDeleteDirectoryBecause;

	public static String VisPaletteExportOperation_ExportingToolPaletteItems;

	/**
	 * Recorded by checkCancelled when the progress monitor reports a cancel.
	 */
	public static String VisPaletteExportOperation_ExportWasCancelled;

	/**
	 * Used three ways in ToolPaletteExportOperation: on its own when run fails, prefixed to an
	 * icon path when a copy fails, and as the MultiStatus message in getStatus even when that
	 * status is OK.
	 */
	public static String VisPaletteExportOperation_ProblemsExportingToolPalette;

	public static String VisPaletteExportOperation_UnableToCreateDirectory;

	public static String VisPaletteExportOperation_UnableToOpenFileForWrite;

	/**
	 * Import-side keys, separate from the similarly named export keys above, so rewording one does
	 * not change the other.
	 */
	public static String VisPaletteImportOperation_CantDeleteFileOrDirectory;

	public static String VisPaletteImportOperation_CouldntDeleteDirectoryBecause;

	public static String VisPaletteImportOperation_ErrorImportingActions;

	public static String VisPaletteImportOperation_ImportError;

	public static String VisPaletteImportOperation_ImportingToolPaletteItems;

	public static String VisPaletteImportOperation_ImportWasCancelled;

	public static String VisPaletteImportOperation_ProblemsImportingToolPalette;

	public static String VisPaletteImportOperation_UnableToCreate;

	/**
	 * Texts keyed VisPaletteView_, mostly labels and tooltips for the palette's tool and action
	 * commands.
	 */
	public static String VisPaletteView_AddNewTool;

	public static String VisPaletteView_AcceptEdits;

	public static String VisPaletteView_AcceptEditsTooltipText;

	public static String VisPaletteView_CancelEdits;

	public static String VisPaletteView_CancelEditsTooltipText;

	public static String VisPaletteView_CreateANewToolInTheToolPalette;

	public static String VisPaletteView_DropDataOnToolToInvokeAction;

	public static String VisPaletteView_DropDataToInvokeActionOrSelectToInvokeNoArgAction;

	public static String VisPaletteView_EditActions;

	public static String VisPaletteView_EditTool;

	public static String VisPaletteView_ExportActions;

	public static String VisPaletteView_HideTheActions;

	public static String VisPaletteView_ImportProblems;

	public static String VisPaletteView_NewTool;

	public static String VisPaletteView_PopulatingToolPalette;

	public static String VisPaletteView_RestoreSystemDefinedTools;

	public static String VisPaletteView_SaveToolPaletteModifications;

	public static String VisPaletteView_ShowTheActions;

	public static String VisPaletteView_Tool;

	public static String VisToolControl_ActionBars;

	public static String VisToolControl_DragToRelocate;

	public static String VisToolControl_DropVariablesOrFilenames;

	public static String VisToolControl_Edit;

	public static String VisToolControl_EditExistingTool;

	public static String VisToolControl_EditThisTool;

	public static String VisToolControl_Remove;

	public static String VisToolControl_Show;

	public static String VisToolControl_Title;

	/**
	 * Texts keyed VisToolEditDialog_, covering tool name, icon file choice and icon size checks.
	 */
	public static String VisToolEditDialog_Browse;

	public static String VisToolEditDialog_ClickHereToResizeTo32x32;

	public static String VisToolEditDialog_ConfirmationToOverwrite;

	public static String VisToolEditDialog_DefaultIcon;

	public static String VisToolEditDialog_DefineToolData;

	public static String VisToolEditDialog_Error;

	public static String VisToolEditDialog_IconFilename;

	public static String VisToolEditDialog_InvalidData;

	public static String VisToolEditDialog_InvalidDimensionsForIcon;

	public static String VisToolEditDialog_NotValidImageFile;

	public static String VisToolEditDialog_OkayToOverwrite;

	public static String VisToolEditDialog_OpenImageIconForTool;

	public static String VisToolEditDialog_RequiredData;

	public static String VisToolEditDialog_SelectedImageHasInvalidDimensions;

	public static String VisToolEditDialog_SelectToResizeImage;

	public static String VisToolEditDialog_TheResizedImageWillBeStored;

	public static String VisToolEditDialog_ToolName;

	public static String VisToolEditDialog_ToolNameBeingUsedChooseAnother;

	public static String VisToolEditDialog_UnableToCreateFile;

	public static String VisToolEditDialog_UnableToReadImageFile;

	public static String VisToolEditDialog_Version;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only holds static fields; NLS assigns them through reflection
	 * without creating an instance.
	 */
	private Messages() {
	}
}
