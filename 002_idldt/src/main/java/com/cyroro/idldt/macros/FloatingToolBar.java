package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The macros toolbar in a small window of its own above the workbench window. Closing the window
 * hides it; it is built again on the next refresh or toggle.
 */
public class FloatingToolBar {

	private Shell _shell;
	private ToolBarManager _toolBarManager = new ToolBarManager(SWT.FLAT | SWT.WRAP);
	private ArrayList<MacroAction> _macroActions = new ArrayList<MacroAction>();

	private void createShell() {
		IWorkbenchWindow window = UIPlugin.getActiveWorkbenchWindow();
		if (window == null)
			return;
		_shell = new Shell(window.getShell(), SWT.TOOL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		_shell.setText(Messages.IDLMacrosToolBarTitle);
		_shell.setLayout(new FillLayout());
		_toolBarManager.createControl(_shell);
		_shell.addListener(SWT.Close, event -> {
			event.doit = false;
			_shell.setVisible(false);
			MacrosManager.toolbarToggled();
		});
		_shell.addListener(SWT.Dispose, event -> {
			_toolBarManager.dispose();
			_toolBarManager = new ToolBarManager(SWT.FLAT | SWT.WRAP);
			_shell = null;
		});
	}

	public void clear() {
		_macroActions.clear();
		_toolBarManager.removeAll();
		_toolBarManager.update(true);
	}

	/**
	 * Fills the toolbar with the macros marked for it and shows or hides the window.
	 */
	public void refresh(ArrayList<MacroAction> macroActions, boolean visible) {
		_macroActions = new ArrayList<MacroAction>(macroActions);
		_toolBarManager.removeAll();
		for (MacroAction action : _macroActions) {
			if (action.isInToolBar())
				_toolBarManager.add(action);
		}
		_toolBarManager.update(true);
		setVisible(visible);
	}

	private void setVisible(boolean visible) {
		if (visible && _shell == null) {
			createShell();
			refresh(_macroActions, false);
		}
		if (_shell != null) {
			if (visible)
				_shell.pack();
			_shell.setVisible(visible);
		}
	}

	public void toggleVisible() {
		setVisible(!isVisible());
	}

	public boolean isVisible() {
		return _shell != null && _shell.isVisible();
	}
}
