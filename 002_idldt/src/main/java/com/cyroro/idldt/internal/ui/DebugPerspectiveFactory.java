/*
 * Builds the debug perspective's starting layout around the editor area. Every folder is placed
 * against the editor area or against an existing folder or view ID, so a reference has to be
 * created before anything is placed against it. Below the editor sit the console, problems and
 * profiler views, and above it the debug view with variables and breakpoints to its right. Project
 * explorer and outline go to the left, with the command line view under the console and command
 * history beside it. Launch and debug action sets and Show View shortcuts are added last.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class DebugPerspectiveFactory implements IPerspectiveFactory 
{
	/**
	 * IDs of the folders in this perspective.
	 */
	public static final String ID_NAVIGATOR_FOLDER_VIEW= "org.eclipse.debug.internal.ui.NavigatorFolderView"; //$NON-NLS-1$
	public static final String ID_TOOLS_FOLDER_VIEW= "org.eclipse.debug.internal.ui.ToolsFolderView";  //$NON-NLS-1$
	public static final String ID_CONSOLE_FOLDER_VIEW= "org.eclipse.debug.internal.ui.ConsoleFolderView"; //$NON-NLS-1$
	public static final String ID_OUTLINE_FOLDER_VIEW= "org.eclipse.debug.internal.ui.OutlineFolderView"; //$NON-NLS-1$
	
	/**
	 * Creates the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout) 
	{
		// Editors are placed for free.
		String editorArea= layout.getEditorArea();

		// For a vertical split the upper part keeps the ratio: the editor area keeps 65% of the
		// height and this folder takes the bottom 35%.
		IFolderLayout consoleFolder= layout.createFolder(ID_CONSOLE_FOLDER_VIEW, IPageLayout.BOTTOM, 0.65f, editorArea);
		consoleFolder.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		consoleFolder.addView(IPageLayout.ID_PROBLEM_VIEW);  
		consoleFolder.addView("com.cyroro.idldt.ui.views.ProfilerView");
		// The "*" placeholder matches any view ID, so views with no more specific placeholder open
		// in this folder.
		consoleFolder.addPlaceholder("*"); //$NON-NLS-1$

		// The upper part gets the ratio, so this folder takes the top 35% of what remains of the
		// editor area.
		IFolderLayout navigatorFolder= layout.createFolder(ID_NAVIGATOR_FOLDER_VIEW, IPageLayout.TOP, 0.35f, editorArea);
		navigatorFolder.addView(IDebugUIConstants.ID_DEBUG_VIEW);

		// This folder is placed against the navigator folder's ID, so that folder must already
		// exist; at 0.5 the two split the top band equally.
		IFolderLayout toolsFolder= layout.createFolder(ID_TOOLS_FOLDER_VIEW, IPageLayout.RIGHT, 0.5f, ID_NAVIGATOR_FOLDER_VIEW);
		toolsFolder.addView(IDebugUIConstants.ID_VARIABLE_VIEW);
		toolsFolder.addView(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		// Expressions and registers are not shown at first but open in this folder when requested.
		toolsFolder.addPlaceholder(IDebugUIConstants.ID_EXPRESSION_VIEW);
		toolsFolder.addPlaceholder(IDebugUIConstants.ID_REGISTER_VIEW);	
		
		// For a horizontal split the left part gets the ratio, so this folder takes 25% of the
		// editor area's width.
		IFolderLayout outlineFolder= layout.createFolder(ID_OUTLINE_FOLDER_VIEW, IPageLayout.LEFT, 0.25f, editorArea);
		outlineFolder.addView("org.eclipse.ui.navigator.ProjectExplorer");
		outlineFolder.addView(IPageLayout.ID_OUTLINE); 
		outlineFolder.addPlaceholder("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$
		
		// Placed against the console view itself, which keeps the top 77%; the view shows its
		// title.
		layout.addStandaloneView(UIPlugin.ID_COMMANDLINE_VIEW, true, IPageLayout.BOTTOM, 0.77f, IConsoleConstants.ID_CONSOLE_VIEW);
		// The console folder keeps 70% of its width and the command history folder takes the right
		// 30%.
		IFolderLayout bottomRight = layout.createFolder("bottom_right", IPageLayout.RIGHT, 0.7f, ID_CONSOLE_FOLDER_VIEW);
		bottomRight.addView("com.cyroro.idldt.ui.views.CommandHistoryView");
			
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
		layout.addActionSet(IDebugUIConstants.DEBUG_ACTION_SET);
		setContentsOfShowViewMenu(layout);
	}

	/**
	 * Adds shortcuts to the Show View menu only; none of these views is opened by this method.
	 */
	protected void setContentsOfShowViewMenu(IPageLayout layout) 
	{
		layout.addShowViewShortcut(IDebugUIConstants.ID_DEBUG_VIEW);
		layout.addShowViewShortcut(IDebugUIConstants.ID_VARIABLE_VIEW);
		layout.addShowViewShortcut(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		layout.addShowViewShortcut(IDebugUIConstants.ID_EXPRESSION_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);  
		layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
	}
}
