/*
 * Runs when the workbench starts. It registers an IDL shutdown listener, queues the rest of the
 * setup on the display thread, and turns off the help button in tray dialogs. The queued runnable
 * initialises plugin state and installs a GUI handler. It adds an "open.ext" group after "new.ext"
 * in the File menu and registers three IDL notification listeners: one brings the window forward
 * and shows a view, one opens a file, and one focuses the console. Each listener hands its work
 * back to the display thread with asyncExec and returns 1 without waiting. If no workbench window
 * is active, setup stops before the GUI handler and listeners are installed.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.GUIHandler;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.jdml.ips.IDLVariable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class EarlyStartup implements IStartup 
{
  public void earlyStartup()
  {
    IWorkbench workbench = PlatformUI.getWorkbench();
    // IDL is shut down when the workbench exits
    workbench.addWorkbenchListener(IDLDTCorePlugin.getDefault().new IDLWorkbenchListener());
    // earlyStartup is called outside the UI thread, so all widget and workbench-window work is
    // queued here to run later on the display thread.
    workbench.getDisplay().asyncExec(
      new Runnable()
      {
        @SuppressWarnings("restriction")
        public void run()
        {
        	// Replaces the debug UI's VariableColumnPresentation_3 text with this plugin's
        	// UIPlugin_Type text before DebugUIPlugin.getDefault() is called.
        	org.eclipse.debug.internal.ui.elements.adapters.Messages.VariableColumnPresentation_3 = Messages.UIPlugin_Type;
        	DebugUIPlugin.getDefault();
            UIPlugin.getDefault().showConsole();
            UIPlugin.getDefault().initializeDefaultPluginPreferences();
            ProEditor.setFilterPath(null);
            UIPlugin.getDefault().hackEclipseVMSetting();
            UIPlugin.getDefault().turnOffEclipseGUI();
            IDLProductizer.doPostStartupWork();

            IWorkbenchWindow wWin = UIPlugin.getActiveWorkbenchWindow();
            // Without an active window, the GUI handler, the menu group and all three notification
            // listeners are skipped.
            if(wWin == null)
                return; //no windows, let's get out.
            
            IPS.proxy().setGUIHandler(new GUIHandler());

            MenuManager mm = ((WorkbenchWindow)wWin).getMenuManager();
            // If the menu bar has no "file" menu, the "open.ext" group marker is not added.
            IMenuManager fileMenu = mm.findMenuUsingPath("file"); 
            if(fileMenu != null)
            {
                fileMenu.insertAfter("new.ext", new GroupMarker("open.ext"));
            }
            UIPlugin.getDefault().startFileOpenListenThread();

            UIPlugin.setContextManager(new IDLContextManager());
            UIPlugin.getDefault().addInitialEditorsToDOM();

            UIPlugin.getDefault().setInitialFilterPath();

            // For "IDLWorkbenchFocus" notifications, param1 carries the id of the view to show.
            IDLNotifyListener listener = new IDLNotifyListener("IDLWorkbenchFocus") { //$NON-NLS-1$
              @Override
              public long handleIDLNotification(final IDLVariable param1, IDLVariable param2)
              {
                IWorkbench workbench = PlatformUI.getWorkbench();
                workbench.getDisplay().asyncExec(new Runnable()
                {
                  public void run()
                  {
                    Shell shell = UIPlugin.getShell();
                    if (shell != null)
                    {
                      String osName = Platform.getOS();
                      if (Platform.OS_WIN32.equalsIgnoreCase(osName))
                      {
                        // On Windows the Shell is minimized first (if needed) and then
                        // restored so that it can be activated.
                        if (shell.getMinimized() == false)
                          shell.setMinimized(true);

                        shell.setMinimized(false);                        
                      }
                      else
                      {
                        // Elsewhere only restore the Shell if it is minimized.
                        if (shell.getMinimized())
                          shell.setMinimized(false);                        
                      }  

                      // Activate this Shell so it is in focus
                      shell.forceActive();
                    }

                    //Check for the view to show                    
                    String viewID = param1.getString();
                    
                    // A null or empty view id still brings the shell forward but shows no view.
                    if(viewID == null || viewID.length() == 0)
                    	return;

                    IWorkbenchPage page = UIPlugin.getActivePage();

                    if (page == null)
                      return;

                    try
                    {
                      // A view that fails to open only prints a stack trace; the notification has
                      // already returned.
                      page.showView(viewID);
                    }
                    catch (PartInitException e)
                    {
                      e.printStackTrace();
                    }
                  }
                });
                // Returns 1 at once. The shell and view work runs later on the display thread.
                return 1;
              }
            };
            IPS.proxy().addIDLNotifyListener(listener);
            
            // For "IDLOpenFile" notifications, param1 is the file name. When param2 is "default",
            // the file opens in the default text editor; any other value uses the editor chosen by
            // openNativeFileInEditor.
            IDLNotifyListener openFileListener = new IDLNotifyListener("IDLOpenFile") { //$NON-NLS-1$
                @Override
                public long handleIDLNotification(final IDLVariable param1, IDLVariable param2)
                {
				  IWorkbench workbench = PlatformUI.getWorkbench();
				  workbench.getDisplay().asyncExec(new Runnable()
						  {
					     public void run()
					     {
					         String fileName = param1.getString();
					         IPath path = new Path(fileName);

                             // "default" requests the default text editor
					         String param2String = param2.getString();
					         // Comparing from the literal side makes a null param2 string count as
					         // not "default".
					         boolean defaultEditor = ("default".equals(param2String));
					         
					         IEditorPart iep = null;
					         if (defaultEditor == true){
					        	    iep = IDLEditorUtilities.openNativeFileInEditor( 
					        	    		path.toPortableString(), "org.eclipse.ui.DefaultTextEditor" );
					         }
					         else {
					             iep = IDLEditorUtilities.openNativeFileInEditor(path.toPortableString());
					         }
					         
					         // A null editor means the open failed. The error dialog, showing the
					         // OS-style path, is queued in a further asyncExec.
					         if( iep == null ) {
					             PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
					                 public void run() {
					                     MessageDialog.openError( 
					                    		 PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							                  	 Messages.UIPlugin_ErrorOpeningFile,
					                            Messages.UIPlugin_ErrorOpeningFile + ": " + path.toOSString());
					                 }
					              } );
					         }
					     }
					  });
					  return 1;
                }
			  };
			  IPS.proxy().addIDLNotifyListener(openFileListener);
 		            		  
				// Gives the console text widget focus when the console view is the active part
				IDLNotifyListener activateConsoleListener = new IDLNotifyListener("IDLActivateConsole") { //$NON-NLS-1$
				public long handleIDLNotification(final IDLVariable param1, IDLVariable param2)
				{
				  IWorkbench workbench = PlatformUI.getWorkbench();
				  workbench.getDisplay().asyncExec(new Runnable()
				  {
				     public void run()
				     {
				    	 IWorkbenchWindow window = null;
				    	 IWorkbenchPage page = null;
				    	 IViewPart view = null;
				    	 IViewSite viewSite = null;
					     // The chained assignments stop at the first null. Focus moves only when
					     // the console view exists and is the active part of the active page.
					     if( ( (window = workbench.getActiveWorkbenchWindow() ) != null ) 
					    		 && (( page = window.getActivePage() ) != null ) 
					    		 && (( view = page.findView("com.cyroro.idldt.console.IDLConsoleView") ) != null ) 
						    	 && (( viewSite = view.getViewSite() ) != null ) 
						    	 && (page.getActivePart() == viewSite.getPart()) ) 
						{
					    	StyledText text = IDLConsoleViewer.get().getTextWidget();
							text.forceFocus();
						 }
					}
				  });
				  return 1;
				}
			  };
			  IPS.proxy().addIDLNotifyListener(activateConsoleListener);
          }
        }
    );

    // Runs right away on the startup thread, most likely before the queued runnable above.
    TrayDialog.setDialogHelpAvailable(false);
  }
}
