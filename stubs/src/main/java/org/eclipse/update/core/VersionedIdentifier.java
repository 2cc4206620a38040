// Stand-in for the retired Eclipse update API (org.eclipse.update.core), which no current
// Eclipse release or registry provides. Only the members the project's install handler uses.
package org.eclipse.update.core;

/**
 * A plug-in identifier with its version; toString gives "identifier_version".
 */
public class VersionedIdentifier {

	private final String identifier;
	private final String version;

	public VersionedIdentifier(String identifier, String version) {
		this.identifier = identifier;
		this.version = version;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return identifier + "_" + version;
	}
}
