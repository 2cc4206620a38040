/*
 * Attaches a ToolBarImageMgr to each tool bar in the workbench cool bar, including cool items
 * added later, and rebuilds the tool bars when the show-text or small-icons preference changes.
 * The constructor stores the cool bar manager in a static field that the static helpers read. It
 * then wraps the existing items, listens for preference changes and resizes the cool bar. It also
 * saves the item order and wrap positions to plugin preferences before the workbench shuts down.
 * New cool items are found on each cool bar resize and tagged with data stored under the listener
 * interface name, so each one is handled only once.
 */
package com.cyroro.idldt.ui;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

/**
 * This Class is interested in cool item events (such as new additions) and 
 * property events (such changing the toolbar from small icons with text to
 * large icons without text).  
 * 
 * It manages proxying images to programatically locate images for whatever
 * toolbar we are talking about.
 */
public class CoolBarImageMgr implements ICoolBarListener, Preferences.IPropertyChangeListener 
{
    /**
     * Each construction overwrites this field, so getCoolBarManager and saveCoolItemOrder work on
     * the most recently stored manager.
     */
    protected static ICoolBarManager m_coolBarManager;

    public CoolBarImageMgr(ICoolBarManager coolBarManager)
    {
        m_coolBarManager = coolBarManager;
        manage(coolBarManager);
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        prefs.addPropertyChangeListener(this);
	    Workbench wb = (Workbench)PlatformUI.getWorkbench();

	  	ToolBarImageMgr.finalCoolbarResize();
	  	wb.addWorkbenchListener(new IWorkbenchListener() {
	  	    public boolean preShutdown(IWorkbench workbench,
	  	                               final boolean forced) {
	  	    	// The order is saved before shutdown proceeds. Returning true never vetoes the
	  	    	// shutdown.
	  	    	saveCoolItemOrder();
	  	      return true;
	  	    }

	  	    public void postShutdown(final IWorkbench workbench) {
	  	    }
  		});
    }
    
    protected static void saveCoolItemOrder()
    {
    	try
    	{
        	// The cast in getCoolBarManager, like any other failure below, lands in the catch at
        	// the end.
        	CoolBarManager cbm = CoolBarImageMgr.getCoolBarManager();
        	cbm.refresh();
    		IContributionItem[] items = cbm.getItems();
    		StringBuilder sb = new StringBuilder();
    		for(int i=0;i<items.length;i++)
    		{
    			String id = items[i].getId();
    			// Only items accepted by ToolBarImageMgr.isAllowed are written, joined by ':'. For
    			// allowed items a, b and c the result is "a:b:c".
    			if(ToolBarImageMgr.isAllowed(items[i]))
    			{
    				sb.append(id);
    				if(i < items.length -1)
    					sb.append(":");
    			}
    		}
    		
    		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
            
    		StringBuilder sb2 = new StringBuilder();
    		// Wrap indices are the item positions where the cool bar starts a new row. For
    		// example, {2,5} is stored as "2:5", and no wraps gives an empty string.
    		int[] wrapIndices = cbm.getControl().getWrapIndices();
    		if(wrapIndices != null && wrapIndices.length != 0)   //null or empty when there are no wraps
    		{
    			for(int i=0;i<wrapIndices.length;i++)
    			{
    				sb2.append(Integer.toString(wrapIndices[i]));
    				if(i < wrapIndices.length - 1)
    					sb2.append(":");
    			}
    		}
    		else
    		{
    			//Else no wrap indices, set to ""
    			sb2.append("");
    		}
    		
            // Both values are written only after every query above has succeeded.
            prefs.setValue("coolItemsOrder", sb.toString());
            prefs.setValue("coolWrapIndices", sb2.toString());
    	}
    	catch(Exception e)
		{
			// A failure before the two setValue calls leaves the stored order and wrap values as
			// they were.
			e.printStackTrace();		//anything goes wrong, nothing to be done
		}
    }
    
    /*
     * Get a CoolBarManager that is guaranteed to be of type CoolBarManager
     */
    public static CoolBarManager getCoolBarManager()
    {
        // Throws ClassCastException if the stored manager is not a CoolBarManager.
        return (CoolBarManager)m_coolBarManager;
    }

    protected void manage(
        ICoolBarManager coolBarManager) 
    {
        // Both contribution item kinds lead to the same step: find the CoolItem whose control is
        // the item's tool bar. Any other item kind is skipped.
        IContributionItem[] items = coolBarManager.getItems();
        for(IContributionItem item : items)
        {
        	CoolItem coolItem = null;
        	if(item instanceof ToolBarContributionItem2)
        	{
        		ToolBarContributionItem2 tbci2 = (ToolBarContributionItem2)item;
        		coolItem = getCoolItem(((ToolBarManager)tbci2.getToolBarManager()).getControl());
        	}
        	else if(item instanceof ToolBarContributionItem)
        	{
        		ToolBarContributionItem tbci = (ToolBarContributionItem)item;
        		coolItem = getCoolItem(((ToolBarManager)tbci.getToolBarManager()).getControl());
        	}
        	
        	if(coolItem != null)
        	{
                Control cntrl = coolItem.getControl();
                // Called for every managed item, but registerCoolBarListener installs its resize
                // listener only once per CoolBar.
                registerCoolBarListener(coolItem);
                if(cntrl != null && cntrl instanceof ToolBar)
                {
                	// Constructed for its effect on the tool bar; no reference is kept here.
                	new ToolBarImageMgr(coolItem, (ToolBar)cntrl, item);
                }
        	}
        }
    }
    
    protected void registerCoolBarListener(
        CoolItem coolItem) 
    {
        CoolBar coolBar = coolItem.getParent();
        if (coolBar == null) 
            return;

        // Cool items added to the CoolBar later change its layout; each unmanaged one is reported.
        if (coolBar.getData(ICoolBarListener.class.getName()) != null)
            return;
        // Marks the CoolBar so later calls return early. Tagging the current items marks them as
        // already handled, so the resize listener will not pass them to handleNewCoolItem.
        coolBar.setData(ICoolBarListener.class.getName(), this);
        for (CoolItem ci : coolBar.getItems())
            ci.setData(ICoolBarListener.class.getName(), this);
        // On each resize, any untagged item is new. It is tagged first and then handed to
        // handleNewCoolItem, so a second resize does not handle it again.
        coolBar.addListener(SWT.Resize, e -> {
            for (CoolItem ci : coolBar.getItems()) {
                if (ci.getData(ICoolBarListener.class.getName()) == null) {
                    ci.setData(ICoolBarListener.class.getName(), this);
                    handleNewCoolItem(ci);
                }
            }
        });
    }

    /**
     * Returns the cool item whose control is the given tool bar, or null.
     */
    protected static CoolItem getCoolItem(ToolBar toolBar)
    {
        // Returns null when there is no tool bar or its parent is not a CoolBar. The match is by
        // identity of the control.
        if (toolBar == null || !(toolBar.getParent() instanceof CoolBar))
            return null;
        for (CoolItem ci : ((CoolBar)toolBar.getParent()).getItems())
            if (ci.getControl() == toolBar)
                return ci;
        return null;
    }

    public void handleNewCoolItem(
        CoolItem coolItem) 
    {
        Control cntrl = coolItem.getControl();
        if(cntrl != null && cntrl instanceof ToolBar)
        {
        	// A control already disposed by removal and re-adding is skipped entirely.
        	if(cntrl.isDisposed())
        		return;		//This could happen if removing and adding back
        					//controls

        	cntrl = coolItem.getControl();			//always for recheck once more
            Object data = coolItem.getData();
            if(data instanceof ToolBarContributionItem)
            {
            	ToolBarContributionItem tbci = (ToolBarContributionItem)data;
            	// An item that isAllowed rejects is removed from the manager by id and disposed,
            	// and the cool bar is resized so no wrapper is built for it.
            	if(! ToolBarImageMgr.isAllowed(tbci))
            	{
            		m_coolBarManager.remove(tbci.getId());
            		tbci.dispose();
            	  	ToolBarImageMgr.finalCoolbarResize();
            		return;		//don't add
            	}
            }
            	
        	// Unlike manage, no contribution item is passed here.
        	new ToolBarImageMgr(coolItem, (ToolBar)cntrl, null);
        }
    }
    
	public void propertyChange(final Preferences.PropertyChangeEvent event) 
	{
        String property = event.getProperty();
        // Only these two preference keys cause a rebuild; changes to any other key are ignored.
        if(property.equals("IdlDTPlugin-Show-Text-On-Toolbar") ||
           property.equals("IdlDTPlugin-Small-Icons-On-Toolbar"))
        {
            ToolBarImageMgr.rebuildToolbars();
        }
	}
}
