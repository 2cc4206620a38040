package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ProfilerRefreshAction extends ActionDelegate implements
        IViewActionDelegate {

    private ProfilerView m_view;

    @Override
    public void init(IViewPart view) {
        m_view = (ProfilerView) view;
    }

    @Override
    public void run(IAction action) {
        // As F5 in the table: IDL writes its report again and the table reloads from it.
        RoutineList routineList = (RoutineList) m_view.getViewer().getInput();
        routineList.refreshResults(m_view);
    }
}
