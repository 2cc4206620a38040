package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.toolpalette.internal.ui.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.Bundle;

/**
 * Registers the iOpen file associations with the workbench.
 * It is run as a thread when the plugin starts.
 */
public class ToolPaletteAssociationHandler implements Runnable
{


    /**
     * Registers every suffix from IDL as an iOpen editor and adds one open-dialog filter per
     * entry. The vector must alternate name, suffix. With an odd length the second next() throws,
     * the catch below logs it, and nothing is registered.
     */
    protected void makeWorkbenchAssociationsWithIOpen(Vector<String> fileExtensionsIn)
    {
        StringBuffer commaSeparatedFileExtensions = new StringBuffer();
        try
        {
            // The vector holds name/suffix pairs; only the suffixes are
            // collected here, so the name is skipped
            Iterator<String> iterator = fileExtensionsIn.iterator();
            while (iterator.hasNext())
            {
                iterator.next();
                String suffix = iterator.next();
                // Every dot is stripped, so ".pro" becomes "pro", the bare form the editors
                // extensions attribute takes.
                suffix = suffix.replaceAll("[.]", "");
                commaSeparatedFileExtensions.append(suffix);
                // The comma goes only between entries, so pairs ("A", ".x") and ("B", ".y") give
                // "x,y" with no trailing comma.
                if (iterator.hasNext())
                {
                    commaSeparatedFileExtensions.append(",");
                }
            } 

            // This is empty only when the vector is empty, or when every suffix is blank or dots
            // alone and there is a single pair.
            String fileExtensions = commaSeparatedFileExtensions.toString();
            
            // Don't do it if user doesn't have any extensions to register
            if (fileExtensions.trim().length() == 0)
                return;

            // Create a plugin.xml for the eclipse extension point
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("<plugin>");
            sb.append("<extension point=\"org.eclipse.ui.editors\"");
            sb.append("    id=\"com.cyroro.idldt.toolpalette.IDLiOpenLauncher\">");
            sb.append("<editor ");
            sb.append("  id=\"com.cyroro.idldt.toolpalette.iopen.runner\"");
            sb.append("  icon=\"icons/iOpen16.png\"");
            sb.append("  name=\"iOpen\"");
            // Values from IDL are embedded in double-quoted attributes, so each is escaped before
            // it is appended.
            sb.append("  extensions=\"" + escapeXmlAttribute(fileExtensions) + "\"");
            sb.append("  default=\"true\"");
            sb.append("  launcher=\"com.cyroro.idldt.toolpalette.internal.ui.IDLiOpenLauncher\">");
            sb.append("</editor>");
            sb.append("</extension>");
            
            //add iOpen extension filters for open action
            sb.append("<extension point=\"com.cyroro.idldt.ui.openFilterStrings\"> ");
            // This second pass reads the same name/suffix pairs again, but keeps the dots this
            // time.
            Iterator<String> filterIterator = fileExtensionsIn.iterator();
            while (filterIterator.hasNext())
            {
                String filterName = filterIterator.next();
                String suffix = filterIterator.next();
                // A suffix listing several extensions becomes one wildcard list; ".pro,.sav"
                // becomes "*.pro;*.sav" once the leading "*" is added.
                suffix = suffix.replaceAll("[,]", ";*");
                sb.append("  <filter name=\"" + escapeXmlAttribute(filterName) +"\" value=\"*"
                        + escapeXmlAttribute(suffix) + "\"/>");              
            }
            sb.append("</extension>");
            
            sb.append("</plugin>");
            // Any failure here or above, including the encoding exception, is logged and not
            // rethrown.
            addExtension(sb.toString());

        }
        catch (Exception e)
        {
            IStatus status = new Status(IStatus.ERROR, ToolPalettePlugin.PLUGIN_ID, IStatus.OK, e
                    .getLocalizedMessage(), e);
            ToolPalettePlugin.getDefault().getLog().log(status);
        }
    }

    /**
     * Escapes a value for use inside a double-quoted XML attribute.
     */
    private static String escapeXmlAttribute(String value)
    {
        if (value == null)
            return null;
        // "&" is replaced first so the entities made by the later replacements are not escaped
        // twice. ">" and "'" may stand unescaped inside a double-quoted XML attribute.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /*
     * Add dynamically the extension
     */
    protected void addExtension(String xml) throws UnsupportedEncodingException
    {
        IExtensionRegistry reg = RegistryFactory.getRegistry();
        // The bytes are encoded as UTF-8 to match the encoding declared in the XML prolog.
        ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // addContribution accepts only the registry's own user token. This cast requires the
        // registry to be the internal ExtensionRegistry implementation, or a ClassCastException is
        // thrown.
        Object key = ((ExtensionRegistry) reg).getTemporaryUserToken();
        Bundle bundle = ToolPalettePlugin.getDefault().getBundle();
        IContributor contributor = ContributorFactoryOSGi.createContributor(bundle);
        try
        {
            // persist=false keeps the contribution for this session only, so it is added again on
            // each start.
            reg.addContribution(is, contributor, false, null, null, key);
        }
        finally
        {
            try
            {
                // Closing a ByteArrayInputStream releases nothing; the exception is caught only
                // because close() declares it.
                is.close();
            }
            catch (IOException e)
            {
                // not much we can do here
            }
        }
    }

    /**
     * Used when the class is run as a thread. Waits for IDL to become active, creates
     * the existing visualization data model, then starts a Job to do the file association.
     */
    public void run()
    {
        // This blocks until IDL is active, which is why run() is given its own thread. IDL is
        // asked for the extensions only after it is up.
        ToolPalette2IDLComms.waitForIDLToBecomeActive();
        
        // The data model is created before the registry job is scheduled, on this same thread.
        ToolPalettePlugin plugin = ToolPalettePlugin.getDefault();
        if (plugin == null)
            return; // the plug-in stopped while this thread waited for IDL
        plugin.createExistingVisDataModel();
        
        RegistryUpdateJob j = new RegistryUpdateJob();
        j.setPriority(Job.SHORT); 
        j.schedule();
    }

    
    /**
     * A system job, so it is not listed in the progress UI.
     */
    private class RegistryUpdateJob extends Job
    {
        /**
         * RegistryUpdateJob constructor. 
         */
        public RegistryUpdateJob()
        {
           super(Messages.ToolPaletteAssociationHandler_RegisteringIOpenFileAssociations);
           this.setSystem(true);
        }
        /**
         * Runs the register and refresh operations.
         * @param monitor
         *            progress monitor
         * @return Status indicating success or failure of the job
         */
        protected IStatus run(IProgressMonitor monitor)
        {
           // Registration happens first, so the refresh that follows sees the new associations.
           makeWorkbenchAssociationsWithIOpen(ToolPalette2IDLComms.getIOpenFileExtensions());
           refresh();
           return Status.OK_STATUS;
        }

        /**
         * Refreshes the navigator views to reflect associations change in 
         * extension registry. 
         */
        protected void refresh()
        {
          // SWT widgets may only be touched on the display thread. This job therefore only posts
          // the refresh through asyncExec.
          Job job = new Job(Messages.ToolPaletteAssociationHandler_RefreshingWorkspace)
          {
            public IStatus run(IProgressMonitor monitor)
            {
              // The display is checked first, so nothing is posted to a display that is already
              // disposed.
              if (PlatformUI.getWorkbench().getDisplay() != null
                && !PlatformUI.getWorkbench().getDisplay().isDisposed())
              {
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                {
                  public void run()
                  {
                     //refresh the navigator views so they pick up the new associations
                      //get workbench instance
                      IWorkbench wb = PlatformUI.getWorkbench();
                      
                      if (wb != null)
                      {
                        IWorkbenchWindow wbw = wb.getActiveWorkbenchWindow();
                        if (wbw != null)
                        {
                          IWorkbenchPage wbp = wbw.getActivePage();
                          if (wbp != null)
                          {
                            IViewReference[] views = wbp.getViewReferences();
                            if (views != null && views.length > 0)
                            {
                              
                              for (int i=0; i < views.length; i++)
                              {
                                String id = views[i].getId();
                                // Only the Project Explorer, and the Resource Navigator when it is a
                                // common navigator, are refreshed; all other views are left alone.
                                if ("org.eclipse.ui.views.ResourceNavigator".equals(id))
                                {
                                  // getView(false) does not restore a view that was never opened;
                                  // it returns null, and that view is skipped.
                                  Object part = views[i].getView(false);
                                  CommonNavigator rn = (part instanceof CommonNavigator) ? (CommonNavigator) part : null;
                                  if (rn != null && rn.getCommonViewer() != null)
                                  {                                 
                                    rn.getCommonViewer().refresh();
                                  }
                                }
                                else if ("org.eclipse.ui.navigator.ProjectExplorer".equals(id))
                                {
                                  CommonNavigator cn = (CommonNavigator)(views[i].getView(false));
                                  if (cn != null && cn.getCommonViewer() != null)
                                  {                                 
                                      cn.getCommonViewer().refresh();
                                  }
                                }
                              }
                            }
                          }               
                        }    
                      }
                  }

                }); 
              }
              return Status.OK_STATUS;
            }
          };      
          
          job.setPriority(Job.SHORT);
          job.setSystem(true);        
          job.schedule();
        }
        
    };


}
