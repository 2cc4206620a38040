package com.cyroro.idldt.launching;

import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.utils.Tracer;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

public class IDLLaunchDelegate implements ILaunchConfigurationDelegate {
	
	/**
	 * Looked up by getIDLLaunchConfigType(); it must equal the registered configuration type id.
	 */
	public static final String  ID_IDL_LAUNCH_CONFIG = "com.cyroro.idldt.launching.localIDLApplication";
	
	static public ILaunchConfigurationType getIDLLaunchConfigType() {
		ILaunchManager lm=DebugPlugin.getDefault().getLaunchManager();
		return lm.getLaunchConfigurationType(IDLLaunchDelegate.ID_IDL_LAUNCH_CONFIG);
	}

	/**
	 * Launches the given configuration in the given mode.
	 *
	 * @param configuration the configuration to launch
	 * @param mode the mode to launch in; only the debug mode is supported
	 * @param launch the <code>ILaunch</code> to contribute results to
	 * @param theMonitor a progress monitor used to indicate the progress of the
	 *  launch or <code>null</code> if no progress monitor is required
	 * @exception CoreException if launching failed
	 */

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor theMonitor) throws CoreException {
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, ">IDLLocalApplLauchConfig::launch config=" + configuration);
		// retrieve the process ID from the launch configuration
		String pid = configuration.getAttribute(IIDLLaunchConstants.ATTR_DEBUG_ID, "");
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "pid=" + pid);
		// The attribute must hold a decimal process ID. The default empty string makes
		// Long.valueOf throw NumberFormatException.
		long processId = Long.valueOf(pid);
		IIDLProcessProxy idl = IDLProcessManager.getProcessByID(processId);
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "idl=" + idl);

		IProgressMonitor monitor = theMonitor;
		if (monitor == null) {
			monitor= new NullProgressMonitor();
		}
		// Total work is 100. The steps below report 25 + 15 + 1 (the runner's sub-monitor) = 41
		// before done().
		monitor.beginTask(MessageFormat.format("{0}...", new String[] { configuration.getName() }), 100);
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}	
		monitor.subTask("verifying launch configuration");
				
		// launch configuration-specific instructions describing how to run the IDL process
		// external Launcher: a Java class implementing IIDLRunner
		IIDLRunner runner = getIDLRunner(mode);				
		// inital configuration of the IDL process
		IDLRunConfiguration runConfig = new IDLRunConfiguration(idl);
					
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}
		monitor.worked(25);
		
		// Create and set the source locator for this launch.
		
		monitor.subTask("IDLLocalApplicationLaunchConfigurationDelegate.Creating_source_locator..._2");
		// Must come before runner.run so the source locator is present when the debug target is
		// created.
		setDefaultSourceLocator(launch, configuration);
		
		monitor.worked(15);
			
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "-IDLLocalApplLauchConfig::launch Now launch...");
		// The runner gets the IDL process from runConfig, not the one passed to its constructor.
		runner.run(runConfig, launch, monitor);
		
		// check for cancellation
		if (monitor.isCanceled()) {
			return;
		}
		
		monitor.done();
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "<IDLLocalApplLauchConfig::launch");
	}
	
	/**
	 * build a Java class for launching the IDL process based on the mode selected
	 * 
	 * @param mode
	 * @return IIDLRunner
	 */
	private IIDLRunner getIDLRunner(String mode) {		
		// A runner is built only for debug mode; any other mode returns null. The runner starts
		// with the active process, which run() then replaces.
		if (ILaunchManager.DEBUG_MODE.equals(mode))
			return new StandardIDLRunner(IDLProcessManager.getActiveProcess());
				
		return null;
	}
	
	/**
	 * Sets a default source locator if required
	 * 
	 * @param launch the launch to set the default source locator on
	 * @param configuration the associated launch configuration
	 */
	protected void setDefaultSourceLocator(ILaunch launch, ILaunchConfiguration configuration) throws CoreException {
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, ">AbstrIDLLaunchConfig::setDefaultSourceLocator(" + configuration + ")");
		// if the source locator has already been set we don't need to do anything
		if (launch.getSourceLocator() == null) {
			ISourceLookupDirector sourceLocator = new ProSourceLookupDirector();
			// The computer is looked up by id, and this id must match its registration. It has to
			// be set before initializeDefaults, which computes the default containers from it.
			sourceLocator.setSourcePathComputer(getLaunchManager().getSourcePathComputer("com.cyroro.idldt.launching.sourceLookup.ProSourcePathComputer"));
			sourceLocator.initializeDefaults(configuration);
			launch.setSourceLocator((ISourceLocator) sourceLocator);
		}
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "<AbstrIDLLaunchConfig::setDefaultSourceLocator");
	}
	
	/**
	 * Convenience method to get the launch manager.
	 * 
	 * @return the launch manager
	 */
	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}
}
