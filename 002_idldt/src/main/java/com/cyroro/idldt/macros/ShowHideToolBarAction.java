package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.Action;

/**
 * Macros menu entry that shows or hides the macros toolbar; its text names what it will do.
 */
public class ShowHideToolBarAction extends Action {

	public ShowHideToolBarAction() {
		setText();
	}

	public void setText() {
		setText(MacrosToolBarManager.get().isVisible() ? Messages.IDLMacrosHideToolBar
				: Messages.IDLMacrosShowToolBar);
	}

	@Override
	public void run() {
		MacrosToolBarManager.get().toggleVisible();
	}
}
