/*
 * A check-box action that passes its new check state to the view's showInheritedMethods each time
 * it runs; the caller sets the starting state to match the view.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Toggles listing the members inherited from superclasses in the hierarchy view.
 */
public class ShowInheritedMembersAction extends Action {
    private HierarchyView _view;

    public ShowInheritedMembersAction(HierarchyView view, boolean checked) {
        super(Messages.HierarchyView_ShowInheritedMembers, AS_CHECK_BOX);
        _view = view;
        setToolTipText(Messages.HierarchyView_ShowInheritedMembers);
        setImageDescriptor(UIPlugin.getImageDescriptor("icons/inherited_members.gif")); //$NON-NLS-1$
        setChecked(checked);
    }

    @Override
    public void run() {
        // JFace toggles the check before run, so true asks the view to list inherited members.
        _view.showInheritedMethods(isChecked());
    }
}
