/*
 * A radio action delegate that records a left-side palette layout in the shared UI preference
 * store. It pairs with the right-side action, which writes 1 under the same key that this action
 * sets to 0.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class LayoutIconsOnLeftRadioAction extends ActionDelegate implements IViewActionDelegate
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
        // Nothing is written when this action is unchecked, so only the radio item being selected
        // sets the key and the two actions never overwrite each other.
        if (action.isChecked())
        {  
            // 0 places the palette icons on the left
            pref_store.setValue("IDLDT_VISMGR_LAYOUT_PALETE_SIDE", 0); //$NON-NLS-1$
        }               
    }

	
}
