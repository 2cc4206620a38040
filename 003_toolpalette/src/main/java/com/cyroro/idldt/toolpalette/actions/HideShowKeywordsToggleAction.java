/*
 * A toggle action delegate that stores the checked state of its menu item in the shared UI
 * preference store under the keywords key. It writes only that preference and changes no view
 * directly.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class HideShowKeywordsToggleAction extends ActionDelegate implements IViewActionDelegate
{
    /*(non-Javadoc)
     * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
     */
    public void init(IViewPart view)
    {                      
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) 
    {      
        IPreferenceStore pref_store = UIPreferenceManager.getPreferenceStore();        
                                              
        // The action's checked state is stored as it is, so a checked item writes true and an
        // unchecked item writes false.
        boolean newValue = action.isChecked();
        
        pref_store.setValue("IDLDT_VISMGR_showing_KEYWORDS", newValue ); //$NON-NLS-1$
        
    }
}
