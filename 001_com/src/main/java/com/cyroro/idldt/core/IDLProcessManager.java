package com.cyroro.idldt.core;

import com.cyroro.idldt.core.internal.DMLInitializer;
import com.cyroro.idldt.core.internal.DefaultCommandLineHandler;
import com.cyroro.idldt.core.internal.DefaultGUIHandler;
import com.cyroro.idldt.core.internal.DefaultOutputLogHandler;
import com.cyroro.idldt.core.internal.IDLProcessProxy;
import com.cyroro.idldt.core.interp.ICommandListener;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IDLPreferencesDTO;
import com.cyroro.jdml.LibraryLoadException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Manages IDL JDML processes
 */
public class IDLProcessManager {
	/**
	 * Holds the current active IDL process.
	 */
	protected static volatile IIDLProcessProxy g_currentActiveProcess;
	
	/**
	 * List of JDML processes managed by the plug-in.
	 */
	private static AbstractList<IIDLProcessProxy> g_processes = new Vector<IIDLProcessProxy>(1);
	
	private static ICommandLineHandler g_commandLineHandler;
	private static IGUIHandler g_guiHandler;
	private static IOutputLogHandler g_outputLogHandler;
	private static String g_idlDir;

	static {
		// setup default command line handler
		setCommandLineHandler(new DefaultCommandLineHandler());
		// setup default gui handler
		setGUIHandler(new DefaultGUIHandler());
		// setup default log window handler
		setLogWindowHandler(new DefaultOutputLogHandler());
	}
	
	/**
	 * Only .pro, .sav and .isv files open at once. Any other file waits until the launcher
	 * extension is registered, and it is never opened if no registry exists.
	 */
	private static void openFileArgument(final String file)
	{
		if( file.toLowerCase().endsWith(".pro") ||
			file.toLowerCase().endsWith(".sav") ||
			file.toLowerCase().endsWith(".isv") )
		{
			getGUIHandler().handleOpenFile(file);
		}
		else
		{
			// Defer opening until the launcher extension has been added
			final IExtensionRegistry reg = RegistryFactory.getRegistry();
			if( reg != null )
			{
				// The listener opens the file on the first matching ADDED delta and then removes
				// itself, so the file is opened only once.
				reg.addRegistryChangeListener(new IRegistryChangeListener() {
				
					public void registryChanged(IRegistryChangeEvent event) {
						IExtensionDelta[] extensionDeltas = event.getExtensionDeltas();
						// loop through each of the deltas
						for (int i = 0; i < extensionDeltas.length; i++) {
							if (extensionDeltas[i].getKind() == IExtensionDelta.ADDED) {
								String name = extensionDeltas[i].getExtension().getSimpleIdentifier();
								if ("com.cyroro.idldt.toolpalette.IDLiOpenLauncher".equals(name)) {
									getGUIHandler().handleOpenFile(file);
									IExtensionRegistry reg = RegistryFactory.getRegistry();
									if( reg != null )
									{
										reg.removeRegistryChangeListener(this);
									}
								}
							}
						}
					}				
				});
			}			
		}				
	}
	
	/**
	 * Create IDL JDML process.
	 */
	public static void createIDLProcess()
	{
		// This must run before the process is created, because it configures the native layer and
		// returns the trailing non-option argument, or null.
		String finalArgument = initializeDML();
		// Create and start the IDL process
		createAndStartProcess();
		if( finalArgument != null )
		{
			// A trailing argument that matched no option still starts with '-', for example a lone
			// "-e" given last. It is reported through IDL instead of being opened.
			if( finalArgument.charAt(0) == '-' )
			{
				String command = "message, 'Unrecognized option. Option: "+finalArgument+"', /INFO, /NONAME";
				if( getActiveProcess() != null )
					queueSilentExecuteString(command);
			}
			else
			{
				openFileArgument(finalArgument);
			}
		}
	}

	private static String initializeDML()
	{
		DMLInitializer init = new DMLInitializer();
		
		// Save IDL location
		saveIDLDirLocation(init);
		
		int retVal = 0;
		String message = null;
		Throwable x = null;
		String[] argsApp = IDLDTCorePlugin.getApplicationArgs();
		// Each branch writes no more entries than it consumes, so this array cannot overflow.
		// Slots left unused stay null.
		String[] argsIDL = new String[argsApp.length];
		String fileToOpen = null;
		int ndx = 0;
		String batchCmd = null;
		
		for (int i = 0; i < argsApp.length; i++) {
			// The architecture flags go to the initializer and are not passed on to IDL.
			if ( argsApp[i].equals( "-32" ) || argsApp[i].equals( "-64" ) )
			{
				init.setArch( argsApp[i] );
			}
			else if (argsApp[i].equals( "-minimized" )){
				
			}else if (argsApp[i].equals( "-demo" )||
					argsApp[i].equals( "-em" ) ||
					(argsApp[i].length() > 4 && argsApp[i].substring(0, 4).equals("-em=")) ||
					argsApp[i].equals( "-genver" ) ||
					argsApp[i].equals( "-novm" ) ||
					(argsApp[i].length() > 5 && argsApp[i].substring(0, 5).equals("-pref")) ||
					argsApp[i].equals( "-queue" ) ||
					argsApp[i].equals( "-quiet" ) ||
					argsApp[i].equals( "-rt" ) ||
					(argsApp[i].length() > 4 && argsApp[i].substring(0, 4).equals("-rt=")) ||
					argsApp[i].equals( "-student" ) ||
					argsApp[i].equals( "-ulicense" ) ||
					argsApp[i].equals( "-vm" ) ||
					(argsApp[i].length() > 4 && argsApp[i].substring(0, 4).equals("-vm=")) ||
					argsApp[i].equals( "-nodemowarn" )) 
			{ 
				argsIDL[ndx++] = argsApp[i];
			}
			else if ( i < argsApp.length - 1 && argsApp[i].equals("-args")  )
			{
				argsIDL[ndx++] = argsApp[i];
				while (i < argsApp.length-1){
					i++;
					argsIDL[ndx++] = argsApp[i];
				}
				
			}
			else if ( i < argsApp.length - 1 && 
					(argsApp[i].equals( "-arg" ) ||
					argsApp[i].equals( "-e" ) ||
					(argsApp[i].length() > 5 && argsApp[i].substring(0, 5).equals("-IDL_"))  ||
					(argsApp[i].length() > 5 && argsApp[i].substring(0, 5).equals("-idl_"))  ) )
			{
				argsIDL[ndx++] = argsApp[i];
				argsIDL[ndx++] = argsApp[i+1];
				i++;
			}
			else if ( i < argsApp.length - 1 && argsApp[i].equals( "-batch" ) )
			{
				if( i < argsApp.length - 1 )
				{
					batchCmd = argsApp[i+1];
					i++;
				}
			}
			else if ( i == argsApp.length -1 )
			{
				if (argsApp[i].charAt(0) == '@')
				{
					if (argsApp[i].length() > 1)
						argsApp[i] = argsApp[i].substring(1);
					argsIDL[ndx++] = argsApp[i];
				}
				else
					fileToOpen = argsApp[i].toString();
			}
		}
		// An empty batch value is not passed on.
		if (batchCmd != null && batchCmd.length() > 0)
			argsIDL[ndx++] = batchCmd;
		
		init.setArgs( argsIDL );

		try {
			retVal = DMLAccess.initializeDML( init );
		} catch (LibraryLoadException e) {
			message = "JDML failed to load";
			x = e;
		} catch (Throwable e) {
			message = "JDML failed to load or initialize";
			x = e;
		}

		// Initialization fails either by throwing or by returning a negative value. Both cases
		// report the resolved library paths.
		if (message != null || retVal < 0) {
			MultiStatus status = null;
			status = new MultiStatus(
						"com.cyroro.idldt.core",
						IStatus.ERROR,
						"",
						null);
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					"  ", 
					null));
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					Messages.IDLProcessManager_ErrorStatus3, 
					null));
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					"   IDL : " + init.getIDLLocation(), 
					null));
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					"   BML : " + init.getBMLLocation(), 
					null));
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					"   DML : " + init.getDMLLocation(), 
					null));
			
			((MultiStatus)status).add(new Status(
					IStatus.ERROR, 
					"com.cyroro.idldt.core", 
					IStatus.ERROR, 
					"   JDML: " + init.getJDMLLocation(), 
					null));
						
			// This can end the JVM in the workbench product, in which case nothing after it runs.
			handleFatalError( status, Messages.IDLProcessManager_ErrorStatus1, x );
		}
		return fileToOpen;
	}
	
	/**
	 * Add new JDML process.
	 * 
	 * @param idl the idl process
	 */
	public static void addProcess(IIDLProcessProxy idl) {
		g_processes.add(idl);
	}
	
	/**
	 * Set the given idl as active process.
	 * 
	 * @param idl the idl process
	 */
	public static void setActiveProcess(IIDLProcessProxy idl)
	{
		// A null or already active process is ignored. The old process is deactivated before the
		// new one is activated and the listeners are notified.
		if( ( idl != null ) && ( idl != g_currentActiveProcess ) ) {
			if( g_currentActiveProcess != null )
			{
				g_currentActiveProcess.deactivate();
			}
			g_currentActiveProcess = idl;
			idl.activate();

			notifyOfActivatedProcess( idl );
		}
	}
	
	/**
	 * Return currently active debug process
	 * 
	 * @return the active JDML process
	 */
	public static IIDLProcessProxy getActiveProcess()
	{
		return g_currentActiveProcess;
	}
	
	/**
	 * Returns idl process with corresponding debug id
	 * @param debugID JDML process debug ID
	 * @return the corresponding JDML process
	 */
	public static IIDLProcessProxy getProcessByID( long debugID )
	{
		IIDLProcessProxy idl = null;
		
		// Returns the first process with this debug ID, or null if none has it.
		for(int i = 0 ; i < g_processes.size() ; i++) {
			idl = g_processes.get(i);
			if( idl.getDebugID() == debugID ) {
				break;
			} else {
				idl = null;
			}
		}
		
		return idl;
	}
	
	/**
	 * Waits up to 10 seconds for active IDL process
	 * 
	 * @return the active process, or null if none became active
	 */
	public static IIDLProcessProxy waitForActiveProcess()
	{
		return waitForActiveProcess( 10000 );
	}

	/**
	 * Waits for active IDL process
	 * 
	 * @param timeout maximum wait in milliseconds, or 0 or less to wait without limit
	 * @return the active process, or null if none became active
	 */
	public static IIDLProcessProxy waitForActiveProcess( final long timeout )
	{
		// Polls every 100 ms and counts only sleep time. With a 10000 ms timeout that means at
		// most 100 sleeps. An interrupt is swallowed and polling continues.
		for( long t = 0 ;
			 g_currentActiveProcess == null && ( timeout <= 0 || t < timeout ) ;
			 t += 100)
		{
			try {
				Thread.sleep( 100 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return g_currentActiveProcess;
	}

	/**
	 * Add a new process listener.
	 * 
	 * @param l the listener to add
	 */
	public static void addProcessListener(IIDLProcessListener l) {
		if ( l != null && !g_processListeners.contains(l)) {
			g_processListeners.add(l);
		}
	}
	
	/**
	 * Remove the given process listener.
	 * 
	 * @param l the listener to remove
	 */
	public static void removeProcessListener(IIDLProcessListener l) {
		if (l != null) {
			g_processListeners.remove(l);
		}
	}

	/**
	 * This field is initialized after the static block runs, so the handler setters called from
	 * that block must not use it.
	 */
	private static AbstractList<IIDLProcessListener> g_processListeners =
		new Vector<IIDLProcessListener>(8);
	
	private static void notifyOfNewProcess(IIDLProcessProxy idl) {
		// Iterates over a snapshot, so a listener can add or remove listeners during the callback.
		Object[] listeners = g_processListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] != null) {
				((IIDLProcessListener)listeners[i]).handleNewProcess(idl);
			}
		}
	}
	
	private static void notifyOfDeletedProcess(IIDLProcessProxy idl) {		
		Object[] listeners = g_processListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] != null) {
				((IIDLProcessListener)listeners[i]).handleDeletedProcess(idl);
			}
		}
	}
	
	private static void notifyOfActivatedProcess(IIDLProcessProxy idl) {
		Object[] listeners = g_processListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] != null) {
				((IIDLProcessListener)listeners[i]).handleActivatedProcess(idl);
			}
		}
	}
	
	/**
	 * Derives IDL_DIR as everything up to the last "<sep>bin<sep>". For example,
	 * "/opt/idl/bin/idl" gives index 8 and yields "/opt/idl/". If no bin segment exists, the index
	 * is -1, the result is empty, and the IDL_DIR system property is used instead.
	 */
	private static void saveIDLDirLocation(DMLInitializer dmlInit)
	{
		String loc = dmlInit.getIDLLocation().getLocation();

		String pathSep = System.getProperty("file.separator");
		String binPath = pathSep + "bin" + pathSep;
		int idx = loc.lastIndexOf(binPath);
		g_idlDir = loc.substring(0, idx + 1);

		if( g_idlDir.length() == 0 )
			g_idlDir = System.getProperty( "IDL_DIR" );
		
		// Callers can rely on a trailing separator.
		if( !g_idlDir.endsWith( pathSep ) )
			g_idlDir += pathSep;
	}
		
	/**
	 * Get IDL_DIR location as a String
	 * 
	 * @return IDL DIR
	 */
	public static String getIdlDir() {
		return g_idlDir;
	}

	/**
	 * Create and start idl process.
	 * 
	 * @return new IDL process proxy
	 */
	public static IIDLProcessProxy createAndStartProcess() {
		IIDLProcessProxy idl = new IDLProcessProxy();
		idl.createAndStartProcess();
		// Only a process with a positive debug ID is announced, activated and given postStartup.
		// Otherwise the proxy is returned untouched.
		if( idl.getDebugID() > 0 ) {
			notifyOfNewProcess( idl );
			setActiveProcess( idl );
			idl.getDebugTarget().postStartup();
		}
		return idl;
	}		
		
	/**
	 * Reset a running idl process.
	 */
	public static void reset(IIDLProcessProxy idl) {
		idl.resetProcess();
		idl.getDebugTarget().performReset();
	}
		
	/**
	 * Destroy an idl process (without posting to display thread).
	 */
	public static void destroyProcess(IIDLProcessProxy oldIDL, IIDLProcessProxy newIDL) {
		// The replacement is activated before removal, so the active process never refers to a
		// destroyed one. A null replacement leaves the old process active.
		setActiveProcess(newIDL);
		g_processes.remove(oldIDL);
		oldIDL.destroyProcess();
		notifyOfDeletedProcess(oldIDL);
	}	
	
	public static void exiting() {
		Iterator<IIDLProcessProxy> iter = g_processes.iterator();
		while( iter.hasNext() ) {
			IIDLProcessProxy idl = iter.next();
			idl.exiting();
		}
	}
	
	/**
	 * Get the command line handler
	 * @return current ICommandLineHandler handling IDL I/O
	 */
	public static ICommandLineHandler getCommandLineHandler() {
		return g_commandLineHandler;
	}
	
	/**
	 * Define the command line handler
	 * 
	 * @param handler the new command line handler
	 */
	public static void setCommandLineHandler(ICommandLineHandler handler) {
		// The old handler transfers its state to the new one before processes are notified. Every
		// managed process must implement IHandlerChangedListener, or the cast fails.
		ICommandLineHandler oldHandler = g_commandLineHandler;
		g_commandLineHandler = handler;
		IHandlerChangedListener idl;
				
		if( oldHandler != null )
			oldHandler.transfer( handler );
		
		// During static initialization the list is empty, so the default handlers are installed
		// without any notification.
		if (g_processes==null || g_processes.size() <= 0) return;
		
		
		// Notify processes of command line handler change
		for(int i = 0 ; i < g_processes.size() ; i++) {
			idl = (IHandlerChangedListener)g_processes.get(i);
			idl.commandLineHandlerChanged(oldHandler, g_commandLineHandler);
		}
	}
	
	/**
	 * Get the gui handler
	 * @return current IGUIHandler handling IDL GUI statements
	 */
	public static IGUIHandler getGUIHandler() {
		return g_guiHandler;
	}
		
	/**
	 * Define the gui handler
	 * 
	 * @param handler the new gui handler
	 */
	public static void setGUIHandler(IGUIHandler handler) {
		IGUIHandler oldHandler = g_guiHandler;
		g_guiHandler = handler;
		IHandlerChangedListener idl;
		
		if (g_processes==null || g_processes.size() <= 0) return;
		
		// Notify processes of gui handler change
		for(int i = 0 ; i < g_processes.size() ; i++) {
			idl = (IHandlerChangedListener)g_processes.get(i);
			idl.guiHandlerChanged(oldHandler, g_guiHandler);
		}
	}
	
	/**
	 * Get the log window handler
	 * @return current IOutputLogHandler handling IDL output
	 */
	public static IOutputLogHandler getLogWindowHandler() {
		return g_outputLogHandler;
	}
	
	/**
	 * Define the log window handler
	 * 
	 * @param handler the new log window handler
	 */
	public static void setLogWindowHandler(IOutputLogHandler handler) {
		IOutputLogHandler oldHandler = g_outputLogHandler;
		g_outputLogHandler = handler;
		IHandlerChangedListener idl;
		
		if( oldHandler != null )
			oldHandler.transfer( handler );
		
		if (g_processes==null || g_processes.size() <= 0) return;
		
		// Notify processes of log handler change
		for(int i = 0 ; i < g_processes.size() ; i++) {
			idl = (IHandlerChangedListener)g_processes.get(i);
			idl.logHandlerChanged(oldHandler, g_outputLogHandler);
		}
	}
	
	/**
	 * Sets TTY size
	 * @param tty the new TTY size
	 */
	public static void setTTYSize( Rectangle tty )
	{
		if( g_processes == null || g_processes.size() <= 0 )
			return;
		
		IIDLProcessProxy idl = null;
		
		for(int i = 0 ; i < g_processes.size() ; i++) 
		{
			idl = g_processes.get(i);
			idl.getCommandManager().setTTYSize( tty );
		}
	}
	
	public static boolean isDebugging()
	{
		try 
		{
			// A null anywhere along this chain, including no active process, counts as not
			// debugging.
			return getActiveProcess().getDebugTarget().getThread().isDebugging();
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}
	
	/**
	 * Queues execute string command
	 * @param c the command to execute
	 */
	public static synchronized void queueExecuteString( String c )
	{
			// Requires an active process. Synchronizing serializes queueing across callers.
			getActiveProcess().queueExecuteString( c );
	}
	
	/**
	 * Queues silent execute string command
	 * @param c the command to execute
	 */
	public static synchronized void queueSilentExecuteString( String c )
	{
		getActiveProcess().queueSilentExecuteString( c );
	}
	
	/**
	 * Queues set IDL preferences command
	 * @param prefs IDL preferences
	 */
	public static synchronized void queueSetIDLPreferences( IDLPreferencesDTO prefs )
	{
		getActiveProcess().queueSetIDLPreferences( prefs );
	}
	
	/**
	 * Queues get IDL preferences command
	 * @param prefs IDL preferences
	 * @param listener command listener
	 */
	public static synchronized void queueGetIDLPreferences( IDLPreferencesDTO prefs, ICommandListener listener )
	{
		getActiveProcess().queueGetIDLPreferences( prefs, listener );
	}
	
	/**
	 * Queues get default IDL preferences command
	 * @param prefs IDL preferences
	 * @param listener command listener
	 */
	public static synchronized void queueGetDefaultIDLPreferences( IDLPreferencesDTO prefs, ICommandListener listener )
	{
		getActiveProcess().queueGetDefaultIDLPreferences( prefs, listener );
	}
	/**
	 * Handle fatal error
	 */
	public static void handleFatalError( final Status children,
										 final String message, 
										 Throwable x )
	{
		// The children's entries are copied first, then a blank separator, then one entry per
		// stack-trace line.
		final MultiStatus status = 
			new MultiStatus("com.cyroro.idldt.core", IStatus.ERROR, message, null);

		if( children != null )
		{
			status.addAll(children);
			status.add(new Status(
					IStatus.ERROR,
					"com.cyroro.idldt.core",
					IStatus.ERROR,
					" ",
					null));
		}

		try {
			if( x != null )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream( baos );
				x.printStackTrace( ps );
				ps.flush();
				baos.flush();
				
				// A CRLF line end yields empty strings, which the length check skips. Tabs become
				// three spaces so the dialog keeps the indentation.
				String lines[] = baos.toString().split( "[\n\r]" );
					
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if( line != null &&
						line.length() > 0 )
					{
						status.add(
								new Status(
										IStatus.ERROR,
										"com.cyroro.idldt.core",
										IStatus.ERROR,
										line.replaceAll( "\t", "   " ),
										null));
					}
				}
			}
		} catch (IOException e1) {
		}

		// syncExec blocks the caller until the dialog is closed.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
			public void run() {
				ErrorDialog.openError(null, 
						null, 
						null,
						status
				);
				// An ERROR MultiStatus is never OK, so the exit depends only on whether this is
				// the workbench product. Processes are told the workbench is exiting first.
				if( !status.isOK() &&
				    IDLDTCorePlugin.isIDLWorkbenchProduct() )
				{
					IDLProcessManager.exiting();
					System.exit(0);
				}
			}
		});
	}
}
