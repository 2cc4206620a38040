/*
 * A view action delegate that starts a vis tool import in the tool palette view. The view passed
 * to init is ignored.
 */
package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.toolpalette.views.ToolPaletteView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ImportVisToolsAction extends ActionDelegate implements IViewActionDelegate
{
//  ---- IActionDelegate stuff ----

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
	    // The static ToolPaletteView instance is used rather than the view given to init, so this
	    // throws if getInstance returns null.
	    ToolPaletteView.getInstance().startVisToolImport();    	    	
    }   

}
