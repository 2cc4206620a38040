package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.Action;

/**
 * Lays the hierarchy and members panes of the hierarchy view side by side or one above the
 * other.
 */
public class ToggleLayoutAction extends Action {
    private HierarchyView _view;
    private int _layout;

    public ToggleLayoutAction(HierarchyView view, int layout) {
        super((layout == HierarchyView.VIEW_LAYOUT_HORIZONTAL) ? Messages.HierarchyView_LayoutHorizontal
                : Messages.HierarchyView_LayoutVertical, AS_RADIO_BUTTON);
        _view = view;
        _layout = layout;
    }

    @Override
    public void run() {
        if (isChecked()) {
            _view.setViewLayout(_layout);
        }
    }
}
