package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.DummyAction;
import com.cyroro.idldt.actions.RunResumePauseAction;
import com.cyroro.idldt.console.KeyBindingHelper;

import java.util.ArrayList;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CBanner;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.CommandContributionItem;

public class ToolBarImageMgr {

	public final static String TOOLBAR_ID_FILE = "org.eclipse.ui.workbench.file"; //$NON-NLS-1$
	public final static String TOOLBAR_ID_TEXTEDIT = "com.cyroro.idldt.ui.textedit.toolbar"; //$NON-NLS-1$
	public final static String TOOLBAR_ID_DEBUGTOOLS = "com.cyroro.idldt.ui.toolbar.debugTools"; //$NON-NLS-1$
	public static String [] m_supportedToolbars = {
		TOOLBAR_ID_FILE,
		TOOLBAR_ID_TEXTEDIT,
		TOOLBAR_ID_DEBUGTOOLS
	};

	public static final String STACK_CONTROL_ID = "com.cyroro.idldt.ui.toolbar.StackControl"; //$NON-NLS-1$
	public static final String COM_RSI_IDLDT_RUN_RESUME_PAUSE = "com.cyroro.idldt.toolbar.RunPauseResume"; //$NON-NLS-1$
	public static final String COM_RSI_IDLDT_UI_ACTIONS_COMPILE = "com.cyroro.idldt.ui.actions.run.compile"; //$NON-NLS-1$
	public static final String COM_RSI_IDLDT_UI_ACTIONS_RUN_STOP = "com.cyroro.idldt.ui.actions.run.stop"; //$NON-NLS-1$
	public static final String RUN_TXT = Messages.RunAction_ToolBarItem;
	public static final String RESUME_TXT = Messages.ToolBar_Resume;
	public static final String PAUSE_TXT = Messages.ToolBar_Pause;
	CoolItem			m_coolItem;
	CoolBar				m_coolBar;
	ToolBar				m_toolBar;
	protected Object	m_contribItem;
	protected static StackComboContribution m_stackControl = null;
	protected static ActionContributionItem m_RunResumePauseButton = null;

	protected static ResourceManager m_resourceMgr = ResourceManager.get();
	static Display		m_display;
	static ButtonInfo	m_b = ButtonInfo.get();
	protected static ArrayList<ToolBarImageMgr> m_instances = new ArrayList<ToolBarImageMgr>();

	/**
	 * Associates a cool item and its tool bar with this manager, rebuilds the tool bar items
	 * and registers the manager in the list of known instances.
	 * 
	 * @param coolItem
	 * @param toolBar
	 * @param contribItem
	 */
	public ToolBarImageMgr(CoolItem coolItem, ToolBar toolBar, IContributionItem contribItem) {
		m_contribItem = contribItem;
		m_coolItem = coolItem; 				
		m_coolBar = coolItem.getParent();
		m_toolBar = toolBar;
		m_display = toolBar.getDisplay();
		manage();
		// The manager is registered only after its first build, so rebuildToolbars never sees a
		// half built manager. The list is locked here and in finalize().
		synchronized (m_instances) {
			m_instances.add(this);
		}
	}

	/**
	 * Remove toolbar from the list of known toolbars ...
	 */
	@Override
	public void finalize() {
		synchronized (m_instances) {
			try {
				m_instances.remove(this);
			}
			catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Returns the shared resource manager.
	 * @return
	 */
	public static ResourceManager getResourceManager() {
		return m_resourceMgr;
	}
	
	/**
	 * manage this particular toolbar item.
	 * This is called by the constructor, before the object is added to the static instance list of
	 * all registered toolbars.
	 * From this point forward, the toolbar item can be updated as needed (see static method rebuildToolbars())
	 */
	protected void manage() {
		buildToolbarItems();
		// The cool bar and its parent are laid out again so the rebuilt tool bar's size takes
		// effect.
		m_coolBar.layout(true);
		m_coolBar.getParent().layout(true);		
	}

	/**
	 * Replaces the tool bar of the cool item with a new one. Each tool item is rebuilt with an image sized
	 * according to the preferences, with text if the preferences ask for it, and with its former data,
	 * style, tool tip and enabled state.
	 */
	protected void buildToolbarItems() {
		macFix();
		ToolItem[] toolItems = m_toolBar.getItems();
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		// The same two preference keys decide text and icon size in macFix(), getDummyImage() and
		// setRunResumePause().
		Boolean bShowText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar");
		Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar");
		UIPlugin.getDefault().savePluginPreferences();

		// 1. Collect the replacement images of the original tool items so the old items can be cleared out.
		ArrayList<Image> newImages = new ArrayList<Image>();	
		// 2. Collect the other pieces of each tool item (data, style, tool tip, enabled state) so they can be
		// restored once the old tool item has been cleared out.
		int [] savedStyles = new int[toolItems.length];			// addtl need to get the style
		Object [] savedData = new Object[toolItems.length];
		String [] savedToolTipText = new String[toolItems.length];
		boolean[] savedEnabled = new boolean[toolItems.length];
		int index = 0;
		// Suspend redraw while the tool bar is rebuilt.
		m_toolBar.setRedraw(false);
		boolean bToolBarContainsStackControl = false;
		// Only the stack control item survives this loop. It is neither recorded nor disposed, and
		// index advances only for recorded items, so the saved arrays stay aligned with newImages.
		for (ToolItem tool : toolItems) {
			if (tool.getData() instanceof StackComboContribution) {
				m_stackControl = (StackComboContribution) tool.getData();
				m_stackControl.setupLayout();
				bToolBarContainsStackControl = true;
			} else {
				Image oldImage = tool.getImage();
				Image newImage = null;
				if (oldImage != null)
					newImage = getToolImage(oldImage, m_toolBar.getDisplay(), bSmallIcons, tool.getData());
				// Null images stay in the list as markers, so image i still belongs to the i-th
				// recorded item in savedData, savedStyles, savedToolTipText and savedEnabled.
				newImages.add(newImage); // always add this, as a marker, else later the two lists, savedData & newImages, are no longer syched
									 // in item number
				savedEnabled[index] = tool.getEnabled();
				savedData[index] = tool.getData();
				savedStyles[index] = tool.getStyle();
				savedToolTipText[index] = tool.getToolTipText();
				index++;
				tool.dispose();
			}
		}
		// The whole tool bar is disposed, not just its items. A fresh one is created below and set
		// as the cool item's control.
		m_toolBar.dispose();

		// At this point, all the toolbar items have been recorded, their icons replaced with the available ones (if possible)
		// and they themselves removed. The saved ActionContributionItems or CommandContributionItems are used
		// to rebuild the toolbar.
		ToolBarManager tbm = getToolBarManager(savedData.length > 0 ? savedData[0] : null);
		m_toolBar = createNewToolbarForCoolItem(tbm);
		index = 0;
		for (Image image : newImages) {
			// A null image means the item had no image or no action id. Its index is skipped and
			// the item is not recreated in the new tool bar.
			if (image == null) {
				index++;
				continue;			
			}
			Object data = savedData[index];				
			ToolItem toolItem = new ToolItem(m_toolBar, savedStyles[index]);				
			Image disabledImage = getDisabledImage(image);
			toolItem.setImage(image);
			toolItem.setDisabledImage(disabledImage);				
			toolItem.setHotImage(image);			
			if (data instanceof ActionContributionItem) {
				ActionContributionItem aci = (ActionContributionItem) data;
				aci.getAction().setImageDescriptor(ImageDescriptor.createFromImage(image));
				aci.getAction().setHoverImageDescriptor(ImageDescriptor.createFromImage(image));
				aci.getAction().setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
				toolItem.dispose();
				aci.fill(m_toolBar, -1);
				toolItem = (ToolItem) aci.getWidget();
				aci.getAction().setText(getToolText(data));				
				String id = getActionIdFromData(data);
				if (id.equals(COM_RSI_IDLDT_RUN_RESUME_PAUSE)) {
					m_RunResumePauseButton = aci;
					// For the run/resume/pause item, the enabled state comes from its action
					// rather than from the disposed tool item.
					savedEnabled[index] = aci.getAction().isEnabled();
				}
				// Mode 0 shows the image only. MODE_FORCE_TEXT shows the text as well.
				if (bShowText)
					aci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
				else
					aci.setMode(0);
				aci.update();
			}
			else if (data instanceof CommandContributionItem) {
				CommandContributionItem cci = (CommandContributionItem) data;
				toolItem.dispose();
				cci.fill(m_toolBar, -1);
				toolItem = m_toolBar.getItem(m_toolBar.getItemCount() - 1);
				toolItem.setImage(image);
				toolItem.setDisabledImage(disabledImage);
				toolItem.setHotImage(image);
				toolItem.setText(bShowText ? getToolText(data) : "");
			}
			toolItem.setToolTipText(savedToolTipText[index]);
			toolItem.setEnabled(savedEnabled[index]);
			index++;
		}

		Point size;
		if (bToolBarContainsStackControl) {
			// A tool bar holding the stack control takes the control's size instead of its
			// computed size. This expects m_RunResumePauseButton to be set by now, since its
			// action is cast and queried next.
			m_stackControl.fill(m_toolBar, 0);
			((RunResumePauseAction) m_RunResumePauseButton.getAction()).queryDebugTarget();				
			size = m_stackControl.getSize();
			m_toolBar.setSize(size);
		} else {
			size = m_toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);			
		}
		m_toolBar.setRedraw(true);
		// Preferred, minimum and current size are all set to the same value, so the cool item
		// matches the rebuilt tool bar exactly.
		m_coolItem.setPreferredSize(size);
		m_coolItem.setMinimumSize(size);
		m_coolItem.setSize(size);
		// this allows the size of the icon to change, otherwise, it's locked in at whatever it's first pack is. 
		Object data = m_coolItem.getData();
		if (data instanceof ToolBarContributionItem) {
			ToolBarContributionItem tbci = (ToolBarContributionItem) data; 
			// Passing the new height lets a later switch between small and large icons change the
			// cool item's height.
			tbci.setCurrentHeight(size.y);
			tbci.update();
		}
	}

	/*
	 * On the Mac only: for the debug tools toolbar, a disabled dummy item with a one pixel wide image of the
	 * widget background color is inserted before the first item when small icons are shown without text.
	 * Otherwise the dummy item is removed.
	 */
	private void macFix() {
		// Returns early on every platform except the Mac, and on the Mac for every tool bar except
		// the debug tools one.
		if (!Util.isMac())
			return;
		ToolBarContributionItem tbci = (ToolBarContributionItem) m_coolItem.getData();
		ToolBarManager tbm = (ToolBarManager) tbci.getToolBarManager();
		if (!tbci.getId().equals(TOOLBAR_ID_DEBUGTOOLS))
			return;
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar");
		Boolean bShowingText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar");

		if (bSmallIcons && !bShowingText) {
			if (tbm.find("dummy") != null)	//$NON-NLS-1$
				return;
			IContributionItem ci = tbm.getItems()[0];
			int height = 24;
			Color nwcc = m_coolBar.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			// A 1 bit image whose palette holds only the background color. Every pixel is index 0,
			// so the 1 x 24 image is drawn in the background color.
			ImageData imageData = new ImageData (1, height, 1, new PaletteData (new RGB[] {nwcc.getRGB()}));
			Image image = new Image(m_coolBar.getDisplay(), imageData);
			DummyAction dummy = new DummyAction();
			dummy.setId("dummy");
			dummy.setImageDescriptor(ImageDescriptor.createFromImage(image));
			dummy.setEnabled(false);
			ActionContributionItem aciDummy = new ActionContributionItem(dummy);			
			// The dummy goes in front of whatever item is currently first. It is found and removed
			// again by the id "dummy" set above.
			tbm.insertBefore(ci.getId(), aciDummy);
			tbm.update(true);			
		} else {
			tbm.remove("dummy");	//$NON-NLS-1$
			tbm.update(true);
		}
	}

	/**
	 * Get the toolbar manager from the data parameter, which is either an action or command
	 * contribution item. Returns null if its parent is not a ToolBarManager.
	 * @param data
	 * @return
	 */
	private ToolBarManager getToolBarManager(Object data) {
		// Null data, or data of any other type, gives null.
		if (data == null)
			return null;
		IContributionManager cm = null;
		if (data instanceof ActionContributionItem) {
			ActionContributionItem aci = (ActionContributionItem) data;
			cm = aci.getParent();
		} else if (data instanceof CommandContributionItem) {
			CommandContributionItem cci = (CommandContributionItem) data;
			cm = cci.getParent();
		}
		if (cm != null && cm instanceof ToolBarManager) {
			ToolBarManager tbm = (ToolBarManager) cm;
			return tbm;
		}
		return null;
	}

	/**
	 * Create a new toolbar and set it as the control of this CoolItem. The toolbar manager, if any,
	 * is attached to the new toolbar and to the cool bar's context menu manager.
	 * @return - the new toolbar.
	 */
	protected ToolBar createNewToolbarForCoolItem(ToolBarManager tbm) {
		CoolBar coolBar = m_coolItem.getParent(); // the same coolbar as shown in earlier calls to this handler
		ToolBar toolBar = new ToolBar (coolBar, 8389632);
		m_coolItem.setControl (toolBar);
		// All tool bars share the cool bar's context menu manager.
		MenuManager mm = (MenuManager) CoolBarImageMgr.getCoolBarManager().getContextMenuManager();
		mm.update(true);
		if (tbm != null) {
			tbm.setContextMenuManager(mm);
			toolBar.setMenu(mm.createContextMenu(toolBar));
		}
		return toolBar;			
	}

	protected static int getFontHeight(CoolBar cb) {
		GC gc = new GC (cb);
		gc.setFont(cb.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		int height = fontMetrics.getHeight();
		// The GC is disposed after the metrics are read, since it holds a system resource.
		gc.dispose();
		return height;
	}
	
	/**
	 * Creates a one pixel wide image of the widget background color, 50 pixels high,
	 * or 34 pixels high when small icons are used.
	 * @param cb
	 * @return
	 */
	public static Image getDummyImage(CoolBar cb) {
		Display display = cb.getDisplay();
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar");
		// 50 pixels high, or 34 with small icons.
		int height = 50;
		if (bSmallIcons) 
			height -= 16;
		Color nwcc = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		ImageData imageData = new ImageData (1, height, 1, new PaletteData (new RGB[] {nwcc.getRGB()}));
		Image image = new Image(display, imageData);
		return image;		
	}
	
	public static Image getDisabledImage(Image image) {
		return m_resourceMgr.createDisabledImage(image);
	}
	
	/**
	 * Get the id of the action or command contribution item in question,
	 * or an empty string for any other data.
	 * @return
	 */
	protected String getActionIdFromData(Object data) {
		if (data instanceof ActionContributionItem) {
			ActionContributionItem aci = (ActionContributionItem) data;
			return aci.getId();
		} else if (data instanceof CommandContributionItem) {
			CommandContributionItem cci = (CommandContributionItem) data;
			return cci.getId();
		} else
			return "";
	}

	protected String getToolText(Object data) {
		return m_b.getText(getActionIdFromData(data));
	}
	
	
	/**
	 * Return the image registered for the item's action id. If there is none, the original image
	 * is scaled according to its width and the small icons preference.
	 * @param origImage
	 * @param display
	 * @param bSmallIcons
	 * @param data - either an action contribution item or a command contribution item.
	 * @return
	 */
	protected Image getToolImage(Image origImage, Display display, boolean bSmallIcons, Object data) {		
		String actionId = getActionIdFromData(data);
		// Items without an id get no image. buildToolbarItems then drops them from the rebuilt
		// tool bar.
		if (actionId == null || actionId.length() == 0)
			return null;
		Image image = getImageForActionId(actionId, bSmallIcons);
		if (image != null)  
			return image;
		if (origImage == null || origImage.isDisposed())
			return null;
			
		double zoom;
		int width = origImage.getBounds().width;
		// Worked numbers: a 16 pixel icon becomes 24 pixels with large icons (1.5), and a 24 pixel
		// icon becomes 16 pixels with small icons (2/3). Otherwise the icon keeps its size.
		if (width <= 16) {
			if (bSmallIcons) 
				zoom = 1.0;		// display at the default sized	
			else 
				zoom = 1.5;
		} else if (bSmallIcons) {
			zoom = 2.0/3.0;
		} else {
			zoom = 1.0;
		}
		return m_resourceMgr.getScaledImage(display, origImage, zoom);

	}

	/**
	 * Get the image from the resource manager for this action, using the image name registered
	 * for the action. For small icons, "_small" is inserted before the file extension.
	 * @param actionId
	 * @param bSmallIcons
	 * @return
	 */
	public static Image getImageForActionId(String actionId, boolean bSmallIcons) {
		try {
			String imageName = m_b.getImageName(actionId);
			if (imageName == null)
				return null;
			if (bSmallIcons) 
				imageName = imageName.substring(0, imageName.lastIndexOf('.')) + "_small" + imageName.substring(imageName.lastIndexOf('.'));
			return m_resourceMgr.getImage(imageName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	/**
	 * Get list of registered managers, and rebuild their toolbars. Managers whose toolbar
	 * has been disposed are unregistered instead.
	 */
	public static void rebuildToolbars() {
		// Iterates over a copy because finalize() removes the manager from m_instances. Removing
		// from the live list inside the loop would break the iteration.
		ToolBarImageMgr [] mgrs = m_instances.toArray(new ToolBarImageMgr[m_instances.size()]);
		CoolBar cb = CoolBarImageMgr.getCoolBarManager().getControl();
		
		// The cool bar is hidden while rebuilding; finalCoolbarResize shows it again as the preferences mandate.
		cb.setVisible(false);
		for (ToolBarImageMgr tbim : mgrs) {
			if (tbim.isToolBarDisposed())
				tbim.finalize();
			else
				tbim.buildToolbarItems();    // rebuild all the toolbars
		}
		finalCoolbarResize();
	}
	
	/**
	 * Updates and lays out the coolbar, then sets its visibility according to the preferences.
	 */
	public static void finalCoolbarResize() {
		CoolBar cb = CoolBarImageMgr.getCoolBarManager().getControl();
		// Nothing is done once the cool bar is gone.
		if (cb == null || cb.isDisposed())
			return;
		CoolBarManager cbm = CoolBarImageMgr.getCoolBarManager();
		cbm.update(true);
		cbm.refresh();
		update();
		if (m_stackControl != null) {
			m_stackControl.fillToolBar();
		}
		cb.layout(true, true);
		forceWBLayout(cb.getParent());
		boolean bCoolBarVisible = coolBarShouldBeVisible();
		UIPlugin.getDefault().updateToggleCoolbarVisibilityAction();
		cb.setVisible(bCoolBarVisible);
		setCoolBarParentVisible(cb, bCoolBarVisible);
	}

	/**
	 * Lay out all shells up the parent chain, then jostle the bounds of the topmost composite
	 * to force a new layout.
	 */
	static private void forceWBLayout(Composite comp) {
		Composite c = comp;
		Composite last = c;
		// Walks to the topmost composite, laying out every shell on the way.
		while (c != null) {
			last = c;
			c = c.getParent();
			if (c instanceof Shell)
				((Shell) c).layout(true, true);
		}
		Rectangle orig = last.getBounds();
		// Widening the topmost composite by one pixel and then restoring its bounds makes it
		// resize twice, which forces a fresh layout.
		Rectangle b = new Rectangle(orig.x, orig.y, orig.width+1, orig.height);
		last.setBounds(b);
		last.setBounds(orig);		
	}

	
	/**
	 * Set the visibility of the coolbar's enclosing CBanner. Necessary when the coolbar is being hidden / displayed.
	 * We go up the list of parents looking for the CBanner instance, set it visible or not,
	 * then lay out its parent. 
	 */
	public static void setCoolBarParentVisible(CoolBar cb, boolean bVisible) {
		Composite parent = cb.getParent();
		// Climbs the parents until a CBanner is found. When there is none, visibility is left
		// unchanged.
		while (parent != null && !(parent instanceof CBanner))
			parent = parent.getParent();
		if (parent != null) {
			parent.setVisible(bVisible);
			parent.getParent().layout(true, true);
		}		
	}

	/**
	 * The console preferences store for itself, whether the coolbar is visible or not.
	 * Returns the value of that preference.
	 * @return
	 */
	public static boolean coolBarShouldBeVisible() {
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		boolean bVisible = prefs.getBoolean("IdlDTPlugin-Coolbar-Visible");
		return bVisible;
	}

	/**
	 * Resizes the cool items and updates the contribution items of every registered toolbar,
	 * reattaching the cool bar's context menu manager where a toolbar has lost its menu.
	 * Managers with a disposed toolbar are unregistered.
	 */
	protected static void update() {
		ArrayList<ToolBarImageMgr> toBeRemoved = new ArrayList<ToolBarImageMgr>();
		for (ToolBarImageMgr tbim : m_instances) {
			if (tbim.m_toolBar.isDisposed()) {
				toBeRemoved.add(tbim);
				continue;
			}
			if (!tbim.m_coolItem.isDisposed())
				tbim.m_coolItem.setSize(tbim.m_coolItem.computeSize(SWT.DEFAULT, SWT.DEFAULT));	
			ToolItem[] toolItems = tbim.m_toolBar.getItems();
			for (ToolItem ti : toolItems) {
				Object data = ti.getData();
				if (data instanceof CommandContributionItem) {
					CommandContributionItem cci = (CommandContributionItem) data;
					cci.update();
				} else if (data instanceof ActionContributionItem) {
					ActionContributionItem aci = (ActionContributionItem) data;
					aci.update();
				}
			}
			CoolBarManager cbm = CoolBarImageMgr.getCoolBarManager();
			MenuManager mm = (MenuManager) cbm.getContextMenuManager();
			Menu menu = tbim.m_toolBar.getMenu();
			// If the toolbar has no usable context menu, attach the cool bar's context menu manager again.
			if (menu == null || menu.isDisposed()) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) tbim.m_coolItem.getData();
				ToolBarManager tbm = (ToolBarManager) tbci.getToolBarManager(); 
				tbm.setContextMenuManager(mm);
				tbim.m_toolBar.setMenu(mm.createContextMenu(tbim.m_toolBar));
				mm.update(true);
			}
		}
		// Removal waits until after the loop so that m_instances is not changed while it is being
		// iterated.
		for (ToolBarImageMgr tbim : toBeRemoved) 
			m_instances.remove(tbim);
	}

	protected boolean isToolBarDisposed() {
		return m_toolBar.isDisposed();
	}

	/**
	 * Sets the text and images of the run/resume/pause button according to the given state.
	 */
	@SuppressWarnings("deprecation")
	public static void setRunResumePause(RunResumePauseAction.BUTTON_STATE state) {
		try {
			if (m_RunResumePauseButton == null)
				return;		
			String currentItemText = m_RunResumePauseButton.getAction().getText();
			String stateTxt = getStateTxt(state);
			m_stackControl.setState(state);
			// Nothing is updated when the button already shows the state's text. The stack control
			// has already received the state above in either case.
			if (!currentItemText.equals(stateTxt)) {			
				m_RunResumePauseButton.getAction().setText(stateTxt);
				// The tool tip is trimmed, so it carries none of the padding added by getStateTxt.
				m_RunResumePauseButton.getAction().setToolTipText(stateTxt.trim());
				Image image = null;
				Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
				Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar");
				Image disabledImage;
				if (state == RunResumePauseAction.BUTTON_STATE.STATE_PAUSE) {
					// Pause and resume images are looked up with their display text as the id; the
					// run image uses the action id.
					image = getImageForActionId(PAUSE_TXT, bSmallIcons);
					disabledImage = m_resourceMgr.createDisabledImage(image);
				} else if (state == RunResumePauseAction.BUTTON_STATE.STATE_RESUME) {
					image = getImageForActionId(RESUME_TXT, bSmallIcons);
					disabledImage = m_resourceMgr.createDisabledImage(image);					
				} else {
					image = getImageForActionId(COM_RSI_IDLDT_RUN_RESUME_PAUSE, bSmallIcons);
					disabledImage = m_resourceMgr.createDisabledImage(image);
				}
				Action action = (Action) m_RunResumePauseButton.getAction();
				action.setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
				action.setHoverImageDescriptor(ImageDescriptor.createFromImage(image));
				action.setImageDescriptor(ImageDescriptor.createFromImage(image));
				m_RunResumePauseButton.update();
				m_RunResumePauseButton.getParent().update(true);
			}
		}
		catch (Exception e) {		// failures are ignored
		}
	}
	
	
	
	private static String getBindingText(RunResumePauseAction.BUTTON_STATE state) {
		// Only run and resume get the run key binding appended, as "  (" + key + ")". Other states
		// get an empty string.
		if (state == RunResumePauseAction.BUTTON_STATE.STATE_RESUME || state == RunResumePauseAction.BUTTON_STATE.STATE_RUN) {
			KeySequence seq = KeyBindingHelper.getRunBinding();
			return "  (" + seq.format() + ")";
		} else
			return "";		
	}

	/**
	 * Sets the enabled state of the run/resume/pause action and of its tool item.
	 * @param bval
	 */
	public static void setRunResumePauseImageEnabled(boolean bval) {
		if (m_RunResumePauseButton == null)
			return;
		m_RunResumePauseButton.getAction().setEnabled(bval);		

		// The widget of the run/resume/pause item is a ToolItem, filled into the tool bar by
		// buildToolbarItems().
		ToolItem item = (ToolItem) m_RunResumePauseButton.getWidget();
		item.setEnabled(bval);
		m_RunResumePauseButton.update();
	}

	
	protected static String getStateTxt(RunResumePauseAction.BUTTON_STATE state) {
		// Run is padded with three spaces on each side, and Pause with one before and two after.
		// Resume has no padding, and on the Mac all padding is empty. The text comparison in
		// setRunResumePause relies on these exact strings.
		String PAD1 = " ";
		String PAD2 = "  ";
		String PAD3 = "   ";
		if (Util.isMac()) {
			PAD1 = "";
			PAD2 = "";
			PAD3 = "";
		}
		String txt;
		switch (state) {
			case STATE_RESUME:
				txt = RESUME_TXT;
				break;
			case STATE_PAUSE:
				txt = PAD1 + PAUSE_TXT + PAD2;
				break;
			default:
				txt = PAD3 + RUN_TXT + PAD3;
				break;
		}
		return txt;
	}

	/**
	 * Returns whether the contribution item may be shown. For supported toolbars, items without
	 * button text (other than group markers and the stack control) are removed from the toolbar.
	 * @param item
	 * @return
	 */
	public static boolean isAllowed(IContributionItem item) {
		if (isSupportedToolBar(item.getId())) {
			if (item instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) item;
				IToolBarManager mgr = tbci.getToolBarManager();
				IContributionItem [] items = mgr.getItems();
				for (int c = 0; c < items.length; c++) {
					// Items with no button text are removed from supported tool bars. Group
					// markers and the stack control are kept, since they carry no text.
					if (m_b.getText(items[c].getId()) == null) {	// not in our resource management, remove
						if (!(items[c] instanceof AbstractGroupMarker) && !(items[c].getId().equals(STACK_CONTROL_ID)))
							mgr.remove(items[c]);
					}
				}
				return true;
			}
			return true;
		} else {
			/*
			 *  remove item if it's not one we will display
			 */
			if (m_b.getText(item.getId()) != null)
				return true;
			else
				return false;
		}
	}
	
	private static boolean isSupportedToolBar(String id) {
		for (int c = 0; c < m_supportedToolbars.length; c++) {
			if (m_supportedToolbars[c].equals(id))
				return true;
		}
		return false;
	}
}
