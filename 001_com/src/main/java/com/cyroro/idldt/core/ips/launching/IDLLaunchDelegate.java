package com.cyroro.idldt.core.ips.launching;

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
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

/**
 * Launches the IDL programatically.
 * 
 */
public class IDLLaunchDelegate implements ILaunchConfigurationDelegate
{
    
    /**
     * Launch configuration type id. getIDLLaunchConfigType resolves the type through the launch
     * manager with exactly this string.
     */
    public static final String ID_IDL_LAUNCH_CONFIG = "com.cyroro.idldt.launching.localIDLApplication";

    /**
     * @return the IDL launch configuration type.
     */
	public static ILaunchConfigurationType getIDLLaunchConfigType()
	{
        final ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		return launchManager.getLaunchConfigurationType(ID_IDL_LAUNCH_CONFIG);
	}
    
    /**
     * Launch the VM in our way.
     * 
     * @param config
     *                launch configuration
     * @param mode
     *                "launch" or "debug"
     * @param launch
     *                launch information
     * @param monitor
     *                a progress monitor
     * @throws CoreException
     */
	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch,
			IProgressMonitor monitor) throws CoreException
	{
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, ">IDLLocalApplLauchConfig::launch config=" + config);

		IProgressMonitor progressMonitor = monitor;
		// A null monitor is replaced so the progress calls below need no null checks.
		if (progressMonitor == null)
		{
			progressMonitor = new NullProgressMonitor();
		}

		// 1. Show the user that we are launching
		progressMonitor.beginTask(MessageFormat.format("{0}...", new String[]
		{ config.getName() }), 100);
		// Cancellation is checked between phases, and returning skips every remaining phase.
		if (progressMonitor.isCanceled())
		{
			return;
		}

		// 2. Verify launch parameters
		progressMonitor.subTask("verifying launch configuration");

		// 2a. Get runner appropriate for launch mode
		IIDLRunner runner = getIDLRunner(mode);

		if (progressMonitor.isCanceled())
		{
			return;
		}
		// 2b. Done Verify Phase
		progressMonitor.worked(25);

		// 3. Create a source locator...
		progressMonitor
				.subTask("IDLLocalApplicationLaunchConfigurationDelegate.Creating_source_locator..._2");

		// A source locator already set on the launch is kept. Only a launch without one gets the
		// PRO director.
		setDefaultSourceLocator(launch, config);

		// 3b. Done with Source Location
		progressMonitor.worked(15);

		// 4. Launch the Application using the Runner...
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"-IDLLocalApplLauchConfig::launch Now launch...");
		// By now 40 of the 100 units are reported (25 for verifying plus 15 for source lookup).
		// The runner reports through the same monitor.
		runner.run(launch, progressMonitor);

		if (progressMonitor.isCanceled())
		{
			return;
		}

		// 5. Done
		progressMonitor.done();

		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"<IDLLocalApplLauchConfig::launch");

	}
    /**
     * @param mode
     * launch mode debug (run is not supported).
     * @return an IDL runner confifured by the mode.
     */
	private IIDLRunner getIDLRunner(String mode)
	{
		// Only debug mode yields a runner. Every other mode returns null.
		if (ILaunchManager.DEBUG_MODE.equals(mode))
		{
			return new StandardIDLRunner();
		}
		return null;
	}
    /**
     * Computes the default source locator for the given launch object or launch
     * configuration.
     * 
     * @param launch
     *                the launch.
     */
	protected void setDefaultSourceLocator(ILaunch launch,
			ILaunchConfiguration configuration) throws CoreException
	{
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				">AbstrIDLLaunchConfig::setDefaultSourceLocator(" + configuration
						+ ")");

        if (launch.getSourceLocator() == null)
        {
            final ISourceLookupDirector sourceLocator = new ProSourceLookupDirector();
            // This id must match the one ProSourcePathComputer is registered under, which supplies
            // the workspace and !PATH containers.
            sourceLocator.setSourcePathComputer(getLaunchManager().getSourcePathComputer("com.cyroro.idldt.launching.sourceLookup.ProSourcePathComputer"));
            // initializeDefaults builds the containers with the path computer set above, so this
            // call must come after setSourcePathComputer.
            sourceLocator.initializeDefaults(configuration);
            launch.setSourceLocator(sourceLocator);
        }
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2,
				"<AbstrIDLLaunchConfig::setDefaultSourceLocator");
	}
	
	/**
	 * Subclasses may override this to supply a different launch manager.
	 */
	protected ILaunchManager getLaunchManager()
	{
	  return DebugPlugin.getDefault().getLaunchManager();	  
	}

}
