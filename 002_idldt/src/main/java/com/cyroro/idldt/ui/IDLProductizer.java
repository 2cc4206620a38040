/*
 * Queues requests to remove main-menu items, view toolbar buttons and view context-menu items, and
 * applies them only when the workbench runs as the IDL product. The static delete methods append
 * DeletionInfo records to three vectors, and each vector is locked by synchronizing on itself.
 * doPreStartupWork registers a page listener that strips toolbar buttons from views as pages open
 * or parts become visible. doPostStartupWork prunes the window menu tree once and then attaches
 * menu listeners that remove context-menu items each time a menu is about to show. Main-menu
 * requests must therefore be queued before doPostStartupWork, because that list is cleared
 * afterwards.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.variablesview.IDLVariablesView;

import java.util.List;
import java.util.Vector;

import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.SubMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.IActionSetContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.menus.CommandContributionItem;

public class IDLProductizer
{
	/**
	 * Class initialization runs this constructor, which assigns the three static vectors below.
	 * They must stay without initializers, or a later initializer would replace the vectors this
	 * constructor created. The instance also lets static methods create the inner classes through
	 * m_productizer.new.
	 */
	static IDLProductizer m_productizer = new IDLProductizer();
	private static Vector<DeletionInfo> m_mainMenuDeletions;
	static Vector<DeletionInfo> m_toolbarDeletions;
	static Vector<DeletionInfo> m_contextMenuDeletions;


	private IDLProductizer()
	{
		// Each vector starts with room for 16 entries and grows by 8 when full.
		m_mainMenuDeletions = new Vector<DeletionInfo>(16, 8);
		m_toolbarDeletions = new Vector<DeletionInfo>(16, 8);
		m_contextMenuDeletions = new Vector<DeletionInfo>(16, 8);
	}


	/**
	 * The button is removed once the view is found in an opening page or becomes visible, after
	 * which the request is dropped.
	 */
	public static void deleteViewToolbarItem(String viewId, String buttonId)
	{
		synchronized (m_toolbarDeletions) {
			m_toolbarDeletions.add(m_productizer.new DeletionInfo(viewId, buttonId));
		}
	}


	public static void deleteViewToolbarItems(String viewId, String[] buttonIds)
	{
		synchronized (m_toolbarDeletions) {
			m_toolbarDeletions.add(m_productizer.new DeletionInfo(viewId, buttonIds));
		}
	}


	/**
	 * Main-menu requests carry no view id; seekAndDestroy matches their ids case-insensitively
	 * against action set ids and action or command item ids at any depth of the window menu.
	 */
	public static void deleteMenuItem(String itemId)
	{
		synchronized (m_mainMenuDeletions) {
			m_mainMenuDeletions.add(m_productizer.new DeletionInfo(itemId));
		}
	}


	public static void deleteMenuItems(String[] itemIds)
	{
		synchronized (m_mainMenuDeletions) {
			m_mainMenuDeletions.add(m_productizer.new DeletionInfo(itemIds));
		}
	}


	public static void deleteViewContextMenuItem(String viewId, String itemId)
	{
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add(m_productizer.new DeletionInfo(viewId, itemId));
		}
	}


	public static void deleteViewContextMenuItems(String viewId, String[] itemIds)
	{
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add(m_productizer.new DeletionInfo(viewId, itemIds));
		}
	}


	/**
	 * Matches context-menu items by the class of their action, not by id; each request removes at
	 * most one matching top-level entry per class every time the menu shows.
	 */
	public static void deleteViewContextMenuItems(String viewId, Class<?> classId)
	{
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add(m_productizer.new DeletionInfo(viewId, classId));
		}
	}


	public static void deleteViewContextMenuItems(String viewId, Class<?>[] classIds)
	{
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add(m_productizer.new DeletionInfo(viewId, classIds));
		}
	}


	public static void doPreStartupWork()
	{
		// Outside the IDL product no listener is registered, so queued toolbar requests are never
		// applied.
		if (!IDLDTCorePlugin.isIDLWorkbenchProduct()) return;

		IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
		// Only the active window gets the listener, so pages opened in other windows are not
		// processed.
		workbenchWindow.addPageListener(m_productizer.new WorkbenchListener());
	}


	public static void doPostStartupWork()
	{
		if (!IDLDTCorePlugin.isIDLWorkbenchProduct()) return;

		// Runs only once, so main-menu requests queued after this call are never applied.
		m_productizer.doRemoveMainMenuItems();
		m_productizer.doRemoveContextMenuItems();
	}

	
	/**
	* <code>WorkbenchListener</code> class for removing toolbar items.
	* Watches for new pages (perspectives) and parts (views).
	* When either are added, removes the appropriate items in the toolbar.
	*/
	class WorkbenchListener implements IPageListener, IPartListener2
	{
		public void pageActivated(IWorkbenchPage page)
		{
		}


		public void pageClosed(IWorkbenchPage page)
		{
		}


		public void pageOpened(IWorkbenchPage page)
		{
			synchronized (IDLProductizer.m_toolbarDeletions) {
				// Walks backwards so remove(i) only shifts entries already visited; with three
				// entries, removing index 2 leaves indexes 1 and 0 valid.
				for (int i = m_toolbarDeletions.size() - 1; i >= 0; i--) {
					DeletionInfo info = m_toolbarDeletions.get(i);
					IWorkbenchPage workbenchPage = page;
					IViewPart viewPart = workbenchPage.findView(info.m_viewId);
					if (viewPart != null) {
						IViewSite viewSite = viewPart.getViewSite();
						doRemoveToolbarItems(viewSite, info.m_itemIds);
						m_toolbarDeletions.remove(i);
					}
				}

				// if there are still items to be removed, add a listener so we can get
				// notified when the required part is activated
				if (m_toolbarDeletions.size() > 0) {
					// Reuses this object as a part listener so that partVisible handles views that
					// were not present when the page opened.
					page.addPartListener(this);
				}
			}
		}


		public void partActivated(IWorkbenchPartReference partRef)
		{
		}


		public void partBroughtToTop(IWorkbenchPartReference partRef)
		{
		}


		public void partClosed(IWorkbenchPartReference partRef)
		{
		}


		public void partDeactivated(IWorkbenchPartReference partRef)
		{
		}


		public void partHidden(IWorkbenchPartReference partRef)
		{
		}


		public void partInputChanged(IWorkbenchPartReference partRef)
		{
		}


		public void partOpened(IWorkbenchPartReference partRef)
		{
		}


		/**
		 * Part ids are compared to view ids ignoring case, and a satisfied request is removed so
		 * it runs only once.
		 */
		public void partVisible(IWorkbenchPartReference partRef)
		{
			synchronized (IDLProductizer.m_toolbarDeletions) {
				String partId = partRef.getId();
				for (int i = m_toolbarDeletions.size() - 1; i >= 0; i--) {
					DeletionInfo info = m_toolbarDeletions.get(i);
					if (partId.compareToIgnoreCase(info.m_viewId) == 0) {
						IWorkbenchPage workbenchPage = partRef.getPage();
						IViewPart viewPart = workbenchPage.findView(info.m_viewId);
						IViewSite viewSite = viewPart.getViewSite();
						doRemoveToolbarItems(viewSite, info.m_itemIds);
						m_toolbarDeletions.remove(i);
					}
				}
			}
		}


		private void doRemoveToolbarItems(IViewSite viewSite, String[] id)
		{
			IActionBars actionBars = viewSite.getActionBars();
			IToolBarManager toolBarManager = actionBars.getToolBarManager();
			for (int i = 0; i < id.length; i++) {
				toolBarManager.remove(id[i]);
			}
			// Refreshes the action bars so the toolbar reflects the removals.
			actionBars.updateActionBars();
		}
	}


	void doRemoveMainMenuItems()
	{
		synchronized (m_mainMenuDeletions) {
			IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
			if (workbenchWindow == null) return;

			// Relies on the concrete WorkbenchWindow type to reach the window's menu manager.
			MenuManager menuManager = ((WorkbenchWindow) workbenchWindow).getMenuManager();
			for (int i = 0; i < m_mainMenuDeletions.size(); i++) {
				DeletionInfo info = m_mainMenuDeletions.get(i);
				// The root manager itself is never removed; only matching descendants are.
				seekAndDestroy(menuManager, info.m_itemIds);
			}
			m_mainMenuDeletions.clear();
		}
	}


	void doRemoveContextMenuItems()
	{
		synchronized (m_contextMenuDeletions) {
			// This list is never cleared, because the menu listeners read it again every time a
			// menu shows.
			IWorkbenchPage page = UIPlugin.getActivePage();

			if (page == null) return;

			// Lets each view get one set of listeners even when several requests name it; each
			// listener scans every request for its view anyway.
			Vector<String> processedViews = new Vector<String>(4);
			for (int i = 0; i < m_contextMenuDeletions.size(); i++) {
				DeletionInfo info = m_contextMenuDeletions.get(i);
				if (processedViews.contains(info.m_viewId)) continue;

				IViewPart view = page.findView(info.m_viewId);
				if (view instanceof IDLVariablesView) {
					IDLVariablesView vv = (IDLVariablesView) view;
					// View's local menu (VariableView only)
					IActionBars actionBars = vv.getViewSite().getActionBars();
					IMenuManager viewMenu = actionBars.getMenuManager();
					IContributionItem[] ci = viewMenu.getItems();
					for (int j = 0; j < ci.length; j++) {
						if (ci[j] instanceof MenuManager) {
							IMenuManager mm = (IMenuManager) ci[j];
							// The view's local menu and each of its direct submenus get a listener
							// keyed to the variables view id.
							mm.addMenuListener(new IDLProductizerMenuListener(IDebugUIConstants.ID_VARIABLE_VIEW));
						}
					}
					viewMenu.addMenuListener(new IDLProductizerMenuListener(IDebugUIConstants.ID_VARIABLE_VIEW));


					// View's context menu (VariableView only)
					List<?> vvContextMenuManagers = vv.getContextMenuManagers();
					// Only the first registered context-menu manager is hooked, and the list must
					// not be empty.
					IMenuManager vvContextMenu = (IMenuManager) vvContextMenuManagers.get(0);
					vvContextMenu.addMenuListener(new IDLProductizerMenuListener(info.m_viewId));
				}
				else if (view instanceof AbstractDebugView) {
					AbstractDebugView adv = (AbstractDebugView) view;
					// Context menu of any other debug view
					List<?> menuManagers = adv.getContextMenuManagers();
					IMenuManager menuManager = (IMenuManager) menuManagers.get(0);
					menuManager.addMenuListener(new IDLProductizerMenuListener(info.m_viewId));
				}
				processedViews.add(info.m_viewId);
			}
		}
	}


	/**
	 * <code>IDLProductizerMenuListener</code> class for removing menu items.
	 * Responds to a request to show the context menu.
	 */
	private class IDLProductizerMenuListener implements IMenuListener
	{
		/**
		 * View whose requests this listener applies, compared ignoring case with each request's
		 * view id.
		 */
		private String m_viewId;


		public IDLProductizerMenuListener(String viewId)
		{
			this.m_viewId = viewId;
		}


		@Override
		public void menuAboutToShow(IMenuManager manager)
		{
			synchronized (IDLProductizer.m_contextMenuDeletions) {
				// The size can be read once because nothing inside the loop changes the list.
				int n = m_contextMenuDeletions.size();
				for (int i = 0; i < n; i++) {
					DeletionInfo info = m_contextMenuDeletions.get(i);
					// We will let the VariableView's MenuListener handle menu items in the VariableView
					if (info.m_viewId.compareToIgnoreCase(m_viewId) == 0
							&& info.m_viewId.compareToIgnoreCase(IDebugUIConstants.ID_VARIABLE_VIEW) != 0) {
						// String ids are removed only from the manager's own top level.
						for (int j = 0; j < info.m_itemIds.length; j++) {
							manager.remove(info.m_itemIds[j]);
						}
						for (int j = 0; j < info.m_classIds.length; j++) {
							// find returns the manager's direct child whose subtree holds a
							// matching action. If that action sits inside a submenu, the whole
							// submenu entry is removed.
							IContributionItem ci = find((IContributionItem) manager, info.m_classIds[j]);
							if (ci != null) {
								manager.remove(ci);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * For a manager it scans children from last to first and returns the first child whose subtree
	 * matches. It unwraps SubContributionItem to its inner item and searches a SubMenuManager's
	 * parent. An ActionContributionItem returns itself only when matches succeeds; every other
	 * case returns null.
	 */
	public static IContributionItem find(IContributionItem ci, Object id)
	{
		if (ci instanceof IContributionManager) {
			IContributionManager cm = (IContributionManager) ci;
			IContributionItem[] items = cm.getItems();
			for (int i = items.length - 1; i >= 0; i--) {
				if (find(items[i], id) != null) {
					return items[i];
				}
			}
		}

		else if (ci instanceof SubContributionItem) {
			SubContributionItem sci = (SubContributionItem) ci;
			IContributionItem ii = sci.getInnerItem();
			return find(ii, id);
		}

		else if (ci instanceof SubMenuManager) {
			SubMenuManager smm = (SubMenuManager) ci;
			IMenuManager mm = (IMenuManager) smm.getParent();
			return find(mm, id);
		}

		else if (ci instanceof ActionContributionItem && matches(ci, id)) {
			return ci;
		}
		return null;
	}


	/**
	 * A String id is compared with the item id ignoring case, and a null item id never matches.
	 * Any other id is treated as a Class and tested against the item's action, so it must be
	 * either a String or a Class.
	 */
	private static boolean matches(IContributionItem ci, Object id)
	{
		String ciid;
		if (id instanceof String) {
			ciid = ci.getId();
			if (ciid != null && ciid.equalsIgnoreCase((String) id)) {
				return true;
			}
		}
		else if (ci instanceof ActionContributionItem) {
			ActionContributionItem aci = (ActionContributionItem) ci;
			IAction a = aci.getAction();
			Class<?> c = (Class) id;
			return c.isInstance(a);
		}
		return false;
	}


	/**
	 * Removes the ContributionItems matching one of the ids from the given
	 * item and its children.
	 * @return true if the given ContributionItem matches one of the ids; false otherwise.
	 */
	public static boolean seekAndDestroy(IContributionItem ci, String[] id)
	{
		// Children are visited last to first and removed from their own manager when they match. A
		// manager never reports a match itself, so it stays even if its own id matches.
		if (ci instanceof IContributionManager) {
			IContributionManager cm = (IContributionManager) ci;
			IContributionItem[] items = cm.getItems();
			for (int i = items.length - 1; i >= 0; i--) {
				if (seekAndDestroy(items[i], id)) {
					cm.remove(items[i]);
				}
			}
		}

		else if (ci instanceof IActionSetContributionItem) {
			IActionSetContributionItem iasci = (IActionSetContributionItem) ci;
			String itemId = iasci.getActionSetId();
			if (itemId != null) {
				for (int i = 0; i < id.length; i++) {
					// A matching action set id removes the whole action set item without
					// inspecting its contents.
					if (itemId.equalsIgnoreCase(id[i])) {
						return true;
					}
				}
			}
			// Otherwise the wrapped inner item is tested, and its result decides whether this
			// wrapper is removed.
			if (ci instanceof ActionSetContributionItem) {
				ActionSetContributionItem asci = (ActionSetContributionItem) ci;
				return seekAndDestroy(asci.getInnerItem(), id);
			}
		}

		else if (ci instanceof SubContributionItem) {
			SubContributionItem sci = (SubContributionItem) ci;
			IContributionItem ii = sci.getInnerItem();
			return seekAndDestroy(ii, id);
		}

		else if (ci instanceof SubMenuManager) {
			SubMenuManager smm = (SubMenuManager) ci;
			IMenuManager mm = (IMenuManager) smm.getParent();
			return seekAndDestroy(mm, id);
		}

		else if (ci instanceof ActionContributionItem || ci instanceof CommandContributionItem) {
			// Leaf items with a null id never match.
			String itemId = ci.getId();
			if (itemId != null) {
				for (int i = 0; i < id.length; i++) {
					if (itemId.equalsIgnoreCase(id[i])) {
						return true;
					}
				}
				return false;
			}
		} 
		return false;
	}


	/**
	 * m_viewId is null for main-menu requests. Both arrays are always non-null, so callers can
	 * loop over their lengths; one of them is empty in every constructor.
	 */
	private class DeletionInfo
	{
		public String m_viewId;
		public String[] m_itemIds;
		public Class<?>[] m_classIds;


		public DeletionInfo(String itemId)
		{
			this(null, itemId);
		}


		public DeletionInfo(String[] itemIds)
		{
			this(null, itemIds);
		}


		public DeletionInfo(String viewId, String itemId)
		{
			this.m_viewId = viewId;
			this.m_itemIds = new String[] { itemId };
			this.m_classIds = new Class[0];
		}


		public DeletionInfo(String viewId, String[] itemIds)
		{
			this.m_viewId = viewId;
			// The caller's id array is cloned, so later changes to it do not affect the queued
			// request.
			this.m_itemIds = itemIds.clone();
			this.m_classIds = new Class[0];
		}


		public DeletionInfo(String viewId, Class<?> classId)
		{
			this.m_viewId = viewId;
			this.m_itemIds = new String[0];
			this.m_classIds = new Class[] { classId };
		}


		public DeletionInfo(String viewId, Class<?>[] classIds)
		{
			this.m_viewId = viewId;
			this.m_itemIds = new String[0];
			this.m_classIds = classIds;
		}


	}

}
