package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.ActionWithDelegate;
import com.cyroro.idldt.actions.CompileAction;
import com.cyroro.idldt.actions.ResetAction;
import com.cyroro.idldt.actions.RunResumePauseAction;
import com.cyroro.idldt.actions.ShowPerspectiveBarAction;
import com.cyroro.idldt.actions.ShowTextAction;
import com.cyroro.idldt.actions.SmallIconsAction;
import com.cyroro.idldt.actions.StepAction;
import com.cyroro.idldt.actions.StopAction;
import com.cyroro.idldt.actions.ToggleCoolbarVisibilityAction;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.core.utils.WorkspaceUtilities;
import com.cyroro.idldt.macros.MacrosManager;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.scm.Enablement;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.internal.ui.actions.EditLaunchConfigurationAction;
import org.eclipse.debug.internal.ui.sourcelookup.EditSourceLookupPathAction;
import org.eclipse.debug.internal.ui.sourcelookup.LookupSourceAction;
import org.eclipse.debug.internal.ui.views.launch.LaunchView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.provisional.action.IToolBarContributionItem;
import org.eclipse.jface.internal.provisional.action.IToolBarManager2;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CBanner;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDEActionFactory;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.ActionSetMenuManager;
import org.eclipse.ui.internal.NavigationHistoryAction;
import org.eclipse.ui.internal.PluginActionContributionItem;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.actions.HelpContentsAction;
import org.eclipse.ui.internal.dialogs.PropertyPageContributorManager;
import org.eclipse.ui.internal.dialogs.RegistryPageContributor;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.ViewDescriptor;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;
import org.osgi.framework.BundleContext;

/**
 * 
 * Plug-in class for IDLDT UI.
 *
 */
public class UIPlugin extends AbstractUIPlugin implements ServerReadyListener
{
	// This plugin's unique ID.
	public static final String ID_PLUGIN = "com.cyroro.idldt.ui"; //$NON-NLS-1$
	
	// Preference key for showing text on the toolbar buttons.
	public static final String SHOW_TEXT_ON_TOOLBAR = "IdlDTPlugin-Show-Text-On-Toolbar";
	
	// Preference key for using small icons on the toolbar.
	public static final String SMALL_ICONS_ON_TOOLBAR = "IdlDTPlugin-Small-Icons-On-Toolbar";
	
	/**
	 * Preference key for coolbar visibility, true by default.
	 */
	public static final String PROP_COOLBAR_VISIBLE = "IdlDTPlugin-Coolbar-Visible";

	// For storing the layout order
	public static final String COOL_ORDER = "coolItemsOrder";
	/**
	 * Preference key holding the wrap indices, stored colon-separated.
	 */
	public static final String COOL_WRAP_INDICES = "coolWrapIndices";

	// Ids of the toolbars of interest:
	protected static final String COM_RSI_IDLDT_UI_TOOLBAR_DEBUG_TOOLS = "com.cyroro.idldt.ui.toolbar.debugTools";

	// The "PROP_ECLIPSE_VM" system property names the VM eclipse runs on.
	public static final String PROP_ECLIPSE_VM = "eclipse.vm";	//$NON-NLS-1$
	
	// Base port of the local file-open listener (Windows and Mac only).
	// The user id is added to it so every user gets a port of his own.
	final int BEGIN_LISTEN_PORT = 51000;
	
	// Server socket of the local file-open listener, closed in stop().
	private ServerSocket m_fileOpenServerSocket = null;
	
	class ViewCCIP extends CommandContributionItemParameter implements IPluginContribution {
		private String localId;
		private String pluginId;
		
		public ViewCCIP(IViewDescriptor v, IServiceLocator aServiceLocator,
				String aId, String commandId1, int style1) 
		{
			super(aServiceLocator,aId,commandId1,style1);
			// v must be a registry ViewDescriptor, or this cast throws.
			localId = ((ViewDescriptor) v).getLocalId();
			pluginId = ((ViewDescriptor) v).getPluginId();
		}

		public String getLocalId() {
			return localId;
		}

		public String getPluginId() {
			return pluginId;
		}
	}

	// IDL Perspective
	public static final String ID_IDL_PERSPECTIVE = "com.cyroro.idldt.ui.IDLPerspective"; //$NON-NLS-1$
	// IDL Command history view
	public static final String ID_COMMANDHISTORY_VIEW = "com.cyroro.idldt.ui.views.CommandHistoryView"; //$NON-NLS-1$
	// IDL Command line view
	public static final String ID_COMMANDLINE_VIEW = "com.cyroro.idldt.ui.views.CommandLineView"; //$NON-NLS-1$
	// IDL Console view
	public static final String ID_IDL_CONSOLE_VIEW = "com.cyroro.idldt.console.IDLConsoleView"; //$NON-NLS-1$
	// IDL pro editor
	public static String ID_PRO_EDITOR = "com.cyroro.idldt.proeditor.ProEditor"; //$NON-NLS-1$
	// IDL Profiler View
	public static final String ID_PROFILER_VIEW = "com.cyroro.idldt.ui.views.ProfilerView"; //$NON-NLS-1$
	  
    // The toggle comment action
    public static final String TOGGLE_COMMENT_ACTION = "com.cyroro.idldt.ui.commands.Coding.ToggleComment";
	// IDL New
	public static final String ID_NEW_UNTITLED_PRO_WIZARD="com.cyroro.idldt.core.ui.newUntitledProWizard";
	public static final String ID_NEW_PROJECT_WIZARD="com.cyroro.idldt.core.ui.newProjectWizard";
	// RunContext
	public static final String ID_RUN_CONTEXT="com.cyroro.idldt.ui.runContext";
	public static final String ID_COMMAND_LINE_CONTEXT="com.cyroro.idldt.ui.cmdLineContext";
	public static final String ID_COMMAND_LINE_SUSPEND_CONTEXT="com.cyroro.idldt.ui.cmdLineSuspend";
	public static final String ID_PRO_EDITOR_CONTEXT="com.cyroro.idldt.ui.proEditorContext";
	// The shared instance.
	private static UIPlugin plugin;

	public static void setContextManager(IDLContextManager contextManager) {
		m_contextManager = contextManager;
	}

	// This is the actively focused part.  It is set when the part becomes
	// activated.
	static IWorkbenchPart m_activePart;
	
    /**
     * True only when the debug option "com.cyroro.idldt.ui/debug" is "true", in any letter case.
     */
    public static final boolean IS_DEBUGGING = "true".equalsIgnoreCase(Platform.getDebugOption(ID_PLUGIN + "/debug"));

    /**
     * Editor inputs added to the DOM at startup before their editor existed, consumed by
     * editorAddedOnStartup.
     */
    static Vector<IEditorInput> m_AddedToDOM;
    static IDLContextManager m_contextManager;
	
	ToggleCoolbarVisibilityAction m_tcva = null;
	
	public static final String ID_SHIFT_LEFT_ACTION  = "com.cyroro.idldt.ui.actions.Coding.ShiftLeft"; //$NON-NLS-1$
	public static final String ID_SHIFT_RIGHT_ACTION = "com.cyroro.idldt.ui.actions.Coding.ShiftRight"; //$NON-NLS-1$
	
	/**
	 * The Debug view context menu already hooked, so it is not hooked twice.
	 */
	protected IMenuManager m_hookedToLaunchViewContextMenu = null;
	
	// The Project Explorer tree menu already hooked, so it is not hooked twice.
	private Menu m_hookedToProjectExplorerMenu = null;
	
	// The coolbar items as they are right after our customizations.
	// Resetting the views uses these to restore the coolbar.
	protected IContributionItem[] m_originalItems;
	
	// used to store a reference to the image manager.
	protected CoolBarImageMgr m_coolBarImageMgr;

	// Static reference to the collision path detector.
	private static IDLPathCollisionDetector m_pathCollisionDetector = null;	
	/**
	 * This interface allows for the detection of path collisions.
	 * @return	The path collision detector.
	 */
	public static IDLPathCollisionDetector getPathCollisionDetector() { return m_pathCollisionDetector; }
		
	// The action to toggle the visibility of the cool bar.	
	private static ToggleCoolbarVisibilityAction m_toggleCoolbarVisibilityAction;

	// The Show Text action of the coolbar context menu.
	private static ShowTextAction m_showTextAction;

	// The Small Icons action of the coolbar context menu.
	private static SmallIconsAction m_smallIconsAction;
	
	// Use for turning off or on the 'fatal error' dialog.
	private static final String SUPPRESS_FATAL_ERROR_DIALOG = "suppressFatalErrorDialog";

	// Mouse move listener of the perspective bar, saved while the bar is turned off
	private static Listener m_perspectiveSwitcherMouseMoveListener;	
	// The Open Perspective menu item, kept so it can be removed and added back as needed.
	private static IContributionItem m_openPerspectivemenuItem;
	
    /**
     * The constructor.
     * 
     */
    public UIPlugin()
    {
        super();
        // getDefault() returns this instance from construction until stop() clears it.
        plugin = this;
    }
	
	// The action to switch on perspective menu item.	
	private static IAction m_showPerspectiveBarAction = new ShowPerspectiveBarAction();

	private IResourceChangeListener _workspaceResourceChangeListener; 

	Workspace _workspace; 
	
	/**
	 * Called when the plug-in becomes active.
	 * 
	 * @param	context		The bundle context.
	 * @throws	Exception	Thrown on any failure.
	 */
	public synchronized void start(BundleContext context) throws Exception
    {
    	super.start(context);
    	
    	_workspace = (Workspace)ResourcesPlugin.getWorkspace();
    	
    	// Create and register the resource change listener.
    	_workspaceResourceChangeListener = new IResourceChangeListener() {
    		public void resourceChanged(IResourceChangeEvent event) {
    	    	IResourceDelta delta = event.getDelta();
    	    	// getDelta() is null for PRE_DELETE events, which this listener also receives.
    	    	if (delta != null) {
    		    	int kind = delta.getKind();
    		    	switch (kind) {
    		    	// Only a CHANGED root delta is walked. Every other root kind is ignored.
    		    	case IResourceDelta.CHANGED: {
    		    		// We're just looking for moves or deletes here.
    		    		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
							public boolean visit(IResourceDelta d) {
								IResource resource = d.getResource();
								if (resource instanceof IFile) {
									IPath p = resource.getFullPath();
									// Only .pro files are handled. Returning false stops the visit
									// below this file.
									if (!WorkspaceUtilities.endsWithPro(p.lastSegment()))
										return false;
									IPath movedToPath = d.getMovedToPath();
									// A non-null moved-to path marks the old side of a move.
									// Markers are keyed by the absolute path of the old location,
									// so those are the ones deleted.
									if (movedToPath != null) { // this is a move
										// Build the absolute path of the original location
										// from its location URI.
										URI uri = resource.getLocationURI();
										if (uri != null) {
											// The decoded path is used so that escapes such as %20
											// turn back into the characters of the file system
											// path.
											String path = uri.getPath();
											File f = new File(path);
											String fullFromPath = f.getAbsolutePath();
											final Collection<IMarker> markersToUpdate = WorkspaceUtilities.getMarkersAsCollection(fullFromPath);
											if (markersToUpdate.size() > 0) {
												// Markers cannot be deleted while the delta is being
												// broadcast, so the deletion runs later in a
												// workspace job.
												WorkspaceJob job = new WorkspaceJob("Remove markers for moved file") {
	
													public IStatus runInWorkspace(
															IProgressMonitor monitor)
															throws CoreException {

														Iterator<IMarker> it = markersToUpdate.iterator();
														while (it.hasNext()) {
															IMarker m = it.next();
															m.delete();
														}
														return Status.OK_STATUS;
													}
												};
												//Now lock resources that might be changed and start the job.
												ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(_workspace.getRoot());
												// A system job is not shown to the user. The marker
												// rule on the workspace root keeps other marker
												// changes from running at the same time.
												job.setSystem(true);
												job.setRule(rule);
												job.schedule();
											}
										}
									} else if (d.getKind() == IResourceDelta.REMOVED && 
											(d.getFlags() & IResourceDelta.MOVED_TO) == 0) { // Pure file deletes.
										// Reached for REMOVED deltas without the MOVED_TO flag,
										// meaning the file was deleted rather than moved.
										URI uri = resource.getLocationURI();
										if (uri == null)
											return true;
										@SuppressWarnings("deprecation")
										File f = new File(uri.getPath());
										String fullPath = f.getAbsolutePath();
										Collection<IMarker> markersToRemove = WorkspaceUtilities.getMarkersAsCollection(fullPath);
										final Collection<IMarker> finalMarkersToRemove = markersToRemove;
										if (markersToRemove.size() > 0) {
											WorkspaceJob job = new WorkspaceJob("Delete markers") {
	
												public IStatus runInWorkspace(
														IProgressMonitor monitor)
														throws CoreException {

													Iterator<IMarker> it = finalMarkersToRemove.iterator();
													while (it.hasNext()) {
														IMarker m = it.next();
														m.delete();
													}
													return Status.OK_STATUS;
												}
											};
											//Now lock resources that might be changed and start the job.
											ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(_workspace.getRoot());
											job.setSystem(true);
											job.setRule(rule);
											job.schedule();
										}
									}
								}
								// Returning true lets the visitor descend into folders and
								// projects.
								return true;
							}
    		    		};
    		    		try {
							delta.accept(visitor);
						} catch (CoreException e) {
							e.printStackTrace();
						}
    		    	}
    		    		break;
    		    	default:
    		    		;
    		    	} // switch
    	    	} // delta is not null
    		}};

    	// PRE_DELETE events carry no delta. They are dropped by the null check in the listener, so
    	// only POST_CHANGE deltas are ever visited.
    	_workspace.addResourceChangeListener(_workspaceResourceChangeListener, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE);

		// check for IPS already running
    	synchronized (this)
    	{
	    	// Both paths end in serverReady, which is synchronized on this object, so it cannot
	    	// overlap the rest of start().
	    	boolean ipsRunning = IPS.proxy().isInitialized();
	    	if (ipsRunning) {
	    		serverReady();
	    	}
	    	else {
	    		IPS.proxy().addServerReadyListener(this);
	    	}
    	}
    }

    /**
     * Shows the IDL console view, creating it if needed.
     * 
     */
    public void showConsole()
    {
    	// Failures are ignored, including a missing active page.
    	try {
			getActivePage().showView(ID_IDL_CONSOLE_VIEW);
		} catch (PartInitException e) {
		} catch (NullPointerException e) {
		}
    }
    
    
	public static IWorkbenchPart getActiveWorkbenchPart()
	{
		return m_activePart;
	}
	
    // In the IDL workbench product, sets the eclipse.vm property to the
    // platform's java binary when it is not set.
    void hackEclipseVMSetting()
    {
    	// This has an effect only in the IDL workbench product.
    	if (!IDLDTCorePlugin.isIDLWorkbenchProduct())
    		return;
    	
    	String vmProp = System.getProperty(PROP_ECLIPSE_VM);
    	// The property is set only when it is missing or empty.
    	if( vmProp == null || vmProp.equals( "" ) ){
    		
    		String javaBin = PlatformSupport.getJavaBinLocation();
			System.setProperty( PROP_ECLIPSE_VM, javaBin );
    	}
    }
    
	// The "show perspective bar" menu item is only shown when some activity
	// is enabled.  This tracks whether it is currently on the menu.
	private static boolean m_showPerspectiveBarMenuItemIsShowing = false;
	
	/**
	 * Adds the Show Perspective Bar menu item to the cool bar context menu
	 */
	public static void addShowPerspectiveBarMenuItem()
	{
		// The flag keeps repeated calls from adding the action twice.
		if (m_showPerspectiveBarMenuItemIsShowing)
			return;
		
		IMenuManager contextMenuMgr = getCoolBarManager().getContextMenuManager();
		contextMenuMgr.add(m_showPerspectiveBarAction);
		m_showPerspectiveBarMenuItemIsShowing = true;
	}

	/**
	 * Removed the Show Perspective Bar menu item from the cool bar context menu
	 */
	public static void removeShowPerspectiveBarMenuItem()
	{
		if (! m_showPerspectiveBarMenuItemIsShowing)
			return;
		
		IMenuManager contextMenuMgr = getCoolBarManager().getContextMenuManager();
		// Removal is by the action's id, matching what was added above.
		contextMenuMgr.remove(m_showPerspectiveBarAction.getId());
		m_showPerspectiveBarMenuItemIsShowing = false;
	}
	
	/**
	 * Adds the Open Perspective menu item to the Window menu
	 */
	public static void addOpenPerspectiveMenuItem()
	{
		IMenuManager mm = getWindowMenuManager();
		if (mm != null && mm.find("openPerspective") == null) {
			// Reinserts the item last taken out by removeOpenPerspectiveMenuItem or
			// windowMenuCustomizations, placed just before "showView".
			mm.insertBefore("showView", m_openPerspectivemenuItem);
		}
	}
	
	/**
	 * Removes the Open Perspective menu item from the Window menu.
	 */
	public static void removeOpenPerspectiveMenuItem()
	{
		IMenuManager mm = getWindowMenuManager();
		if (mm != null && mm.find("openPerspective") != null) {
			// The removed item is kept so addOpenPerspectiveMenuItem can put it back.
			m_openPerspectivemenuItem = mm.remove("openPerspective");
		}
	}
	
	private static IMenuManager getWindowMenuManager()
	{
		IWorkbenchWindow wWin = getActiveWorkbenchWindow();
		if (!(wWin instanceof WorkbenchWindow))
			return null;

		WorkbenchWindow ww = (WorkbenchWindow)wWin;
		MenuManager mm = ww.getMenuManager();
		if (mm == null)
			return null;

		return mm.findMenuUsingPath("window");
	}
	
	private static boolean m_isPerspectiveBarOn = true;
	
	/**
	 * Turns off the perspective bar.
	 */
	public static synchronized void turnOffPerspectiveBar()
	{ 
		// The guard also keeps a second call from replacing the saved mouse move listener.
		if (!m_isPerspectiveBarOn)
			return;
		
		CBanner banner = null;
		
		IWorkbench wb = getDefault().getWorkbench();
		if (wb == null || wb.getWorkbenchWindows() == null || wb.getWorkbenchWindows().length == 0)
        	return;
       	WorkbenchWindow wbw =(WorkbenchWindow)wb.getWorkbenchWindows()[0]; 
       	
       	Control[] kids = wbw.getShell().getChildren();
       	for (Control c : kids) {
       		if (c instanceof CBanner) {
       			banner = (CBanner)c;
       			Control[] kids2 = banner.getChildren();
       			if (kids2.length > 1) {
       				// We assume the perspective bar is the second control of the banner.
       				// It cannot be removed from the banner, only hidden.
       				kids2[1].setVisible(false);
       			}
       			// Only the first workbench window's banner is changed.
       			banner.setSimple(true);

       			// Give the full width to the left control (the coolbar)
    			banner.setRightMinimumSize(new Point(0,0));
       			banner.setRightWidth(0);    				
       				
       			// We need to remove its mouse move listener as well.
       			m_perspectiveSwitcherMouseMoveListener = banner.getListeners(SWT.MouseMove)[0];
       			// The listener taken as getListeners(SWT.MouseMove)[0] above is kept in a static
       			// so turnOnPerspectiveBar can add it back. That call needs at least one such
       			// listener.
       			banner.removeListener(SWT.MouseMove, m_perspectiveSwitcherMouseMoveListener);
       		}
       	}
       	
       	m_isPerspectiveBarOn = false;
       	syncContextMenu();
	}
	
	/**
	 * Turns the perspective bar back on.
	 */
	public static synchronized void turnOnPerspectiveBar()
	{
		CBanner banner = null;
		
		IWorkbench wb = getDefault().getWorkbench();
		if (wb == null || wb.getWorkbenchWindows() == null || wb.getWorkbenchWindows().length == 0)
        	return;
       	WorkbenchWindow wbw =(WorkbenchWindow)wb.getWorkbenchWindows()[0]; 
       	
       	Control[] kids = wbw.getShell().getChildren();
       	for (Control c : kids) {
       		if (c instanceof CBanner) {
       			banner = (CBanner)c;
       			Control[] kids2 = banner.getChildren();
       			if (kids2.length > 1) {
       				//  We assume the perspective bar is the second control.
      				kids2[1].setVisible(true);
       			}
       			// The listener is added back only while m_isPerspectiveBarOn is false, so repeated
       			// calls do not add it twice.
       			banner.setSimple(true);
       				
       			// Add back the mouse move listener removed when the bar was turned off.
       			if (!m_isPerspectiveBarOn)
       				banner.addListener(SWT.MouseMove, m_perspectiveSwitcherMouseMoveListener);
       		}
       	}
       	
       	if (banner != null) {
       		banner.getRight().pack();
       		// With the large button bar the packed width is not reliable, so the
       		// width is computed from the number of perspective buttons (two rows).
       		int width = banner.getRight().getSize().x + 6;
       		// With the large button bar the packed width is replaced by 24 pixels per column plus
       		// 6.
       		if (UIPlugin.isLargeButtonBar()) {
       			// Two rows of buttons, so the column count is n/2 rounded up. For example, 5
       			// perspectives give 3 columns and a width of 3*24 + 6 = 78.
       			int n = wbw.getActivePage().getOpenPerspectives().length;
       			int cols = (n/2) + (n%2);
       			width = (cols * 24) + 6;
       		}
       		
			// Reset the right width before setting the new one.
			banner.setRightWidth(0);
			// The width is set to 0 just above, so this call always sets a value different from
			// the current one.
			banner.setRightWidth(width);
       	}
       	
		m_isPerspectiveBarOn = true;
		syncContextMenu();
	}

	/**
	 * Keeps the checkbox, the Enablement command state and the presence of the menu item in line
	 * with m_isPerspectiveBarOn.
	 */
	private static void syncContextMenu()
	{
       	m_showPerspectiveBarAction.setChecked(m_isPerspectiveBarOn);
       	Enablement.get().setTogglePerspectiveBarCommand(m_isPerspectiveBarOn);
		if (Enablement.get().getEnabledActivities().size() > 0)
			UIPlugin.addShowPerspectiveBarMenuItem();
		else
			UIPlugin.removeShowPerspectiveBarMenuItem();
	}
    /**
     * Customizes the coolbar and the menus of the workbench window for the
     * IDL workbench product.
     */
    void turnOffEclipseGUI()
    {
    	// Outside the IDL workbench product nothing is customized.
    	if (!IDLDTCorePlugin.isIDLWorkbenchProduct())
    		return;

    	// The perspective bar stays on only with an enabled activity and a
    	// perspective bar toggle.
		if (Enablement.get().getEnabledActivities().size() == 0 || !Enablement.get().isPerspectiveBarToggled()) {
			// The perspective bar stays on only when an activity is enabled and its toggle is set.
			turnOffPerspectiveBar();
		}
		
		// Our own coolbar visibility toggle for the Window menu
		m_tcva = new ToggleCoolbarVisibilityAction(false);
		
		// m_tcva must be created first. This call reaches updateToggleCoolbarVisibilityAction,
		// which calls m_tcva.update().
		coolBarCustomizations(true);
		
		// ...coolbar work done.  begin the menus.
		IWorkbenchWindow wWin = getActiveWorkbenchWindow();
		if (!(wWin instanceof ApplicationWindow))
			return;

		ApplicationWindow ww = (ApplicationWindow)wWin;
		MenuManager mm = ww.getMenuBarManager();
		if (mm == null)
			return;
		
		IMenuManager fileMenu = mm.findMenuUsingPath("file");
		if (fileMenu == null)
			return;
		
		hookToFileMenuAboutToShow(mm);
		hookToEditMenuAboutToShow(mm);
		hookToHelpMenuAboutToShow(mm);

		// Make these action sets initially invisible.
		removeActionSets(new String [] { 
			"org.eclipse.debug.ui.launchActionSet",
			"org.eclipse.ui.externaltools.ExternalToolsSet",
			"org.eclipse.debug.ui.profileActionSet"
		});
		
		// Track the active part and hook the debug and project explorer menus.
		hookPartListenersToPartService();
		
		// Don't allow project build clean at all
		IMenuManager projMenu = mm.findMenuUsingPath("project");
		projMenu.remove("buildClean");
		projMenu.remove("buildAutomatically");
		IContributionItem[] items = projMenu.getItems();
		for (int i = 0; i < items.length; i++) {
			// Modify project build hot keys.
			if (items[i] instanceof ActionContributionItem) {
				ActionContributionItem ci = (ActionContributionItem)items[i];
				if (ci.getAction().getActionDefinitionId().equals("org.eclipse.ui.project.buildProject")) {
					// Ctrl+B builds the project.
					int keycode = SWT.CTRL | 'B';
					// SWT.CTRL | 'B' is the accelerator Ctrl+B.
					ci.getAction().setAccelerator(keycode);
				}
			}
			else if (items[i] instanceof MenuManager) {
				// Remove all submenus of the project menu.
				projMenu.remove((MenuManager)items[i]);
			}
		}
		
		// Edit menu customizations
		IMenuManager editMenu = mm.findMenuUsingPath("edit");
		editMenuCustomizations(editMenu);

		
		// Window menu customizations
		IMenuManager winMenu = mm.findMenuUsingPath("window");
		windowMenuCustomizations(winMenu);
		
		// Help menu
		IMenuManager helpMenu = mm.findMenuUsingPath("help");
		helpMenuCustomizations(helpMenu);

		// Run menu
		// run menu items are wrapped inside a ActionSetContributionItem	
		IContributionItem runMenuActionSet = mm.find("org.eclipse.ui.run"); //$NON-NLS-1$
		// The Run menu is wrapped in an ActionSetContributionItem, and the menu itself is its
		// inner item.
		ActionSetContributionItem asci = (ActionSetContributionItem) runMenuActionSet;
		IMenuManager runMenu = (IMenuManager) asci.getInnerItem();
		runMenuCustomizations(runMenu);

		// Delete unwanted menu items, including the Run As and Debug As configurations
		String[] deleteIds = new String[]{
				"org.eclipse.debug.ui.actions.ToggleMethodBreakpoint",
				"org.eclipse.debug.ui.actions.ToggleLineBreakpoint",
				"org.eclipse.debug.ui.actions.ToggleWatchpoint",
				"org.eclipse.debug.ui.actions.SkipAllBreakpoints",
				"org.eclipse.debug.ui.actions.OpenDebugConfigurations",
				"org.eclipse.debug.internal.ui.actions.DebugWithConfigurationAction",
				"org.eclipse.debug.internal.ui.actions.DebugHistoryMenuAction",
				"org.eclipse.debug.ui.actions.OpenRunConfigurations",
				"org.eclipse.debug.internal.ui.actions.RunWithConfigurationAction",
				"org.eclipse.debug.internal.ui.actions.RunHistoryMenuAction",
				"org.eclipse.debug.ui.actions.DebugLast",
				"org.eclipse.debug.ui.actions.RunLast",
				"org.eclipse.debug.ui.actions.ToggleStepFilters",
				"org.eclipse.ui.externaltools.ExternalToolMenuDelegateMenu"	
			};
			IDLProductizer.deleteMenuItems(deleteIds);

			// remove the open file search page from Search menu
			IDLProductizer.deleteMenuItem("org.eclipse.search.OpenFileSearchPage");
	
			// Remove unwanted toolbar items of the Debug view
			String toolBarId = "org.eclipse.debug.ui.DebugView";
			deleteIds = new String[]{ 
				"org.eclipse.debug.ui.debugview.toolbar.removeAllTerminated",
				"org.eclipse.debug.ui.debugview.toolbar.disconnect",
				"org.eclipse.debug.ui.debugview.toolbar.dropToFrame",
				"org.eclipse.debug.ui.actions.ToggleStepFilters", //$NON-NLS-1$				
			};
			IDLProductizer.deleteViewToolbarItems(toolBarId, deleteIds);
			IDLProductizer.deleteViewContextMenuItems(
					"org.eclipse.debug.ui.VariableView", //$NON-NLS-1$
					new String[] {
		            "org.eclipse.debug.ui.ConfigureColumnsAction", //$NON-NLS-1$
		            "org.eclipse.jdt.debug.ui.actions.WatchAction", //$NON-NLS-1$
					});
			// Remove Java like options from Variables view and Breakpoints view also
			IDLProductizer.deleteViewToolbarItems(
			   "org.eclipse.debug.ui.VariableView", //$NON-NLS-1$
			            new String[] {
			            "org.eclipse.debug.ui.ToggleObjectBrowsersAction", //$NON-NLS-1$
			            "org.eclipse.debug.ui.ShowTypesAction", //$NON-NLS-1$
					});
			IDLProductizer.deleteViewToolbarItems(
			        "org.eclipse.debug.ui.BreakpointView", //$NON-NLS-1$
			            new String[] {
			            "org.eclipse.debug.ui.ShowSupportedBreakpointsAction", //$NON-NLS-1$
					});

			// Runs after all menu and toolbar deletions above.
			IDLProductizer.doPreStartupWork();
    } // turn off the Eclipse GUI
    
    // ***** ***** the coolbar customizations ***** ***** 
    
    void coolBarCustomizations(boolean restoreOrderFromPreferences)
    {
		CoolBarManager coolBarManager = getCoolBarManager();
		if (coolBarManager == null) {
			// The e4 workbench window keeps its tool bars in the trim, which has no CoolBarManager
			// to rearrange: only the debug tool bar is added.
			coolBarAddDebugPanel();
			return;
		}

		updateToggleCoolbarVisibilityAction();
		
		// The coolbar is hidden while its items are rearranged. This method does not make it
		// visible again.
		coolBarManager.getControl().setVisible(false);
		
		coolBarCustomizeContextMenu(coolBarManager);

		coolBarRemoveUnwantedButtons(coolBarManager);
		// Remove the build all button and keep it off.
		coolBarRemoveBuildAllAndKeepOff(coolBarManager);
		coolBarAddDebugPanel();

		// removes file/print button
		ToolBarContributionItem2 tbci = (ToolBarContributionItem2) coolBarManager.find("org.eclipse.ui.workbench.file");
		ToolBarManager tbm = (ToolBarManager) tbci.getToolBarManager();
		tbm.remove("print");
		tbm.update(true);
		
		IContributionItem [] prevItems = coolBarManager.getItems();
		// Items kept on the coolbar, in their new order.
		List<IContributionItem> closelyImportedItems = new ArrayList<IContributionItem>();

		// Pick the toolbars we keep
		IContributionItem fileToolBar = null, debugToolBar = null;
		ToolBarContributionItem2 textToolBar = null;
		ActionContributionItem backButton = null, forwardButton = null;
		for (int i = 0; i < prevItems.length; i++) {
			IContributionItem currItem = prevItems[i];
			String id = currItem.getId();
    		if ("org.eclipse.ui.workbench.file".equals(id)) {
    			fileToolBar = currItem;
    		}
    		else if ("com.cyroro.idldt.ui.textedit.toolbar".equals(id)) {
    			textToolBar = (ToolBarContributionItem2)currItem;
    		}
    		else if ("org.eclipse.ui.workbench.navigate".equals(id)) {
    			// Take the back and forward history buttons from the navigate toolbar.
    			ToolBarContributionItem2 navToolbar = (ToolBarContributionItem2)currItem;
    			IContributionItem[] items = navToolbar.getToolBarManager().getItems();
    			for (int j = 0; j < items.length; j++) {
    				IContributionItem theitem = items[j];
    				// "backardHistory" is the item id as used throughout this file.
    				if ("backardHistory".equals(theitem.getId())) {
    					backButton = (ActionContributionItem)theitem;
    				}
    				else if ("forwardHistory".equals(theitem.getId())) {
    					forwardButton = (ActionContributionItem)theitem;
    				}
    			}
    		}
    		else if (COM_RSI_IDLDT_UI_TOOLBAR_DEBUG_TOOLS.equals(id)) {
    			debugToolBar = currItem;
    		}
		}

		// Move the back and forward buttons onto the text toolbar.
		if (textToolBar != null && backButton != null && forwardButton != null) {
			// The history actions are moved only when the text toolbar and both buttons were
			// found.
			textToolBar.getToolBarManager().add(backButton.getAction());
			textToolBar.getToolBarManager().add(forwardButton.getAction());
		}
		
		// The file, text and debug toolbars, in this order.
		closelyImportedItems.add(fileToolBar);  
		// The list order is the order of the coolbar: file, then text, then debug.
		closelyImportedItems.add(textToolBar);
		closelyImportedItems.add(debugToolBar);

		IContributionItem[] newItems = new IContributionItem[closelyImportedItems.size()];
		for (int i = 0; i < newItems.length; i++) {
			newItems[i] = closelyImportedItems.get(i);
		}

		// Dispose every item that is not allowed on the coolbar.
		IContributionItem[] allItems = coolBarManager.getItems();
		// Items that ToolBarImageMgr does not allow are disposed before the coolbar is emptied.
		for (int i = 0; i < allItems.length; i++) {
			IContributionItem item = allItems[i];
			if (!ToolBarImageMgr.isAllowed(item))
				item.dispose();
		}

		coolBarManager.removeAll();
		coolBarManager.setItems(newItems);

    	coolBarManager.update(true);
    	
		// Saved for resetting the views later.
		m_originalItems = coolBarManager.getItems();
    	
    	// m_originalItems was taken before this restore, so Reset Views returns to the customized
    	// order, not the one saved in the preferences.
    	if (restoreOrderFromPreferences)
    		restoreCoolBarOrderFromPreferences();
    	
		// Construct the CoolBar image manager now that the items on the cool bar have
		// been adjusted to our needs.
		m_coolBarImageMgr = new CoolBarImageMgr(coolBarManager);
    } // coolbar customizaitons
    
    /**
     * Restores the coolbar items saved after the customizations.
     *
     */
    protected void restoreCoolBarOriginalOrder()
    {
    	CoolBarManager cbm = getCoolBarManager();
    	
    	CoolBar cb = cbm.getControl();
    	
    	{
			cb.setVisible(false);
			
	    	// Puts back the snapshot taken right after coolBarCustomizations, with the coolbar
	    	// hidden during the change.
	    	cbm.setItems(m_originalItems);
	    	
			ToolBarImageMgr.finalCoolbarResize();

	    	cb.setVisible(true);
    	}
    }
    
    /**
     * Restores the coolbar item order and wrap indices from the preference store.
     */
    protected void restoreCoolBarOrderFromPreferences()
    {
    	try {
	  		CoolBarManager cbm = getCoolBarManager();
	  		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
	  		
	  		String order = prefs.getString(COOL_ORDER);
	  		// The saved order is colon-separated item ids, for example
	  		// "org.eclipse.ui.workbench.file:com.cyroro.idldt.ui.toolbar.debugTools". An empty
	  		// preference gives one empty id, which matches nothing.
	  		String[] ids = order.split(":");
	  		ArrayList<IContributionItem> items = new ArrayList<IContributionItem>();
	  		for (String id : ids) {
	  			// Ids no longer on the coolbar are skipped. Only ids that are both saved and
	  			// present are passed to setItems.
	  			IContributionItem item = cbm.find(id);
	  			if (item != null)
	  				items.add(item);
	  		}
	  		
	  		// With no matching id the current coolbar is left as it is.
	  		if (items.size() > 0) {
		  		CoolBar cb = cbm.getControl();
		  		// Redraw is off during setItems, so the reordering is not painted step by step.
		  		cb.getShell().setRedraw(false);
		  		cbm.setItems(items.toArray(new IContributionItem[items.size()]));
		  		cb.getShell().setRedraw(true);
	  		}
	  		
			// Restore the wrapping of the coolbar.
			String wrap = prefs.getString(COOL_WRAP_INDICES);
			if (wrap != null && !wrap.equals("")) {
				// Wrap indices are colon-separated item indices where a new coolbar row begins.
				// For example, "0:2" starts rows at the first and third items.
				String[] wi = wrap.split(":");
				if (wi.length > 0) {
					int[] indices = new int[wi.length];
					int i = 0;
					for (String s : wi) {
						// A non-numeric entry throws NumberFormatException before setWrapIndices.
						// The item order restored above stays in effect.
						indices[i++] = Integer.parseInt(s);
					}
					cbm.getControl().setWrapIndices(indices);
					cbm.refresh();
				}
			}
    	}
    	catch(NumberFormatException nfe) {
    		nfe.printStackTrace();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public void updateToggleCoolbarVisibilityAction()
    {
    	m_tcva.update();
    }
       
    public static CoolBarManager getCoolBarManager()
    {
		IWorkbenchWindow wWin = getActiveWorkbenchWindow();
		if (!(wWin instanceof ApplicationWindow))
			return null;

		ApplicationWindow ww = (ApplicationWindow)wWin;
		CoolBarManager coolBarManager = ww.getCoolBarManager();

		return coolBarManager;
    }
       
    /**
     * Adds the debug toolbar (compile, run/resume/pause, stop, steps, stack
     * and reset) to the coolbar.
     */
    protected static void coolBarAddDebugPanel()
    {
		// Compile and Run buttons
		IWorkbench wb = getDefault().getWorkbench();
		IWorkbenchWindow wbw = wb.getWorkbenchWindows()[0];
		ICoolBarManager cbm = ((WorkbenchWindow) wbw).getCoolBarManager2();
		
		ActionContributionItem rrp;
			rrp = new ActionContributionItem(new RunResumePauseAction());
			// An empty text leaves only the icon on the button.
			rrp.getAction().setText("");
		ToolBarContributionItem2 tbci;
			CompileAction compileAction = new CompileAction();
			compileAction.setIsButton(true);
			compileAction.init(wbw);
			String id = "com.cyroro.idldt.ui.actions.run.compile";
			ActionContributionItem compile = new ActionContributionItem(new ActionWithDelegate(compileAction, id));
			compile.setId(id);
		
		ActionContributionItem stop = new ActionContributionItem(new StopAction());
		ActionContributionItem stepinto = new ActionContributionItem(new StepAction(StepAction.STEP_TYPE.STEP_INTO));
		ActionContributionItem stepover = new ActionContributionItem(new StepAction(StepAction.STEP_TYPE.STEP_OVER));
		ActionContributionItem stepout = new ActionContributionItem(new StepAction(StepAction.STEP_TYPE.STEP_RETURN));
		
		StackComboContribution scc = new StackComboContribution("com.cyroro.idldt.ui.toolbar.StackControl");
		ActionContributionItem reset = new ActionContributionItem(new ResetAction());
		
		// The buttons appear in the order they are added below: compile, run/resume/pause, stop,
		// step into, step over, step out, stack combo and reset.
		IToolBarManager tbm = new ToolBarManager(cbm.getStyle());
		tbm.add(compile);
		tbm.add(rrp);                          
		tbm.add(stop);
		tbm.add(stepinto);
		tbm.add(stepover);
		tbm.add(stepout);
		tbm.add(scc);
		tbm.add(reset);
		
		tbci = new ToolBarContributionItem2(tbm);
		
		tbci.setId(COM_RSI_IDLDT_UI_TOOLBAR_DEBUG_TOOLS);

		// Replace any existing debug toolbar
		IContributionItem oldDebugTools = cbm.find(COM_RSI_IDLDT_UI_TOOLBAR_DEBUG_TOOLS);
		if (oldDebugTools != null)
			cbm.remove(oldDebugTools);
		// after the search tool bar, or last where the workbench has none
		if (cbm.find("org.eclipse.search.searchActionSet") != null)
			cbm.insertAfter("org.eclipse.search.searchActionSet", tbci);
		else
			cbm.add(tbci);
		cbm.update(true);
		
		tbci.setVisible(true);
	} // debug panel
	
	/**
	 * Removes the launch, search, run project, annotation, last edit and new wizard buttons from
	 * the coolbar.
	 */
	private void coolBarRemoveUnwantedButtons(ICoolBarManager coolBarManager)
	{
		// The launch toolbar gets its buttons added later, so remove them whenever it changes.
		IContributionItem launchActionSet = coolBarManager.find("org.eclipse.debug.ui.launchActionSet");
		if (launchActionSet instanceof ToolBarContributionItem)
		{
			ToolBarContributionItem tbci = (ToolBarContributionItem)launchActionSet;
			IToolBarManager2 tbm2 = (IToolBarManager2)tbci.getToolBarManager();
			// The launch toolbar receives its buttons after this point, so they are stripped again
			// on every property change.
			tbm2.addPropertyChangeListener(new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					IToolBarManager2 toolBar = (IToolBarManager2)event.getSource();
					
					toolBar.remove("org.eclipse.debug.internal.ui.actions.DebugDropDownAction");
					toolBar.remove("org.eclipse.debug.internal.ui.actions.RunDropDownAction");
					toolBar.remove("org.eclipse.ui.externaltools.ExternalToolMenuDelegateToolbar");
				}});
		}
		
		/* Remove the search toolbar */
		IContributionItem ci = coolBarManager.find("org.eclipse.search.searchActionSet");
		// The search toolbar is disposed here, but its id is still used as the insertion anchor
		// for the debug panel.
		ci.dispose();
		
		IContributionItem cbItem = coolBarManager.find("org.eclipse.ui.workbench.file");
		
		IToolBarContributionItem toolBarItem = (IToolBarContributionItem)cbItem;
		IToolBarManager2 toolBarManager = (IToolBarManager2)toolBarItem.getToolBarManager();
		
		toolBarManager.remove("com.cyroro.idldt.ui.actions.run.runProject");
		
		// Remove the annotation and last edit buttons of the navigate toolbar
		IContributionItem tbNav = coolBarManager.find("org.eclipse.ui.workbench.navigate");
		toolBarItem = (IToolBarContributionItem)tbNav;
		toolBarManager = (IToolBarManager2)toolBarItem.getToolBarManager();
		toolBarManager.remove("org.eclipse.ui.edit.text.gotoNextAnnotation");
		toolBarManager.remove("org.eclipse.ui.edit.text.gotoPreviousAnnotation");
		toolBarManager.remove("org.eclipse.ui.edit.text.gotoLastEditPosition");
		
		// Remove the new wizard drop down of the file toolbar
		IContributionItem tbFile = coolBarManager.find("org.eclipse.ui.workbench.file");
		if (tbFile instanceof ToolBarContributionItem) {
			IToolBarManager tbFileMgr = ((ToolBarContributionItem)tbFile).getToolBarManager();
			if (tbFileMgr != null)
				tbFileMgr.remove("newWizardDropDown");
		}
	} // remove unwanted button mop ups
	
	private void coolBarRemoveBuildAllAndKeepOff(ICoolBarManager coolBarManager)
	{
		IContributionItem cbItem = coolBarManager.find("org.eclipse.ui.workbench.file");
		IToolBarContributionItem toolBarItem = (IToolBarContributionItem)cbItem;
		IToolBarManager2 toolBarManager = (IToolBarManager2)toolBarItem.getToolBarManager();

    	final String buildId = IDEActionFactory.BUILD.getId();
    	if (toolBarManager.find(buildId) != null) {
    		toolBarManager.remove(buildId);
    		toolBarManager.update(true);
    	}
    	
    	// The build button may be contributed again later, so every later change to the toolbar is
    	// checked for it.
    	toolBarManager.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				IToolBarManager2 tbm2 = (IToolBarManager2)event.getSource();
		    	// update runs only when the build item was actually there and removed.
		    	if (tbm2.find(buildId) != null) {
		    		tbm2.remove(buildId);
		    		tbm2.update(true);
		    	}
			}});
	}
	
	private void coolBarCustomizeContextMenu(ICoolBarManager coolBarManager)
	{
		IMenuManager contextMenuMgr = coolBarManager.getContextMenuManager();

		// This is the static toggle read by isLargeButtonBar. It is built with true, while the
		// Window menu's m_tcva is built with false.
		contextMenuMgr.add(m_toggleCoolbarVisibilityAction = new ToggleCoolbarVisibilityAction(true));
		contextMenuMgr.add(new Separator());
	
		contextMenuMgr.add((m_smallIconsAction = new SmallIconsAction()));
		contextMenuMgr.add((m_showTextAction = new ShowTextAction()));

		// "Show perspective bar" is only on the context menu when some activity is enabled
		if (Enablement.get().getEnabledActivities().size() > 0)
			UIPlugin.addShowPerspectiveBarMenuItem();
		
		IContributionItem[] items = contextMenuMgr.getItems();
		for (IContributionItem item : items) {
			if (item.getId() != null) {
				// getItems() returned a copy, so removing entries inside this loop does not skip
				// any.
				if (item.getId().equalsIgnoreCase("org.eclipse.ui.ToggleCoolbarAction")) {
					contextMenuMgr.remove(item);
				}	
				else if (item.getId().equalsIgnoreCase("editActionSets")) {
					contextMenuMgr.remove(item);
				}	
			}
		}

	}

	public static boolean isLargeButtonBar()
	{
		// Large buttons mean the context menu's coolbar toggle is unchecked, small icons are off
		// and text is shown. This needs coolBarCustomizeContextMenu to have set all three statics.
		if (! m_toggleCoolbarVisibilityAction.isChecked() &&
			! m_smallIconsAction.isChecked() &&
			m_showTextAction.isChecked()
			)
			return true;

		return false;
	}
	
	protected void helpMenuCustomizations(IMenuManager helpMenu)
	{
		helpMenu.remove("dynamicHelp");
		IContributionItem[] allHelpMenuItems = helpMenu.getItems();
		for (IContributionItem item : allHelpMenuItems) {
			String winMenuItemId = item.getId();
			if (winMenuItemId == null)
				continue;
			if (winMenuItemId.equalsIgnoreCase("helpContents")) {
				 // Replace Help Contents with the IDL help
				 HelpContentsAction helpContentsAction = new HelpContentsAction() {
					 public void run() {
						 IDLHelpUtilities.helpTopic("HELP_CONTENTS");
					 }
				 };
				 // It reuses the id of the item it replaces, so later lookups by "helpContents"
				 // find it.
				 helpContentsAction.setId("helpContents");
				 helpMenu.remove(item);
				 helpMenu.insertBefore("helpSearch", helpContentsAction);
			}
			else if (winMenuItemId.equalsIgnoreCase("org.eclipse.update.ui.updateMenu")) {
				helpMenu.remove(item);
			}
		}
		// helpSearch is removed only after the loop, because the new Help Contents item is
		// inserted before it.
		helpMenu.remove("helpSearch");
		IContributionItem tipsAndTricksItem = helpMenu.findUsingPath("tipsAndTricks");
		if (tipsAndTricksItem != null)
			helpMenu.remove(tipsAndTricksItem);
		IContributionItem cheatItem = helpMenu.findUsingPath("org.eclipse.ui.cheatsheets.actions.CheatSheetHelpMenuAction");
		if (cheatItem != null)
			helpMenu.remove(cheatItem);
	
		IContributionItem checkForUpdates = helpMenu.findUsingPath("org.eclipse.equinox.p2.ui.sdk.update");
		if (checkForUpdates != null)
			helpMenu.remove(checkForUpdates);
		IContributionItem installNewSoftware = helpMenu.findUsingPath("org.eclipse.equinox.p2.ui.sdk.install");
		if (installNewSoftware != null)
			helpMenu.remove(installNewSoftware);
	}
	
	protected void editMenuCustomizations(IMenuManager editMenu)
	{
		// Delete the bookmark and add task items
		editMenu.remove("bookmark");
		editMenu.remove("addTask");
		
		// Move the search dialog item from the Search menu and the back and forward
		// history items from the Navigate menu into the Edit menu.
		IWorkbenchWindow ww = getActiveWorkbenchWindow();
		if (ww instanceof ApplicationWindow) {
			MenuManager mm = ((ApplicationWindow) ww).getMenuBarManager();
			IContributionItem[] items = mm.getItems();
			MenuManager navMenu = null;
			
			for (IContributionItem item : items) {
				if (item.getId().equalsIgnoreCase("org.eclipse.search.menu")) {
					// This is the "Search" menu in the menu bar, an ActionSetContributionItem
					// wrapping the menu.
					ActionSetContributionItem asci = (ActionSetContributionItem)item;
					IContributionItem inner_item =  asci.getInnerItem();
					MenuManager innerMenu = (MenuManager)inner_item;
					// The search item is taken out of the Search menu before the whole Search menu
					// is removed from the menu bar.
					IContributionItem search = innerMenu.remove("org.eclipse.search.OpenSearchDialog");
					mm.remove(item);
					
					// Use our own search icon
					ActionSetContributionItem searchAsci = (ActionSetContributionItem)search;
					ActionContributionItem aci = (ActionContributionItem)searchAsci.getInnerItem();
					Image image = ToolBarImageMgr.getImageForActionId("com.cyroro.idldt.ui.actions.search", true);
					Image disabledImage = ToolBarImageMgr.getDisabledImage(image);
					aci.getAction().setImageDescriptor(ImageDescriptor.createFromImage(image));
					aci.getAction().setHoverImageDescriptor(ImageDescriptor.createFromImage(image));
					aci.getAction().setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
					editMenu.appendToGroup("find.ext", search);
				}
				
				else if (item.getId().equalsIgnoreCase("navigate")) {
					navMenu = (MenuManager)item;
					
					// The back history action
					IContributionItem back = navMenu.remove("backardHistory");
					ActionContributionItem back_aci = (ActionContributionItem)back;
					// A new contribution item wraps the same action, since the original item has
					// just been removed from the Navigate menu.
					ActionContributionItem back_copy = new ActionContributionItem(back_aci.getAction());
					editMenu.appendToGroup("additions", back_copy);
					
					// The forward history action
					IContributionItem forward = navMenu.remove("forwardHistory");
					ActionContributionItem forward_aci = (ActionContributionItem)forward;
					ActionContributionItem forward_copy = new ActionContributionItem(forward_aci.getAction());
					editMenu.appendToGroup("additions", forward_copy);
					
				}
			}
		}
			
		
		// The Navigate menu is removed in a second pass, after its history items were moved to the
		// Edit menu.
		if (ww instanceof ApplicationWindow) {
			MenuManager mm = ((ApplicationWindow) ww).getMenuBarManager();
			// Then remove the Navigate menu
			IContributionItem[] items = mm.getItems();
			for (IContributionItem item : items) {
				if (item.getId().equalsIgnoreCase("navigate")) {
					MenuManager navMenu = (MenuManager)item;
					mm.remove(navMenu);
					mm.update(true);
					return;
				}
			}

		}

	}
	
	protected void windowMenuCustomizations(IMenuManager winMenu)
	{
		// Delete these items
		// newEditor - New Editor
		// openNewWindow - Open New Window
		// savePerspective - Save Perspective As...
		// closePerspective - Close Perspective
		// closeAllPerspectives - Close All Perspectives
		// shortcuts - Perspective Shortcuts
		// editActionSets - Edit Action Sets
		winMenu.remove("newEditor");
		winMenu.remove("openNewWindow");
		winMenu.remove("savePerspective");
		winMenu.remove("closePerspective");
		winMenu.remove("closeAllPerspectives");
		winMenu.remove("shortcuts");
		winMenu.remove("editActionSets");

		// Replace Reset Perspective with our Reset Views action
		IContributionItem[] allWinMenuItems = winMenu.getItems();
		for (IContributionItem resetItem : allWinMenuItems) {
			String winMenuItemId = resetItem.getId();
			if (winMenuItemId == null)
				continue;
			if (winMenuItemId.equalsIgnoreCase("resetPerspective")) {
			
				Action resetViewsAction = new Action() {

					public void run()
					{
						IWorkbenchPage page = getActivePage();
				    	page.resetPerspective();
				    	
				    	// Restore our own coolbar layout
				    	restoreCoolBarOriginalOrder();
				    }
				};
				
				resetViewsAction.setId("resetViews");
				resetViewsAction.setText(Messages.UIPlugin_ResetViews);
				// The new action is inserted before the old one is removed, because the old item
				// is the insertion anchor.
				winMenu.insertAfter("resetPerspective", resetViewsAction);
				winMenu.remove(resetItem);
				break;
			}
		}
			
		// Replace the coolbar toggle with our own
		winMenu.insertBefore("org.eclipse.ui.ToggleCoolbarAction", m_tcva);

		// The Eclipse toggle is removed after m_tcva was inserted before it, so m_tcva takes over
		// its place in the menu.
		winMenu.remove("org.eclipse.ui.ToggleCoolbarAction");
		
		// insert Display view menu items
		IViewRegistry reg = WorkbenchPlugin.getDefault().getViewRegistry();
		String[] viewIDs = {
				"org.eclipse.debug.ui.BreakpointView", 
				"com.cyroro.idldt.HierarchyView", 
				"com.cyroro.idldt.ui.views.CommandHistoryView", 
				"com.cyroro.idldt.console.IDLConsoleView",
				"org.eclipse.ui.views.ContentOutline",
				"com.cyroro.idldt.ui.views.ProfilerView",
				"org.eclipse.ui.navigator.ProjectExplorer",
				"org.eclipse.debug.ui.VariableView"
				};
		for (int i = 0; i < viewIDs.length; i++) {
			String viewId = viewIDs[i];
			IViewDescriptor desc = reg.find(viewId);
			String label = desc.getLabel();
			// ViewCCIP carries the view's local and plug-in ids, so the menu item can be matched
			// as a plug-in contribution.
			CommandContributionItemParameter parms = new ViewCCIP(desc, getActiveWorkbenchWindow(), viewId, "org.eclipse.ui.views.showView", CommandContributionItem.STYLE_PUSH);
			parms.label = label;
			parms.icon = desc.getImageDescriptor();
			parms.parameters = new HashMap<String, String>();
			parms.parameters.put("org.eclipse.ui.views.showView.viewId", viewId);
			CommandContributionItem viewItem = new CommandContributionItem(parms);
			
			// The view items are inserted before openPerspective is removed below, since it is
			// their anchor.
			winMenu.insertBefore("openPerspective", viewItem);
		}
		
		// The removed item is kept for addOpenPerspectiveMenuItem when an activity is enabled
		// later.
		if (Enablement.get().getEnabledActivities().size() == 0)
			m_openPerspectivemenuItem = winMenu.remove("openPerspective"); 
	}

	/**
	 * Renames the Terminate, step and Suspend actions, sets the breakpoint icon and removes Toggle
	 * Step Filters.
	 */
	protected void runMenuCustomizations(IMenuManager runMenu)
	{
		IContributionItem[] allRunMenuItems = runMenu.getItems();
		for (IContributionItem item : allRunMenuItems) {
			String runMenuItemId = item.getId();
			if (runMenuItemId == null)
				continue;
			// Each run menu item is an ActionSetContributionItem wrapping
			// the ActionContributionItem whose action we modify.
			
			if (runMenuItemId.equals("org.eclipse.debug.ui.actions.Terminate")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
				aci.getAction().setText(Messages.ToolBar_Stop);
			}
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.StepInto")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
				aci.getAction().setText(Messages.ToolBar_StepIn);
			}
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.StepOver")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
				aci.getAction().setText(Messages.ToolBar_StepOver);
			}
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.StepReturn")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
				aci.getAction().setText(Messages.ToolBar_StepOut);
			}
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.Suspend")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
				aci.getAction().setText(Messages.ToolBar_Pause);
			}
			
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.ToggleBreakpoint")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
		        URL url = FileLocator.find(getDefault().getBundle(), new Path("icons/breakpoint.png"), null); //$NON-NLS-1$
		        Image image = ImageDescriptor.createFromURL(url).createImage();
		        aci.getAction().setImageDescriptor(ImageDescriptor.createFromImage(image));
			}
			else if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.ToggleStepFilters")) {
				ActionSetContributionItem asci = (ActionSetContributionItem)item;
				// Removing while looping is fine here, because allRunMenuItems is a copy of the
				// menu's items.
				runMenu.remove(asci);
			}
			
		}
	}

	public void stop(BundleContext context) throws Exception
    {
		// The listener is removed and the preferences are saved after super.stop, while plugin
		// still refers to this instance.
		super.stop(context);
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.removeResourceChangeListener(_workspaceResourceChangeListener);

		// Close the file-open listen port, which also ends its accept loop.
		if (m_fileOpenServerSocket != null) {
			try {
				m_fileOpenServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_fileOpenServerSocket = null;
		}

		// Save the preferences
		plugin.savePluginPreferences();

		// After this, getDefault() returns null.
		plugin = null;
    }

	protected void initializeDefaultPluginPreferences()
	{
		// The defaults are used when the preference store holds no value: text shown, small icons
		// off, coolbar visible.
		Preferences prefs = plugin.getPluginPreferences();
		prefs.setDefault(SHOW_TEXT_ON_TOOLBAR, true);
		prefs.setDefault(SMALL_ICONS_ON_TOOLBAR, false);
		prefs.setDefault(PROP_COOLBAR_VISIBLE, true);
	}
	
    /**
     * Returns the shared instance.
     * 
     * @return		The shared instance.
     */
    public static UIPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path.
     * 
     * @param path		the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return AbstractUIPlugin.imageDescriptorFromPlugin ("com.cyroro.idldt.ui", path); //$NON-NLS-1$
    }

    /**
	 * Returns the first workbench window. Note that this can be null.
	 * 
	 * @return		The workbench window (possibly null).
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		IWorkbenchWindow window = null;
		
		try {
			// This returns the first window, not necessarily the active one. Any exception is
			// printed and null is returned.
			IWorkbenchWindow[] windows = plugin.getWorkbench().getWorkbenchWindows();
			if (windows != null && windows.length > 0)
				window = windows[0];
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return window;
	}
	/**
     * Gets the active workbench page.
     * 
     * @return	The active workbench page.
     */
    public static IWorkbenchPage getActivePage()
    {
    	IWorkbenchPage page = null;
    	
    	try {
    		IWorkbenchWindow window = getActiveWorkbenchWindow();
    		if (window != null)
    			page = window.getActivePage();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		return page;
    }


    /**
     * Returns the workbench shell.
     * @return	The workbench shell.
     */
    public static Shell getShell()
    {
		Shell shell = null;
		
		try {
			// Without a window the exception is caught and null is returned.
			shell =  getActiveWorkbenchWindow().getShell();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return shell;
    }

    /**
     * Get status line from active view or containing editor.
     * @return				The status line manager.
     */
    public static IStatusLineManager getStatusLineManager()
    {
		// Returns null when there is no page, or when the active part is neither a view nor an
		// editor.
		IStatusLineManager statusLineManager = null;
		IWorkbenchPage activePage = getActivePage();
		if (activePage != null) {
			IWorkbenchPart activePart = activePage.getActivePart();
			if (activePart instanceof IViewPart) {
				IViewPart activeViewPart = (IViewPart) activePart;
				statusLineManager = activeViewPart.getViewSite().getActionBars()
						.getStatusLineManager();
			} else if (activePart instanceof IEditorPart) {
				IEditorPart activeEditorPart = (IEditorPart) activePart;
				statusLineManager = activeEditorPart.getEditorSite()
						.getActionBars().getStatusLineManager();
			}
		}
		
		return statusLineManager;
    }
    
    public static IDLContextManager getContextManager()
    {
    	return m_contextManager;
    }
    
    /**
	 * Adds the editors open at startup to the DOM, asynchronously.
	 */
	void addInitialEditorsToDOM()
	{
		// The window is fetched on the UI thread. The waiting runs in a thread of its own so the
		// UI thread is not blocked.
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
	    {
	        public void run()
	        {
	        	// The adder thread waits for the page and the proxy to be created.
	        	IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
	        	new EditorDOMAdder(workbenchWindow).start();
	        	
	        }});
	}
	
	private class EditorDOMAdder extends Thread
	{
		private IWorkbenchWindow m_workbenchWindow;
		
		public EditorDOMAdder(IWorkbenchWindow window)
		{
			m_workbenchWindow = window;
		}
		
		public void run()
		{
			// This thread polls every 100 ms, with no limit, until both the active page and the
			// IPS proxy exist.
			if (m_workbenchWindow == null)
				return;
			
			// Wait on these to be available...
			IWorkbenchPage page = m_workbenchWindow.getActivePage();
			IIPSProxy idl = IPS.proxy();
			
			while (page == null || idl == null) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				page = m_workbenchWindow.getActivePage();
				idl = IPS.proxy();
			}
			
			// DOM
			addEditorsToDOM(page, idl);
		}
		
		/**
		 * Adds each open editor's file to the DOM once, skipping files that do not exist and
		 * editors already added.
		 */
		private void addEditorsToDOM(IWorkbenchPage page, IIPSProxy idl)
		{
			IIDLProjectManager projectManager = idl.getProjectManager();
			if (projectManager == null)
				return;

			IIDLDOMManager domManager = projectManager.getDOMManager();
			
			IEditorReference[] editorRefs = page.getEditorReferences();
			for (int i = 0; i < editorRefs.length; i++) {
				try {
					// Skip editors whose file does not exist.
					IEditorInput ei = editorRefs[i].getEditorInput();
					if (!IDLEditorUtilities.doesFileExist(ei))
						continue;
					
					// Passing false keeps editors that are not yet restored from being created
					// here.
					IEditorPart e = editorRefs[i].getEditor(false); // do not instantiate the editor
					ProEditor editor = (e instanceof ProEditor) ? (ProEditor)e : null;

					// If added already we'll skip it.
					if (editor != null && editor.wasAddedToDOM())
						continue;
					
					Object f = IDLEditorUtilities.getEditorsFile(ei);
					domManager.addEditor(f);
					
					// Remember inputs whose editor is not created yet, see editorAddedOnStartup
					if (editor == null) {
						// Inputs whose editor does not exist yet are recorded, so
						// editorAddedOnStartup can report them once.
						if (m_AddedToDOM == null)
							m_AddedToDOM = new Vector<IEditorInput>();
						m_AddedToDOM.add(ei);
					}
						
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		}
	}
			
	/**
	 * Sets the initial filter path of the pro editor to the location
	 * of the first project in the workspace.
	 */
	void setInitialFilterPath()
	{
		IWorkspace wk = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = wk.getRoot();
		IProject[] projects = root.getProjects();
		if (projects == null || projects.length == 0)
			return;
		
		IProject proj = projects[0];
		// The filter path is the location of the first project in getProjects() order.
		ProEditor.setFilterPath( proj.getLocation().toOSString() );
	}
	
	/**
	 * Unregisters the launch configuration, refactoring and builder property
	 * pages from the project properties.
	 */
	protected void removeUnwantedProjectPropertyPages()
	{
		// Pick the first project of the workspace
		IWorkspace wk = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = wk.getRoot();
		IProject[] projects = root.getProjects();
		if (projects == null || projects.length == 0)
			return;
		
		IProject proj = projects[0]; 
		
		// Contributors are found using the first project of the workspace only.
		PropertyPageContributorManager m = PropertyPageContributorManager.getManager();
		@SuppressWarnings("rawtypes")
		Collection c = m.getApplicableContributors(proj);
		for (@SuppressWarnings("rawtypes") Iterator iterator = c.iterator(); iterator.hasNext();) {
			RegistryPageContributor name = (RegistryPageContributor) iterator.next();
			String pageId = name.getPageId();
			if (pageId.equals("org.eclipse.debug.ui.properties.defaultLaunchConfigurations") ||
				pageId.equals("org.eclipse.ltk.ui.refactoring.property.page") ||
				pageId.equals("org.eclipse.ui.externaltools.propertypages.BuilderPropertyPage")) {
				// Unregistering is global, under Object's class name. Later calls then find no
				// such contributors.
				m.unregisterContributor(name, Object.class.getName());
			}
		}
	}

	
    protected void hookToFileMenuAboutToShow(MenuManager mm)
	{
		IMenuManager fileMenu = mm.findMenuUsingPath("file");
		fileMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// The items are stripped again on every showing, in case they were contributed
				// back.
				IDLProductizer.seekAndDestroy(manager, new String[] {
						"org.eclipse.ui.openLocalFile",
						"move"
				});
			}
		});
		IContributionItem[] items = fileMenu.getItems();
		for (IContributionItem item : items) {
			// Remove the 'New' submenu
			if (item instanceof MenuManager 
				  &&	item.getId().equalsIgnoreCase("New")
			) {
				fileMenu.remove(item);
			}
			else if (item instanceof ActionSetContributionItem
					&& item.getId().equalsIgnoreCase("converstLineDelimitersTo")
			) {
				fileMenu.remove(item);
			}
		}
		fileMenu.remove("save");
		fileMenu.remove("revert");
		
		// Remove the 'Restart Workbench' item.
		fileMenu.remove("org.eclipse.ui.file.restartWorkbench");
	}

	/**
	 * Hooks the Edit menu about to show to set the images
	 * of the back and forward history items.
	 * 
	 * @param mm
	 */
    protected void hookToEditMenuAboutToShow(MenuManager mm)
    {
    	IMenuManager editMenu = mm.findMenuUsingPath("edit");
		// The Edit menu images are set again on every showing of the menu.
		editMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IContributionItem[] items = manager.getItems();
				for(int i = 0; i< items.length; i++ ) {
					if (items[i] instanceof ActionContributionItem) {
						ActionContributionItem aci = (ActionContributionItem)items[i];
						if("backardHistory".equals(aci.getId())) {
							Image image = ToolBarImageMgr.getImageForActionId("backardHistory", true);
							Image disabledImage = ToolBarImageMgr.getDisabledImage(image);
							((NavigationHistoryAction)aci.getAction()).setImageDescriptor(ImageDescriptor.createFromImage(image));
							((NavigationHistoryAction)aci.getAction()).setHoverImageDescriptor(ImageDescriptor.createFromImage(image));
							((NavigationHistoryAction)aci.getAction()).setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
							aci.update();
						}
						else if("forwardHistory".equals(aci.getId())) {
							Image image = ToolBarImageMgr.getImageForActionId("forwardHistory", true);
							Image disabledImage = ToolBarImageMgr.getDisabledImage(image);
							((NavigationHistoryAction)aci.getAction()).setImageDescriptor(ImageDescriptor.createFromImage(image));
							((NavigationHistoryAction)aci.getAction()).setHoverImageDescriptor(ImageDescriptor.createFromImage(image));
							((NavigationHistoryAction)aci.getAction()).setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
							aci.update();
						}
					}
				}
			}
		});
    }
    
    protected void hookToHelpMenuAboutToShow(MenuManager mm)
    {
		IMenuManager helpMenu = mm.findMenuUsingPath("help");
		helpMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IDLProductizer.seekAndDestroy(helpMenu, new String[] {
					"org.eclipse.team.svn.ui.menu.help",
				});
			}
		});
    } // hookup to help

	
    // Adds the Ctrl+B accelerator to the Build Project item of the given menu.
	protected void addKeyboardAcceleratorForProjectBuild(Menu menu)
	{
		MenuItem[] items = menu.getItems();
		
		// Search backward for the Build Project item.
		for (int i = items.length - 1; i >= 0; i--) {
			String itemId = items[i].getText();
			// Matches the label with its mnemonic. After the first match the label also carries
			// "\tCtrl+B", so later showings no longer match and the text is not appended again.
			if (itemId.equalsIgnoreCase("&Build Project")) {
				int keyCode = LegacyActionTools.convertAccelerator("Ctrl+B");
				items[i].setAccelerator(keyCode);
				String accelText = LegacyActionTools.convertAccelerator(keyCode);

				// For example, the label becomes "&Build Project\tCtrl+B".
				items[i].setText(itemId + "\t" + accelText);

				break;
			}
		}
	}
	
	/**
	 * Makes the given action sets initially invisible.
	 */
	protected void removeActionSets(String actionSetIds[])
	{
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		
		for (int i=0; i < actionSets.length; i++) {
			for (int j=0; j < actionSetIds.length; j++) {
				if (actionSets[i].getId().equals(actionSetIds[j])) {
					// Only the ids in actionSetIds are affected. Each action set is set invisible
					// at most once, due to the break.
					actionSets[i].setInitiallyVisible(false);
					break;
				}
			}
		}
	}

	/**
	 * Hooks the context menu of the Debug view to add the skip action and
	 * remove unwanted items.
	 */
	protected void hookToLaunchViewContextMenuAboutToShow()
	{
		IWorkbenchPage page = getActivePage();
		if (page == null)
			return;
		
		IViewPart view = page.findView("org.eclipse.debug.ui.DebugView");
		LaunchView lview = (LaunchView)view;
		if (lview == null)
			return;
		
		@SuppressWarnings("rawtypes")
		List mm_list = lview.getContextMenuManagers();
		// Only the first context menu manager of the Debug view is hooked.
		IMenuManager lvContextMenu = (IMenuManager)mm_list.get(0);
			// The listener is added only once for each context menu manager, although this runs on
			// every activation of the Debug view.
			if (m_hookedToLaunchViewContextMenu == lvContextMenu)
				return;
			
			m_hookedToLaunchViewContextMenu = lvContextMenu;
			lvContextMenu.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
					WorkbenchWindow applicationWindow = (WorkbenchWindow) workbenchWindow;
					MenuManager menuManager = applicationWindow.getMenuManager();
					IContributionItem ci = menuManager.findUsingPath("org.eclipse.ui.run");
					if (ci != null) {
						// Find the skip action in the run menu
						ActionSetContributionItem asci = (ActionSetContributionItem)ci;
	
						ActionSetMenuManager asmm = (ActionSetMenuManager)asci.getInnerItem();
						IContributionItem[] menuItems = asmm.getItems();
						for (int i = 0; i < menuItems.length; i++) {
							if (menuItems[i].getId().equals("com.cyroro.idldt.ui.actions.run.skip")) {
								ActionSetContributionItem skipAsci = (ActionSetContributionItem)menuItems[i];
								PluginActionContributionItem paci = (PluginActionContributionItem)skipAsci.getInnerItem();
								IAction action = paci.getAction();
								manager.appendToGroup("stepReturnGroup", action);
								break;
							}
						}
	
						IDLProductizer.seekAndDestroy(manager, new String[] {
								"org.eclipse.debug.ui.debugview.toolbar.dropToFrame" ,
								"org.eclipse.debug.ui.actions.ToggleStepFilters" , //$NON-NLS-1$
								"org.eclipse.debug.ui.debugview.toolbar.disconnect" ,
								"org.eclipse.debug.ui.debugview.popupMenu.removeAllTerminated" ,
								"org.eclipse.debug.ui.debugview.popupMenu.relaunch" ,
								"org.eclipse.debug.ui.debugview.popupMenu.terminateAndRemove" ,
								"org.eclipse.debug.ui.debugview.popupMenu.terminateAll" ,
								"org.eclipse.debug.ui.debugview.popupMenu.terminateAndRelaunch" ,
						});
						// These items are found by their action class
						IContributionItem ici = IDLProductizer.find(manager, LookupSourceAction.class);
						manager.remove(ici);
						ici = IDLProductizer.find(manager, EditLaunchConfigurationAction.class);
						manager.remove(ici);
						ici = IDLProductizer.find(manager, EditSourceLookupPathAction.class);
						manager.remove(ici);
					}
				}});
	}
	
	/**
	 * Adds a part listener that tracks the active part and hooks the menus
	 * of the Debug view and the project explorer when they are activated.
	 */
	protected void hookPartListenersToPartService()
	{
		// Runs later on the UI thread, and only once a workbench with an active window exists.
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
	        public void run()
	        {
	        	if (PlatformUI.getWorkbench() == null)
	        		return;
	        	if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null)
	        		return;
	        	
        		IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService();
        		if (partService != null)
        			partService.addPartListener(new IPartListener() {
        				public void partActivated(IWorkbenchPart part)
						{
        					// Every activation updates the part returned by
        					// getActiveWorkbenchWorkbenchPart.
        					UIPlugin.m_activePart = part;
							if (part instanceof LaunchView)
								hookToLaunchViewContextMenuAboutToShow();
							else if (part instanceof CommonNavigator)
								hookToProjectPropertiesAboutToShow();
						}

						public void partBroughtToTop(IWorkbenchPart part) {}
						public void partClosed(IWorkbenchPart part) {}
						public void partDeactivated(IWorkbenchPart part) {}
						public void partOpened(IWorkbenchPart part) {}});
	        }});
	}
	
	protected void hookToProjectPropertiesAboutToShow()
	{
		IWorkbenchPage page = getActivePage();
		if (page == null)
			return;
		
		IViewPart view = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
		CommonNavigator cn = (CommonNavigator)view;
		if (cn != null) {
			final Menu menu = cn.getCommonViewer().getTree().getMenu();
			// The listener is added only once for each menu.
			if (menu == m_hookedToProjectExplorerMenu)
				return;
			m_hookedToProjectExplorerMenu = menu;
			menu.addMenuListener(new MenuListener() {
				public void menuHidden(MenuEvent e) {}

				public void menuShown(MenuEvent e) {
					// Runs on every showing of the Project Explorer's tree menu.
					removeUnwantedProjectPropertyPages();
					addKeyboardAcceleratorForProjectBuild(menu);
				}});
		}
	}

	
	// Serves the connections of the file open listen port.
	private class FileOpenConnectionHandler implements Runnable
	{
		ServerSocket m_ss;
		
		public FileOpenConnectionHandler(ServerSocket ss)
		{
			m_ss = ss;
		}
		
		public void run() {
			// The loop ends when this thread is interrupted or the server socket is closed. An
			// exception from accept or from reading is printed and the loop goes on to the next
			// connection.
			while (!Thread.interrupted() && !m_ss.isClosed())
			{
				Socket clientSocket = null;
				try 
				{
					// Accept incoming connections.
					clientSocket = m_ss.accept();
		
					// Make sure this is a trusted source (i.e. sent from 127.0.0.1).
					InetAddress inetAddress = clientSocket.getInetAddress();
					byte [] address = inetAddress.getAddress();
					if ((address.length != 4)  ||
				        (address[0] != 127)    ||
				        (address[1] != 0)      ||
				        (address[2] != 0)      ||
				        (address[3] != 1))
				    {
				        clientSocket.close();
				        continue;
					}; // Not a trusted source.
					
					// Read the input lines and open each file in an editor.
				    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
	
				    String inputLine = "";
				    // Each line read is one file to open. Reading goes on until the client closes
				    // its end of the connection.
				    while ((inputLine = in.readLine()) != null)
				    {
				        // Double quotes are stripped anywhere in the line, so a quoted path with
				        // spaces arrives as the bare path.
				        final String filename = inputLine.replaceAll("\"", "");
	
						// This runs on the socket thread, so opening the editor is handed to the
						// UI thread.
						PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
					    {
					        public void run()
					        {
					        	IDLEditorUtilities.openNativeFileInEditor(filename);
					        }});
				    }
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (clientSocket != null)
						try { clientSocket.close(); } catch (IOException e) {}
				}
			} // End while
		} // End run
	}
	
	/*
	 * Get the Uid for this user.
	 */
    protected int getUID( )
    {
    	// userId stays 0 when the user name is missing or empty, or when the id lookup fails.
    	int userId = 0;
    	
    	if ( PlatformSupport.isWindows() )
		{
    		// Hash of the user name
    		String strUser = System.getProperty( "user.name" );
    	
    		if( strUser != null && strUser.length() > 0 )
    		{
    			// getBytes() uses the platform default charset, and bytes are signed. A non-ASCII
    			// name can therefore add negative terms, and the hash depends on that charset.
    			byte [] bytes = strUser.getBytes(); 
    			// The hash is h = 33*h + byte over the name's bytes, wrapping silently on int
    			// overflow. For "ab" it is 33*97 + 98 = 3299, so userId becomes 299 and the port
    			// 51299.
    			for( int i = 0; i < bytes.length; i++ )
    				userId = 33 * userId + bytes[ i ];
    		}
		}
		else
		{
			Process process = null;
			// Get user id for running user
			try 
			{
				// The output of "id -u" is parsed as an int. If the command fails or prints
				// something else, the exception is printed and userId stays 0, giving port 51000.
				String [] cmd = {"id", "-u"};
				process = Runtime.getRuntime().exec( cmd ); 
				InputStream in = process.getInputStream();
			    
			    StringBuffer sb = new StringBuffer(512);
			    int ch;
			    while ((ch = in.read()) != -1)
			    {
			        sb.append((char) ch);
			    }
			    
			    String sUID = sb.toString().trim();
				userId = Integer.parseInt( sUID );
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (process != null)
				{
					try
					{
						process.getInputStream().close();
						process.getOutputStream().close();
						process.getErrorStream().close();
						process.waitFor();
					}
					catch (IOException e) {}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
			}
		}
		
		// The remainder keeps the sign of userId. A non-negative id gives 0..999 and a port of
		// 51000..51999, for example uid 1234 gives 234 and port 51234. A negative Windows hash
		// gives -999..0 and a port of 50001..51000.
		userId %= 1000;
		
    	return userId;
    } 
	/**
	 * On Windows and Mac, opens a listen port for the current user and
	 * serves it in a thread of its own.  Each line received names a file
	 * to open in an editor.
	 */
	protected void startFileOpenListenThread()
	{
		// The file-open listener exists only on Windows and Mac.
		if (!PlatformSupport.isWindows() && !PlatformSupport.isMac())
			return;
		
		// Any failure here is swallowed, including a port already in use. The plug-in then runs
		// without a file-open listener.
		try {
			// Get user id for running user
			int userId = getUID( );
			// Users whose ids are equal modulo 1000 get the same port. The second ServerSocket
			// then cannot bind, and the exception is dropped by the empty catch below.
			int listen_port = BEGIN_LISTEN_PORT + userId;
			
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			// A backlog of 50, bound to the loopback address only, so the port is not reachable
			// from other hosts.
			final ServerSocket ss = new ServerSocket( listen_port, 50, loopback );
			m_fileOpenServerSocket = ss;
			FileOpenConnectionHandler ch = new FileOpenConnectionHandler(ss);
			Thread listenThread = new Thread(ch); 
			listenThread.start();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Tells whether the editor input was added to the DOM at startup, and
	 * forgets it if so.
	 * 
	 * @param ei
	 * @return True if the editor input was added to the DOM at startup. 
	 */
	public static boolean editorAddedOnStartup(IEditorInput ei)
	{
		// The entry is removed on the first query, so each input reports true at most once.
		if (m_AddedToDOM != null && m_AddedToDOM.contains(ei)) {
			m_AddedToDOM.remove(ei);
			return true;
		}
		return false;
	}

	/**
	 * Querys the system properties to determine is the fatal error dialog should be suppressed or not.
	 * @return			True if it should be, false if not.
	 */
    public static boolean isSuppressFatalDialogSet()
    {
		// Any value of the property counts as set, including an empty one.
		if (System.getProperty(UIPlugin.SUPPRESS_FATAL_ERROR_DIALOG) != null)
			return true;
		
		return false;
    }

	// Called when the IDL server is ready.
	public synchronized void serverReady()
    {	
		// Do this in "the background".
		Job job = new Job("Creating Default Project")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				IDLProjectNature.createDefaultProjectIfNecessary();
				
				return Status.OK_STATUS;
			}};
		// Creating the default project runs as a short, hidden background job, so serverReady
		// returns without waiting for it.
		job.setPriority(Job.SHORT);
		job.setSystem(true);
		job.schedule();
		
		// getPathCollisionDetector returns null until the server is ready.
		m_pathCollisionDetector = new IDLPathCollisionDetector();
		
		// Initialize the macros from macros.ini in the IDL preference directory
        IPS.commands().queueSilentExecuteString("_$tmpfile=(App_User_Dir_Query('idl','pref',/restrict_idl,/restrict_family))[0]", false, true);
    	// The temporary variable is read here, before the delvar below is queued.
    	IDLVariable idlVar = IPS.commands().getIDLVariable("_$tmpfile");
    	// Builds <IDL preference directory> + FILE_SEP + "macros.ini".
    	String result = idlVar.getString() + MacrosManager.FILE_SEP + "macros.ini";
    	IPS.commands().queueSilentExecuteString("delvar, _$tmpfile", false, true);
    	final String pathToIniFile = result;
		// The macros are loaded on the UI thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
	    {
	        public void run()
	        {
	        	MacrosManager.get().init(pathToIniFile);
	        	MacrosManager.get().addAll();
	        }});
    } // end serverReady    
	
	/**
	 * Sets the normal, hover and disabled images of the action from this bundle's icons folder.
	 */
	public static void setImageDescriptors(Action action, String relPath)
	{
        // Expects icons/<relPath>.gif and icons/<relPath>_d.gif in this bundle. For example, "run"
        // uses icons/run.gif and icons/run_d.gif.
        URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/" + relPath + ".gif"), null); //$NON-NLS-1$
        ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
       
        action.setHoverImageDescriptor(descriptor);
        action.setImageDescriptor(descriptor);
        
        url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/" + relPath + "_d" + ".gif"), null); //$NON-NLS-1$
        descriptor = ImageDescriptor.createFromURL(url);
        action.setDisabledImageDescriptor(descriptor);
	}
}
