package com.cyroro.idldt.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * A plain action whose work is done by a workbench window action delegate, so the delegate can
 * be placed on a tool bar without an action set.
 */
public class ActionWithDelegate extends Action {
	private IWorkbenchWindowActionDelegate m_delegate;

	public ActionWithDelegate(IWorkbenchWindowActionDelegate delegate, String id) {
		m_delegate = delegate;
		setId(id);
		// lets the delegate set this action's text and enablement
		m_delegate.selectionChanged(this, StructuredSelection.EMPTY);
	}

	public void run() {
		m_delegate.run(this);
	}
}
