/*
 * Prints the profiler table by building a temporary text rendering of the view, printing it and
 * then disposing it.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ProfilerPrintAction extends ActionDelegate implements
        IViewActionDelegate {

    private ProfilerView m_view;

    @Override
    public void init(IViewPart view) {
        // init must run before run, because run reads this view.
        m_view = (ProfilerView) view;
    }

    @Override
    public void run(IAction action) {
        ProfilerText text = new ProfilerText(m_view);
        text.print();
        text.dispose();
    }
}
