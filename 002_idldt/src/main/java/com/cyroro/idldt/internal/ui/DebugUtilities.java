/*
 * Prints diagnostics about the active workbench window to standard output: the ids of its cool bar
 * items, or the tree of a menu found by path. Both entry points do nothing unless the window is an
 * ApplicationWindow, and dumpMenu hands the found menu to dumpMenuStructure, which recurses into
 * submenus and adds one INDENT per level.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.ui.IWorkbenchWindow;

public class DebugUtilities {

	private static final String INDENT = "    ";

	public static void dumpAllActionBars(){
		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if (ww instanceof ApplicationWindow) {
			ICoolBarManager tools  = ((ApplicationWindow) ww).getCoolBarManager();
			IContributionItem[] items = tools.getItems();
			try{
				System.out.println("==================================Dumping toolbars ");
				for (int i = 0; i < items.length; i++){
						System.out.println(items[i].getId());
				}
			}
			catch(Exception e){
				// Any exception while printing produces this single line, and the closing rule
				// below is still printed.
				System.out.println("Error dumping toolbar");
			}
			System.out.println("==================================");
		}
	}
		
	public static void dumpMenu(String menuID) {
		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if (ww instanceof ApplicationWindow) {
			MenuManager mm  = ((ApplicationWindow) ww).getMenuBarManager();
			// If no menu matches the path, the error line is printed instead of a tree.
			IMenuManager menu = mm.findMenuUsingPath(menuID);
			try{
				System.out.println("==================================Dumping menu '"+menuID+"'");
				System.out.println(menu.getId());
				// Children start one INDENT deeper than the menu id printed above.
				dumpMenuStructure(INDENT,menu);
				
			}
			catch(Exception e){
				System.out.println("Error dumping menu");
			}
			System.out.println("==================================");
		}
	}

	/**
	 * A submenu prints its id and class, then recurses with one more INDENT. A SubContributionItem
	 * prints the item it wraps, and any other item prints its toString.
	 */
	public static void dumpMenuStructure(String indent, IMenuManager menuManager) {
		IContributionItem[] children = menuManager.getItems();
		for (int i = 0; i<children.length;i++){
			if (children[i] instanceof IMenuManager){
				IMenuManager menu = (IMenuManager) children[i];
				System.out.println(indent+"menu: '"+menu.getId()+ "' of type '"+ children[i].getClass().getName()+ "'");
				dumpMenuStructure(indent+INDENT,menu);
			} else if (children[i] instanceof SubContributionItem) {
				SubContributionItem sci = (SubContributionItem) children[i];
				System.out.println(indent + "subContributionItem of: " + sci.getInnerItem());
			} else
				System.out.println(indent+children[i]);
		}
	}
}
