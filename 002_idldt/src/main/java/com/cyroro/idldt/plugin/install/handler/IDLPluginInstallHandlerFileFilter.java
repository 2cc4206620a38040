package com.cyroro.idldt.plugin.install.handler;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This is a helper class that accepts only file names that start with a
 * plugin's identifier and "_" but differ from the plugin's versioned identifier.
 * 
 */
public class IDLPluginInstallHandlerFileFilter implements FilenameFilter
{

	private String identifier;

	private String versionedID;

	/**
	 * Constructor
	 * 
	 * @param pluginIdentifier
	 *            Identifier for plugin
	 * @param pluginVersionedID
	 *            Versioned ID for the plugin
	 */
	public IDLPluginInstallHandlerFileFilter( String pluginIdentifier,
			String pluginVersionedID )
	{
		this.identifier = pluginIdentifier;
		this.versionedID = pluginVersionedID;
	}

	/**
	 * This method tests whether the passed in filename is another version of
	 * the plugin: it must start with the identifier and "_" and must not equal the
	 * versioned identifier.
	 * 
	 * @param dir
	 *            The file base dir.
	 * @param name
	 *            The filename.
	 * 
	 * @return boolean True if the file should be included in the match.
	 */
	public boolean accept( File dir, String name )
	{
		// Example: with identifier "com.a" and versioned id "com.a_1.0.0", "com.a_0.9.0" and
		// "com.a_0.9.0.zip" are accepted and "com.a_1.0.0" and "com.ab_2.0" are not.
		if ( name.startsWith( identifier + "_" ) ) //$NON-NLS-1$
		{
			if ( !name.equals( versionedID ) )
			{
				return true;
			}
		}

		return false;
	}
}
