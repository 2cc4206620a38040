// Stand-in for the retired Eclipse update API (org.eclipse.update.core), which no current
// Eclipse release or registry provides. Only the members the project's install handler uses and
// those the host (the update manager) calls on a handler.
package org.eclipse.update.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Base of a feature install handler: called back as the plug-ins of a feature are installed.
 */
public class BaseInstallHandler {

	/** The feature being installed. */
	protected IFeature feature;

	/**
	 * Called by the host first: the feature being installed, with the plug-in entries its
	 * feature.xml lists.
	 */
	public void initialize(IFeature feature) throws CoreException {
		this.feature = feature;
	}

	/** Called once the feature's plug-ins are downloaded; the base handler does nothing then. */
	public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
	}

	/** Called once the installed feature is configured; the base handler does nothing then. */
	public void configureCompleted(boolean success) throws CoreException {
	}
}
