package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IPS;

import java.util.Vector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class. The Workbench can be retrieved from the plugin.
 */
public class IDLDTCorePlugin extends Plugin
{
    //-- member methods --///////////////////////////////////////////////////////
    
    /** 
     * Default Constructor.  Store the initialized plugin object.
     */
    public IDLDTCorePlugin()
    {
        super();
        // Eclipse creates the activator once, so getDefault() returns this instance from here on
        // and null before construction.
        plugin = this;
    }
    
    //-- member properties --////////////////////////////////////////////////////
    
    private static IDLDTCorePlugin plugin;
    public static final String ID_PLUGIN = "com.cyroro.idldt.core";  //$NON-NLS-1$
    public static final String ID_PRODUCT = "com.cyroro.idldt.workbench";
    public static final String ID_IDL_DEBUG_MODEL = "idl.debugModel";
    
    //-- member methods --///////////////////////////////////////////////////////
    
    /**
     * This method is called upon plug-in activation.
     * 
     * @param context The bundle context
     * @exception Exception if this failed to start up
     */
    @Override
    public void start(BundleContext context) throws Exception 
    {
        super.start(context);        
    }

	/**
	 * Shared by performIDEExit and IDLWorkbenchListener.postShutdown so the workbench is closed at
	 * most once per run.
	 */
	static boolean isWorkbenchExiting = false;
	
    public static void performIDEExit() {
		if (!isWorkbenchExiting) {
			isWorkbenchExiting = true;
			// syncExec blocks the caller until the close has run on the display thread.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					// Closes with return code 0, without forcing.
					IDLDTCorePlugin.getWorkbench().close();
				}
			});
		}
	}

	/**
     * Returns true if the product currently running is the IDL Workbench, false
     * otherwise.
     * @return true if the product currently running is the IDL Workbench, false
     * otherwise
     */
	public static boolean isIDLWorkbenchProduct() {
		 String product = System.getProperty("eclipse.product");
		 // An unset eclipse.product property gives null, which counts as not the IDL Workbench.
		 if( product != null && product.equals(IDLDTCorePlugin.ID_PRODUCT) )
		 	return true;
		 else
		 	return false;
	}
    
    /** the class that listens for workbench shutdown */
    public class IDLWorkbenchListener implements IWorkbenchListener
    {
        /** if the Workbench begins to shut down, do not stop it */
        @Override
        public boolean preShutdown(IWorkbench workbench, boolean forced)
        {            
            // Returning false here would veto the shutdown; true always lets it proceed.
            return true;
        }
        
        /** when the workbench is exiting, shutdown IDL */
        @Override
        public void postShutdown(IWorkbench workbench)
        {
            // Set before shutting IDL down so a later performIDEExit call does nothing.
            isWorkbenchExiting = true;
            IPS.proxy().shutdown();
        }
    }
        
    /** Returns the shared instance */
    public static IDLDTCorePlugin getDefault() 
    {	
        return plugin;
    }

    /**
     * Returns the workbench instance. Note that this is the centralized place
     * to retrieve the current WorkBench. 
     */
    public static IWorkbench getWorkbench()
    {
        return PlatformUI.getWorkbench();
    }

    /**
     * Returns the plugin identifier for this plugin.
     */
    public static String getPluginIdentifier() 
    {
        return IDLDTCorePlugin.ID_PLUGIN;
    }    
    
    /**
     * Returns the application arguments with the "-showlocation" argument
     * removed.
     * @return application arguments without the "-showlocation" argument
     */
    public static String[] getApplicationArgs()
    {   
    	String [] appArgs = Platform.getApplicationArgs();
    	
    	Vector<String> v = new Vector<String>(appArgs.length);
    	
    	//skip -showlocation argument
    	for (int i = 0; i < appArgs.length; i++) {
    		// Only the exact token is dropped, in any letter case (e.g. "-SHOWLOCATION"); every
    		// other argument, including the one after it, is kept.
    		if (appArgs[i].compareToIgnoreCase("-showlocation") != 0) {
    			v.add(appArgs[i]);
    		}
    	}
    	
    	// An empty argument list yields an empty array, never null.
    	return v.toArray(new String[v.size()]);
    }
    
}
