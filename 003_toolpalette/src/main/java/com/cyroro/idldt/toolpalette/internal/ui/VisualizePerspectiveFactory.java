package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective factory for the visualize perspective.
 *
 */
public class VisualizePerspectiveFactory  implements IPerspectiveFactory {
	
	/***
	 * Setup initial layout.
	 * 
	 * @param layout
	 *		The layout to which folders are added into. 
	 */
	public void createInitialLayout(IPageLayout layout) {
        // Splits name the editor area or earlier parts by ID, so each reference part must be added
        // first.
        String editorArea = layout.getEditorArea();

        // Left: tool palette view
        IFolderLayout folder = layout.createFolder(
                "left", IPageLayout.LEFT, 0.08f, editorArea); //$NON-NLS-1$
        // For a LEFT split the ratio is the left part's share, so the palette gets 8% of the
        // width.
        folder.addView( "com.cyroro.idldt.toolpalette.views.ToolPaletteView" ); //$NON-NLS-1$

        // Bottom row: variables view
        folder = layout.createFolder( 
                "bottom", IPageLayout.BOTTOM, 0.45f, editorArea); //$NON-NLS-1$
        // Variables must exist before being split: the folder below takes 48% of its height, and
        // the viewer to its right takes 40% of its width.
        folder.addView(IDebugUIConstants.ID_VARIABLE_VIEW);

        // Below variables: console and command history
        IFolderLayout bFolder = layout.createFolder( 
                "belowVariables", IPageLayout.BOTTOM, 0.52f, IDebugUIConstants.ID_VARIABLE_VIEW); //$NON-NLS-1$
        // The command-line view is split off the console by ID further down, which leaves the
        // console 77% of the height.
        bFolder.addView( "org.eclipse.ui.console.ConsoleView" ); //$NON-NLS-1$
        
        // Views later opened with no assigned place also land in this folder through the wildcard
        // placeholder.
        bFolder.addView( "com.cyroro.idldt.ui.views.CommandHistoryView" ); //$NON-NLS-1$
        
        // Any other view may be placed here
        bFolder.addPlaceholder( "*" ); //$NON-NLS-1$
        
        // Bottom right: active visualization viewer (plot, im, etc)
        layout.addView("com.cyroro.idldt.toolpalette.views.ExistingVisView", IPageLayout.RIGHT, (float) 0.60, IDebugUIConstants.ID_VARIABLE_VIEW); //$NON-NLS-1$

        // Add Project Explorer to left of editor
    	IFolderLayout leftPaneFolder = layout.createFolder("leftEditor2", IPageLayout.LEFT, 0.25f, editorArea); //$NON-NLS-1$
    	// Splitting the editor area after the palette puts this folder between palette and editor,
    	// with 25% of the remaining width.
    	leftPaneFolder.addView(IPageLayout.ID_PROJECT_EXPLORER);
    	leftPaneFolder.addView(IPageLayout.ID_OUTLINE);
    	// Placeholders show nothing at first; these views open here when requested.
    	leftPaneFolder.addPlaceholder("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$
    	leftPaneFolder.addPlaceholder(IDebugUIConstants.ID_DEBUG_VIEW);
        
    	// Command-line view as a standalone view below the console
        layout.addStandaloneView(UIPlugin.ID_COMMANDLINE_VIEW, true, IPageLayout.BOTTOM, 0.77f, "org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
        
        layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
        layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet"); //$NON-NLS-1$
        // Debug views
        layout.addShowViewShortcut(IDebugUIConstants.ID_BREAKPOINT_VIEW);
        layout.addShowViewShortcut(IDebugUIConstants.ID_DEBUG_VIEW);
        
        layout.addShowViewShortcut(UIPlugin.ID_COMMANDLINE_VIEW);

        // Useful shortcuts
        layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
        layout.addShowViewShortcut("com.cyroro.idldt.ui.views.CommandHistoryView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.eclipse.search.ui.views.SearchView"); //$NON-NLS-1$
        layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW); 
        layout.addShowViewShortcut("com.cyroro.idldt.ui.views.ProfilerView"); //$NON-NLS-1$

        layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
        layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
        
        layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
        layout.addShowViewShortcut(IPageLayout.ID_BOOKMARKS);
        
        layout.addShowViewShortcut(IDebugUIConstants.ID_VARIABLE_VIEW);
        layout.addShowViewShortcut("com.cyroro.idldt.toolpalette.views.ToolPaletteView"); //$NON-NLS-1$
        layout.addShowViewShortcut("com.cyroro.idldt.toolpalette.views.ExistingVisView"); //$NON-NLS-1$
        
        layout.addNewWizardShortcut("com.cyroro.idldt.core.ui.newUntitledProWizard"); //$NON-NLS-1$
        layout.addNewWizardShortcut("com.cyroro.idldt.core.ui.newProjectWizard"); //$NON-NLS-1$
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder"); //$NON-NLS-1$
        layout.addPerspectiveShortcut(IDebugUIConstants.ID_DEBUG_PERSPECTIVE); 
    }
}
