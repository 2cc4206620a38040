package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Singleton delegate class to manage 2 different implementations of the macros toolbar:
 * a floating toolbar and a toolbar docked in the workbench window's tool bar.
 */
public class MacrosToolBarManager {

	public static final String MACROS_TOOLBAR_VISIBLE = "MACROS_TOOLBAR_VISIBLE";
	public static final String MACROS_TOOLBAR_DOCKED = "MACROS_TOOLBAR_DOCKED";
	public static final String MACROS_TOOLBAR_DOCK_SIDE = "MACROS_TOOLBAR_DOCK_SIDE";

	private FloatingToolBar _floatingToolBar;
	private TrimToolBar _trimToolBar;

	private static MacrosToolBarManager _instance;

	private WorkbenchWindow _workbenchWindow;
	private ICoolBarManager _trimManager;

	public String TRIM_TOOLBAR_ID = "com.cyroro.idldt.macros.TrimToolBar";

	IPreferenceStore _prefStore;
	

	public static synchronized MacrosToolBarManager get() {
		if (_instance == null) {
			_instance = new MacrosToolBarManager();
		}
		return _instance;
	}
	private volatile boolean _visible;
	private volatile boolean _docked;


	private MacrosToolBarManager() {
		_floatingToolBar = new FloatingToolBar();
		_workbenchWindow = (WorkbenchWindow) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		_trimManager = _workbenchWindow.getCoolBarManager2();
		_prefStore = UIPreferenceManager.getPreferenceStore();

		int suggestedSide = SWT.TOP;
		// -1 means no side was persisted; any other stored value is passed on as the dock side.
		_prefStore.setDefault(MACROS_TOOLBAR_DOCK_SIDE, -1);
		int cachedSide = _prefStore.getInt(MACROS_TOOLBAR_DOCK_SIDE);
		// if there was nothing persisted, don't let the side be -1, set it to SWT.TOP
		if (cachedSide != -1) {
			suggestedSide = cachedSide;
		}
		
		_trimToolBar = new TrimToolBar(TRIM_TOOLBAR_ID, suggestedSide);

		// With nothing stored, the toolbar starts hidden and docked.
		_prefStore.setDefault(MACROS_TOOLBAR_VISIBLE, false);
		_visible = _prefStore.getBoolean(MACROS_TOOLBAR_VISIBLE);
		_prefStore.setDefault(MACROS_TOOLBAR_DOCKED, true);
		_docked = _prefStore.getBoolean(MACROS_TOOLBAR_DOCKED);
	}
	
	public boolean isDocked() {
		return _docked;
	}
	
	public void setDocked(boolean docked) {
		_docked = docked;
	}

	public FloatingToolBar getFloatingToolBar() {
		return _floatingToolBar;
	}

	public TrimToolBar getTrimToolBar() {
		return _trimToolBar;
	}

	/**
	 * Updates the toolbar only while it is in the window's tool bar. The tool bar is updated
	 * either way, so a removal also takes effect.
	 */
	void updateTrim() {
		IContributionItem trim = _trimManager.find(TRIM_TOOLBAR_ID);
		if (trim != null) {
			_trimToolBar.update(true);
		} 

		_trimManager.update(true);
	}

	
	
	/**
	 * De-populates all toolbars of their respective tool items.
	 */
	public void clearToolBars() {
		_floatingToolBar.clear();
		_trimToolBar.clear();
	}

	/**
	 * Order matters. Hiding for an empty list clears _visible before the floating toolbar is
	 * refreshed. An empty list therefore leaves both toolbars hidden.
	 */
	public void refresh(ArrayList<MacroAction> macroActions) {
		_trimToolBar.refresh(macroActions);

		if (_docked && _visible) {
			setTrimToolBarVisible();
		}

		if (macroActions.size() == 0) {
			setTrimToolBarInvisible();
		}
		_floatingToolBar.refresh(macroActions,
				!_docked && _visible);
	}
	
	/**
	 * Docks the toolbar and adds it to the window's tool bar. A side of zero or less falls back to
	 * SWT.TOP. Marks the toolbar visible and persists that.
	 */
	private void setTrimToolBarVisible() {
		int side = _trimToolBar.getCurrentSide();
		// An unset side (the -1 default) would be an invalid trim side, so any non-positive value
		// becomes SWT.TOP.
		if (side <= 0) {
			side = SWT.TOP;
		}
		_trimToolBar.dock(side);
		IContributionItem kept = _trimManager.find(TRIM_TOOLBAR_ID);
		if (kept != _trimToolBar) {
			// The window restores the tool bar of the last session without its items; it is replaced.
			if (kept != null) {
				_trimManager.remove(kept);
			}
			_trimManager.add(_trimToolBar);
		}
		_trimToolBar.refresh(MacrosManager.getMacroActions());

		_visible = true;
		_prefStore.setValue(MACROS_TOOLBAR_VISIBLE, true);
		updateTrim();
	}

	/**
	 * Hides, removes and closes the trim toolbar, then persists it as hidden.
	 */
	private void setTrimToolBarInvisible() {
		_trimManager.remove(_trimToolBar);
		_trimToolBar.handleClose();

		_visible = false;
		_prefStore.setValue(MACROS_TOOLBAR_VISIBLE, false);

		updateTrim();
	}
	
	public void toggleVisible() {
		// The current mode is persisted on every toggle, so the next session reopens in the same
		// mode.
		if (isDocked()) {		
			_prefStore.setValue(MACROS_TOOLBAR_DOCKED, true);			
			if (_trimToolBar.isVisible()) {
				setTrimToolBarInvisible();
			} else {
				setTrimToolBarVisible();
			}
		} else {
			_prefStore.setValue(MACROS_TOOLBAR_DOCKED, false);
			_floatingToolBar.toggleVisible();
		}
		MacrosManager.toolbarToggled();
	}
	
	public boolean isVisible() {
		if (isDocked()) {
			return _trimToolBar.isVisible();
		}
		return _floatingToolBar.isVisible();
	}
	
}
