// Stand-in for the retired Eclipse update API (org.eclipse.update.core), which no current
// Eclipse release or registry provides. Only the members the project's install handler uses.
package org.eclipse.update.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Base of a feature install handler: called back as the plug-ins of a feature are installed.
 */
public class BaseInstallHandler {

	/** The feature being installed. */
	protected IFeature feature;

	public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
	}

	public void configureCompleted(boolean success) throws CoreException {
	}
}
