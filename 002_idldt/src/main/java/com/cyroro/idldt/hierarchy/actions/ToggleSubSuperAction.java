/*
 * One of a radio pair, one per orientation, that switches the hierarchy view between showing
 * subclasses and superclasses. Its label, tooltip and icon follow the orientation it was built
 * for.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;
import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Shows the subclasses or the superclasses of the class in the hierarchy view.
 */
public class ToggleSubSuperAction extends Action {
    private HierarchyView _view;
    private Orientation _mode;

    public ToggleSubSuperAction(HierarchyView view, Orientation mode) {
        super((mode == Orientation.SUBCLASSES) ? Messages.SubTypes_label : Messages.SuperTypes_label, AS_RADIO_BUTTON);
        _view = view;
        _mode = mode;
        setToolTipText(getText());
        setImageDescriptor(UIPlugin.getImageDescriptor((mode == Orientation.SUBCLASSES) ? "icons/sub_type.gif" //$NON-NLS-1$
                : "icons/super_type.gif")); //$NON-NLS-1$
    }

    @Override
    public void run() {
        // Radio actions also run when they become unchecked, so only the one now checked sets the
        // mode; without this guard the deselected action could reset the orientation.
        if (isChecked()) {
            _view.setHierarchyMode(_mode);
        }
    }
}
