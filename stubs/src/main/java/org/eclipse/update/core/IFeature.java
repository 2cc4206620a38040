// Stand-in for the retired Eclipse update API (org.eclipse.update.core), which no current
// Eclipse release or registry provides. Only the members the project's install handler uses.
package org.eclipse.update.core;

/**
 * A feature: a named group of plug-ins installed together.
 */
public interface IFeature {

	IPluginEntry[] getPluginEntries();
}
