/*
 * Connects each console page to the IDL output log and, in the IDL workbench product, strips some
 * of the page's controls. When a page is initialized, its control is handed to the log handler,
 * but only if that handler is an IDLOutputLog. Toolbar items are removed once, at init. The cut
 * and paste entries are removed by a listener that runs every time the page's context menu is
 * shown. The other participant callbacks do nothing, and getAdapter supplies no adapters.
 */
package com.cyroro.idldt.outputlog;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.IOutputLogHandler;

import java.util.HashSet;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.IPageSite;

public class IDLOutputLogPageParticipant implements IConsolePageParticipant
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.console.IPageParticipant#init(org.eclipse.ui.part.IPageBookViewPage,
	 *      org.eclipse.ui.console.IConsole)
	 */
	public void init( IPageBookViewPage page, IConsole console )
	{

		// get the console page control
		IOutputLogHandler log = IPS.proxy().getLogWindowHandler( );
		// Only an IDLOutputLog gets the page control; any other handler type is left untouched.
		if ( ( log != null ) && ( log instanceof IDLOutputLog ) )
		{
			IDLOutputLog outputLog = (IDLOutputLog)log;
			outputLog.setControl( page.getControl( ) );
		}

		// suppress these actions if we are in the workbench
		if ( IDLDTCorePlugin.isIDLWorkbenchProduct( ) )
		{
			// Both removals act on the page that is being set up, so they run once per console
			// page.
			removeToolbarItems( page );
			removeContextMenuItems( page );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.console.IPageParticipant#dispose()
	 */
	public void dispose( )
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.console.IPageParticipant#activated()
	 */
	public void activated( )
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.console.IPageParticipant#deactivated()
	 */
	public void deactivated( )
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter( Class adapter )
	{
		// Returning null means this participant offers no adapter for any requested type.
		return null;
	}

	/**
	 * Remove the toolbar items from the output log
	 * 
	 * @param page
	 */
	private void removeToolbarItems( IPageBookViewPage page )
	{
		IPageSite pageSite;
		pageSite = page.getSite( );
		IWorkbenchPage workbenchPage;
		workbenchPage = pageSite.getPage( );

		IViewPart viewPart;
		// The toolbar belongs to the Console view itself, not to the page, so the items are found
		// through the view's action bars.
		viewPart = workbenchPage.findView( IConsoleConstants.ID_CONSOLE_VIEW );
		IViewSite viewSite;

		viewSite = viewPart.getViewSite( );
		IActionBars actionBars;
		actionBars = viewSite.getActionBars( );
		IToolBarManager toolBarManager;
		toolBarManager = actionBars.getToolBarManager( );

		// doRemove acts as a state flag: it is set at each group marker and then applies to the
		// items that follow it.
		boolean isGroupMarker = false;
		boolean doRemove = false;

		IContributionItem[] contributionItems;
		contributionItems = toolBarManager.getItems( );
		for ( int i = 0; i < contributionItems.length; i++ )
		{
			isGroupMarker = contributionItems[ i ].isGroupMarker( );
			if ( isGroupMarker )
			{
				// A marker named "fixedGroup" (case ignored) turns removal on, and any other
				// marker turns it off. So with items [fixedGroup, A, B, otherGroup, C], only A and
				// B are removed.
				doRemove = contributionItems[ i ].getId( )
						.equalsIgnoreCase( "fixedGroup" ); //$NON-NLS-1$
			}
			if ( !isGroupMarker )
			{
				if ( doRemove )
				{
					toolBarManager.remove( contributionItems[ i ] );
				}
			}
		}

		// Refreshing the action bars makes the removals show in the toolbar.
		actionBars.updateActionBars( );
	}

	/**
	 * Remove the cut and paste from the output log
	 * 
	 * @param page
	 */
	private void removeContextMenuItems( IPageBookViewPage page )
	{
		MenuListener menuListener = new MenuListener( ) {

			public void menuHidden( MenuEvent e )
			{
			}

			// The check runs on every show because the items are looked for again in the menu as
			// it is being displayed.
			public void menuShown( MenuEvent e )
			{
				HashSet<String> removalSet = new HashSet<String>( 2 );
				removalSet.add( "org.eclipse.ui.edit.cut" ); //$NON-NLS-1$
				removalSet.add( "org.eclipse.ui.edit.paste" ); //$NON-NLS-1$
				Menu m = (Menu) e.widget;
				// The loop walks this fixed array, so removing items from the manager does not
				// shift the indices it visits.
				MenuItem[] items = m.getItems( );
				for ( int i = 0; i < items.length; i++ )
				{
					Object o = items[ i ].getData( );
					if ( o instanceof ActionContributionItem )
					{
						ActionContributionItem aci = (ActionContributionItem) o;
						String def = aci.getAction( ).getActionDefinitionId( );
						// Items are matched by command definition id, and the data of each
						// MenuItem is checked first to confirm it is an ActionContributionItem.
						if ( removalSet.contains( def ) )
						{
							IContributionManager manager = aci.getParent( );
							manager.remove( aci );
							manager.update( true );
							// Dropping the id from the set means that, within one showing, only
							// the first item with each id is removed.
							removalSet.remove( def );
						}
					}
				}
			}
		};

		// This assumes the page control already has a context menu when init runs.
		page.getControl( ).getMenu( ).addMenuListener( menuListener );
	}

}
