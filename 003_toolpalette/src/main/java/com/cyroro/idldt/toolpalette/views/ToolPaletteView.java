/*
 * Implements a workbench view that shows a palette of visualization tools and, in its full layout,
 * a scrollable area of action bars for the selected tool, with each view registered under its
 * workbench window in a static map. m_visTools holds every known tool, while m_visToolShowOrder
 * lists the indices of the shown tools in display order; the palette, the drag-and-drop handlers,
 * the edit dialogs and the catalog writes all read or change these two vectors. Layout preferences
 * drive rebuilding: a change to the layout or dock-side preference tears down all widgets in
 * createPartControlInternals. A background job then waits on
 * ToolPalette2IDLComms.waitForIDLToBecomeActive before it populates the palette on the UI thread.
 * Palette edit mode works on backup copies of both vectors, which are restored on cancel or
 * dropped after the user catalog is written on accept.
 */
package com.cyroro.idldt.toolpalette.views;

import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.toolpalette.ActionSig;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolCatalogParser;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;
import com.cyroro.idldt.toolpalette.internal.ui.ActionBar;
import com.cyroro.idldt.toolpalette.internal.ui.ActionBarComposite;
import com.cyroro.idldt.toolpalette.internal.ui.ActionBarCopyTransfer;
import com.cyroro.idldt.toolpalette.internal.ui.ControlRearrangeTransfer;
import com.cyroro.idldt.toolpalette.internal.ui.ExportVisToolDialog;
import com.cyroro.idldt.toolpalette.internal.ui.ImportVisToolDialog;
import com.cyroro.idldt.toolpalette.internal.ui.Messages;
import com.cyroro.idldt.toolpalette.internal.ui.VisPaletteImportOperation;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolControl;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolEditDialog;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.PlatformSupport;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.PluginActionContributionItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The view also listens to the preference store for its own layout settings, and to the window's
 * selection service so it can keep the most recent text selection.
 */
public class ToolPaletteView extends ViewPart 
implements IPropertyChangeListener, ISelectionListener
{
	/**
	 * Minimum width in pixels given to the action-bar area after each rebuild of the part, and
	 * again when the "IDLReset" notification rebuilds the current tool's bars.
	 */
	private static final int ACTION_COMPOSITE_INITIAL_WIDTH = 225;
	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID_TOOLPALETTE_VIEW  = "com.cyroro.idldt.toolpalette.views.ToolPaletteView";
	public static final String HELP_ID = "com.cyroro.idldt.toolpalette.views_ToolPaletteView_view_help";
	/**
	 * Monospaced font shared by every view instance; createPartControl creates it when it is null
	 * or has been disposed, so the first view built on a display sets it up.
	 */
	public static Font MONO_FONT;
	
	/**
	 * Set to this view by the constructor and cleared by checkView once the palette composite is
	 * disposed; m_instances stores it under the view's window.
	 */
	protected ToolPaletteView         m_instance      = null;
	/**
	 * Maps each workbench window to the view created in it. createPartControl fills it,
	 * removeInstance empties it on dispose, and getInstance looks views up here.
	 */
	protected static HashMap<IWorkbenchWindow, ToolPaletteView> m_instances      = new HashMap<IWorkbenchWindow, ToolPaletteView>();
	/**
	 * Listeners added to IPS.proxy() by registerIDLNotifications, kept so dispose can remove each
	 * one.
	 */
	protected Vector<IDLNotifyListener> m_idlListeners = new Vector<IDLNotifyListener>();
	protected boolean                 m_firstTimeViewActivated = true;
	/**
	 * True once an edit-mode change has been made that Accept Edits would save; setVisToolsDirty
	 * keeps the accept button's enablement in step with it.
	 */
	protected boolean                 m_bVisToolsDirty = false;
	protected Color                   m_descBackgroundColor = null;
	/**
	 * Tool currently drawn as the rearrange drop target, so the next highlight can clear it first;
	 * it is set to the dragged tool when a drag starts.
	 */
	protected IDLVisTool              m_currentVisToolRearrangeDropTarget = null;
	/**
	 * True while the palette itself is being edited (reorder, add, restore, edit tools). It makes
	 * the palette use button controls instead of the toolbar, and it disables most view menu
	 * actions.
	 */
	protected boolean                 m_bToolPaletteEditMode = false; 
	/**
	 * Widget data key under which makeVisToolARearrangeDragSource stores a tool's show position as
	 * a string.
	 */
	protected static final String     CD_VISTOOL_SHOW_INDEX = "visToolShowIndex";
	/**
	 * Tool whose drag handle started the current rearrange drag; drop-target highlighting skips
	 * it, and dragFinished clears its source highlight.
	 */
	protected IDLVisTool              m_visToolRearrangeDragSource = null;
	/**
	 * Widget data key that links a button, tool item, toolbar or menu to its IDLVisTool; the drop
	 * and menu handlers read the tool back through it.
	 */
	public static final String        CD_VISTOOL = "visTool";
	/**
	 * Content of the palette's scrolled composite. It holds the tool toolbar or the per-tool
	 * controls, and checkView treats its disposal as the sign of a torn-down view.
	 */
	protected Composite               m_newVisComposite;
	protected ActionBarComposite      m_actionComposite;
	/**
	 * Drop targets created on palette widgets, each with its listener, so clearComposite can
	 * detach them before the palette is rebuilt.
	 */
	protected Hashtable<DropTarget,DropTargetAdapter> m_visToolDropListenerClearList = new Hashtable<DropTarget,DropTargetAdapter>();
	protected boolean                 m_bJustDropped = false;
	/**
	 * Tool whose action bars are shown, or null when none is. showToolActions treats a repeat
	 * request for this same tool as a no-op unless it is forced.
	 */
	protected IDLVisTool              m_currentVisTool = null;
	/**
	 * All known tools, shown or hidden. Positions in this vector are what m_visToolShowOrder
	 * refers to, so removing a tool requires renumbering the show order.
	 */
	protected Vector<IDLVisTool>      m_visTools = null;
	/**
	 * Indices into m_visTools in palette order; a tool not listed here is hidden. Example: tools
	 * [A, B, C] with show order [2, 0] display C, then A.
	 */
	protected Vector<Integer>         m_visToolShowOrder = new Vector<Integer>();
	/**
	 * Copy of the show order taken when palette edit mode starts; cancel puts it back and accept
	 * discards it.
	 */
	protected Vector<Integer>         m_visToolShowOrderBackup = null;
	/**
	 * Copy of m_visTools taken together with the show-order backup. Vector.clone copies only the
	 * references, so per-tool state is restored separately through revertToBackup.
	 */
	protected Vector<IDLVisTool>      m_visToolsBackup = null;
	protected Image                   m_dragPlotCmdImage32 = null;
	protected Image                   m_closeImage16 = null;
	protected Image                   m_moveImage16 = null;
	protected Image                   m_dragPlotCmdImage16 = null;
	protected Image                   m_addActionBarFromExistingImage16 = null;
	/**
	 * Counts dragOver calls, so autoScrollComposite moves the view on every second call only.
	 */
	protected int                     m_autoScrollCompositeCount = 0;
	protected Composite               m_parent;
	/**
	 * Tracks part activation from the part listener; showToolActions moves keyboard focus to an
	 * action bar only while this is true.
	 */
	protected boolean                 m_bViewIsActivated = false;
	/**
	 * Vertical toolbar used by the operation-mode palette. It is null until
	 * populateToolsPaletteInOperationMode first runs, and the button-based palette leaves it
	 * untouched.
	 */
	private ToolBar              m_paletteToolBar;
	private Image                m_argSwapIcon = null;
	private Image                m_plotCmdDragImage32 = null;
	/**
	 * Latest text selection reported by the window's selection service; other kinds of selection
	 * leave it unchanged.
	 */
	private ITextSelection       m_selection = null;
	private IPerspectiveListener m_perspectiveListener = null;
	private IPartService         m_partService = null;
	private IPartListener        m_partListener = null;
	private Button               m_acceptEditsButton;
	/**
	 * Area above the palette that holds the edit-mode buttons and links; it is empty and sized to
	 * zero outside edit mode.
	 */
	private MyComposite          m_visToolControlArea;
	/**
	 * Toolbar item that was under the pointer at the last mouse press on the toolbar; the
	 * toolbar's context-menu actions act on it.
	 */
	protected ToolItem            m_menuOpenOnItem;
	/**
	 * Tool whose edit dialog should open once the palette has been redrawn in edit mode;
	 * redrawToolPalette consumes it and clears it.
	 */
	protected IDLVisTool          m_registeredToolToStartEditing = null;
	protected Action              m_editVisToolAction;
	/**
	 * Number of upcoming resizeView calls to skip after the resize listener has switched layouts
	 * itself, so the rebuild does not resize the view away from the width the user dragged to.
	 */
	protected int                 m_autoLayoutOnResizeOccurred = 0;
	private Image m_addUserDefinedImage;
	/**
	 * File to import after the next palette population; registerImport sets it and
	 * PopulateToolPaletteJob consumes it.
	 */
	String                 m_registeredImportFilename = null;
	/**
	 * Set when Edit Actions is chosen in the simple layout. After the switch to the full layout
	 * repopulates the palette, PopulateToolPaletteJob clears it and starts action-bar edit mode.
	 */
	boolean                m_registeredToEditAVisToolsActions = false; 

	/**
	 * Scrolled composite for the action bars. It expands its content horizontally and reports its
	 * single child's preferred size, so the form layout sizes the area by the action bars rather
	 * than by the scroll container.
	 */
	protected class MyScrolledComposite extends ScrolledComposite
	{
		public MyScrolledComposite(Composite parent, int style)
		{
			super(parent,style);
			setExpandHorizontal(true);
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed)
		{
			// With no children report a zero size; with a single child use that child's size.
	        Control [] kids = getChildren();
	        if((kids == null) || (kids.length == 0))
	            return new Point(0,0);
	        if(kids.length == 1)
	        {
	            return kids[0].computeSize(wHint, hHint, changed);
	        }
			return super.computeSize(wHint, hHint, changed);
		}      
	}

	/**
	 * The constructor.
	 */
	public ToolPaletteView() 
	{
		super();
		// createPartControl later stores this reference in m_instances under the view's window.
		m_instance = this;
	} 

	/**
	 * Called by getInstance before it returns a view. Once the palette composite is gone, the tool
	 * model and m_instance are dropped; cleanupToolPaletteInPreparationForNewPopulation reloads
	 * the model from ToolCatalogParser whenever m_visTools is null.
	 */
	protected void checkView()
	{
		if((m_newVisComposite == null) || (m_newVisComposite.isDisposed()))
		{
			m_newVisComposite = null;
			m_visTools = null;
			m_instance = null;
		}
	}
	
	/**
	 * Returns the view registered for the active workbench window. If that lookup throws, for
	 * example when no view is registered there and checkView is then called on null, it returns
	 * the first view in the map's iteration order instead, or null when the map is empty.
	 */
	public static ToolPaletteView getInstance()
	{
		try
		{
			IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ToolPaletteView instance = m_instances.get(wbWindow);
			instance.checkView();
			return instance;
		}
		catch(Exception e)
		{
			if(m_instances.size() > 0)
			{
				Collection<ToolPaletteView> views = m_instances.values();
				ToolPaletteView instance = (ToolPaletteView) views.toArray()[0];
				instance.checkView();
				return instance;
			}
			return null;
		}
	}
	
	/**
	 * Builds the view in its parent and wires up the listeners it needs. The steps after
	 * createPartControlInternals rely on m_actionComposite and the view site's action bars already
	 * existing.
	 */
	public void createPartControl(final Composite parent) 
	{
		// The view is registered for its own window before any widget is built. The static font is
		// created once and shared by all views: 12 point on Mac, 10 elsewhere.
		IWorkbenchWindow wbWindow = getWorkbenchWindow(parent);
		m_instances.put(wbWindow, m_instance);
		
		if((MONO_FONT == null) || MONO_FONT.isDisposed())
		{
			if(PlatformSupport.isMac())
				MONO_FONT = new Font(parent.getDisplay(), "Courier New", 12, 0);
			else
				MONO_FONT = new Font(parent.getDisplay(), "Courier New", 10, 0);
		}

		m_parent = parent;
		// Children are positioned by FormData attachments, set in createToolPalette,
		// setupActionBarTitleAreaAttachments and setupActionBarScrollAreaAttachments.
		m_parent.setLayout(new FormLayout());
		
		createPartControlInternals();
		
		// From here on, a change to the layout or dock-side preference rebuilds the whole part
		// through propertyChange.
		UIPreferenceManager.getPreferenceStore().addPropertyChangeListener(this);

		// The toggle states are applied later, through asyncExec on the display.
		initializeToggleButtons(parent.getDisplay());
		
        // Set help on the control. This provides access to the help system.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
                parent, HELP_ID);
        
		// Part, selection, preference, IDL and perspective listeners registered from here are
		// removed again in dispose.
		hookPartListenerToPartService();
		hookToSelectionService();
		hookViewMenu();
		
		registerIDLNotifications();
		
		registerPerspectiveListener();
		
		// Switches between layouts automatically while the user resizes, except during either edit
		// mode. In the full layout, a width below half the preferred width switches to the simple
		// one: with a preferred width of 400, any width under 200 does it.
		parent.addListener(SWT.Resize, new Listener()
		{
			public void handleEvent(Event event)
			{
				if((event.widget instanceof Composite)
						&& (m_bToolPaletteEditMode == false)
						&& (m_actionComposite.isInEditMode() == false))
				{
					Composite c = (Composite) event.widget;
					Point bestSize = c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					Point currSize = c.getSize();
					if(isShowingActionBars())
					{
						if(currSize.x < (bestSize.x / 2))
						{
							// Makes resizeView skip its next call, so the rebuild triggered by the
							// preference change does not resize the view away from the width the
							// user chose.
							m_autoLayoutOnResizeOccurred = 1;
							// switch to simple view
							IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
							pref_store.setValue("IDLDT_VISMGR_LAYOUT_FULL", false);
						}
					}
					else
					{
						// In the simple layout a fixed 85 pixels stands in for the preferred
						// width, so widening past 170 pixels switches to the full layout; the
						// counter value of 2 makes resizeView skip its next two calls.
						bestSize.x = 85;
						if(currSize.x > (bestSize.x * 2))
						{
							// switch to full palette
							m_autoLayoutOnResizeOccurred = 2;
							IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
							pref_store.setValue("IDLDT_VISMGR_LAYOUT_FULL", true);
						}
					}
				}
			}
		});
	}

	/**
	 * Finds the workbench window whose shell hosts the parent, so the view is registered under its
	 * own window rather than whichever window is active. When none matches, it falls back to the
	 * last window in the workbench's list.
	 */
	protected IWorkbenchWindow getWorkbenchWindow(final Composite parent)
	{
		Shell ourShell = parent.getShell();

		IWorkbenchWindow[]	wbws = PlatformUI.getWorkbench().getWorkbenchWindows();
		for(IWorkbenchWindow wbw : wbws)
		{
			if(wbw.getShell() == ourShell)
				return wbw;
		}
		return wbws[wbws.length - 1];
	}
	
	/**
	 * Adds separators named "layout" and "sharing" to the view menu each time the menu is about to
	 * show; JFace uses named separators as group markers for contributions.
	 */
	private void hookViewMenu()
	{
        //create a menu manager
        IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
        menuManager.addMenuListener(new IMenuListener()
        {

            public void menuAboutToShow(IMenuManager manager)
            {
                manager.add(new Separator("layout")); //$NON-NLS-1$
                manager.add(new Separator("sharing")); //$NON-NLS-1$
            }
        });
    }
	
	
	/**
	 * Removes the listener from the view's own window, the same window registerPerspectiveListener
	 * added it to.
	 */
	private void unregisterPerspectiveListener()
	{
		if(m_perspectiveListener != null)
		{
	    	IWorkbenchWindow ww = getSite().getWorkbenchWindow();
	    	ww.removePerspectiveListener(m_perspectiveListener);
		}
	}
	
	private void registerPerspectiveListener()
	{
    	// Registered on the view's own window, from which unregisterPerspectiveListener removes
    	// it at dispose.
    	IWorkbenchWindow ww = getSite().getWorkbenchWindow();
		m_perspectiveListener = new IPerspectiveListener()
		{
			public void perspectiveActivated(IWorkbenchPage page,
					IPerspectiveDescriptor perspective)
			{
			}

			public void perspectiveChanged(IWorkbenchPage page,
					IPerspectiveDescriptor perspective, String changeId)
			{
				// Only a completed perspective reset is acted on. The view is resized when its
				// parent is live and visible, and the view is not minimized in the active page.
				if(changeId.equalsIgnoreCase("resetComplete"))
				{
					if((m_parent != null) && (m_parent.isDisposed() == false)
							&& m_parent.isVisible())
					{
						IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						IWorkbenchPartReference myView = activeWindow.getActivePage().findViewReference(ToolPaletteView.ID_TOOLPALETTE_VIEW);
						int partState = activeWindow.getActivePage().getPartState(myView);
						if(partState != IWorkbenchPage.STATE_MINIMIZED)
							m_instance.resizeView();
					}
				}
			}
		};
    	ww.addPerspectiveListener(m_perspectiveListener);
	}

	/**
	 * Removed again in dispose; selectionChanged records the text selections it reports.
	 */
	private void hookToSelectionService()
	{
		getSite().getWorkbenchWindow().getSelectionService()
		.addSelectionListener(this);
	}

	/**
	 * Rebuilds every widget of the view from scratch for the current preferences; it runs at
	 * creation and whenever the layout or dock-side preference changes. Any action-bar edit is
	 * cancelled first, and the tool vectors are kept, so the new widgets show the same tools.
	 */
	public void createPartControlInternals()
	{
		if(m_parent.isDisposed())
			return;
		
		if((m_actionComposite != null) && (m_actionComposite.isInEditMode()))
		{
			m_actionComposite.cancelActionBarEditMode(true);
		}
		
		// Clearing the palette before the bulk dispose also detaches the drop listeners recorded
		// for it.
		clearComposite(m_newVisComposite);
		if(m_actionComposite != null)
			m_actionComposite.clear();
		
        // dispose of all children
        Control [] kids = m_parent.getChildren();
        for(int i = 0; i < kids.length; i++)
            kids[i].dispose();
         
        // figure out the palette dock side
        int   paletteDockSide = SWT.LEFT;
        IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
        if(pref_store != null)
        {
            // A stored value of 0 docks the palette on the left and any other value docks it on
            // the right; with no preference store the palette stays on the left.
            int    dockSide = pref_store.getInt("IDLDT_VISMGR_LAYOUT_PALETE_SIDE");
            if(dockSide == 0)
            	paletteDockSide = SWT.LEFT;
            else
            	paletteDockSide = SWT.RIGHT;
        }
        
        boolean bShowingActionBars = isShowingActionBars();
        // The palette is built first because the action-bar title and scroll areas attach their
        // FormData to the palette's border composite.
        Composite adjacentComposite = createToolPalette(m_parent, paletteDockSide, bShowingActionBars);
        
        createMainActionBarComposite(m_parent, adjacentComposite, paletteDockSide);
		
        m_actionComposite.setMinWidth(ACTION_COMPOSITE_INITIAL_WIDTH);
        // In the simple layout the action composite is still created, so code that uses
        // m_actionComposite keeps working, but it is hidden.
        if(bShowingActionBars == false)
        	m_actionComposite.hide();
        
		setLayoutSimpleActionTooltipTextAndEnablement();
		setLeftRightLayoutRadioActionEnablement();
		setEditActionBarsActionEnablement();
		setEditVisToolsActionEnablement();
		
        // make sure that IDL is up before running code to populate tool palette
    	schedulePopulateToolPaletteJob();

		// Layout and resize run now with an empty palette; the populate job fills the palette in
		// later.
		m_parent.layout(true);
		resizeView();
	}
	
	/**
	 * Population runs as a short-priority system job, so the UI thread is not blocked while the
	 * job waits on ToolPalette2IDLComms.waitForIDLToBecomeActive.
	 */
	public void schedulePopulateToolPaletteJob()
	{
    	Job j = new PopulateToolPaletteJob();
    	j.setPriority(Job.SHORT);
    	j.schedule();
	}
	
	/**
	 * Import and export are enabled only when neither the palette nor the action bars are in edit
	 * mode; menu items are matched by their contribution id.
	 */
	private void setImportExportActionEnablement()
	{
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        IContributionItem[] menu_items = mm.getItems();
        for(IContributionItem item : menu_items)
        {
        	if(item instanceof ActionContributionItem)
        	{
        		if(item.getId().equals("com.cyroro.idldt.toolpalette.actions.ImportVisToolsAction")
        				|| (item.getId().equals("com.cyroro.idldt.toolpalette.actions.ExportVisToolsAction")))
        		{
        			IAction action = ((ActionContributionItem) item).getAction();
        			if((m_bToolPaletteEditMode == false) && (m_actionComposite.isInEditMode() == false))
        			{
        				action.setEnabled(true);
        			}
        			else
        			{
        				action.setEnabled(false);
        			}
        		}
        	}
        }
	}

	/**
	 * The left/right dock radios and the keywords toggle apply only to the action-bar layout, so
	 * they are disabled in the simple layout and during either edit mode.
	 */
	private void setLeftRightLayoutRadioActionEnablement()
	{
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        IContributionItem[] items = mm.getItems();
        if(items != null)
        {
        	for(IContributionItem item : items)
        	{
                if(item instanceof ActionContributionItem)
                {
                	if(item.getId().equals("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnRightRadioAction")
                			|| item.getId().equals("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnLeftRadioAction")
                			|| item.getId().equals("com.cyroro.idldt.toolpalette.actions.HideShowKeywordsToggleAction"))
                	{
                    	IAction action = ((ActionContributionItem) item).getAction();
                    	if(isShowingActionBars()
                    			&& (m_bToolPaletteEditMode == false)
                    			&& (m_actionComposite.isInEditMode() == false))
                    	{
                    		action.setEnabled(true);
                    	}
                    	else
                    	{
                    		action.setEnabled(false);
                    	}
                	}
                }
        	}
        }
	}

	/**
	 * Edit Action Bars also needs the full layout and at least one shown tool, because action bars
	 * belong to a selected tool.
	 */
	private void setEditActionBarsActionEnablement()
	{
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        IContributionItem[] menu_items = mm.getItems();
        for(IContributionItem item : menu_items)
        {
        	if(item instanceof ActionContributionItem)
        	{
        		if(item.getId().equals("com.cyroro.idldt.toolpalette.actions.EditActionBarsAction"))
        		{
        			IAction action = ((ActionContributionItem) item).getAction();
        			if((m_bToolPaletteEditMode == false)
        					&& (m_actionComposite.isInEditMode() == false)
        					&& (isShowingActionBars())
        					&& (m_visToolShowOrder != null)
        					&& (m_visToolShowOrder.size() != 0))
        			{
        				action.setEnabled(true);
        			}
        			else
        			{
        				action.setEnabled(false);
        			}
        		}
        	}
        }
	}

	/**
	 * Stops at the first matching item, so only one contribution with this id is updated.
	 */
	private void setEditVisToolsActionEnablement()
	{
        IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        IContributionItem[] menu_items = mm.getItems();
        for(IContributionItem item : menu_items)
        {
        	if(item instanceof ActionContributionItem)
        	{
        		if(item.getId().equals("com.cyroro.idldt.toolpalette.actions.EditVisToolsAction"))
        		{
        			IAction action = ((ActionContributionItem) item).getAction();
        			if((m_bToolPaletteEditMode == false)
        					&& (m_actionComposite.isInEditMode() == false))
        			{
        				action.setEnabled(true);
        			}
        			else
        			{
        				action.setEnabled(false);
        			}
        			return;
        		}
        	}
        }
	}
	
	
	/**
	 * Sets the layout toggle's tooltip to say what clicking it will do: hide the actions in the
	 * full layout, or show them in the simple one. The toggle is disabled during either edit mode.
	 */
	void setLayoutSimpleActionTooltipTextAndEnablement()
	{
        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        IContributionItem[] toolbar_items = tbm.getItems();
        for(IContributionItem item : toolbar_items)
        {
        	if(item instanceof ActionContributionItem)
        	{
        		if(item.getId().equals("com.cyroro.idldt.toolpalette.actions.SimpleFullToggleAction"))
        		{
        			IAction action = ((ActionContributionItem) item).getAction();

        			if(isShowingActionBars())
        			{
        				action.setToolTipText(Messages.VisPaletteView_HideTheActions);
        			}
        			else
        			{
        				action.setToolTipText(Messages.VisPaletteView_ShowTheActions);
        			}
        			
        			if((m_actionComposite.isInEditMode() == false)
        					&& (m_bToolPaletteEditMode == false))
        			{
        				action.setEnabled(true);
        			}
        			else
        			{
        				action.setEnabled(false);
        			}
        			return;
        		}
        	}
        }
	}

	/**
	 * The "IDLDT_VISMGR_LAYOUT_FULL" preference decides the layout: true means the full layout
	 * with action bars, false means the palette alone.
	 */
	public boolean isShowingActionBars()
	{
        IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
		boolean bShowingActionBars = pref_store.getBoolean("IDLDT_VISMGR_LAYOUT_FULL");
		return bShowingActionBars;
	}

	/**
	 * Initializes a check or radio action from its preference. Actions with no id, disabled
	 * actions, and ids with no mapped key are left alone.
	 */
	protected void initActionState(IAction action)
	{
    	String id = action.getId();
        if((id != null) && action.isEnabled())
        {
            String prefKey = generatePreferenceKey(id);
            if(prefKey == null)
                return;
            
            // The two dock radios share one integer key: 0 checks the left radio and 1 checks the
            // right one; any other value checks neither.
            if(prefKey.equals("IDLDT_VISMGR_LAYOUT_PALETE_SIDE"))
            {
                int value = UIPreferenceManager.getPreferenceStore().getInt("IDLDT_VISMGR_LAYOUT_PALETE_SIDE");
                if(action.getId().equals("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnLeftRadioAction")
                		&& (value == 0))
                {
                	action.setChecked(true);
                }
                else if(action.getId().equals("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnRightRadioAction"))
                {
                	if(value == 1)
                		action.setChecked(true);
                }
            }
            else
            {
                boolean checked = UIPreferenceManager.getPreferenceStore().getBoolean(prefKey);
                action.setChecked(checked);                
            }
        }
	}
	
	/**
	 * Maps a contribution id, compared case-insensitively, to the preference key that stores its
	 * state; returns null for ids that have no stored state.
	 */
	protected String generatePreferenceKey(String id)
	{
		if(id.equalsIgnoreCase("com.cyroro.idldt.toolpalette.actions.SimpleFullToggleAction"))
			return "IDLDT_VISMGR_LAYOUT_FULL";
		else if(id.equalsIgnoreCase("com.cyroro.idldt.toolpalette.actions.HideShowKeywordsToggleAction"))
			return "IDLDT_VISMGR_showing_KEYWORDS";
		else if(id.equalsIgnoreCase("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnLeftRadioAction"))
			return "IDLDT_VISMGR_LAYOUT_PALETE_SIDE";
		else if(id.equalsIgnoreCase("com.cyroro.idldt.toolpalette.actions.LayoutIconsOnRightRadioAction"))
			return "IDLDT_VISMGR_LAYOUT_PALETE_SIDE";
		return null;
	}
	
    /**
     * Initializes toggle actions from the stored settings in the preference store.
     * 
     * @param display the display currently being used by the UI.
     */
    private void initializeToggleButtons(final Display display)
    {
    	final IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    	final IMenuManager mm = getViewSite().getActionBars().getMenuManager();
        // Runs later on the UI thread through asyncExec; the toolbar and menu items are merged so
        // one pass initializes both.
        Runnable r = new Runnable()
        {
            public void run()
            {
                IContributionItem[] toolbar_items = tbm.getItems();
                IContributionItem[] menubar_items = mm.getItems();
                IContributionItem[] items = mergeItems(toolbar_items, menubar_items);
                processItems(items);
                setLayoutSimpleActionTooltipTextAndEnablement();
            }

            // Recurses into submenus and initializes only check-box and radio actions; other
            // contributions are skipped.
            private void processItems(IContributionItem[] items)
            {
                if(items != null)
                {
                    for(int i = 0; i < items.length; i++)
                    {
                    	if(items[i] instanceof ActionContributionItem)
                    	{
                            IAction action = ((ActionContributionItem) items[i]).getAction();
                    		if((action.getStyle() == IAction.AS_CHECK_BOX)
                    				|| (action.getStyle() == IAction.AS_RADIO_BUTTON))
                    		{
                    			initActionState(action);
                    		}
                    	}
                        else if(items[i] instanceof IMenuManager)
                        {
                            IMenuManager sub_mm = (IMenuManager) items[i];
                            IContributionItem[] sub_items = sub_mm.getItems();
                            processItems(sub_items);
                        }
                    }
                }
            }

            // Returns the toolbar items followed by the menu items: for 3 toolbar items and 5 menu
            // items the result has 8 entries, with the menu items starting at index 3.
            private IContributionItem[] mergeItems(IContributionItem[] toolbar_items, IContributionItem[] menubar_items)
            {
            	IContributionItem[] items = new IContributionItem[toolbar_items.length + menubar_items.length];
            	int destPos = toolbar_items.length;
            	System.arraycopy(toolbar_items, 0, items, 0, toolbar_items.length);
            	System.arraycopy(menubar_items, 0, items, destPos, menubar_items.length);
            	return items;
            }
            
        };
        display.asyncExec(r);
    }
    
    
	/**
	 * Releases the lazily created images and the description color, removes the listeners
	 * registered at creation, and drops the tool model before removing the view from m_instances.
	 */
	public void dispose()
	{
		super.dispose();
		
		if(m_moveImage16 != null)
		{
			m_moveImage16.dispose();
			m_moveImage16 = null;
		}
		
		if(m_dragPlotCmdImage32 != null)
		{
			m_dragPlotCmdImage32.dispose();
			m_dragPlotCmdImage32 = null;
		}
		
		if(m_closeImage16 != null)
		{
			m_closeImage16.dispose();
			m_closeImage16 = null;
		}
		
		if(m_dragPlotCmdImage16 != null)
		{
			m_dragPlotCmdImage16.dispose();
			m_dragPlotCmdImage16 = null;
		}

		if(m_argSwapIcon != null)
		{
			m_argSwapIcon.dispose();
			m_argSwapIcon = null;
		}

		if(m_plotCmdDragImage32 != null)
		{
			m_plotCmdDragImage32.dispose();
			m_plotCmdDragImage32 = null;
		}

		if(m_addActionBarFromExistingImage16 != null)
		{
			m_addActionBarFromExistingImage16.dispose();
			m_addActionBarFromExistingImage16 = null;
		}

		if(m_addUserDefinedImage != null)
		{
			m_addUserDefinedImage.dispose();
			m_addUserDefinedImage = null;
		}

		if(m_descBackgroundColor != null)
		{
			m_descBackgroundColor.dispose();
			m_descBackgroundColor = null;
		}

		unregisterIDLNotifications();
		unregisterPerspectiveListener();
		UIPreferenceManager.getPreferenceStore().removePropertyChangeListener(this);
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		if((m_partService != null) && (m_partListener != null))
			m_partService.removePartListener(m_partListener);
		
		// getVisTools and getVisToolShowOrder return null after this point.
		m_visTools = null;
		m_visToolShowOrder = null;
		
		removeInstance();
	}
	

	
	/**
	 * Finds this view's window by walking values and keySet in step. A HashMap iterates both over
	 * the same table in the same order, so the i-th value belongs to the i-th key.
	 */
	protected void removeInstance()
	{
		Collection<ToolPaletteView> views = m_instances.values();
		Set<IWorkbenchWindow> windows = m_instances.keySet();
		int i = 0;
		IWorkbenchWindow foundWindow = null; 
		for(ToolPaletteView v : views)
		{
			if(v == m_instance)
			{
				foundWindow = (IWorkbenchWindow) windows.toArray()[i];
				break;
			}
			i++;
		}
		if(foundWindow != null)
			m_instances.remove(foundWindow);
	}

	/**
	 * Builds the palette side: a border composite that holds the edit control area and a
	 * vertically scrolling palette. It returns the border composite so the action-bar area can
	 * attach beside it.
	 */
	public Composite createToolPalette(Composite parent, int paletteDockSide, boolean bShowingActionBars)
	{
		// Clicking empty palette space gives that composite focus.
		MouseListener ml = new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				Composite c = (Composite) e.widget;
				c.setFocus();
			}

			public void mouseDown(MouseEvent e)
			{
				Composite c = (Composite) e.widget;
				c.setFocus();
			}

			public void mouseUp(MouseEvent e)
			{
			}
		};

		Composite borderComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		borderComposite.setLayout(gridLayout);
		PaintListener paintListener = null;
		// The white divider is drawn on the border's inner edge, facing the action bars: the left
		// edge when the palette is docked right, the right edge when it is docked left.
		if(paletteDockSide == SWT.RIGHT)
		{
			paintListener = new PaintListener()
			{
				public void paintControl(PaintEvent e)
				{
					Composite sc = (Composite) e.widget;
					GC gc = e.gc;
					gc.setForeground(sc.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					Rectangle rect = sc.getClientArea();
					gc.drawLine(0, 0, 0, rect.height);
				}
			};
		}
		else if(paletteDockSide == SWT.LEFT)
		{
			paintListener = new PaintListener()
			{
				public void paintControl(PaintEvent e)
				{
					Composite sc = (Composite) e.widget;
					GC gc = e.gc;
					gc.setForeground(sc.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					Rectangle rect = sc.getClientArea();
					gc.drawLine(rect.width - 1, 0, rect.width - 1, rect.height);
				}
			};
		}
		// No divider is drawn in the simple layout, since nothing sits beside the palette.
		if(bShowingActionBars && (paintListener != null))
		{
			borderComposite.addPaintListener(paintListener);
		}

		// MyComposite reports zero size while it is empty, so this area takes no room outside edit
		// mode.
		m_visToolControlArea = new MyComposite(borderComposite, SWT.NONE);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 3;
		gridLayout.marginWidth = 2;
		m_visToolControlArea.setLayout(gridLayout);
		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = false;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.TOP;
		m_visToolControlArea.setLayoutData(gd);
		m_visToolControlArea.setSize(0, 0);
		
		createToolPaletteEditButtons(paletteDockSide);
		
		// Palette scroll area, vertical only; the scroll bar appears only when the palette is
		// taller than the view.
		ScrolledComposite scrollComposite = new ScrolledComposite(borderComposite, SWT.V_SCROLL);
		gd = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd.verticalIndent = 1;
		scrollComposite.setLayoutData(gd);
		scrollComposite.setAlwaysShowScrollBars(false);
		FormData fd = new FormData();
		
		// In the full layout the border sticks to its dock side and takes its natural width; in
		// the simple layout it is attached on all four sides and fills the view.
		if(isShowingActionBars())
		{
			if(paletteDockSide == SWT.LEFT)
			{
				fd.top = new FormAttachment(0);
				fd.bottom = new FormAttachment(100);
				fd.left = new FormAttachment(0);
			}
			else if(paletteDockSide == SWT.RIGHT)
			{
				fd.top = new FormAttachment(0);
				fd.bottom = new FormAttachment(100);
				fd.right = new FormAttachment(100);
			}
			else if(paletteDockSide == SWT.TOP)
			{
				fd.top = new FormAttachment(0);
				fd.left = new FormAttachment(0);
				fd.right = new FormAttachment(100);
			}
			else
			{
				fd.bottom = new FormAttachment(100);
				fd.left = new FormAttachment(0);
				fd.right = new FormAttachment(100);
			}
		}
		else
		{
			fd.top = new FormAttachment(0);
			fd.bottom = new FormAttachment(100);
			fd.left = new FormAttachment(0);
			fd.right = new FormAttachment(100);
		}
		
		borderComposite.setLayoutData(fd);
		
		// The scroll area and its content become drop targets only so that dragging over them
		// auto-scrolls; false keeps them off ActionBarComposite's clear list.
		makeCompositeADropSiteForAutoScrolling(scrollComposite, false);
		
		m_newVisComposite = new Composite(scrollComposite, SWT.NONE);
		m_newVisComposite.addMouseListener(ml);
		makeCompositeADropSiteForAutoScrolling(m_newVisComposite, false);

		GridLayout glayout;
		// Side docking uses one column; any other dock side lays the tools out in 8 equal columns.
		// redrawToolPalette later reads the column count back to infer the dock side.
		if((paletteDockSide == SWT.LEFT)
				|| (paletteDockSide == SWT.RIGHT))
		{
			glayout = new GridLayout(1, true);
			glayout.verticalSpacing = 1;
			glayout.horizontalSpacing = 0;
			glayout.marginHeight = 1;
			glayout.marginWidth = 0;
			if(paletteDockSide == SWT.RIGHT)
				glayout.marginLeft = 5;
		}
		else
		{
			glayout = new GridLayout(8, true);
			glayout.verticalSpacing = 1;
			glayout.horizontalSpacing = 5;
			glayout.marginHeight = 1;
			glayout.marginWidth = 2;
		}
		m_newVisComposite.setLayout(glayout);
		
		scrollComposite.setContent(m_newVisComposite);
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.getVerticalBar().setIncrement(20);
		scrollComposite.getVerticalBar().setPageIncrement(200);
		return borderComposite;
	}

	
	/**
	 * Composite for the edit control area whose preferred size stays zero until something is
	 * added, which keeps the palette flush to the top outside edit mode.
	 */
	protected class MyComposite extends Composite
	{
		public MyComposite(Composite parent, int style)
		{
			super(parent,style);
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed)
		{
			// Report a zero size when there are no children.
	        Control [] kids = getChildren();
	        int hintToUse = hHint;
	        if((kids != null) && (kids.length > 0))
	        {
	            return super.computeSize(wHint, hintToUse, changed);
	        }
	        return new Point(0,0);
		}      
	}
	
	/**
	 * Rebuilds the palette contents and the edit controls without recreating the outer layout,
	 * then restores the current tool, the action enablement and the view size.
	 */
	public void redrawToolPalette()
	{
		clearComposite(m_newVisComposite);
		clearComposite(m_visToolControlArea);
		
		GridLayout gl = (GridLayout) m_newVisComposite.getLayout();
		int paletteDockSide;
		// One column means side docking. Which side does not matter here, because
		// createToolPaletteEditButtons treats left and right alike.
		if(gl.numColumns == 1)
			paletteDockSide = SWT.LEFT;
		else
			paletteDockSide = SWT.TOP;

		createToolPaletteEditButtons(paletteDockSide);
		
		populateToolsPalette();
		
		m_newVisComposite.layout(true);
		// The scroll area and the border composite are laid out too, since the palette's size
		// change affects both.
		m_newVisComposite.getParent().getParent().layout(true);
		m_newVisComposite.getParent().getParent().getParent().layout(true);

		// The current tool is looked up again by name in case m_visTools was swapped, for example
		// when cancel restored the backup.
		setupCurrentVisTool();
		if(m_currentVisTool != null)
		{
			showToolActions(m_currentVisTool, true, true);
			// Selects the toolbar item at the current tool's show position; toolbar items are
			// created in show order, so position i is item i.
			for(int i = 0; i < m_visToolShowOrder.size(); i++)
			{
				Integer idx = m_visToolShowOrder.get(i);
				IDLVisTool vt = m_visTools.get(idx);
				if((vt == m_currentVisTool)
						&& (m_paletteToolBar != null)
						&& (m_paletteToolBar.isDisposed() == false))
				{
					m_paletteToolBar.getItem(i).setSelection(true);
					break;
				}
			}
		}
		
		setImportExportActionEnablement();
		setLayoutSimpleActionTooltipTextAndEnablement();
		setLeftRightLayoutRadioActionEnablement();
		setEditActionBarsActionEnablement();
		setEditVisToolsActionEnablement();
		resizeView();
		
		// Opens the edit dialog requested by an Edit Tool action now that the edit-mode controls
		// exist; the field is cleared before the dialog opens.
		if(m_registeredToolToStartEditing != null)
		{
			IDLVisTool toolToEdit = IDLVisTool.findTool(m_visTools, m_registeredToolToStartEditing.getToolName());
			m_registeredToolToStartEditing = null;
			toolToEdit.getVisToolControl().showVisToolEditDialog();
		}
	}

	/**
	 * Keeps m_currentVisTool pointing into the current m_visTools. When no tool is current it
	 * becomes the first shown tool; otherwise it becomes the tool with the same name.
	 */
	protected void setupCurrentVisTool()
	{
		if((m_visToolShowOrder == null)
				|| (m_visToolShowOrder.size() == 0))
		{
			m_currentVisTool = null;
		}
		else
		{
			if(m_currentVisTool == null)
			{
				Integer idx = m_visToolShowOrder.get(0);
				IDLVisTool vt = m_visTools.get(idx);
				m_currentVisTool = vt;
			}
			else
			{
				IDLVisTool vt = IDLVisTool.findTool(m_visTools, m_currentVisTool.getToolName());
				m_currentVisTool = vt;
			}
		}
	}
	
	/**
	 * True when the first n show positions hold the n system tools in the catalog's order. With
	 * system tools [S0, S1], a show order mapping to [S0, S1, U] is intact, while [S1, S0, U] or
	 * [S0, U] is not. Any exception, such as an index out of range, counts as not intact.
	 */
	protected boolean isSystemVisToolsIntact()
	{
		try
		{
			Vector<IDLVisTool>  systemToolsVector = ToolCatalogParser.getInstance().getSystemVisTools();
			if(m_visToolShowOrder.size() < systemToolsVector.size())
				return false;
			for(int i = 0; i < systemToolsVector.size(); i++)
			{
				Integer idx = m_visToolShowOrder.get(i);
				IDLVisTool vt = m_visTools.get(idx);
				IDLVisTool svt = systemToolsVector.get(i);
				if(vt.equals(svt) == false)
					return false;
			}
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * Moves the system tools back to the front of the palette in catalog order and marks the
	 * palette dirty.
	 */
	protected void restoreSystemDefinedTools()
	{
		boolean bDone = false;
		while(bDone == false)
		{   // remove the system tools from the show order so they can be re-added at the front below
			bDone = true;
			if(m_visToolShowOrder != null)
			{
				for(int i = 0; i < m_visToolShowOrder.size(); i++)
				{
					Integer idx = m_visToolShowOrder.get(i);
					IDLVisTool vt = m_visTools.get(idx);
					if(vt.isSystemDefined())
					{
						m_visToolShowOrder.remove(i);
						bDone = false;
						break;
					}
				}
			}
			else
			{
				m_visToolShowOrder = new Vector<Integer>();
			}
		}
		
		// Prepending the indices 0 to n-1 treats the first n entries of m_visTools as the system
		// tools. Example: with n = 3, a remaining order [5, 4] becomes [0, 1, 2, 5, 4].
		Vector<IDLVisTool>  systemToolsVector = ToolCatalogParser.getInstance().getSystemVisTools();
		int numSysTools = systemToolsVector.size();
		for(int i = numSysTools - 1; i > -1; i--)  // order toolshoworder such that new system tools
			// are added at the front of the show order (and in the correct order internally
			//  to the system group).
			m_visToolShowOrder.add(0, new Integer(i));

		setVisToolsDirty(true);
	}

	/**
	 * Shows the action bars for the current tool only when asked to and when the full layout is
	 * active. Otherwise it hides them and clears m_currentVisTool, so no tool is current while the
	 * bars are hidden.
	 */
	protected void enableActionBars(boolean value)
	{
		if(m_actionComposite == null)
			return;
		if(m_actionComposite.isDisposed())
			return;
		if(value &&
				(isShowingActionBars() == true))
		{
			m_actionComposite.show();
			// Not forced, so nothing is rebuilt when the current tool's bars are already showing.
			showToolActions(m_currentVisTool, false, true);
		}
		else
		{
			m_actionComposite.hide();
			m_currentVisTool = null;
			resizeView();
		}
	}
	
	/**
	 * Copies the edited name and icon from updated_vt into the tool already in the palette, marks
	 * the palette dirty for each change, then redraws.
	 */
	public void updateVisTool(IDLVisTool  existing_vt, IDLVisTool updated_vt)
	{
		// Names that differ only in case count as equal, so such a rename is not applied.
		if(existing_vt.getToolName().equalsIgnoreCase(updated_vt.getToolName()) == false)
		{
			existing_vt.setToolName(updated_vt.getToolName(),true);
			setVisToolsDirty(true);
		}

		// When exactly one of the icon file names is null, the new one is copied; otherwise it is
		// copied only if the names differ by more than case.
		if(((updated_vt.getIconFilename() == null) && (existing_vt.getIconFilename() != null))
				|| ((existing_vt.getIconFilename() == null) && (updated_vt.getIconFilename() != null)))
		{
			existing_vt.setIconFilename(updated_vt.getIconFilename(),true);
			setVisToolsDirty(true);
		}
		else if(((updated_vt.getIconFilename() != null) || (existing_vt.getIconFilename() != null))
				&& (existing_vt.getIconFilename().equalsIgnoreCase(updated_vt.getIconFilename()) == false))
		{
			existing_vt.setIconFilename(updated_vt.getIconFilename(),true);
			setVisToolsDirty(true);
		}

		redrawToolPalette();
	}

	/**
	 * In palette edit mode, hides the action bars and fills the control area with Cancel and
	 * Accept buttons, a restore link when the system tools are out of place, and a New Tool
	 * button. Otherwise it empties the area and re-enables the action bars.
	 */
	protected void createToolPaletteEditButtons(int paletteDockSide)
	{
		if(m_bToolPaletteEditMode)
		{
			enableActionBars(false);

			{
				Composite linksComposite = new Composite(m_visToolControlArea,SWT.NONE);
				GridLayout gridLayout = new GridLayout(2, false);
				gridLayout.marginHeight = 1;
				gridLayout.marginWidth = 1;
				linksComposite.setLayout(gridLayout);
				GridData gd = new GridData();
				// In a multi-column palette the buttons span every column and sit on the left; in
				// a side-docked palette they are centered.
				if((paletteDockSide != SWT.LEFT) && (paletteDockSide != SWT.RIGHT))
				{
					GridLayout parentGridLayout = (GridLayout) m_newVisComposite.getLayout();
					gd.horizontalAlignment = SWT.LEFT;
					gd.horizontalSpan = parentGridLayout.numColumns;
				}
				else
				{
					gd.horizontalAlignment = SWT.CENTER;
				}
				linksComposite.setLayoutData(gd);

				Button cancelEditsButton = new Button(linksComposite,SWT.NONE);
				cancelEditsButton.setText(Messages.VisPaletteView_CancelEdits);
				cancelEditsButton.setToolTipText(Messages.VisPaletteView_CancelEditsTooltipText);
				Listener cancelListener = new Listener()
				{
					public void handleEvent(Event event)
					{
						cancelToolPaletteEditMode();
					}

				};
				cancelEditsButton.addListener(SWT.Selection, cancelListener);

				m_acceptEditsButton = new Button(linksComposite,SWT.NONE);
				m_acceptEditsButton.setText(Messages.VisPaletteView_AcceptEdits);
				m_acceptEditsButton.setToolTipText(Messages.VisPaletteView_AcceptEditsTooltipText);
				// Accept Edits starts disabled until the palette becomes dirty.
				if(m_bVisToolsDirty)
					m_acceptEditsButton.setEnabled(true);
				else
					m_acceptEditsButton.setEnabled(false);
				Listener acceptListener = new Listener()
				{
					public void handleEvent(Event event)
					{
						acceptToolPaletteEditMode();
					}
				};
				m_acceptEditsButton.addListener(SWT.Selection, acceptListener);

			}

			// add link to restore system-defined tools
			if(isSystemVisToolsIntact() == false)
			{
				Link restoreSystemToolsLink = new Link(m_visToolControlArea,SWT.NONE);
				restoreSystemToolsLink.setText("<a>" + Messages.VisPaletteView_RestoreSystemDefinedTools + "</a>");
				restoreSystemToolsLink.setToolTipText(Messages.VisPaletteView_RestoreSystemDefinedTools);
				Listener restoreListener = new Listener()
				{
					public void handleEvent(Event event)
					{
						restoreSystemDefinedTools();
						redrawToolPalette();
					}

				};
				restoreSystemToolsLink.addListener(SWT.Selection, restoreListener);
				GridData gd = new GridData();
				gd.horizontalSpan = 2;
				gd.horizontalAlignment = SWT.CENTER;
				restoreSystemToolsLink.setLayoutData(gd);
			}

			// add button to allow creation of new tools
			{
				Button createVisToolBtn = new Button(m_visToolControlArea,SWT.NONE);
				createVisToolBtn.setImage(getAddUserDefinedToolImage());
				createVisToolBtn.setText(Messages.VisPaletteView_NewTool);
				createVisToolBtn.setToolTipText(Messages.VisPaletteView_CreateANewToolInTheToolPalette);
				Listener createVisToolListener = new Listener()
				{
					public void handleEvent(Event event)
					{
						VisToolEditDialog dlg = new VisToolEditDialog(Display.getCurrent().getActiveShell(),
								Messages.VisPaletteView_AddNewTool, null, true);
						// A new tool is appended to m_visTools and its index is inserted at show
						// position 0, so it appears first: with 10 tools, the new one gets index
						// 10 and the show order starts with 10.
						if(dlg.open() == Dialog.OK)
						{
							setVisToolsDirty(true);
							IDLVisTool vt = dlg.getNewVisTool();
							m_visTools.add(vt);
							Integer vt_index = new Integer(m_visTools.size() - 1);
							m_visToolShowOrder.insertElementAt(vt_index, 0);
							redrawToolPalette();
						}
					}
				};
				createVisToolBtn.addListener(SWT.Selection, createVisToolListener);
				GridData gd = new GridData();
				gd.horizontalAlignment = SWT.CENTER;
				gd.horizontalSpan = 2;
				createVisToolBtn.setLayoutData(gd);
			}
		}
		else
		{
            // Outside edit mode the area is emptied and shrunk to zero, so it takes no room.
            clearComposite(m_visToolControlArea);
			m_visToolControlArea.setSize(0,0);
			enableActionBars(true);
		}
		m_visToolControlArea.layout(true);
	}

	/**
	 * Leaves palette edit mode. It asks whether to save only when there are unsaved changes; No
	 * discards them, and any other answer accepts them.
	 */
	public void cancelToolPaletteEdits()
	{
		if(m_bToolPaletteEditMode == false)
			return;
		
		if(m_bVisToolsDirty == false)
		{
			cancelToolPaletteEditMode();
			return;
		}
		
        // The display's first shell is the parent of the question dialog.
        Shell shell = PlatformUI.getWorkbench().getDisplay().getShells()[0];
        MessageBox msgBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        msgBox.setMessage(Messages.VisPaletteView_SaveToolPaletteModifications);
        msgBox.setText(Messages.ActionBarComposite_Question);
        int rc = msgBox.open();
        if(rc == SWT.NO)
        	cancelToolPaletteEditMode();
        else
        	acceptToolPaletteEditMode();
	}
	
	/**
	 * Restores the vectors saved by startVisPaletteEditMode, asks each tool in the restored vector
	 * to revert its own state, then redraws.
	 */
	protected void cancelToolPaletteEditMode()
	{
		m_bToolPaletteEditMode = false;
		m_visToolShowOrder = m_visToolShowOrderBackup;
		m_visTools = m_visToolsBackup;
		m_visToolShowOrderBackup = null;
		m_visToolsBackup = null;
		setVisToolsDirty(false);

		// has to happen after setting m_visToolShowOrder, m_visToolsBackup,
		//    m_visToolsBackup to null
		if(m_visTools != null)
		{
			for(int i = 0; i < m_visTools.size(); i++)
			{
				IDLVisTool vt = m_visTools.get(i);
				vt.revertToBackup();
			}
		}
		
		redrawToolPalette();
	}

	/**
	 * Writes the user catalog first; the edit flag, the dirty state and the backups are cleared
	 * only after that returns. If writing throws, the exception is swallowed and the view stays in
	 * edit mode with its backups.
	 */
	protected void acceptToolPaletteEditMode()
	{
		try
	    {
		    writeUserCatalog();
		    m_bToolPaletteEditMode = false;
		    setVisToolsDirty(false);
		    m_visToolShowOrderBackup = null;
		    m_visToolsBackup = null;
	
		    // has to happen after writing user catalog file
		    for(int i = 0; i < m_visTools.size(); i++)
		    {
		    	IDLVisTool vt = m_visTools.get(i);
		    	vt.releaseBackupData();
		    }
		    
		    redrawToolPalette();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Lazily loads the New Tool icon from the plug-in bundle; dispose releases it.
	 */
	private Image getAddUserDefinedToolImage()
	{
		if(m_addUserDefinedImage == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/addUserDefinedAction16.png"), null);
			m_addUserDefinedImage = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_addUserDefinedImage;
	}

	/**
	 * Enters palette edit mode after saving shallow copies of the tool and show-order vectors for
	 * cancel; a null vector is backed up as an empty one.
	 */
	public void startVisPaletteEditMode()
	{
		m_bToolPaletteEditMode = true;
		
		// store off the current state of the palette and action bars
		if(m_visToolShowOrder != null)
			m_visToolShowOrderBackup = (Vector<Integer>) m_visToolShowOrder.clone();
		else
			m_visToolShowOrderBackup = new Vector<Integer>();
		if(m_visTools != null)
			m_visToolsBackup = (Vector<IDLVisTool>) m_visTools.clone();
		else
			m_visToolsBackup = new Vector<IDLVisTool>();
		
		redrawToolPalette();
	}
	

	/**
	 * Starts action-bar editing for the current tool by delegating to ActionBarComposite.
	 */
	public void startActionBarEditMode()
	{
		m_actionComposite.startActionBarEditMode(m_currentVisTool);
	}

	/**
	 * Scrolls the composite by 6 pixels when the drag point is within 25 pixels of its top or
	 * bottom edge; the bounds are converted to display coordinates to match ypoint. With the
	 * composite at display y 100 and height 300, a ypoint of 380 (at or past 375) scrolls down and
	 * 120 (at or before 125) scrolls up.
	 */
	public void autoScrollComposite(ScrolledComposite scrollComposite, int ypoint)
	{

		// only scroll on every second call to slow down auto-scrolling
		if(++m_autoScrollCompositeCount < 2)
		{
			return;
		}
		m_autoScrollCompositeCount = 0;
		
		Rectangle sc_area = scrollComposite.getBounds();
		Point transP = new Point(sc_area.x, sc_area.y);
		transP = scrollComposite.getParent().toDisplay(transP);
		sc_area.x = transP.x;
		sc_area.y = transP.y;
		if(ypoint >= sc_area.y + sc_area.height - 25)  // bottom of displayable area
		{
			Point origin = scrollComposite.getOrigin();
			origin.y += 6;
			scrollComposite.setOrigin(origin);
		}
		else if(ypoint <= sc_area.y + 25)   // top of displayable area
		{
			Point origin = scrollComposite.getOrigin();
			origin.y -= 6;
			scrollComposite.setOrigin(origin);
		}
	}

	/**
	 * Places the action-bar scroll area 3 pixels below the title area and beside the palette: to
	 * the right of it when the palette is docked left, to the left of it when docked right. Only
	 * LEFT and RIGHT are handled.
	 */
	protected void setupActionBarScrollAreaAttachments(ScrolledComposite scrollComposite,
			Composite adjacentComposite,
			Composite titleArea, int paletteDockSide)
	{
		assert (paletteDockSide != SWT.TOP) : "setupActionBarScrollAreaAttachments() paletteDockSide is TOP";
		assert (paletteDockSide != SWT.BOTTOM) : "setupActionBarScrollAreaAttachments() paletteDockSide is BOTTOM";
		FormData fd = new FormData();

		if(paletteDockSide == SWT.LEFT)
		{
			fd.top = new FormAttachment(titleArea, 3);
			fd.bottom = new FormAttachment(100);
			fd.left = new FormAttachment(adjacentComposite, 3);
			fd.right = new FormAttachment(100);
		}
		else if(paletteDockSide == SWT.RIGHT)
		{
			fd.left = new FormAttachment(0, 3);
			fd.right = new FormAttachment(adjacentComposite);
			fd.top = new FormAttachment(titleArea, 3);
			fd.bottom = new FormAttachment(100);
		}
		scrollComposite.setLayoutData(fd);
	}

	/**
	 * Places the action-bar title area at the top, beside the palette, using the same side rules
	 * as the scroll area.
	 */
	protected void setupActionBarTitleAreaAttachments(Composite titleArea,
			Composite adjacentComposite,
			int paletteDockSide)
	{
		assert (paletteDockSide != SWT.TOP) : "setupActionBarScrollAreaAttachments() paletteDockSide is TOP";
		assert (paletteDockSide != SWT.BOTTOM) : "setupActionBarScrollAreaAttachments() paletteDockSide is BOTTOM";
		FormData fd = new FormData();

		if(paletteDockSide == SWT.LEFT)
		{
			fd.top = new FormAttachment(0, 3);
			fd.left = new FormAttachment(adjacentComposite, 3);
			fd.right = new FormAttachment(100);
		}
		else if(paletteDockSide == SWT.RIGHT)
		{
			fd.left = new FormAttachment(0, 3);
			fd.right = new FormAttachment(adjacentComposite);
			fd.top = new FormAttachment(0);
		}
		titleArea.setLayoutData(fd);
	}

	/**
	 * Draws a white line along the composite's bottom edge, which separates the title area from
	 * the action bars.
	 */
	protected void addPaintForABottomBorder(Composite composite)
	{
		PaintListener paintListener = new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				Composite c = (Composite) e.widget;
				GC gc = e.gc;
				gc.setForeground(c.getDisplay().getSystemColor(
						SWT.COLOR_WHITE));
				Rectangle rect = c.getClientArea();
				gc.drawLine(0, rect.height - 1, rect.width, rect.height - 1);
			}
		};
		composite.addPaintListener(paintListener);
	}

	/**
	 * Builds the action-bar side: a title area plus a two-way scrolling area whose content is the
	 * ActionBarComposite. Both the scroll area and its content auto-scroll while something is
	 * dragged over them.
	 */
	public void createMainActionBarComposite(Composite parent, Composite adjacentComposite, int paletteDockSide)
	{
		Composite titleArea = new Composite(parent, SWT.NONE);
		setupActionBarTitleAreaAttachments(titleArea, adjacentComposite, paletteDockSide);
		addPaintForABottomBorder(titleArea);

		ScrolledComposite scrollComposite = new MyScrolledComposite(parent, SWT.V_SCROLL
				| SWT.H_SCROLL);
		setupActionBarScrollAreaAttachments(scrollComposite, adjacentComposite, titleArea, paletteDockSide);

		// True puts these drop targets on ActionBarComposite's clear list rather than this view's
		// palette list.
		makeCompositeADropSiteForAutoScrolling(scrollComposite, true);

		scrollComposite.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				Composite c = (Composite) e.widget;
				c.setFocus();
			}

			public void mouseDown(MouseEvent e)
			{
				Composite c = (Composite) e.widget;
				c.setFocus();
			}

			public void mouseUp(MouseEvent e)
			{
			}
		});

		// The ActionBarComposite receives titleArea and draws its title there, which is why the
		// title area is created first.
		m_actionComposite = new ActionBarComposite(scrollComposite, titleArea,
				SWT.NONE);
		scrollComposite.setContent(m_actionComposite);
		scrollComposite.getVerticalBar().setIncrement(20);
		scrollComposite.getVerticalBar().setPageIncrement(200);

		makeCompositeADropSiteForAutoScrolling(m_actionComposite, true);
	}

	/**
	 * Removes the tool at a show position from the palette. A user-defined tool is also deleted
	 * from m_visTools and every larger index in the show order is decremented; a system tool only
	 * leaves the show order. Example: with tools [A, B, C] and show order [1, 2, 0], hiding
	 * position 0 deletes B; the order becomes [1, 1, 0] and then [1, 0], showing C then A.
	 */
	public void hideToolAtIndex(int tool_index)
	{
		Integer toolIndex = m_visToolShowOrder.get(tool_index);
		IDLVisTool vt = m_visTools.get(toolIndex);
		if(vt.isSystemDefined() == false)
		{
			// this code compresses the m_VisTools array
			int indexOfToolRemoved = toolIndex.intValue();
			m_visTools.remove(vt);

			Vector<Integer> newShowOrder = new Vector<Integer>();
			for (Integer index : m_visToolShowOrder)
			{
            	if (index.intValue() > indexOfToolRemoved) 
            	{	
            		int i = index.intValue() - 1;
            		newShowOrder.add(new Integer(i));
                } 
            	else 
            	{
                    newShowOrder.add(index);
                }
            }
            m_visToolShowOrder = newShowOrder;
		}

		// remove the tool
		m_visToolShowOrder.remove(tool_index);
		
		writeUserCatalog();
		redrawToolPalette();
	}
	
    /**
     * Saves the current tools and show order through ToolCatalogParser; the null first argument is
     * passed as it stands.
     */
    public void        writeUserCatalog()
    {
    	ToolCatalogParser.getInstance().writeUserCatalog(null, m_visTools, m_visToolShowOrder);
    }

	/**
	 * Fills the palette for the current mode: one VisToolControl button per tool in palette edit
	 * mode or on Mac, a single vertical toolbar otherwise. The old contents are cleared first, and
	 * the model is reloaded from the catalog when m_visTools is null.
	 */
	protected void populateToolsPalette()
    {
		cleanupToolPaletteInPreparationForNewPopulation();
		
        boolean isMac = PlatformSupport.isMac();
        if((m_bToolPaletteEditMode) || (isMac == true))
        {
        	IDLVisTool firstTool = m_currentVisTool;  // could be null in which case we'll set it to the first tool
        	for(int i = 0; i < m_visToolShowOrder.size(); i++)
        	{
        		Integer idx = m_visToolShowOrder.get(i);
    			IDLVisTool visTool = m_visTools.get(idx);
        		if(firstTool == null)
        			firstTool = visTool;
        		
        		// Each control gets its show position i, which the rearrange drag and drop
        		// handlers later use as the index into m_visToolShowOrder.
        		VisToolControl visToolControl = new VisToolControl(visTool,
        				m_bToolPaletteEditMode, i,
        				m_newVisComposite, SWT.NONE);
        		GridData gd = new GridData();
        		gd.horizontalAlignment = SWT.CENTER;
        		visToolControl.setLayoutData(gd);

        		// do this here, while gui is setup
        		makeVisButtonADropSite(visToolControl.getToolButton(), visTool);

        		// The drop-site call above also stores the tool on the button under CD_VISTOOL,
        		// which the selection listener and the context menu below read back.
        		visTool.setVisToolControl(visToolControl);

        		makeVisControlARearrangeDropSite(visToolControl);

			visToolControl.getToolButton().addListener(SWT.Selection, new Listener()
        		{
        			public void handleEvent(Event event)
        			{
        				Button b = (Button) event.widget;
        				IDLVisTool visTool = (IDLVisTool) b.getData(CD_VISTOOL);
        				visToolSelected(visTool);
        			}

        		});

        		// Context menus are added only outside palette edit mode.
        		if(m_bToolPaletteEditMode == false)
        		{
        			addContextMenuToVisToolControl(visToolControl.getToolButton());
        		}
        	}
        	
        	// Shows the bars of the current tool, or of the first shown tool when none is current,
        	// unless either edit mode is active.
        	if((m_bToolPaletteEditMode == false)
        			&& (m_actionComposite.isInEditMode() == false)
        			&& (firstTool != null))
        	{
        		showToolActions(firstTool, true, true);
        	}
        	
        	// Drag handles for reordering exist only in palette edit mode.
        	if(m_bToolPaletteEditMode)
        		hookVisToolDragSupport();

        	// Packing the palette and its scroll area makes the scroll content's size match the
        	// new controls.
        	m_newVisComposite.layout(true);
        	m_newVisComposite.pack();
        	m_newVisComposite.getParent().layout(true);
        	m_newVisComposite.getParent().pack();
        }
        else
        {
            populateToolsPaletteInOperationMode();
        }
   	}

	/**
	 * Disposes the composite's live children and lays it out. For the palette composite it also
	 * detaches every recorded drop listener and empties the list, so the rebuilt widgets start
	 * with fresh targets. Null or disposed composites are ignored.
	 */
	protected void clearComposite(Composite c)
	{
		if((c == null) || (c.isDisposed()))
			return;
        Control [] kids = c.getChildren();
        for(int i = 0; i < kids.length; i++)
        {
        	if(kids[i].isDisposed())
        		continue;
            kids[i].dispose();
        }
        c.layout();
        
        if(c == m_newVisComposite)
        {
        	Enumeration<DropTarget> e = m_visToolDropListenerClearList.keys();
        	while(e.hasMoreElements())
        	{
        		DropTarget dt = e.nextElement();
        		DropTargetAdapter dta = m_visToolDropListenerClearList.get(dt);
        		if(dt.isDisposed() == false)
        			dt.removeDropListener(dta);
        	}
        	m_visToolDropListenerClearList.clear();
        }
	}
	
	/**
	 * Replaces the action-bar area's contents with the bars of visTool. Forcing clears
	 * m_currentVisTool first so the same tool is rebuilt; without forcing, asking for the current
	 * tool does nothing, and a disabled action composite is left alone. Menu enablement and, if
	 * requested, the view size are updated even when building fails.
	 */
	public void showToolActions(IDLVisTool visTool, boolean bForceShowingActions, boolean bResizeView)
	{
		if(bForceShowingActions)
			m_currentVisTool = null;
		if(visTool == m_currentVisTool)
			return;

		if(m_actionComposite.isEnabled() == false)
			return;
		
		try
		{
			// Layout is deferred while the bars are added one at a time, and re-enabled in the
			// finally block.
			m_actionComposite.setLayoutDeferred(true);

			m_currentVisTool = visTool;
			m_actionComposite.clear();
			m_actionComposite.clearArgID2plotBarArgHash();

			// create title at top of composite
			m_actionComposite.createTitleArea(visTool);
			if(m_actionComposite.isInEditMode()) // create drop reflector at top
				m_actionComposite.createDropAreaToCreateANewActionBar(visTool);

			String[] sigIds = visTool.getActionSignatureIdsInShowOrder();

			m_actionComposite.clearActionBarsVector();
			ActionSig sig;
			// The bar index is the position in the signature show order, so ids with no matching
			// signature leave gaps in the numbering.
			for(int i = 0; i < sigIds.length; i++)
			{
				sig = visTool.getActionSig(sigIds[i]);
				if(sig != null)
					m_actionComposite.createActionBar(i, visTool, sig);
			}
			
			// size the composite to fit the action bars
			m_actionComposite.setSize(m_actionComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			if(m_actionComposite.isInEditMode())
				m_actionComposite.hookActionBarDragSupport(visTool);

			// Focus moves to the tool's focus bar only while the view is active; failures there
			// are ignored so the rebuild still completes.
			if(m_bViewIsActivated)
			{
				try
				{
					m_actionComposite.setFocusOnActionBar(visTool.getFocusIndex());
				}
				catch (Exception e)
				{
				}
			}
		}
		finally
		{
			m_actionComposite.setLayoutDeferred(false);
			setLayoutSimpleActionTooltipTextAndEnablement();
			setEditActionBarsActionEnablement();
			setEditVisToolsActionEnablement();
			setImportExportActionEnablement();
			if(bResizeView)
				resizeView();
		}
	}	

	/**
	 * Each icon getter loads its image from the plug-in bundle on first use and reuses it
	 * afterwards; dispose releases them.
	 */
	public Image getCloseImage()
	{
		if(m_closeImage16 == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/close.gif"), null);
			m_closeImage16 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_closeImage16;
	}
    
	
	/**
	 * Same lazy loading, for icons/dragPlotCmd16.png.
	 */
	public Image getPlotCmdDragImage()
	{
		if(m_plotCmdDragImage32 == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/dragPlotCmd16.png"), null);
	        m_plotCmdDragImage32 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_plotCmdDragImage32;
	}

	/**
	 * Same lazy loading, for the argument-swap icon.
	 */
	public Image getArgSwapIcon()
	{
		if(m_argSwapIcon == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/argSwap16.png"), null);
			m_argSwapIcon = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_argSwapIcon;
	}
	
	/**
	 * Same lazy loading, for the reorder icon.
	 */
	public Image getReorderImage()
	{
		if(m_moveImage16 == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/reorderPlotBars.png"), null);
			m_moveImage16 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_moveImage16;
	}

    /**
     * Scales the HSB brightness by 1 + amount and clamps it to [0, 1], keeping hue and saturation.
     * Brightness 0.8 with amount 0.05 becomes 0.84, while 0.98 would give 1.029 and is clamped to
     * 1.
     */
    private RGB lighten(RGB color, float amount)
    {
        float[] hsb = color.getHSB();
        float b = hsb[2] + hsb[2] * amount;
        if(b < 0)
            b = 0;
        if(b > 1)
            b = 1;
        return new RGB(hsb[0], hsb[1], b);
    }

	/**
	 * Lazily creates a color 5% brighter than the system widget background; the view owns the
	 * color and dispose releases it.
	 */
	protected Color getDescBackgroundColor()
	{
		if(m_descBackgroundColor == null)
		{
			Display d =  m_actionComposite.getDisplay();
			Color orig = d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			Color color = new Color (d, lighten(orig.getRGB(),0.05f));
			m_descBackgroundColor = color;
		}
		return m_descBackgroundColor;
	}
	
    /**
     * Writes comma-separated variable names into a bar's argument labels and records them as the
     * bar's drop state. The names are trimmed and go to labels from index 2 of the bar's
     * "argLabels" list: "x, y" sets label 2 to "x" and label 3 to "y". The bar is then laid out
     * again and focused.
     */
    public void fillActionBar(int visBarIndex, ActionSig sig, String idlVariableNames)
	{
		ActionBar bar = sig.getActionBar();
		ArrayList<Control> argLabels = (ArrayList<Control>)bar.getData("argLabels");
		
		String [] var_names = idlVariableNames.split(",");
		for(int i = 0; i < var_names.length; ++i)
		{
			Label argLabel = (Label) argLabels.get(i + 2);
			ActionBarComposite.setArgValue(argLabel, var_names[i].trim()); 
			argLabel.getParent().getParent().pack(true);
		}
		IDLVisTool vt = (IDLVisTool)bar.getData(CD_VISTOOL);
		vt.setActionBarDropState(visBarIndex, var_names);
		ActionBarComposite.configurePlotBarActivationButton(argLabels);
		Control[] kids  = bar.getChildren();
		// When the bar's first child is a composite, it is packed again and its second child is
		// passed to possiblyGrowParmComposite, so the parameter area can widen to fit the new
		// names.
		if(kids[0] instanceof Composite)
		{
			Composite c = (Composite) kids[0];
			Control[] kids2  = c.getChildren();
			c.layout(true);
			c.pack(true);
			if((kids2[1] instanceof Composite)
					&& (m_actionComposite != null))
			{
				m_actionComposite.possiblyGrowParmComposite((Composite)kids2[1]);
			}
		}
		bar.layout(true);
		bar.pack();
		bar.setFocus();
	}
	
    /**
     * Moves the rearrange highlight to visTool's control, clearing the previous target unless it
     * is the dragged tool. A target right after the source forces its bottom edge and one right
     * before forces its top. Example: source 3 and target 4 give SWT.BOTTOM, so the drop moves the
     * tool rather than inserting it back where it already is.
     */
    protected void highlightCurrentVisToolDropTarget(IDLVisTool visTool, Point displayPoint)
    {
		if((m_currentVisToolRearrangeDropTarget != null) 
				&& (m_currentVisToolRearrangeDropTarget != m_visToolRearrangeDragSource))
		{
			m_currentVisToolRearrangeDropTarget.getVisToolControl().highlightAsRearrangeTarget(false,displayPoint,0);
		}

		int force = 0;
		if((m_visToolRearrangeDragSource != null) && (visTool != null))
		{
			int sourceIndex = m_visToolRearrangeDragSource.getVisToolControl().getShowIndex();
			int dragTargetIndex = visTool.getVisToolControl().getShowIndex();
			if(dragTargetIndex == sourceIndex + 1)
				force = SWT.BOTTOM;
			else if(dragTargetIndex == (sourceIndex - 1))
				force = SWT.TOP;
		}
		visTool.getVisToolControl().highlightAsRearrangeTarget(true,displayPoint,force);
		m_currentVisToolRearrangeDropTarget = visTool;
    }

   /**
    * Makes a composite a drop target purely for auto-scroll feedback. It accepts the four transfer
    * types, scrolls the nearest enclosing ScrolledComposite during dragOver, and ignores the drop
    * itself.
    */
   protected void makeCompositeADropSiteForAutoScrolling(Composite composite, boolean bAddToDropListenerClearList)
    {
        DropTargetAdapter targetAdapter = new DropTargetAdapter()
{
			// Picks the first offered data type that any of the four transfers supports, in the
			// order the drag source offered them.
			public void dragEnter(DropTargetEvent event)
	        {
	            int detail = event.detail;
	            int n = event.dataTypes.length;
	            for(int i = 0; i < n; i++)
	            {
		            if(LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                break;
		            }
		            else if(TextTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                break;
		            }
		            else if(FileTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                break;
		            }
		            else if(ControlRearrangeTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		            	break;
		            }
	            }
	        }
	        
			// Walks up from the target control to the first ScrolledComposite, which may be the
			// control itself.
			public void dragOver(DropTargetEvent event)
			{
				event.feedback = DND.FEEDBACK_SCROLL;
				DropTarget dt = (DropTarget) event.widget;
				Composite c = (Composite) dt.getControl();
				ScrolledComposite scrollComposite = null;
				while(c != null)
				{
					if(c instanceof ScrolledComposite)
					{
						scrollComposite = (ScrolledComposite) c;
						break;
					}
					c = c.getParent();
				}
				if(scrollComposite != null)
					autoScrollComposite(scrollComposite, event.y);
			}
			public void drop(DropTargetEvent event)
			{
			
			}
        };
        // When asked to, the adapter is put on ActionBarComposite's clear list; this view's own
        // palette list is not used here.
        int style = DND.DROP_DEFAULT | DND.DROP_COPY;
        Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance(), FileTransfer.getInstance(), ControlRearrangeTransfer.getInstance() };
        DropTarget target = new DropTarget(composite, style);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        
        if(bAddToDropListenerClearList)
        	ActionBarComposite.addToActionBarsDropListenerClearList(target, targetAdapter);
    }

	
	
	/**
	 * Makes an edit-mode VisToolControl a target for rearrange drops. The dropped data is the
	 * source tool's show position as a string, set by the drag source's dragSetData; the drop
	 * moves that entry of m_visToolShowOrder next to this control's position.
	 */
	protected void makeVisControlARearrangeDropSite(VisToolControl visToolControl)
    {
        DropTargetAdapter targetAdapter = new DropTargetAdapter()
        {
	        public void dragEnter(DropTargetEvent event)
	        {
	        	if(m_actionComposite.isInEditMode())
	        		return;

	        	// A default operation becomes copy when the source allows it, and a rearrange
	        	// transfer then overrides the detail with move.
	        	if(event.detail == DND.DROP_DEFAULT)
	                event.detail = ((event.operations & DND.DROP_COPY) != 0) ? DND.DROP_COPY
	                        : DND.DROP_NONE;
	            int n = event.dataTypes.length;
	            for(int i = 0; i < n; i++)
	            {
		            if(ControlRearrangeTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                event.detail = DND.DROP_MOVE;
		                break;
		            }
	            }
	        }
	        
			public void dragOver(DropTargetEvent event)
			{
				event.feedback = DND.FEEDBACK_SCROLL;
	        	if(m_actionComposite.isInEditMode())
	        		return;
	        	
				DropTarget dt = (DropTarget) event.widget;
				VisToolControl b = (VisToolControl) dt.getControl();
				ScrolledComposite scrollComposite = null;
				Composite c = b.getParent();
				while(c != null)
				{
					if(c instanceof ScrolledComposite)
					{
						scrollComposite = (ScrolledComposite) c;
						break;
					}
					c = c.getParent();
				}
				if(scrollComposite != null)
					autoScrollComposite(scrollComposite, event.y);

				// Rearrange drags highlight the tool under the pointer, unless it is the dragged
				// tool itself.
				if(ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType))
        		{
    				VisToolControl vtc = (VisToolControl) dt.getControl();
    				Button swtButton = vtc.getToolButton();
    				IDLVisTool targetVisTool = (IDLVisTool) swtButton.getData(CD_VISTOOL);
    				if(targetVisTool != m_visToolRearrangeDragSource)
    					highlightCurrentVisToolDropTarget(targetVisTool, new Point(event.x, event.y));
        		}
			}
	        
	        // Moves the source entry before or after the target, depending on which edge the
	        // highlight chose. With order [a, b, c, d], source 1 and target 3, "above" gives [a,
	        // c, b, d] and "below" gives [a, c, d, b]. The drag source's dragFinished then redraws
	        // the tools.
	        public void drop(DropTargetEvent event)
			{
		        if(ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType))
		        {
		        	if((event.data instanceof String) == false)
		        		return;
		        	String strSourceVisToolIndexNumber = (String) event.data;
		        	int sourceVisToolIndexNumber = Integer.parseInt(strSourceVisToolIndexNumber);
					DropTarget dt = (DropTarget) event.widget;
    				VisToolControl vtc = (VisToolControl) dt.getControl();
    				Button targetButton = vtc.getToolButton();
    				IDLVisTool targetVisTool = (IDLVisTool) targetButton.getData(CD_VISTOOL);
    				int targetVisToolIndexNumber = targetVisTool.getVisToolControl().getShowIndex();
    				
    				if(sourceVisToolIndexNumber != targetVisToolIndexNumber)
    				{
    					if(targetVisTool.getVisToolControl().isInsertAbove())
    					{   	// put source directly before target
    						
    						Integer movedIndex = m_visToolShowOrder.get(sourceVisToolIndexNumber);
    						
    						m_visToolShowOrder.remove(sourceVisToolIndexNumber); // remove the source
    						
    						// decrements target only when target comes later than source in listing
    						if(targetVisToolIndexNumber > sourceVisToolIndexNumber)
    							--targetVisToolIndexNumber; 
                        	m_visToolShowOrder.insertElementAt(movedIndex, targetVisToolIndexNumber); // re-insert the source
    					}
    					else
    					{   // put source directly after target
    						
    						// Inserting after the target means inserting before the next position;
    						// removing the source first shifts later positions down by one, which
    						// the check below accounts for.
    						++targetVisToolIndexNumber;
    						Integer movedIndex = m_visToolShowOrder.remove(sourceVisToolIndexNumber); // remove the source
    						
    						// decrements target only when target comes later than source in listing
    						if(targetVisToolIndexNumber > sourceVisToolIndexNumber)
    							--targetVisToolIndexNumber; 
                        	m_visToolShowOrder.insertElementAt(movedIndex, targetVisToolIndexNumber); // re-insert the source
    						
    					}
    					setVisToolsDirty(true);
    				}
		        }
			}
			
        };
        int style = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        Transfer[] types = new Transfer[] { ControlRearrangeTransfer.getInstance() };
        DropTarget target = new DropTarget(visToolControl, style);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        // Recorded so clearComposite can detach it before the palette is rebuilt.
        m_visToolDropListenerClearList.put(target,targetAdapter);
    }

	
	
    /**
     * Makes a tool button a drop target for copied action bars, variable data (local selection,
     * text or files) and rearrange drags, and stores the tool on the button under CD_VISTOOL.
     */
    protected void makeVisButtonADropSite(Button button, IDLVisTool visTool)
    {
        DropTargetAdapter targetAdapter = new DropTargetAdapter()
		{

            public void dragEnter(DropTargetEvent event)
            {
            	boolean bLocalSelectionTransfer = false;
                // Any operation other than the default is forced to copy, the only operation this
                // target supports.
                if(event.detail == DND.DROP_DEFAULT)
                    event.detail = ((event.operations & DND.DROP_COPY) != 0) ? DND.DROP_COPY
                            : DND.DROP_NONE;
                else
                	event.detail = DND.DROP_COPY;
                // The first offered type that matches wins; local selection, text and file data
                // are flagged as variable data.
                int n = event.dataTypes.length;
                for(int i = 0; i < n; i++)
                {
		            if(ActionBarCopyTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                break;
		            }
		            else if(LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                bLocalSelectionTransfer = true;
		                break;
		            }
		            else if(TextTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                bLocalSelectionTransfer = true;
		                break;
		            }
		            else if(FileTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		                bLocalSelectionTransfer = true;
		                break;
		            }
		            else if(ControlRearrangeTransfer.getInstance().isSupportedType(event.dataTypes[i]))
		            {
		                event.currentDataType = event.dataTypes[i];
		            	break;
		            }
                }

                // The drop is refused while action bars are being edited, or when the dragged bar
                // is already in this tool, and variable data is refused in palette edit mode.
                // Otherwise, unless a bar is being copied, hovering switches the action area to
                // this tool so its bars can receive the drop.
                if((m_actionComposite.isInEditMode() == false)
                		&& (allowThisActionBarDrop(event)))
                {
                	if((m_bToolPaletteEditMode == true)
                			&& (bLocalSelectionTransfer))
                	{
                		event.detail = DND.DROP_NONE;
                		return;
                	}
                	
                	DropTarget dt = (DropTarget) event.getSource();
	            	if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType) == false)
	            	{
		                Button visButton = (Button) dt.getControl();
		                IDLVisTool visTool = (IDLVisTool) visButton.getData(CD_VISTOOL);
						m_actionComposite.cancelActionBarEditMode(true);
						showToolActions(visTool, false, false);
	            	}
                }
                else
                {
                    event.detail = DND.DROP_NONE;
                }
            }

            // Auto-scrolls the palette and, for rearrange drags, highlights this tool as the
            // target.
            public void dragOver(DropTargetEvent event)
            {
				event.feedback = DND.FEEDBACK_SCROLL;
            	if(m_actionComposite.isInEditMode())
            		return;

            	DropTarget dt = (DropTarget) event.widget;
				Button b = (Button) dt.getControl();
				ScrolledComposite scrollComposite = null;
				Composite c = b.getParent();
				while(c != null)
				{
					if(c instanceof ScrolledComposite)
					{
						scrollComposite = (ScrolledComposite) c;
						break;
					}
					c = c.getParent();
				}
				if(scrollComposite != null)
					autoScrollComposite(scrollComposite, event.y);

				if(ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType))
        		{
    				Button swtButton = (Button) dt.getControl();
    				IDLVisTool targetVisTool = (IDLVisTool) swtButton.getData(CD_VISTOOL);
    				if(targetVisTool != m_visToolRearrangeDragSource)
    					highlightCurrentVisToolDropTarget(targetVisTool, new Point(event.x, event.y));
        		}
            }
            
            // Tool read from the button by the most recent allowThisActionBarDrop call.
            protected IDLVisTool m_visTool = null;
            // Refuses a button with no tool, and refuses copying an action bar to a tool that
            // already contains its signature.
            private boolean allowThisActionBarDrop(DropTargetEvent event)
            {
            	DropTarget dt = (DropTarget) event.getSource();
            	Button visButton = (Button) dt.getControl();
                m_visTool = (IDLVisTool) visButton.getData(CD_VISTOOL);
                if(m_visTool == null)
                	return false;
                if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType))
                {
                	ActionSig sig = IDLVisTool.getHandleToActionBeingDrug();
                	if((sig != null)
                			&& (m_visTool != null)
                			&& (m_visTool.containsSig(sig) == true))
                	{
                		return false;
                	}
                }
                return true;
            }
            
            // Handles three kinds of drop: a copied bar is added to this tool, a rearrange drop
            // reorders the show order as makeVisControlARearrangeDropSite does, and variable data
            // creates a new visualization with the first matching action signature.
            public void drop(DropTargetEvent event)
            {
            	if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType))
            	{
	                DropTarget dt = (DropTarget) event.getSource();
	                Button visButton = (Button) dt.getControl();
	                IDLVisTool visTool = (IDLVisTool) visButton.getData(CD_VISTOOL);
	                copyActionBarToTool(visTool);
            	}
            	else if(ControlRearrangeTransfer.getInstance().isSupportedType(event.currentDataType))
		        {
		        	if((event.data instanceof String) == false)
		        		return;
		        	String strSourceVisToolIndexNumber = (String) event.data;
		        	int sourceVisToolIndexNumber = Integer.parseInt(strSourceVisToolIndexNumber);
					DropTarget dt = (DropTarget) event.widget;
    				Button targetButton = (Button) dt.getControl();
    				IDLVisTool targetVisTool = (IDLVisTool) targetButton.getData(CD_VISTOOL);
    				int targetVisToolIndexNumber = targetVisTool.getVisToolControl().getShowIndex();
    				
    				if(sourceVisToolIndexNumber != targetVisToolIndexNumber)
    				{
    					if(targetVisTool.getVisToolControl().isInsertAbove())
    					{   	// put source directly before target
    						
    						Integer movedIndex = m_visToolShowOrder.get(sourceVisToolIndexNumber);
    						
    						m_visToolShowOrder.remove(sourceVisToolIndexNumber); // remove the source
    						
    						// decrements target only when target comes later than source in listing
    						if(targetVisToolIndexNumber > sourceVisToolIndexNumber)
    							--targetVisToolIndexNumber; 
                        	m_visToolShowOrder.insertElementAt(movedIndex, targetVisToolIndexNumber); // re-insert the source
    					}
    					else
    					{   // put source directly after target
    						
    						++targetVisToolIndexNumber;
    						Integer movedIndex = m_visToolShowOrder.remove(sourceVisToolIndexNumber); // remove the source
    						
    						// decrements target only when target comes later than source in listing
    						if(targetVisToolIndexNumber > sourceVisToolIndexNumber)
    							--targetVisToolIndexNumber; 
                        	m_visToolShowOrder.insertElementAt(movedIndex, targetVisToolIndexNumber); // re-insert the source
    						
    					}
    					setVisToolsDirty(true);
    				}
		        }
            	else if(LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)
            			|| TextTransfer.getInstance().isSupportedType(event.currentDataType)
            			|| FileTransfer.getInstance().isSupportedType(event.currentDataType))
            	{
            		// The drop ends here when the transfer data cannot be turned into a string.
            		String idlVariables = TreeUtils.convertTransferDataToString(event.data);
            		if(idlVariables == null)
            			return;

	                DropTarget dt = (DropTarget) event.getSource();
	                Button visButton = (Button) dt.getControl();
	                IDLVisTool visTool = (IDLVisTool) visButton.getData(CD_VISTOOL);
					// Layout stays deferred while edit mode is cancelled and the visualization is
					// created, and then a single layout pass runs.
					m_actionComposite.setLayoutDeferred(true);
					m_actionComposite.cancelActionBarEditMode(true);
					visButton.setFocus();
					visTool.createNewVisUsingFirstMatchingActionSignature(idlVariables);
					m_actionComposite.setLayoutDeferred(false);
					m_actionComposite.layout(true);
            	}
            }

        };
        int style = DND.DROP_COPY;
        Transfer[] types = new Transfer[] { ActionBarCopyTransfer.getInstance(), TextTransfer.getInstance(), LocalSelectionTransfer.getTransfer(), 
        		FileTransfer.getInstance(), ControlRearrangeTransfer.getInstance() };
        DropTarget target = new DropTarget(button, style);
        // The tool is stored on the button here, before populateToolsPalette adds the listeners
        // and menus that read it.
        button.setData(CD_VISTOOL, visTool);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        m_visToolDropListenerClearList.put(target,targetAdapter);
    }

    /**
     * Adds a copy of the dragged action signature to visTool, under a title made unique within
     * that tool, then schedules a job that writes the catalog and shows the tool's bars.
     */
    protected void copyActionBarToTool(IDLVisTool visTool)
    {
		ActionSig actionSig = IDLVisTool.getHandleToActionBeingDrug();
		visTool.addActionSignature(actionSig.m_actionType, 1, actionSig.m_procName, 
				actionSig.m_overplotCmd, actionSig.m_argNames, actionSig.m_staticArgs, 
				actionSig.m_desc, visTool.generateUniqueActionTitle(actionSig.m_title), null);
    	// The job queues the UI refresh to the display thread, while the catalog write runs on the
    	// job's own thread.
    	Job j = new WriteCatalogAndShowActionsJob(visTool);
    	j.setPriority(Job.SHORT);
    	j.schedule();
    }
    
    /**
     * Loads both drag icons on the first call; 16 returns the small one, and any other value
     * returns the large one.
     */
    public  Image getDragActionBarCmdImage(int _16or32)
    {
    	if(m_dragPlotCmdImage16 == null)
    	{
    		URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/dragPlotCmd16.png"), null);
    		m_dragPlotCmdImage16 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
    	}
    	if(m_dragPlotCmdImage32 == null)
    	{
    		URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/dragPlotCmd32.png"), null);
    		m_dragPlotCmdImage32 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
    	}
		if(_16or32 == 16)
    		return m_dragPlotCmdImage16;
		return m_dragPlotCmdImage32;
    }
    
    /**
     * Reacts to preference changes. The layout and dock-side keys rebuild the whole part, the
     * keywords key rebuilds the current tool's bars in the full layout, and every change ends by
     * saving the UI plug-in's preferences.
     */
    public void propertyChange(PropertyChangeEvent event)
	{
		String prop = event.getProperty();
		
		if("IDLDT_VISMGR_LAYOUT_PALETE_SIDE".equals(prop)
				|| "IDLDT_VISMGR_LAYOUT_FULL".equals(prop))
		{
	        if ((m_parent != null) && (m_parent.isDisposed() == false))
	        {
	        	// The toolbar toggle is synced to the new value first, because the change can also
	        	// come from the resize listener or an Edit Actions action rather than from the
	        	// toggle itself.
	        	if("IDLDT_VISMGR_LAYOUT_FULL".equals(prop))
	        		updateSimpleFullToggleActionOnToolbar();
	        	createPartControlInternals();      	
	        }
		}
		else if("IDLDT_VISMGR_showing_KEYWORDS".equals(prop))
		{
			if(isShowingActionBars())
			{
				showToolActions(m_currentVisTool, true, true);
			}
		}
		
		UIPlugin.getDefault().savePluginPreferences();
	}


    /**
     * Sets the layout toggle's checked state from the preference; the matching toolbar item is
     * cast to PluginActionContributionItem.
     */
    private void updateSimpleFullToggleActionOnToolbar()
	{
        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        IContributionItem[] items = tbm.getItems();
        for(IContributionItem item : items)
        {
        	if(item instanceof ActionContributionItem)
        	{
        		String itemId = item.getId();
        		if(itemId.equalsIgnoreCase("com.cyroro.idldt.toolpalette.actions.SimpleFullToggleAction"))
        		{
        			// That's assuming that this view contributed to the toolbar.
        			PluginActionContributionItem paci =(PluginActionContributionItem) item;
        			paci.getAction().setChecked(isShowingActionBars());
        		}
        	}
        }
	}

    /**
     * Resizes the view's stack to fit its content, within limits. It skips calls while the
     * resize-listener counter is positive, and does nothing unless the view is in the active page,
     * not minimized, and shown in the active window.
     */
    protected void resizeView()
    {
    	if((m_parent == null) || (m_parent.isDisposed()))
    		return;

    	// Each skipped call uses up one count.
    	if(m_autoLayoutOnResizeOccurred > 0)
    	{
    		--m_autoLayoutOnResizeOccurred;
    		return;
    	}

    	IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    	if(ww == null)
    		return;
    	IWorkbenchPage iwp = ww.getActivePage();
    	if(iwp == null)
    		return;
    	// verify that our view is in this perspective
		IWorkbenchPartReference myView = iwp.findViewReference(ID_TOOLPALETTE_VIEW);
    	if(myView == null)
    		return;

    	// verify that our view is not minimized (shown only on demand from the trim)
    	if(iwp.getPartState(myView) == IWorkbenchPage.STATE_MINIMIZED)
    		return;
    	
    	// verify that this view is showing in the active window
    	Shell viewsShell = m_parent.getShell();
    	if(viewsShell != ww.getShell())
    	{
    		return;
    	}
        
        Point currentSize = m_instance.getViewSite().getShell().getSize();
        Point preferredSize;
		// The full layout with visible bars uses the whole parent's preferred width plus 18
		// pixels; otherwise only the palette's border composite is measured.
		if(isShowingActionBars()
				&& m_actionComposite.isVisible())
		{
           	preferredSize = m_parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
           	preferredSize.x += 18;  // fudge factor
		}
		else
		{
	    	m_newVisComposite.getParent().getParent().layout(true);
            preferredSize = m_newVisComposite.getParent().getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		}
    	
        // The width is capped at half the shell: a shell 1000 wide with a preferred width of 243
        // gives 243, while a preferred width of 700 gives 500.
        try
        {
        	// the view never takes more than half the width of the shell
        	int theWidth = Math.min(viewsShell.getSize().x / 2, preferredSize.x);
        	// the sash weight of the view's stack is scaled to give the view theWidth pixels
        	MUIElement stack = getSite().getService(MPart.class).getParent();
        	// The stack's weight is scaled by the ratio of target width to current width: weight
        	// 300, target 200 and current width 400 give 150. The divisor and the result are kept
        	// at least 1, and any failure, such as non-numeric container data, leaves the size
        	// unchanged.
        	int weight = Integer.parseInt(stack.getContainerData());
        	stack.setContainerData(Integer.toString(Math.max(1, weight * theWidth / Math.max(1, m_parent.getSize().x))));
        }
        catch(Exception e1)
        {
        }
        // The palette's border composite is laid out and repainted again after the size change has
        // been applied.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
			public void run()
			{
		    	m_newVisComposite.getParent().getParent().layout(true);
		    	m_newVisComposite.getParent().getParent().update();
			}
        });
    }
    
    
    /**
     * Makes a tool's drag handle a move-only drag source for rearranging. The control must be a
     * ToolBar that holds the tool under CD_VISTOOL. Dragging records the source tool and sends its
     * current show position; when the drag finishes the highlight is cleared and the palette
     * redrawn.
     */
    protected void makeVisToolARearrangeDragSource(Control control, int visToolShowIndexNumber)
	{

        // store information that will be used to drag-operation-rearrange the Vis Tool
        control.setData(CD_VISTOOL_SHOW_INDEX, Integer
                .toString(visToolShowIndexNumber));
		
        // create the drag and drop source
        Transfer[] types = new Transfer[] { ControlRearrangeTransfer.getInstance() };
        int operations = DND.DROP_MOVE;
        DragSource source = new DragSource(control, operations);
        // Suppresses the drag image.
        source.setDragSourceEffect(new DragSourceEffect(control){
                public void dragStart(DragSourceEvent event)
                {
                    // no drag image
                   event.image = null;
                }
        });
         
        source.setTransfer(types);
        source.addDragListener(new DragSourceListener()
        {  		
            public void dragStart(DragSourceEvent event)
            { 
	    		DragSource ds = (DragSource) event.getSource();
		        ToolBar sourceControl = (ToolBar) ds.getControl();
	        	IDLVisTool idlVisTool = (IDLVisTool) sourceControl.getData(CD_VISTOOL);
	        	m_visToolRearrangeDragSource = idlVisTool;
	        	// The drop target starts out as the source, so the first highlight has no stale
	        	// target to clear.
	        	m_currentVisToolRearrangeDropTarget = idlVisTool;
	        	
	        	m_visToolRearrangeDragSource.getVisToolControl().highlightAsRearrangeSource(true);
            }

            public void dragSetData(DragSourceEvent event)
            {
                // The information being dragged is the show number of the VisTool
                if(ControlRearrangeTransfer.getInstance().isSupportedType(event.dataType))
                {
			        DragSource ds = (DragSource) event.getSource();
			        Control control = ds.getControl();
		        	IDLVisTool idlVisTool = (IDLVisTool) control.getData(CD_VISTOOL);
                	event.data = Integer.toString(idlVisTool.getVisToolControl().getShowIndex());
                }
            }

            public void dragFinished(DragSourceEvent event)
            {
            	m_visToolRearrangeDragSource.getVisToolControl().highlightAsRearrangeSource(false);
            	// Redrawing rebuilds the palette from the current show order, whether or not a
            	// drop happened.
            	redrawToolPalette();
            }
        });
	}
	
    /**
     * Attaches a rearrange drag source to the parent of each shown tool's drag tool item, passing
     * the tool's show position.
     */
    protected void hookVisToolDragSupport()
    {
    	for(int i = 0; i < m_visToolShowOrder.size(); i++)
    	{
    		Integer idx = m_visToolShowOrder.get(i);
			IDLVisTool vt = m_visTools.get(idx);
			ToolItem dragToolItem = vt.getVisToolControl().getDragToolItem();
			Control control = dragToolItem.getParent();
    		makeVisToolARearrangeDragSource(control, i);
    	}
	}

    
    /**
     * Deferred through asyncExec. The listener is attached to the active window's part service and
     * removed in dispose; it tracks activation of any ToolPaletteView part and notifies the action
     * composite.
     */
    protected void hookPartListenerToPartService()
	{
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService();
				if (partService != null) 
				{
					m_partService = partService;
					partService.addPartListener(m_partListener = new IPartListener() 
					{
						public void partActivated(IWorkbenchPart part)
						{
						    if ((Object)part  instanceof ToolPaletteView)
						    {
						        m_bViewIsActivated = true;
								if(m_actionComposite != null)
									m_actionComposite.activated();
						    }
						}
						
						public void partBroughtToTop            (IWorkbenchPart part) {}
						
						public void partClosed        (IWorkbenchPart part) 
						{}
						
						public void partDeactivated   (IWorkbenchPart part)
						{
							if ((Object)part  instanceof ToolPaletteView)
							{
							    m_bViewIsActivated = false;
								if(m_actionComposite != null)
									m_actionComposite.deactivated();
							}
						}                

						public void partOpened        (IWorkbenchPart part) 
						{}
					});
				}
			}
		});
     }
    
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		m_newVisComposite.getParent().setFocus();
	}
	
    /**
     * Also keeps Accept Edits enabled exactly when there are unsaved changes.
     */
    public void setVisToolsDirty(boolean b)
    {
    	m_bVisToolsDirty = b;
    	m_acceptEditsButton.setEnabled(b);
    }

    /**
     * Checks only shown tools, comparing names case-insensitively.
     */
    protected boolean isToolNameInShowOrderVector(String name)
    {
		for(int i = 0; i < m_visToolShowOrder.size(); i++)
		{
			Integer intIndex = m_visToolShowOrder.get(i);
			IDLVisTool vt = m_visTools.get(intIndex);
		    	
            // tool names are required to be unique
			if(name.equalsIgnoreCase(vt.getToolName()))
				return true;
		}
	    return false;
    }
    
    /**
     * The first tool whose name matches case-insensitively decides. A system tool's name always
     * counts as used, while a user-defined tool's name counts only if a shown tool carries it; a
     * name matching no tool is free.
     */
    public boolean isToolNameBeingUsed(String toolName)
    {
    	boolean bUsed = false;
 		for(int i = 0; i < m_visTools.size(); i++)
		{
			IDLVisTool vt = m_visTools.get(i);
		    if(toolName.equalsIgnoreCase(vt.getToolName()) == false)
		    	continue;
		    if(vt.isSystemDefined())
		    	bUsed = true;
		    else
		    	bUsed = isToolNameInShowOrderVector(toolName);
		    break;
		}
		return bUsed;
    }
    
    /**
     * Removes every listener added by registerIDLNotifications; the vector itself is kept.
     */
    protected void unregisterIDLNotifications()
    {
		Iterator<IDLNotifyListener> iterator = m_idlListeners.iterator();
		while (iterator.hasNext())
		{
			IDLNotifyListener listener = iterator.next();
			IPS.proxy().removeIDLNotifyListener(listener);
		}
    }
    
    /**
     * On IDL reset, drop states are cleared and the bars are rebuilt later on the UI thread. The
     * listener is kept so that dispose can remove it.
     */
    protected void registerIDLNotifications()
    {
		IDLNotifyListener listener;
        listener = new IDLNotifyListener("IDLReset")
        {
	        public long handleIDLNotification(IDLVariable variable1,
	                IDLVariable variable2)
	        {
    			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
    			{
    				public void run()
    				{
    					// dispose may already have cleared m_visTools by the time this runs.
    					if(m_visTools == null)
    						return;
    					for(int i = 0; i < m_visTools.size(); i++)
    					{
    						IDLVisTool vt = m_visTools.get(i);
    						vt.clearActionBarDropStates();
    					}

    					// The current tool's bars are rebuilt with their drop states cleared,
    					// starting again from the initial minimum width.
    					if(m_currentVisTool != null)
    					{
    						m_actionComposite.setMinWidth(ACTION_COMPOSITE_INITIAL_WIDTH);
    						IDLVisTool vt = m_currentVisTool;
    						showToolActions(vt, true, true);
    					}
    				}
    			});
				return 1;
	        }
        };
        IPS.proxy().addIDLNotifyListener(listener);
        m_idlListeners.add(listener);
    }
	
	/**
	 * Creates a palette toolbar item: a radio item in the full layout, where selecting it makes
	 * the tool current, or a push item in the simple layout, where clicking invokes the tool. The
	 * text is shortened to fit, and ampersands are doubled.
	 */
	private ToolItem  createToolItem(ToolBar parent, IDLVisTool visTool)
	{
		int type;
		String toolTipText;
		if(getInstance().isShowingActionBars() == true)
		{
			type = SWT.RADIO;
			toolTipText = Messages.VisPaletteView_DropDataOnToolToInvokeAction;
		}
		else
		{
			type = SWT.PUSH;
			toolTipText = Messages.VisPaletteView_DropDataToInvokeActionOrSelectToInvokeNoArgAction;
		}
		ToolItem item = new ToolItem(parent, type);
		item.setImage(visTool.getLargeImage());
		item.setHotImage(visTool.getLargeImage());
		String limitedChars = limitChars(item, visTool.getToolName());
		String dupedAmps = duplicateAmpersands(limitedChars);
    	item.setText(dupedAmps);
    	item.setToolTipText(Messages.VisPaletteView_Tool + ":" + duplicateAmpersands(visTool.getToolName()) + "\n" + toolTipText);
		return item;
	}
	
	/**
	 * Doubles each ampersand so SWT shows it literally rather than as a mnemonic marker: "A&B"
	 * becomes "A&&B".
	 */
	public String duplicateAmpersands(String limitedChars)
	{
		char[] charArray = limitedChars.toCharArray();
		StringBuilder sb = new StringBuilder();
		for(char c : charArray)
			if(c == '&')
			{
				sb.append(c);
				sb.append(c);
			}
			else
				sb.append(c);
		return sb.toString();
	}

    /**
     * Shortens the name one character at a time and appends "..." until its width in the toolbar's
     * font is at most 71 pixels. A name that already fits is returned unchanged, with no ellipsis,
     * and the GC is disposed before returning.
     */
    private String limitChars(ToolItem item, String theToolName)
    {
    	String toolName = theToolName;
        Font font = item.getParent().getFont();
        GC gc = new GC(Display.getCurrent());
        gc.setFont(font);
        String newToolName = toolName;
        Point size = gc.stringExtent(newToolName);
        while(size.x > 71)
        {
        	int newLength = toolName.length() - 1;
        	toolName = toolName.substring(0, newLength);
        	newToolName = toolName + "...";
        	size = gc.stringExtent(newToolName);
        }
        gc.dispose();
    	return newToolName;
    }
    
    /**
     * Prepares for repopulation: it loads the model from ToolCatalogParser when m_visTools is
     * null, cancels any action-bar edit, and clears the palette and the action area.
     */
    protected void cleanupToolPaletteInPreparationForNewPopulation()
	{
    	if(m_visTools == null)
    	{
    		// a copy: without a user catalog the parser hands out its system tool list itself, which
    		// New Tool would extend
    		m_visTools = new Vector<IDLVisTool>(ToolCatalogParser.getInstance().getVisTools());
    		m_visToolShowOrder = ToolCatalogParser.getInstance().getVisToolShowOrder();
    	}
    	
		if((m_actionComposite != null) && (m_actionComposite.isInEditMode()))
		{
			m_actionComposite.cancelActionBarEditMode(true);
		}
		
		clearComposite(m_newVisComposite);
		if(m_actionComposite != null)
			m_actionComposite.clear();
	}
    
    /**
     * Builds the operation-mode palette as one vertical toolbar with one item per shown tool, in
     * show order. The current tool's item is selected, or the first item when no tool is current,
     * and the toolbar gets a context menu and a drop target.
     */
    public void populateToolsPaletteInOperationMode()
    {
    	 // add toolbar to composite
    	m_paletteToolBar = new ToolBar(m_newVisComposite, SWT.VERTICAL);
 		GridData gd = new GridData();
 		gd.horizontalAlignment = SWT.CENTER;
 		gd.verticalAlignment = SWT.FILL;
 		gd.grabExcessHorizontalSpace = true;
 		gd.grabExcessVerticalSpace = true;
 		m_paletteToolBar.setLayoutData(gd);
 		addContextMenuToToolBar(m_paletteToolBar);
    	
		IDLVisTool firstTool = m_currentVisTool;  // could be null in which case we'll set it to the first tool
    	for(int i = 0; i < m_visToolShowOrder.size(); i++)
    	{
    		Integer idx = m_visToolShowOrder.get(i);
			IDLVisTool visTool = m_visTools.get(idx);
    		
    		ToolItem item = createToolItem(m_paletteToolBar, visTool);
    		item.setData(CD_VISTOOL, visTool);
    		if(firstTool == null)
    		{
    			firstTool = visTool;
    			item.setSelection(true);
    		}
    		else if(visTool == m_currentVisTool)
    		{
    			item.setSelection(true);
    		}
    		
    		item.addListener(SWT.Selection, new Listener()
    		{
    			public void handleEvent(Event event)
    			{
    				ToolItem b = (ToolItem) event.widget;
    				IDLVisTool visTool = (IDLVisTool) b.getData(CD_VISTOOL);
    				visToolSelected(visTool);
    			}

    		});
    	}
    	
    	// The toolbar as a whole is the drop target; the item under the pointer is found from the
    	// drop point.
    	makePaletteToolbarADropSite();
    	
    	if((m_bToolPaletteEditMode == false)
    			&& (m_actionComposite.isInEditMode() == false)
    			&& (firstTool != null))
    	{
    		showToolActions(firstTool, true, true);
    	}
    	
    	if(m_bToolPaletteEditMode)
    		hookVisToolDragSupport();

    	m_newVisComposite.layout(true);
    	m_newVisComposite.pack();
    	m_newVisComposite.getParent().layout(true);
    	m_newVisComposite.getParent().pack();
    }

    /**
     * Adds a context menu to an edit-mode tool button. The menu is rebuilt each time it shows,
     * with Edit Tool disabled for system tools. It reads the tool from the button, so
     * makeVisButtonADropSite must have stored it there first.
     */
    private void addContextMenuToVisToolControl(final Button toolButton)
    {
		MenuManager menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);
		Menu menu = menuMgr.createContextMenu(toolButton);
		IDLVisTool visTool = (IDLVisTool)toolButton.getData(CD_VISTOOL);
		menu.setData(CD_VISTOOL, visTool);
		toolButton.setMenu(menu);

		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
                Menu contextMenu = ((MenuManager)manager).getMenu();
                IDLVisTool visTool = (IDLVisTool)contextMenu.getData(CD_VISTOOL);
                Button toolButton = visTool.getVisToolControl().getToolButton();
        		Action editVisToolAction = new EditVisToolAction(toolButton);
				manager.add(editVisToolAction);
				manager.add(new EditVisToolActionsAction(toolButton));

                if(visTool.isSystemDefined())
                	editVisToolAction.setEnabled(false);
                else
                	editVisToolAction.setEnabled(true);
			}
		});
    }

    /**
     * Gives the toolbar one shared context menu. The mouse-down listener records the item under
     * the pointer in m_menuOpenOnItem and sets Edit Tool's enablement; a press on empty space
     * keeps the previous item.
     */
    private void addContextMenuToToolBar(final ToolBar toolBar)
    {
		MenuManager menuMgr = new MenuManager();
		m_editVisToolAction = new EditVisToolOnToolbarAction(toolBar);
		menuMgr.add(m_editVisToolAction);
		menuMgr.add(new EditVisToolActionsOnToolbarAction(toolBar));
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(toolBar);
		toolBar.setMenu(menu);
		
		toolBar.addMouseListener( new MouseAdapter()
		{
	        public void mouseDown (MouseEvent event)
	        {
            	Point location = new Point(event.x, event.y);
            	ToolBar toolBar = (ToolBar) event.widget;
            	ToolItem item = toolBar.getItem(location);
            	if ((item != null) && (item.getBounds().contains(event.x, event.y)))
            	{
            		m_menuOpenOnItem = item;
            		IDLVisTool visTool = (IDLVisTool)m_menuOpenOnItem.getData(CD_VISTOOL);
            		if(visTool.isSystemDefined())
            			m_editVisToolAction.setEnabled(false);
            		else
            			m_editVisToolAction.setEnabled(true);
            	}
            }
        });
    }
    
    
	/**
	 * Toolbar Edit Tool: makes the recorded item's tool current, registers it for editing and
	 * enters palette edit mode, and the redraw that follows opens the tool's edit dialog.
	 */
	protected class EditVisToolOnToolbarAction extends Action
	{
		ToolBar m_toolBar;
		
		public EditVisToolOnToolbarAction(ToolBar toolBar)
		{
			setText(Messages.VisPaletteView_EditTool + "...");
			m_toolBar = toolBar;
		}
	
		public void run()
		{
			if(m_menuOpenOnItem != null)
			{
				IDLVisTool visTool = (IDLVisTool) m_menuOpenOnItem.getData(CD_VISTOOL);
				m_currentVisTool = visTool; 
				m_registeredToolToStartEditing = visTool; 
				ToolPaletteView.getInstance().startVisPaletteEditMode();
			}
		}
	};
    
    
	/**
	 * Button variant of Edit Tool, which reads the tool from the button's data.
	 */
	protected class EditVisToolAction extends Action
	{
		Button m_toolButton;
		
		public EditVisToolAction(Button toolButton)
		{
			setText(Messages.VisPaletteView_EditTool + "...");
			m_toolButton =toolButton;
		}
	
		public void run()
		{
			IDLVisTool visTool = (IDLVisTool)m_toolButton.getData(CD_VISTOOL);
			m_currentVisTool = visTool; 
			m_registeredToolToStartEditing = visTool; 
			ToolPaletteView.getInstance().startVisPaletteEditMode();
		}
	
	};
	
	
	/**
	 * Toolbar Edit Actions. In the full layout it shows the tool's bars and starts action-bar
	 * editing at once. In the simple layout it sets the flag and switches the preference to full;
	 * propertyChange then rebuilds the part, and PopulateToolPaletteJob starts the edit after
	 * repopulating.
	 */
	protected class EditVisToolActionsOnToolbarAction extends Action
	{
		ToolBar m_toolBar;
		
		public EditVisToolActionsOnToolbarAction(ToolBar toolBar)
		{
			setText(Messages.VisPaletteView_EditActions + "...");
			m_toolBar = toolBar;
		}
	
		public void run()
		{
			if(m_menuOpenOnItem != null)
			{
				IDLVisTool visTool = (IDLVisTool) m_menuOpenOnItem.getData(CD_VISTOOL);
				if(isShowingActionBars())
				{
					showToolActions(visTool, true, true);
					ToolPaletteView.getInstance().startActionBarEditMode();
				}
				else
				{
					m_currentVisTool = visTool; 
					m_registeredToEditAVisToolsActions = true; 
					IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
					pref_store.setValue("IDLDT_VISMGR_LAYOUT_FULL", true);
				}
			}
		}
	};
	
	
	/**
	 * Button variant of Edit Actions, with the same two paths; in the full layout a button with no
	 * tool does nothing.
	 */
	protected class EditVisToolActionsAction extends Action
	{
		Button m_button;
		
		public EditVisToolActionsAction(Button button)
		{
			setText(Messages.VisPaletteView_EditActions + "...");
			m_button = button;
		}
	
		public void run()
		{
			IDLVisTool visTool = (IDLVisTool) m_button.getData(CD_VISTOOL);
			if(isShowingActionBars())
			{
				if(visTool != null)
				{
					showToolActions(visTool, true, true);
					ToolPaletteView.getInstance().startActionBarEditMode();
				}
			}
			else
			{
				m_currentVisTool = visTool; 
				m_registeredToEditAVisToolsActions = true; 
				IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();
				pref_store.setValue("IDLDT_VISMGR_LAYOUT_FULL", true);
			}
		}
	};
	
	
	/**
	 * In the full layout, selecting a tool cancels any action-bar edit and shows the tool's bars;
	 * in the simple layout it runs the tool's first action bar that needs no arguments.
	 */
	protected void visToolSelected(IDLVisTool visTool)
    {
        if(isShowingActionBars())
        {
			m_actionComposite.cancelActionBarEditMode(true);
        	showToolActions(visTool, false, false);
        }
        else
        {
        	visTool.invokeFirstNoArgumentActionBar();
        }
    }
    
    /**
     * Makes the operation-mode toolbar a drop target. Items are found by mapping the
     * display-relative point into toolbar coordinates. Hovering over an item shows its bars and
     * selects it; a drop copies an action bar to that item's tool or creates a visualization with
     * it.
     */
    protected void makePaletteToolbarADropSite()
    {
        DropTargetAdapter targetAdapter = new DropTargetAdapter()
		{
        	IDLVisTool  m_visTool = null;
        	
            public void dragEnter(DropTargetEvent event)
            {
        		// No drops are accepted while action bars are being edited.
        		if(m_actionComposite.isInEditMode())
        		{
        			event.detail = DND.DROP_NONE;
        			return;
        		}

        		if(event.detail == DND.DROP_DEFAULT)
                    event.detail = ((event.operations & DND.DROP_COPY) != 0) ? DND.DROP_COPY
                            : DND.DROP_NONE;
                int n = event.dataTypes.length;
                for(int i = 0; i < n; i++)
                {
    	            if(ActionBarCopyTransfer.getInstance().isSupportedType(event.dataTypes[i]))
    	            {
    	                event.currentDataType = event.dataTypes[i];
    	                break;
    	            }
    	            else if(LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i]))
    	            {
    	                event.currentDataType = event.dataTypes[i];
    	                break;
    	            }
    	            else if(TextTransfer.getInstance().isSupportedType(event.dataTypes[i]))
    	            {
    	                event.currentDataType = event.dataTypes[i];
    	                break;
    	            }
    	            else if(FileTransfer.getInstance().isSupportedType(event.dataTypes[i]))
    	            {
    	                event.currentDataType = event.dataTypes[i];
    	                break;
    	            }
                }
            	
                // A point outside every item leaves the action area unchanged.
                DropTarget dt = (DropTarget) event.getSource();
				ToolBar paletteToolbar = (ToolBar) dt.getControl();
            	Point location = new Point(event.x, event.y);
            	location = paletteToolbar.getDisplay().map(null, paletteToolbar, location);
				ToolItem item = paletteToolbar.getItem(location);
            	if (item == null)
            		return;
				
	        	if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType) == false)
	        	{
                    IDLVisTool visTool = (IDLVisTool) item.getData(CD_VISTOOL);
					m_actionComposite.cancelActionBarEditMode(true);
					showToolActions(visTool, false, false);
					updatePaletteToolbarSelection();
	        	}
            }

    		public void dragOver(DropTargetEvent event)
    		{
            	if(m_actionComposite.isInEditMode())
            		return;
    			
    			DropTarget dt = (DropTarget) event.getSource();
				ToolBar paletteToolbar = (ToolBar) dt.getControl();
            	Point location = new Point(event.x, event.y);
            	location = paletteToolbar.getDisplay().map(null, paletteToolbar, location);
				ToolItem item = paletteToolbar.getItem(location);
				if (item == null)
					return;
    			
    			ScrolledComposite scrollComposite = null;
            	Composite c = paletteToolbar.getParent();

            	while(c != null)
            	{
            		if(c instanceof ScrolledComposite)
            		{
            			scrollComposite = (ScrolledComposite) c;
            			break;
            		}
            		c = c.getParent();
            	}
            	if(scrollComposite != null)
            		autoScrollComposite(scrollComposite, event.y);
                if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType) == false)
                {
                    IDLVisTool visTool = (IDLVisTool) item.getData(CD_VISTOOL);
    				m_actionComposite.cancelActionBarEditMode(true);
    				showToolActions(visTool, false, false);
    				updatePaletteToolbarSelection();
                }
    		}

            // Makes the same checks as the button drop site, and stores the item's tool in
            // m_visTool for drop to use.
            private boolean allowThisActionBarDrop(DropTargetEvent event)
            {
            	DropTarget dt = (DropTarget) event.getSource();
				ToolBar paletteToolbar = (ToolBar) dt.getControl();
            	Point location = new Point(event.x, event.y);
            	location = paletteToolbar.getDisplay().map(null, paletteToolbar, location);
				ToolItem item = paletteToolbar.getItem(location);
            	if (item == null)
            		return false;

            	m_visTool = (IDLVisTool) item.getData(CD_VISTOOL);
                if(m_visTool == null)
                	return false;
                
            	if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType))
                {
                	ActionSig sig = IDLVisTool.getHandleToActionBeingDrug();
                	if((sig != null)
                			&& (m_visTool != null)
                			&& (m_visTool.containsSig(sig) == true))
                	{
                		return false;
                	}
                }
                return true;
            }
            
            // allowThisActionBarDrop runs again here, so m_visTool is the tool under the drop
            // point.
            public void drop(DropTargetEvent event)
            {
            	if(allowThisActionBarDrop(event) == false)
            		return;
            	
            	if(ActionBarCopyTransfer.getInstance().isSupportedType(event.currentDataType))
	        	{
	        		copyActionBarToTool(m_visTool);
	        	}
            	else if(LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)
            			|| TextTransfer.getInstance().isSupportedType(event.currentDataType)
            			|| FileTransfer.getInstance().isSupportedType(event.currentDataType))
            	{
            		String idlVariables = TreeUtils.convertTransferDataToString(event.data);
            		if(idlVariables == null)
            			return;

					m_actionComposite.setLayoutDeferred(true);
					m_actionComposite.cancelActionBarEditMode(true);
					m_visTool.createNewVisUsingFirstMatchingActionSignature(idlVariables);
					m_actionComposite.setLayoutDeferred(false);
					m_actionComposite.layout(true);
            	}
            }
        };
        int style = DND.DROP_DEFAULT | DND.DROP_COPY;
        Transfer[] types = new Transfer[] { ActionBarCopyTransfer.getInstance(), LocalSelectionTransfer.getTransfer(), 
        		TextTransfer.getInstance(), 
        		FileTransfer.getInstance()};
        DropTarget target = new DropTarget(m_paletteToolBar, style);
        target.setTransfer(types);
        target.addDropListener(targetAdapter);
        m_visToolDropListenerClearList.put(target,targetAdapter);
    }

    /**
     * Selects the item whose tool is current and deselects the others; does nothing before the
     * toolbar exists.
     */
    public void updatePaletteToolbarSelection()
	{
		if(m_paletteToolBar == null)
			return;
		ToolItem[] items = m_paletteToolBar.getItems();
        for(int i = 0; i < items.length; i++)
        {
        	IDLVisTool vt = (IDLVisTool)items[i].getData(CD_VISTOOL);
        	if(vt == m_currentVisTool)
        		items[i].setSelection(true);
        	else
        		items[i].setSelection(false);
        }
	}

	
	/**
	 * Enables or disables the toolbar when it exists, and otherwise hides or shows the palette
	 * composite; the dock-radio enablement is refreshed in either case.
	 */
	public void setVisPaletteEnabled(boolean value)
	{
		if(m_paletteToolBar != null)
			m_paletteToolBar.setEnabled(value);
		else
			m_newVisComposite.setVisible(value);
        setLeftRightLayoutRadioActionEnablement();
	}

    /**
     * Lazily loaded icon, released in dispose.
     */
    public Image getAddActionBarFromExistingImage()
	{
		if(m_addActionBarFromExistingImage16 == null)
		{
	        URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/addActionBar16.png"), null);
	        m_addActionBarFromExistingImage16 = org.eclipse.jface.resource.ImageDescriptor.createFromURL(url).createImage();
		}
		return m_addActionBarFromExistingImage16;
	}

	/**
	 * Records text selections from any part in the window; getTextSelection returns the latest
	 * one.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		if(selection instanceof ITextSelection)
		{
			m_selection = (ITextSelection) selection;
		}
	}
	
	public ITextSelection getTextSelection()
	{
		return m_selection;
	}

	
	/**
	 * Opens the export dialog on the live tool and show-order vectors.
	 */
	public void startVisToolExport()
	{
		ExportVisToolDialog dlg = new ExportVisToolDialog(Display.getCurrent().getActiveShell(),
				Messages.VisPaletteView_ExportActions, m_visTools, m_visToolShowOrder);
		dlg.open();
	}

	
	/**
	 * performToolImport ignores a null or blank file name.
	 */
	public void startVisToolImport()
	{
		ImportVisToolDialog dlg = new ImportVisToolDialog(getSite().getShell(), SWT.OPEN);
		String importFilename = dlg.open();
		performToolImport(importFilename);
	}
	
	/**
	 * Returns false without doing anything for a null or blank name; otherwise it runs the import
	 * and reports whether it succeeded.
	 */
	public boolean performToolImport(String importFilename)
	{
		if((importFilename == null)
				|| (importFilename.trim().length() == 0))
			return false;

		boolean success = executeImportOperation(new VisPaletteImportOperation(this, importFilename));
		return success;
	}
	
	/**
	 * Runs the import on the UI thread (fork false) inside a cancellable progress dialog.
	 * Cancelling returns false; an exception thrown by the operation is shown in a message box,
	 * and a non-OK status from the operation is shown in an error dialog.
	 */
	protected boolean executeImportOperation(VisPaletteImportOperation op)
	{
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		try
		{
			ProgressMonitorDialog importWorker = new ProgressMonitorDialog(shell);
			importWorker.run(false, true, op);
		}
		catch(InterruptedException e)
		{
			return false;
		}
		catch(InvocationTargetException e)
		{
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			Throwable target = e.getTargetException();
			// Falls back to toString when the cause has no localized message.
			box.setMessage(target.getLocalizedMessage() != null ? target.getLocalizedMessage() : target.toString());
			box.setText(Messages.VisPaletteView_ImportProblems);
			box.open();
			return false;
		}

		IStatus status = op.getStatus();
		if(status.isOK() == false)
		{
			ErrorDialog.openError(shell, Messages.VisPaletteView_ImportProblems,
					null, status);
			return false;
		}
		return true;
	}

    
	/**
	 * System job that writes the catalog after an action bar has been copied to a tool, and queues
	 * a UI refresh that shows that tool's bars.
	 */
	private class WriteCatalogAndShowActionsJob extends Job
	{
		IDLVisTool m_visTool;
		
    	public WriteCatalogAndShowActionsJob(IDLVisTool visTool)
    	{
    		super(Messages.VisPaletteView_PopulatingToolPalette);
    		setSystem(true);
			m_visTool = visTool;
    	}

		protected IStatus run(IProgressMonitor monitor)
		{

			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
    		    public void run()
    		    {
	    			m_actionComposite.cancelActionBarEditMode(true);
	    			showToolActions(m_visTool, false, false);
					updatePaletteToolbarSelection();
    		    }
			});
			
            writeUserCatalog();
			return Status.OK_STATUS;
		}
	}
    
	/**
	 * System job that blocks on ToolPalette2IDLComms.waitForIDLToBecomeActive off the UI thread,
	 * then populates the palette on the UI thread and carries out any registered follow-up work.
	 */
	private class PopulateToolPaletteJob extends Job
	{
    	public PopulateToolPaletteJob()
    	{
    		super(Messages.VisPaletteView_PopulatingToolPalette);
    		setSystem(true);
    	}

		protected IStatus run(IProgressMonitor monitor)
		{
    		ToolPalette2IDLComms.waitForIDLToBecomeActive();
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
				public void run()
				{
					// A pending palette edit is settled first, possibly with a prompt to save,
					// because population replaces the palette's widgets.
					if(m_bToolPaletteEditMode)
						cancelToolPaletteEdits();
		    		populateToolsPalette();
		    		
		    		// A registered import runs in a further asyncExec, after population has
		    		// finished.
		    		if(m_registeredImportFilename != null)
		    		{
		    			final String vexpFile = m_registeredImportFilename;
		    			m_registeredImportFilename = null; 
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
					    		performToolImport(vexpFile);
							}
							
						});
		    		}
		            
		            IDLPluginVexpImporter vexpImporter = new IDLPluginVexpImporter();
		            vexpImporter.consumeNewBundleVexpFiles();
		            
		            // Completes an Edit Actions request made in the simple layout, now that the
		            // full layout's bars exist.
		            if(m_registeredToEditAVisToolsActions)
		            {
		            	m_registeredToEditAVisToolsActions = false;
		            	startActionBarEditMode();
		            }
 				}
            });
            
			return Status.OK_STATUS;
		}
	}
    
    
	/**
	 * Returns the live vector, not a copy, so callers see and make changes directly.
	 */
	public Vector<IDLVisTool> getVisTools()
	{
		return m_visTools;
	}
	
	public Vector<Integer> getVisToolShowOrder()
	{
		return m_visToolShowOrder;
	}
	
	/**
	 * With m_visTools null, the next population reloads the tools and the show order from
	 * ToolCatalogParser.
	 */
	public void clearVisTools()
	{
		m_visTools = null;
	}

	/**
	 * The file is imported after the next PopulateToolPaletteJob has populated the palette.
	 */
	public void registerImport(String importFilename)
	{
		m_registeredImportFilename = importFilename;
	}
}
