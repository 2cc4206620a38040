/*
 * One class serves as both the back and the forward button, chosen by the forward flag; running it
 * moves the view's navigation history one step in that direction. It starts disabled, and
 * NavigationHistory enables it when a step is possible.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.hierarchy.NavigationHistory;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Goes back or forward in the navigation history of the hierarchy view.
 */
public class NavigationHistoryAction extends Action {
    private HierarchyView _view;
    private boolean _forward;

    public NavigationHistoryAction(HierarchyView view, boolean forward) {
        super(forward ? Messages.HierarchyView_Forward : Messages.HierarchyView_Back);
        _view = view;
        _forward = forward;
        // The localized label doubles as the tooltip.
        setToolTipText(getText());
        setImageDescriptor(UIPlugin.getImageDescriptor(forward ? "icons/forward_nav.gif" : "icons/backward_nav.gif")); //$NON-NLS-1$ //$NON-NLS-2$
        setEnabled(false);
    }

    @Override
    public void run() {
        // The history is fetched from the view on every run instead of being kept here.
        NavigationHistory history = _view.getNavigationHistory();
        if (_forward) {
            history.goForward();
        }
        else {
            history.goBack();
        }
    }
}
