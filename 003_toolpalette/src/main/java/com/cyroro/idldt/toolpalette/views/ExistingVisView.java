/*
 * Shows one button per existing visualization, keyed by plot ID, in a scrollable grid inside a
 * workbench view, with one view per workbench window kept in a shared static map. Callers on any
 * thread use the handle methods, which wrap widget work in Runnables posted to the display's
 * asyncExec so it runs on the UI thread. Each button owns an image the view creates and disposes
 * through a data flag, and each is a drop target whose listener is tracked so it can be detached
 * later. Clicking or closing a button sends an IDL command string, while buttons leave the grid
 * only through removal calls. With no buttons and the preference set, a getting-started panel with
 * two links fills the grid.
 */
package com.cyroro.idldt.toolpalette.views;

import com.cyroro.idldt.toolpalette.ExistingVisDataModel;
import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.toolpalette.ToolPalettePlugin;
import com.cyroro.idldt.toolpalette.actions.ShowVisMgrGettingStartedAction;
import com.cyroro.idldt.toolpalette.internal.ui.Messages;
import com.cyroro.idldt.toolpalette.internal.ui.PlotOverlayCommandTransfer;
import com.cyroro.idldt.toolpalette.internal.ui.ScrolledCompositeWithGradientBackground;
import com.cyroro.idldt.toolpalette.internal.ui.VisToolControl;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.jdml.PlatformSupport;

import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ExistingVisView extends ViewPart implements IPropertyChangeListener
{
	public static final String ID_EXISTINGVIS_VIEW = "com.cyroro.idldt.toolpalette.views.ExistingVisView"; //$NON-NLS-1$
	public static final String VIEW_HELP_ID = "com.cyroro.idldt.toolpalette.views_ExistingVisView_view_help"; //$NON-NLS-1$
	
	/**
	 * Keys for setData/getData: the image-ownership flag on a VisToolControl, the plot ID on both
	 * the control and its button, and the DropTarget on the button.
	 */
	protected static final String CD_IMAGE_DISPOSE = "imageDispose"; //$NON-NLS-1$
	protected static final String CD_PLOTID = "plotID"; //$NON-NLS-1$
	protected static final String CD_DROP_TARGET = "dropTarget"; //$NON-NLS-1$
	
	/**
	 * Set to this in the constructor and nulled in dispose; the runnables and removal handlers
	 * test it to skip work once the view is disposed.
	 */
	protected ExistingVisView m_instance;
	/**
	 * Shared by all views: filled in createPartControl and emptied of this view in dispose.
	 */
	protected static HashMap<IWorkbenchWindow, ExistingVisView> m_instances = new HashMap<IWorkbenchWindow, ExistingVisView>();
	protected Composite m_existingVisComposite;
	/**
	 * Its size drives the column count, whether the getting-started panel shows, and whether Close
	 * All is enabled.
	 */
	protected Hashtable<String, VisToolControl> m_plotId2VisButtonHash = new Hashtable<String, VisToolControl>();
	private ScrolledComposite m_scrolledComposite;
	private GridLayout m_mainGridLayout;
	Composite m_gettingStartedComposite;
	/**
	 * The one button drawn as selected, or null when none is.
	 */
	private VisToolControl m_currentTool = null;
	/**
	 * Filled by makeButtonADropSiteForOverplot so clearComposite and removeExistingVisToolButton
	 * can detach each listener before its button goes.
	 */
	protected Hashtable<DropTarget, DropTargetAdapter> m_dropListenerClearList = new Hashtable<DropTarget, DropTargetAdapter>();
	/**
	 * Created by showGettingStartedComposite, disposed before each replacement and in dispose.
	 */
	private org.eclipse.swt.graphics.Image bulletImage;
	
	/**
	 * The runnables below capture their data up front and are handed to the
	 * display's asyncExec() so the UI work happens on the UI thread.
	 */
	
	protected class CreateNewVisButtonRunnable implements Runnable
	{
		String m_plotID;
		String m_plotTitle;
		ImageData m_imageData;
		
		public CreateNewVisButtonRunnable( String plotID, String plotTitle, ImageData imageData ) {
			m_plotID = plotID;
			m_plotTitle = plotTitle;
			m_imageData = imageData;
		}
		
		/**
		 * Rechecks the map on the UI thread: if a button for this plot ID was added after the
		 * runnable was posted, only its icon changes, so one plot ID never gets two buttons.
		 */
		public void run()  {
			if( m_instance != null ) {
				VisToolControl existing = m_plotId2VisButtonHash.get(m_plotID);
				if( existing != null ) {
					new ChangeVisIconRunnable( existing, m_imageData ).run();
					return;
				}
				m_instance.addVisToExistingVisComposite(m_plotID, m_plotTitle, m_imageData);
			}
		}		
	}
	
	protected class ChangeVisIconRunnable implements Runnable
	{
		VisToolControl m_visButton;
		ImageData m_imageData;
		
		public ChangeVisIconRunnable( VisToolControl visButton, ImageData imageData ) {
			m_visButton = visButton;
			m_imageData = imageData;
		}
		
		public void run() {
			// The view or the button may have been disposed between posting and running.
			if( m_instance == null || m_visButton.isDisposed() ) {
				return;
			}
			// The new image is built before the old one is freed; the flag is then set again so
			// this image is freed on the next change or when the control is disposed.
			Image image = new Image(m_visButton.getDisplay(), m_imageData);
			m_instance.possiblyDisposeImage(m_visButton);
			m_visButton.setImage(image);
			m_instance.markImageForDispose(m_visButton);				
		}
	}
	
	protected class SetCurrentToolRunnable implements Runnable
	{
		VisToolControl m_vtc;
		
		public SetCurrentToolRunnable( VisToolControl vtc ) {
			m_vtc = vtc;
		}
		
		public void run() {
			setCurrentTool( m_vtc );
		}		
	}
	
	protected class RemoveVisButtonRunnable implements Runnable
	{
		String m_plotID;
		
		public RemoveVisButtonRunnable( String plotID ) {
			m_plotID = plotID;
		}
		
		public void run() {
			if( m_instance != null ) {
				m_instance.removeExistingVisToolButton(m_plotID);
			}
		}
	}
	
	public ExistingVisView(){
		m_instance = this;
	}
	
	/**
	 * Returns a snapshot array of every registered view; empty when none is registered.
	 */
	public static ExistingVisView[] getInstances() {
		Collection<ExistingVisView> views = m_instances.values();
		ExistingVisView[] arrayViews = new ExistingVisView[views.size()];
		return views.toArray(arrayViews);
	}
	
	/**
	 * Looks up the view of the active window, giving null if that window has none; if the
	 * workbench call throws, it falls back to the first view in the map's iteration order.
	 */
	public static ExistingVisView getInstance() {
		try {
			IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ExistingVisView instance = m_instances.get(wbWindow);
			return instance;
		} catch( Exception e ) {
			if( m_instances.size() > 0 ) {
				Collection<ExistingVisView> views = m_instances.values();
				ExistingVisView instance = views.toArray(new ExistingVisView[0])[0];
				return instance;
			}
		}
		return null;
	}
	
	@Override
	public void dispose(){		
		// removeInstance reads m_instance, so it must run before m_instance is nulled on the last
		// line.
		super.dispose();		
		if (bulletImage != null) {
			bulletImage.dispose();
		}
		m_gettingStartedComposite = null;
		ToolPalettePlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		m_plotId2VisButtonHash.clear();
		removeInstance();		
		m_instance = null;
	}
	
	/**
	 * Finds the position of this view among the map's values and removes the key at the same
	 * position in the key set.
	 */
	protected void removeInstance() {
		Collection<ExistingVisView> views = m_instances.values();
		Set<IWorkbenchWindow> windows = m_instances.keySet();
		int i = 0;
		IWorkbenchWindow foundWindow = null;
		for( ExistingVisView v : views ) {
			if( v == m_instance ) {
				foundWindow = windows.toArray(new IWorkbenchWindow[0])[i];
				break;
			}
			i++;
		}
		if( foundWindow != null ) {
			m_instances.remove(foundWindow);
		}
	}	
	
	@Override
	public void createPartControl(Composite parent){
		IWorkbenchWindow wbWindow = this.getWorkbenchWindow(parent);
		// Registered before any controls are built, so getInstance can find the view from here on.
		m_instances.put(wbWindow, m_instance);

		parent.setLayout(new FillLayout());
		createExistingVisComposite(parent);

		// Any change in the plugin's preference store triggers propertyChange, which saves the
		// preferences.
		ToolPalettePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, VIEW_HELP_ID);

		populateView();
	}	
	
	/**
	 * Matches windows by shell identity; if no window owns the parent's shell, the last window in
	 * the array is used.
	 */
	protected IWorkbenchWindow getWorkbenchWindow( Composite parent ) {
		Shell ourShell = parent.getShell();
		IWorkbenchWindow [] wbws = PlatformUI.getWorkbench().getWorkbenchWindows();
		for( IWorkbenchWindow wbw : wbws ) {
			if( wbw.getShell() == ourShell ) {
				return wbw;
			}
		}
		return wbws[wbws.length - 1]; // make a reasonable choice if we didn't find them
	}

	protected void populateView()
	{
		// Posted to the UI thread's queue, so it runs only after createPartControl has returned.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				ExistingVisDataModel evdm = ToolPalettePlugin.getDefault().getExistingVisDataModel();
				if( evdm != null ) {
					// initiates the search for existing visualizations.
					evdm.populateView();
				}
				// the menu's toggle, added with the view's actions after its controls, shows the preference
				for( IContributionItem item : getViewSite().getActionBars().getMenuManager().getItems() ) {
					// The constant is on the left, so an item with a null id is skipped rather
					// than failing.
					if( item instanceof ActionContributionItem && "com.cyroro.idldt.toolpalette.actions.PrefShowGettingStartedHelpAtStart".equals(item.getId()) ) { //$NON-NLS-1$
						((ActionContributionItem)item).getAction().setChecked(showGettingStarted());
					}
				}
				showOrHideGettingStartedComposite();
			}
		});
	}
	
	public void createExistingVisComposite(Composite parent)
	{		
		// Both scroll bars; expandHorizontal stretches the content to the viewport, and below the
		// minimum width (button width plus 55 pixels) a horizontal bar appears instead. Each arrow
		// click scrolls 20 pixels.
		m_scrolledComposite = new ScrolledCompositeWithGradientBackground(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		m_scrolledComposite.setExpandHorizontal(true);
		m_scrolledComposite.setMinWidth(VisToolControl.getMinWidth() + 55);
		m_scrolledComposite.getVerticalBar().setIncrement(20);

		// Holds the buttons and the getting-started panel in a grid whose column count
		// recomputeSize sets.
		m_existingVisComposite = new Composite(m_scrolledComposite, SWT.NONE);
		m_mainGridLayout = new GridLayout(1, false);
		m_existingVisComposite.setLayout(m_mainGridLayout);
		
		m_scrolledComposite.setContent( m_existingVisComposite );
		recomputeSize();

		// Every resize reflows the grid, since the column count depends on the viewport width.
		Listener resizeListener = new Listener() {
			public void handleEvent(Event event){
				recomputeSize();
			}
		};
		m_scrolledComposite.addListener(SWT.Resize, resizeListener);
		
		// when you right-click in our part you should get an option to close all
		MenuManager menuMgr = new MenuManager();
		// Prompting is on, so the idelete commands it sends carry no /NO_PROMPT.
		menuMgr.add( new CloseAllExistingVisToolAction(true) );
		menuMgr.setRemoveAllWhenShown(false);
		
		// The one manager yields two menus, so a right-click on the content or on the bare
		// scrolled area both offer Close All.
		Menu menu = menuMgr.createContextMenu(m_existingVisComposite);
		m_existingVisComposite.setMenu(menu);

		menu = menuMgr.createContextMenu(m_scrolledComposite);
		m_scrolledComposite.setMenu(menu);
	}
	
	protected void recomputeSize() {		
		int parentWidth = m_scrolledComposite.getSize().x;		
		
		if (m_plotId2VisButtonHash.size() <= 1) {
			// a single visualization is laid out in one column
			m_mainGridLayout.numColumns = 1;
		}
		else {		
			// Columns are the width divided by the button width plus 6 pixels of spacing: if
			// getMinWidth gave 100, a 500-pixel viewport gets 500 / 106 = 4 columns, and Math.max
			// keeps at least one when the viewport is narrower than a button.
			m_mainGridLayout.numColumns = Math.max(1, parentWidth / (VisToolControl.getMinWidth() + 6));
		}
	   
		// Called before the panel's layout data is read below, since it may create or dispose the
		// panel.
		showOrHideGettingStartedComposite();
		
		// adjust the gettingStartedComposite if visible
		if (m_gettingStartedComposite != null) {
			GridData gd = (GridData) m_gettingStartedComposite.getLayoutData();
			// Twenty pixels under the viewport width, so the wrapping labels fit without a
			// horizontal scroll bar.
			gd.widthHint = parentWidth - 20;
			m_gettingStartedComposite.layout(true);
		}
	    // Lay out the children, pack the content to its preferred size, which sets the scrollable
	    // extent, then refresh the scrolled composite.
	    m_existingVisComposite.layout(true);
	    m_existingVisComposite.pack(true);
		m_scrolledComposite.layout(true);
	}	
	
	/** The preference that the view menu's "Show Getting Started Help at Start" toggles. */
	private static boolean showGettingStarted() {
		return ToolPalettePlugin.getDefault().getPreferenceStore().getBoolean(
				ToolPalettePlugin.PREF_SHOW_GETTING_STARTED_HELP_AT_PLUGIN_START);
	}

	/**
	 * The panel shows only when there are no buttons and the preference asks for it; it is never
	 * created twice and is disposed once the first button exists.
	 */
	protected void showOrHideGettingStartedComposite() {
		if( m_plotId2VisButtonHash.size() == 0 && showGettingStarted() ) {
			if( m_gettingStartedComposite == null ) {
				// only add it if it's not already added.
				showGettingStartedComposite();
			}
		} else {
			if( m_gettingStartedComposite != null ) {
				m_gettingStartedComposite.dispose();
				m_gettingStartedComposite = null;
			}
		}
		// Every path through this method also refreshes the toolbar's Close All state.
		m_instance.setCloseAllActionEnablement();
	}
	
	private void setCloseAllActionEnablement()
	{
		// Enabled only while at least one button exists.
		boolean bEnabled = false;
		if( m_plotId2VisButtonHash.size() > 0 ) {
			bEnabled = true;
		}
		IToolBarManager mm = getViewSite().getActionBars().getToolBarManager();
		for( IContributionItem item : mm.getItems() ) {
			if( item instanceof ActionContributionItem ) {
				if( item.getId().equals("com.cyroro.idldt.toolpalette.actions.CloseAllVisAction") ) { //$NON-NLS-1$
					IAction action = ((ActionContributionItem)item).getAction();
					action.setEnabled(bEnabled);
				}
			}
		}
	}
	
	protected void showGettingStartedComposite() {
		// A child of the button grid, so it takes a grid cell; it exists only while there are no
		// buttons.
		m_gettingStartedComposite = new Composite(m_existingVisComposite, SWT.NONE);
		m_gettingStartedComposite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true );
		gd.verticalIndent = 10;
		gd.horizontalIndent = 10;
		gd.grabExcessHorizontalSpace = true;
		m_gettingStartedComposite.setLayoutData(gd);
		
		Label label0 = new Label(m_gettingStartedComposite, SWT.LEFT | SWT.WRAP);
		label0.setText(Messages.ExistingVisView_ToLearnMore);
		// Two columns: each row is a bullet image followed by its link.
		Composite comp = new Composite(m_gettingStartedComposite, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 15;
		comp.setLayout(gl);
		GridData gd2 = new GridData( SWT.FILL, SWT.FILL, true, true );
		gd2.verticalIndent = 5;
		gd2.horizontalIndent = 20;
		gd2.grabExcessHorizontalSpace = true;
		comp.setLayoutData(gd2);
	
		// Loaded from the plugin bundle's icons folder.
		URL url = FileLocator.find(ToolPalettePlugin.getDefault().getBundle(), new Path("icons/bullet.png"), null); //$NON-NLS-1$
		// The panel can be recreated many times; freeing the previous image here keeps only one
		// alive.
		if (bulletImage != null) {
			bulletImage.dispose();
		}
		bulletImage = ImageDescriptor.createFromURL(url).createImage();
		Label bullet0 = new Label(comp, SWT.LEFT);
		bullet0.setImage(bulletImage);
		Link videoLink = new Link(comp, SWT.WRAP | SWT.LEFT);
		// A Link draws the text inside the anchor tags as a hyperlink; the message is trimmed
		// first.
		StringBuilder videoLinkText = new StringBuilder("<a>"+Messages.ExistingVisView_WatchVideos.trim()+"</a>");
		// pad the link text on Linux
		if (PlatformSupport.isLinux()) {
			videoLinkText.append("  "); //$NON-NLS-1$
		}
		videoLink.setText(videoLinkText.toString());
		videoLink.setToolTipText(Messages.ExistingVisView_ClickHereToSeeAQuickStartVideo);
		
		Label bullet1 = new Label(comp, SWT.LEFT);
		bullet1.setImage(bulletImage);
		Link gettingStartedLink = new Link(comp, SWT.WRAP | SWT.LEFT);
		StringBuilder gettingStartedLinkText = new StringBuilder("<a>"+Messages.ExistingVisView_ReadOnlineHelp.trim()+"</a>");
		// pad the link text on Linux
		if (PlatformSupport.isLinux()) {
			// On Linux the whole text is rebuilt with a space inside the anchor and two spaces
			// after it.
			gettingStartedLinkText = new StringBuilder("<a>"+Messages.ExistingVisView_ReadOnlineHelp.trim()+" </a>  "); //$NON-NLS-1$ //$NON-NLS-2$
		}	
		gettingStartedLink.setText(gettingStartedLinkText.toString());		
		gettingStartedLink.setToolTipText(Messages.ExistingVisView_ClickHereForHelpOnGettingStarted);

		// Both links call static methods of the getting-started action rather than opening
		// anything here.
		Listener videoLinkListener = new Listener() {
			public void handleEvent(Event event){
				ShowVisMgrGettingStartedAction.showGettingStartedVideo();
			}
		};
		videoLink.addListener(SWT.Selection, videoLinkListener);

		Listener gettingStartedLinkListener = new Listener() {
			public void handleEvent(Event event){
				ShowVisMgrGettingStartedAction.showGettingStartedHelpTopic();
			}	
		};
		gettingStartedLink.addListener(SWT.Selection, gettingStartedLinkListener);

		m_existingVisComposite.layout(true);
	}
	
	public void removeAllVisualizations() {
		// The panel reference is nulled because clearComposite disposed the panel; left non-null,
		// showOrHideGettingStartedComposite would not build a fresh one.
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable(){
			public void run() {
				m_plotId2VisButtonHash.clear();
				clearComposite(m_existingVisComposite);
				m_gettingStartedComposite = null;
				showOrHideGettingStartedComposite();
			}
		});
	}
	
	protected void clearComposite( Composite c ) {
		// Detaches every tracked drop listener from targets still alive before their buttons are
		// disposed, then empties the list.
		Enumeration<DropTarget> e = m_dropListenerClearList.keys();
		while( e.hasMoreElements() ) {
			DropTarget dt = e.nextElement();
			DropTargetAdapter dta = m_dropListenerClearList.get(dt);
			if( !dt.isDisposed() ) {
				dt.removeDropListener(dta);
			}
		}
		m_dropListenerClearList.clear();
		
		// Disposes every child, the panel included; each button's dispose listener frees its
		// flagged image.
		Control [] kids = c.getChildren();
		for( int i=0; i < kids.length; i++ ) {
			kids[i].dispose();
		}			
		c.layout();		
	}
	
	/**
	 * called to make a plot the current one.
	 * @param plotID
	 */
	public void handleCurrentItoolChanged( String plotID ) {
		// Unknown plot IDs are ignored; the lookup runs on the caller's thread and the selection
		// change on the UI thread.
		VisToolControl vtc = m_plotId2VisButtonHash.get(plotID);
		if( vtc == null ) {
			return;
		}		
		Runnable runable = new SetCurrentToolRunnable( vtc );
		PlatformUI.getWorkbench().getDisplay().asyncExec( runable );
	}
	
	public void handleVisToolIconChange( String plotID, String plotTitle, ImageData imageData ) {
		// Returns early when no view is registered in any window.
		ExistingVisView [] evvs = getInstances();
		if( evvs == null || evvs.length < 1 ) return;
		// This lookup runs on the caller's thread; a new-button runnable checks the map again on
		// the UI thread.
		VisToolControl visButton = m_plotId2VisButtonHash.get(plotID);
		Runnable runable;
		if( visButton == null ) {
			//Create a new button with the image
			runable = new CreateNewVisButtonRunnable( plotID, plotTitle, imageData );
		} else {
			// change the image
			runable = new ChangeVisIconRunnable( visButton, imageData );
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec( runable );
	} 	
		
	public void handleRemovalOfVisToolButton( String plotID ) {
		if( m_instance == null ) {
			return;
		}
		Runnable runable = new RemoveVisButtonRunnable( plotID );
		PlatformUI.getWorkbench().getDisplay().asyncExec( runable );
	}

	protected void removeExistingVisToolButton( String plotID )
	{
		if( m_instance == null ) {
			// we couldn't find the instance - just give up.
			return;
		}
		// locate the button in the composite, get its image, dispose and remove from composite
		// if doing dispose(), we have to handle each part of the drop target stuff.
		VisToolControl vtc = m_plotId2VisButtonHash.get(plotID);
		if( vtc == null ) {
			return;
		}
		// The view-owned image is freed before the control goes.
		possiblyDisposeImage(vtc);

		// Stored on the button by makeButtonADropSiteForOverplot.
		DropTarget dt = (DropTarget)vtc.getToolButton().getData(CD_DROP_TARGET );
		DropTargetAdapter dta = m_dropListenerClearList.get(dt);
		if( !dt.isDisposed() ) {
			// only remove the listener from a drop target that is still alive
			dt.removeDropListener(dta);
		}
		// Dropped from the list so clearComposite never touches this target later.
		m_dropListenerClearList.remove(dt);
		vtc.dispose();
		
		// The map shrinks before recomputeSize, so the new count sets the columns, and removing
		// the last button brings back the panel when the preference asks for it.
		m_plotId2VisButtonHash.remove(plotID);		
		recomputeSize();
	}
	
	protected void markImageForDispose( VisToolControl vtc ) {
		// A true flag means the view created the control's image and must free it.
		vtc.setData(CD_IMAGE_DISPOSE, new Boolean(true));
	}
	
	/**
	 * Frees the image only when the flag is true; a control with no flag has no image owned by the
	 * view.
	 */
	public void possiblyDisposeImage( VisToolControl vtc ) {
		// in case an image is created, we keep track of it - this code is the flip side of that
		Boolean bDispose = (Boolean)vtc.getData(CD_IMAGE_DISPOSE);
		if( bDispose == null ) return;
		if( bDispose.booleanValue() == true ) {
			vtc.getImage().dispose();
		}
	}

	@Override
	public void propertyChange( PropertyChangeEvent event )
	{
		ToolPalettePlugin.getDefault().savePluginPreferences();
	}

	public void addVisToExistingVisComposite(String plotID, String plotTitle, ImageData imageData ) {
		// The image is created on the composite's display and flagged as owned by the view.
		Image image = new Image(m_existingVisComposite.getDisplay(), imageData);
		VisToolControl vtc = new VisToolControl(plotTitle, plotID, image, m_existingVisComposite, SWT.NONE );
		markImageForDispose(vtc);
		// Whatever path disposes the control, its flagged image is freed with it.
		vtc.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				possiblyDisposeImage((VisToolControl) event.widget);
			}
		});
		// The selection handler reads the plot ID from the control and the drop handler from the
		// button, so both carry it.
		vtc.setData(CD_PLOTID, plotID);
		vtc.getToolButton().setData(CD_PLOTID, plotID);
		vtc.setLayoutData( new GridData(SWT.CENTER, SWT.CENTER,false,false,1,1));
		
		vtc.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				VisToolControl vtc = (VisToolControl)e.getSource();
				String plotID = (String)vtc.getData(CD_PLOTID);
				// For plot ID abc the command is iSetCurrent, 'abc', /SHOW.
				String command = "iSetCurrent, '" + plotID+"', /SHOW"; //$NON-NLS-1$ //$NON-NLS-2$
				ToolPalette2IDLComms.executeString(command);
				setCurrentTool(vtc);
			}
		} );
		// Added to the map before recomputeSize so the count includes this button; going from zero
		// to one disposes the getting-started panel.
		m_plotId2VisButtonHash.put(plotID, vtc);
		setCurrentTool(vtc);
		
		makeButtonADropSiteForOverplot(vtc, plotID);
		
		// take a shot at sizing and positioning the composite so we get a good view
		// of this button.
		recomputeSize();
		// After layout, scrolls so the new button's top edge is at the top of the viewport.
		int ypos = vtc.getBounds().y;
		m_scrolledComposite.setOrigin(0, ypos);
		
		// When you right click on a visualization button, you should have a 'close' option.
		MenuManager menuMgr = new MenuManager();
		// Prompting is on, so the per-button Close sends idelete without /NO_PROMPT.
		menuMgr.add( new CloseExistingVisToolAction(plotID, true) );
		menuMgr.setRemoveAllWhenShown(false);
		
		Menu menu = menuMgr.createContextMenu(vtc.getToolButton());
		vtc.getToolButton().setMenu(menu);
	}		
	
	protected void setCurrentTool( VisToolControl vtc ) {
		// Deselecting first keeps at most one button selected.
		deSelectCurrentTool();
		vtc.setSelected(true);
		m_currentTool = vtc;		
	}
	
	protected void deSelectCurrentTool() {
		// The previous button may already be disposed by a removal.
		if( m_currentTool != null && !m_currentTool.isDisposed() ) {
			m_currentTool.setSelected( false );
		}
		m_currentTool = null;
	}
	
	protected void makeButtonADropSiteForOverplot( VisToolControl vtc, final String visID ) {
		DropTargetAdapter targetAdapter = new DropTargetAdapter(){

			@Override
			public void dragEnter( DropTargetEvent event ) {
				// Try to support strings like drops from the variable view.
				if( event.detail == DND.DROP_DEFAULT ) {
					// A default operation becomes a copy when the source allows one, otherwise the
					// drop is refused.
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
				}
				// Takes the first offered data type, in the event's order, that any of the four
				// transfers supports.
				int n = event.dataTypes.length;
				for( int i=0; i < n; i++ ) {
					if( PlotOverlayCommandTransfer.getInstance().isSupportedType(event.dataTypes[i]) ) {
						event.currentDataType = event.dataTypes[i];
						break;
					} else if( TextTransfer.getInstance().isSupportedType(event.dataTypes[i]) ) {
						event.currentDataType = event.dataTypes[i];
						break;
					} else if( LocalSelectionTransfer.getTransfer().isSupportedType(event.dataTypes[i]) ) {
						event.currentDataType = event.dataTypes[i];
						break;
					} else if( FileTransfer.getInstance().isSupportedType(event.dataTypes[i]) ) {
						event.currentDataType = event.dataTypes[i];
						break;
					}
				}
				
				// The event source is the DropTarget built below on the button, so its control is
				// that button.
				DropTarget dt = (DropTarget)event.getSource();
				Button visButton = (Button)dt.getControl();
                // For strings, if you give them a list of IDL variables, we will let you do iplot, <variables>, overplot=<existingvisid> if possible.
				// For PlotOverlayCommandTransfer, refuse the drop when there is no overplot drag data.
				if( PlotOverlayCommandTransfer.getInstance().isSupportedType(event.currentDataType) &&
						IDLVisTool.getOverplotDragData() == null ) {
					// An overlay-command drag with no overplot data is refused.
					event.detail = DND.DROP_NONE;
				} else {
					visButton.setFocus();
				}
			}

			
			@Override
			public void dragOver( DropTargetEvent event )
			{
				// Highlights the button under the cursor and lets the view scroll during the drag.
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
			}

			@Override
			// called when a 'legal' drop happens
			public void drop( DropTargetEvent event ) {
				// Branches on the data type chosen in dragEnter.
				if( PlotOverlayCommandTransfer.getInstance().isSupportedType(event.currentDataType)) {
					DropTarget dt = (DropTarget)event.getSource();
					Button visButton = (Button)dt.getControl();
					String plotID = (String)visButton.getData(CD_PLOTID);
					String plotCommand = IDLVisTool.getOverplotDragData();
					if( plotID != null ) {
						IDLVisTool.overplotVisUsingCommand(plotCommand, plotID);
					}
				} else if( TextTransfer.getInstance().isSupportedType(event.currentDataType) ||
						LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType) ||
						FileTransfer.getInstance().isSupportedType(event.currentDataType) ) {
					// A null result means the dropped data gave no string, and the drop does
					// nothing.
					String idlVariables = TreeUtils.convertTransferDataToString(event.data);
					if( idlVariables == null ) {
						return;
					}
					DropTarget dt = (DropTarget)event.getSource();
					Button visButton = (Button)dt.getControl();
					String plotID = (String)visButton.getData(CD_PLOTID);
					if( plotID != null ) {
						IDLVisTool.overplotVisUsingVariables(idlVariables, plotID);
					}
				}
			}
		};
		
		// Accepts copy and default operations; dragEnter turns a default into a copy.
		int style = DND.DROP_COPY | DND.DROP_DEFAULT;
		Transfer [] types = new Transfer [] { PlotOverlayCommandTransfer.getInstance(), LocalSelectionTransfer.getTransfer(), 
				TextTransfer.getInstance(), FileTransfer.getInstance() };
		
		// The target is stored on the button so removeExistingVisToolButton can find it.
		Button button = vtc.getToolButton();
		DropTarget target = new DropTarget( button, style );
		button.setData(CD_DROP_TARGET, target);
		button.setData(CD_PLOTID, visID); // used when we over plot something
		target.setTransfer(types);
		target.addDropListener( targetAdapter );

		m_dropListenerClearList.put(target, targetAdapter);
	}
	
	
	/**
	 * Only sends the idelete command; the button stays until a removal call arrives. Without
	 * prompting, /NO_PROMPT is appended.
	 */
	protected class CloseExistingVisToolAction extends Action
	{
		String m_plotID;
		boolean m_bPrompt;
		
		public CloseExistingVisToolAction( String plotID, boolean bPromptToSaveChanges ) {			
			if( bPromptToSaveChanges ) {
				setText(Messages.ExistingVisView_Close);
				setToolTipText(Messages.ExistingVisView_CloseTooltipText);
			} else {
				setText(Messages.ExistingVisView_CloseAbandoningChanges);
				setToolTipText(Messages.ExistingVisView_CloseBypass);
			}
			
			m_plotID = plotID;
			m_bPrompt = bPromptToSaveChanges;
		}
		
		@Override
		public void run() {
			// For plot ID abc without prompting: idelete, 'abc', /NO_PROMPT.
			String command = "idelete, '" + m_plotID+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			if( !m_bPrompt ) {
				command += ", /NO_PROMPT"; //$NON-NLS-1$
			}
			ToolPalette2IDLComms.executeString(command);
		}
	}

	protected class CloseAllExistingVisToolAction extends Action
	{
		String m_plotID;
		boolean m_bPrompt;
		
		public CloseAllExistingVisToolAction( boolean bPromptToSaveChanges ) {
			if( bPromptToSaveChanges ) {
				setText(Messages.ExistingVisView_CloseAll);
				setToolTipText(Messages.ExistingVisView_CloseAllTooltipText);
			} else {
				setText(Messages.ExistingVisView_CloseAllAbandoningChanges);
				setToolTipText(Messages.ExistingVisView_CloseAllBypass);
			}
			m_bPrompt = bPromptToSaveChanges;
		}
		
		@Override
		public void run() {
			// The prompt flag is passed through, so the menu's instance sends no /NO_PROMPT.
			closeAllVisualizations(m_bPrompt);
		}
	}
	
	public void closeAllVisualizations( boolean bPrompt ) {
		// Sends one idelete per plot ID in the map; the map and buttons are unchanged here.
		Enumeration<String> keys = m_plotId2VisButtonHash.keys();
		while( keys.hasMoreElements() ) {
			String plotID = keys.nextElement();
			String command = "idelete, '" + plotID+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			if( !bPrompt ) {
				command += ", /NO_PROMPT"; //$NON-NLS-1$
			}
			ToolPalette2IDLComms.executeString(command);
		}
	}

	@Override
	public void setFocus()
	{
		// Focus goes to the scrolled composite, which exists once createPartControl has run.
		m_scrolledComposite.setFocus();
	}
}
