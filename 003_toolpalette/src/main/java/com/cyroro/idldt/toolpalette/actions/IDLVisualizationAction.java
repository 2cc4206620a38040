package com.cyroro.idldt.toolpalette.actions;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Runs "routine, variable" in IDL for the selected IDL variable. The routine name comes from the
 * idl_routine parameter.
 */
public class IDLVisualizationAction extends Action implements IViewActionDelegate, IExecutableExtension
{
    protected IStructuredSelection m_selection;
    protected IViewPart m_view;
    protected String m_idlRoutine;


    protected void doActionPerformed(IDLVariable variable)
    {
    	// For example, routine "PLOT" and variable "x" give "PLOT, x".
    	String command = m_idlRoutine + ", " + variable.getName(); //$NON-NLS-1$
    	
    	ToolPalette2IDLComms.silentExecuteString(command);
    }
    
    
    protected boolean canToolVisualizeThisVariable(IDLVariable var)
    {
        // This default does no checking. Subclasses that override this 
        // do do the checking
        return true;
    }
    
    
    protected void updateActionEnablement(IAction action, IStructuredSelection sel)
    {
    	// Only the first selected element decides enablement; any further elements are ignored.
    	Iterator<Object> iter = sel.iterator();
    	if (iter.hasNext())
    	{
    		Object object = iter.next();
    		if (object instanceof IDLVariable &&
    				canToolVisualizeThisVariable((IDLVariable)object))
    		{  			
    			// m_selection is updated only when the action is enabled; the disabled path in
    			// this method leaves the earlier value in place.
    			m_selection = sel;
    			action.setEnabled(true);
    			return;    			
    		}    		
    	}
    	action.setEnabled(false);
    }
    

    /*(non-Javadoc)
     * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
     */
    public void init(IViewPart view)
    {
        m_view = view;
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) 
    {       	
    	// Relies on m_selection having been set by a selection that enabled the action, and uses
    	// only its first element.
    	Iterator<Object> iterator = m_selection.iterator();
    	
    	//TODO not sure how to execute multiple if more than 1 selection. But
    	//we'll only use default palette actions that support only 1 variable
    	//at a time, so we'll never get multiple variables.
    	doActionPerformed((IDLVariable)iterator.next());    	    	
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        if (selection instanceof IStructuredSelection)
        {
            updateActionEnablement(action, (IStructuredSelection) selection);
        }
        else
        {
            //input may be another plugin, like navigator view. the plugin view menus
            //share this class so if we don't explicitly disable, it remains enabled
            //when switching from toolpalette to non-toolpalette view.
            m_selection = null;
            action.setEnabled(false);
        }
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)    
     */
    public void setInitializationData(IConfigurationElement config, String
    		propertyName, Object data)
    {
    	// data is a Hashtable only when parameters are given in the extension markup. Otherwise it
    	// is null and m_idlRoutine stays unset.
    	Hashtable<String, String> table = (Hashtable<String, String>)data;
    	if (table != null)
    	{
    		String idl_routine = table.get("idl_routine"); //$NON-NLS-1$
    		m_idlRoutine = idl_routine;
    	}    	
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate2#dispose()
     */
    public void dispose() 
    {	
    }    
    
}
