package com.cyroro.idldt.actions;

import org.eclipse.jface.action.Action;

/**
 * A disabled placeholder action that only holds a tool bar slot; running it does nothing.
 */
public class DummyAction extends Action {
	public DummyAction() {
		super(""); //$NON-NLS-1$
	}
}
