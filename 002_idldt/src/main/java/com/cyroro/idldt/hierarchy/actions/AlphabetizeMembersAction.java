/*
 * A check-box action whose state is passed to the view's alphabetizeMembers each time it runs; the
 * caller supplies the starting state.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Toggles sorting the members list of the hierarchy view by name.
 */
public class AlphabetizeMembersAction extends Action {
    private HierarchyView _view;

    public AlphabetizeMembersAction(HierarchyView view, boolean checked) {
        super(Messages.HierarchyView_AlphabetizeMembers, AS_CHECK_BOX);
        _view = view;
        setToolTipText(Messages.HierarchyView_AlphabetizeMembers);
        setImageDescriptor(UIPlugin.getImageDescriptor("icons/alpha_mode.gif")); //$NON-NLS-1$
        setChecked(checked);
    }

    @Override
    public void run() {
        // JFace flips the check state before running a check-box action, so isChecked already
        // holds the new setting.
        _view.alphabetizeMembers(isChecked());
    }
}
