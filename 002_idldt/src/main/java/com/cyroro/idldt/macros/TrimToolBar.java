package com.cyroro.idldt.macros;

import java.util.ArrayList;

import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;

/**
 * The docked macros toolbar: a toolbar contribution added to and removed from the workbench
 * window's tool bar by MacrosToolBarManager. It holds the macros marked for the toolbar.
 */
public class TrimToolBar extends ToolBarContributionItem {

	private int _side;
	private boolean _docked;

	public TrimToolBar(String id, int side) {
		super(new ToolBarManager(SWT.FLAT | SWT.RIGHT), id);
		_side = side;
	}

	public int getCurrentSide() {
		return _side;
	}

	public void dock(int side) {
		_side = side;
		_docked = true;
	}

	/**
	 * Closing only marks the toolbar hidden; the manager removes it from the window.
	 */
	public void handleClose() {
		_docked = false;
	}

	/**
	 * Visible while it is docked in the window.
	 */
	@Override
	public boolean isVisible() {
		return _docked;
	}

	public void clear() {
		getToolBarManager().removeAll();
	}

	public void refresh(ArrayList<MacroAction> macroActions) {
		clear();
		for (MacroAction action : macroActions) {
			if (action.isInToolBar())
				getToolBarManager().add(action);
		}
		update(true);
	}

	public void update(boolean force) {
		getToolBarManager().update(force);
	}
}
