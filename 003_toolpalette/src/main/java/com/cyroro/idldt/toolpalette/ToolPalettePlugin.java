package com.cyroro.idldt.toolpalette;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

//The activator class controls the plug-in life cycle
public class ToolPalettePlugin extends AbstractUIPlugin implements ServiceListener, IStartup 
{    
    //The plug-in ID
    public static final String PLUGIN_ID = "com.cyroro.idldt.toolpalette"; //$NON-NLS-1$
    //The shared instance
    private static ToolPalettePlugin plugin;
    /**
     * Runs ToolPaletteAssociationHandler so the wait for IDL does not block start().
     */
    protected Thread m_visAssociationThread;
    /**
     * Static and null until the association thread calls createExistingVisDataModel().
     */
    protected static ExistingVisDataModel m_existingVisDataModel;
    
    /**
     * Preference key to determine the visibility of Getting Started Dialog.    
     */
    public static final String PREF_SHOW_GETTING_STARTED_HELP_AT_PLUGIN_START = "showGettingStartedHelpAtPluginStart"; //$NON-NLS-1$

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set before the association thread starts, so getDefault() already returns this instance
        // when the handler calls it.
        plugin = this;                
        context.addServiceListener(this);       
    	startAnalystAssociationThread();      
    }

    //set initial preferences...you can also do this in plugin_customization.ini
    @Deprecated
    protected void initializeDefaultPreferences(IPreferenceStore store)
    {
        // Defaults to true, so the Getting Started help shows until the user turns it off.
        store.setDefault(PREF_SHOW_GETTING_STARTED_HELP_AT_PLUGIN_START, true);
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
    	if (m_visAssociationThread != null)
    	{
    	    m_visAssociationThread.interrupt();
    	}
    	synchronized (this)
    	{
    	// The model is still null if the plugin stops before IDL became active and the thread
    	// created it.
    	if (m_existingVisDataModel != null)
    	{
    	    m_existingVisDataModel.unregisterIDLNotifications();    	    	  	    		
    	}
        
    	// Cleared before super.stop(), so getDefault() returns null from here on.
    	plugin = null;
    	}
        super.stop(context);      
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static ToolPalettePlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path
     * 
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
    
    
    public static IWorkbenchWindow getActiveWorkbenchWindow()
    {
    	IWorkbenchWindow window = null;
    	// Any exception, including no running workbench or a stopped plugin, yields null.
    	try 
    	{
    		
    		window=plugin.getWorkbench().getActiveWorkbenchWindow();    		
    	} catch (Exception ignore) {}    	    	
    	
    	return window;
    }
    

    
    
	protected void startAnalystAssociationThread()
	{
		ToolPaletteAssociationHandler associationHandler = new ToolPaletteAssociationHandler();
		m_visAssociationThread = new Thread(associationHandler);
		m_visAssociationThread.start();
	}
	   
    
    public void serviceChanged(ServiceEvent event)
    {
        String eventSrc = event.getSource().toString();
        eventSrc.indexOf("org.eclipse.osgi.service.runnable.ApplicationLauncher"); //$NON-NLS-1$
    } 
    
	public void earlyStartup()
	{        
	}
	
	public void createExistingVisDataModel()
	{
	    synchronized (this)
	    {
	        if (plugin == this)
	        {
	            m_existingVisDataModel = new ExistingVisDataModel();
	        }
	    }
	}
	
	public ExistingVisDataModel getExistingVisDataModel()
	{
	    return m_existingVisDataModel;
	}

}
