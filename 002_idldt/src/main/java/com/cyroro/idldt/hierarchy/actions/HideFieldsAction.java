/*
 * A check-box action that passes its check state to the view's hideFields each time it runs,
 * starting from the state the caller gives.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Toggles hiding the fields in the members list of the hierarchy view.
 */
public class HideFieldsAction extends Action {
    private HierarchyView _view;

    public HideFieldsAction(HierarchyView view, boolean checked) {
        super(Messages.HierarchyView_HideFields, AS_CHECK_BOX);
        _view = view;
        setToolTipText(Messages.HierarchyView_HideFields);
        setImageDescriptor(UIPlugin.getImageDescriptor("icons/hide_fields.gif")); //$NON-NLS-1$
        setChecked(checked);
    }

    @Override
    public void run() {
        // The check state is already toggled when run is called, so true means the fields are to
        // be hidden.
        _view.hideFields(isChecked());
    }
}
