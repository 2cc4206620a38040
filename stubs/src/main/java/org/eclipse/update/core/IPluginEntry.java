// Stand-in for the retired Eclipse update API (org.eclipse.update.core), which no current
// Eclipse release or registry provides. Only the members the project's install handler uses.
package org.eclipse.update.core;

/**
 * A plug-in listed in a feature.
 */
public interface IPluginEntry {

	VersionedIdentifier getVersionedIdentifier();
}
