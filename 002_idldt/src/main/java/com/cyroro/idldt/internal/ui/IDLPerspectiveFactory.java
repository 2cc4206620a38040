/*
 * Builds the initial IDL perspective around the editor area. A hierarchy placeholder sits on the
 * right, a bottom folder holds the console and command history, and a left folder holds the
 * project explorer, outline and variables. Action sets and Show View shortcuts are added last.
 * Each split ratio is the share of the divided space kept by the top or left part, and the order
 * of the splits decides which areas each folder borders.
 */
package com.cyroro.idldt.internal.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The factory is responsible for layout of all IDL perspectives windows and their order
 */
public class IDLPerspectiveFactory implements IPerspectiveFactory
{
  @Override
  public void createInitialLayout(IPageLayout layout) 
  {
    String editorArea = layout.getEditorArea();
    
    // Created first, so the editor area keeps 70% of the whole width and the hierarchy view takes
    // the rest when it is opened.
    layout.addPlaceholder("com.cyroro.idldt.HierarchyView", IPageLayout.RIGHT, 0.70f, editorArea); //$NON-NLS-1$
    
    // Made before the left folder, so it lies under both the editor and the left folder, while the
    // editor keeps the upper 60%.
    IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.60f, editorArea); //$NON-NLS-1$
    bottom.addView("com.cyroro.idldt.console.IDLConsoleView"); //$NON-NLS-1$
    bottom.addView("com.cyroro.idldt.ui.views.CommandHistoryView"); //$NON-NLS-1$
    bottom.addPlaceholder(IPageLayout.ID_PROBLEM_VIEW);
    bottom.addPlaceholder("org.eclipse.search.ui.views.SearchView"); //$NON-NLS-1$
    bottom.addPlaceholder("org.eclipse.debug.ui.BreakpointView"); //$NON-NLS-1$
    // The "*" placeholder lets any other view opened without an assigned place appear in this
    // folder.
    bottom.addPlaceholder("*"); //$NON-NLS-1$
    
    // This split divides only the editor area left above the bottom folder, and gives 28% of that
    // width to this folder.
    IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.28f, editorArea); //$NON-NLS-1$
    left.addView(IPageLayout.ID_PROJECT_EXPLORER);
    left.addView(IPageLayout.ID_OUTLINE); 
    left.addPlaceholder("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$
    left.addView("org.eclipse.debug.ui.VariableView"); //$NON-NLS-1$

    layout.addActionSet("org.eclipse.ui.NavigateActionSet"); //$NON-NLS-1$
    layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet"); //$NON-NLS-1$
    layout.addActionSet("com.cyroro.idldt.ui.CodingActionSet"); //$NON-NLS-1$
    
    layout.addShowViewShortcut("org.eclipse.search.ui.views.SearchView"); //$NON-NLS-1$
    layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
    layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
    layout.addShowViewShortcut(IPageLayout.ID_BOOKMARKS);    
  }
  
}
