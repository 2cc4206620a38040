package com.cyroro.idldt.plugin.install.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IPluginEntry;
import org.osgi.framework.Bundle;

/**
 * Handler for IDL features that are being installed. This extends the default
 * install handler: after download, other versions of each plugin that sit in
 * plugin directories are zipped up and their directories removed; after
 * configuration, a marker file per plugin is created or touched in the data
 * area of the tool palette bundle.
 * 
 */
public class IDLPluginInstallHandler extends BaseInstallHandler
{
	/**
	 * After the passed in plugins are downloaded, each directory in the
	 * plugins folder whose name starts with a plugin's identifier but is not
	 * its current versioned identifier is archived into a zip file and then
	 * deleted.
	 */
	public void pluginsDownloaded( IPluginEntry[] plugins )
			throws CoreException
	{
		super.pluginsDownloaded( plugins );
		archivePlugins( plugins );
	}

	/*
	 * This is the body of the plugin archiver.
	 */
	private void archivePlugins( IPluginEntry[] plugins )
	{
		// A plugin with no installed bundle, or whose bundle file cannot be located, is
		// skipped.
		for ( int index = 0; index < plugins.length; index++ )
		{
			String identifier = plugins[ index ].getVersionedIdentifier( )
					.getIdentifier( );
			File file = null;
			File[] list;
			File archive;
			// Get the plugin from the bundle.
			Bundle bundle = Platform.getBundle( identifier );

			if ( bundle != null )
			{
				// Get the bundle file from the bundle.
				try
				{
					file = FileLocator.getBundleFile( bundle );
				}
				catch ( IOException e )
				{
				}
			}
			else
			{
				continue;
			}

			if ( file == null )
			{
				continue;
			}

			// The plugins directory is taken as the parent of the bundle file.
			String filepath = file.getParent( );
			IPath pluginsDir = new Path( filepath );
			File pdir = pluginsDir.toFile( );

			// Get the list of plugins in the /plugins dir that match this
			// pattern.
			list = pdir.listFiles( new IDLPluginInstallHandlerFileFilter(
					identifier, plugins[ index ].getVersionedIdentifier( )
							.toString( ) ) );

			// Only directories are archived; matching plain files, including zips from earlier
			// runs, are left as they are. Example: for "com.a_1.0.0", the directory "com.a_0.9.0"
			// becomes "com.a_0.9.0.zip" beside it.
			for ( int fileIndex = 0; fileIndex < list.length; fileIndex++ )
			{
				if ( list[ fileIndex ].isDirectory( ) )
				{
					archive = new File( pdir, list[ fileIndex ].getName( )
							+ ".zip" ); //$NON-NLS-1$
					createZipFromDirectory( list[ fileIndex ].getPath( ),
							archive.getPath( ) );

					// Deletion does not depend on the zip. createZipFromDirectory reports no
					// failure, so the directory is removed whatever was written.
					try
					{
						deleteDirTree( list[ fileIndex ], true, true );
					}
					catch ( Exception e )
					{
					}
				}
			}
		}
	}

	/**
	 * After the installation and configuration of the plugins is complete,
	 * create or touch a marker file for each plugin of the feature in the data
	 * area of the tool palette bundle.
	 */
	public void configureCompleted( boolean success ) throws CoreException
	{
		// Runs whether or not configuration succeeded.
		String identifier = "com.cyroro.idldt.toolpalette";
		Bundle bundle = Platform.getBundle( identifier );

		// Get the plugin from the bundle.
		if ( bundle != null )
		{
			IPluginEntry[] plugins = feature.getPluginEntries( );
			for ( int index = 0; index < plugins.length; index++ )
			{
				// An IOException skips only that plugin's marker.
				try
				{
					// Example: versioned identifier "com.a_1.0.0" gives the marker
					// "com.a_1.0.0.vexpsrch" in the tool palette bundle's data area.
					String fileName = plugins[ index ].getVersionedIdentifier( )
							+ ".vexpsrch"; //$NON-NLS-1$
					File tempFile = bundle.getBundleContext( ).getDataFile(
							fileName );
					if ( !tempFile.exists( ) )
					{
						tempFile.createNewFile( );
					}
					else
					{
						// Touch the file
						tempFile.setLastModified( System.currentTimeMillis( ) );
					}
				}
				catch ( IOException e )
				{
				}
			}
		}
		else
		{
			return;
		}
	}

	// Deletes the files below dir recursively; directories (including dir
	// itself) are removed only when delete_dir and delete_root are both set.
	private static void deleteDirTree( File dir, boolean delete_dir,
			boolean delete_root ) throws FileNotFoundException,
			IllegalArgumentException
	{
		File[] filelist = dir.listFiles( );
		File tmpFile = null;

		// is a directory
		if ( filelist != null )
		{
			for ( int count = 0; count < filelist.length; count++ )
			{
				tmpFile = filelist[ count ];

				if ( tmpFile.isDirectory( ) )
				{
					// Nested directories are passed delete_root true, so whether they go depends
					// on delete_dir alone.
					deleteDirTree( tmpFile, delete_dir, true );
				}
				else if ( tmpFile.isFile( ) )
				{
					tmpFile.delete( );
				}
			}
		}

		if ( ( delete_dir ) && ( delete_root ) )
		{
			dir.delete( );
		}
	}

	/**
	 * This archives the directory to a zip file.
	 * 
	 * @param inputDir
	 *            Directory where plugin resides.
	 * @param outputPath
	 *            Filesystem path where zip will be located.
	 */
	private static void createZipFromDirectory( String inputDir,
			String outputPath )
	{
		// All exceptions are ignored, so a failure can leave a partial or empty zip.
		try ( FileOutputStream fos = new FileOutputStream( outputPath );
				ZipOutputStream zos = new ZipOutputStream( fos ) )
		{
			File dir = new File( inputDir );

			if ( ( dir.exists( ) ) && ( dir.isDirectory( ) ) )
			{
				archiveDirectory( zos, dir, inputDir );
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * This is a recursive method for archiving a directory and its contents.
	 * This calls itself in order to embed subdirectories inside the zip file.
	 * 
	 * @param zos
	 *            The output stream for writing.
	 * @param directory
	 *            The directory to be processed.
	 * @param theBaseDir
	 *            The parent directory.
	 * 
	 * @exception Exception
	 */
	private static void archiveDirectory( ZipOutputStream zos,
			File directory, String theBaseDir ) throws Exception
	{
		String baseDir = theBaseDir;

		if ( ( directory.isDirectory( ) ) && ( directory.exists( ) ) )
		{
			File[] list = directory.listFiles( );

			if ( !baseDir.endsWith( File.separator ) )
			{
				baseDir += File.separator;
			}

			// Now each file in the directory.
			for ( int index = 0; index < list.length; index++ )
			{
				// If it's a directory, then call myself (recursion).
				if ( list[ index ].isDirectory( ) )
				{
					// The root's baseDir is passed down unchanged, so entry names keep their full
					// path below the archived directory.
					archiveDirectory( zos, list[ index ], baseDir );
				}
				// If it's a file, add it to the zip.
				else
				{
					addFileEntry( zos, list[ index ], baseDir );
					addFileToZip( zos, list[ index ], baseDir );
				}
			}
		}
	}

	/**
	 * This adds a new entry to the zip file.
	 * 
	 * @param zos
	 *            Output handle of zip file.
	 * @param file
	 *            File to be added.
	 * @param baseDir
	 *            Directory where the file is located.
	 * 
	 * @exception IOException
	 */
	private static void addFileEntry( ZipOutputStream zos, File file,
			String baseDir ) throws IOException
	{
		String fileEntry;

		// Strip off the base filepath.
		fileEntry = file.getPath( ).substring( baseDir.length( ) - 1 );
		// Change all the the slashes around.
		fileEntry = fileEntry.replace( File.separatorChar, '/' );
		ZipEntry zipEntry;
		zipEntry = new ZipEntry( fileEntry );
		zipEntry.setTime( file.lastModified( ) );
		// The entry must be open before addFileToZip writes, since the data goes into the current
		// entry.
		zos.putNextEntry( zipEntry );
	}

	/**
	 * Adds a file to the zip, this is a binary file write.
	 * 
	 * @param zos
	 *            Handle to zip file.
	 * @param file
	 *            File to be processed.
	 * @param baseDir
	 *            Directory where file resides.
	 * 
	 * @exception IOException
	 */
	private static void addFileToZip( ZipOutputStream zos, File file,
			String baseDir ) throws IOException
	{
		FileInputStream fis;
		fis = new FileInputStream( file.getPath( ) );
		try
		{
			byte[] buffer = new byte[ 1024 ];
			int nRead;
			while ( true )
			{
				nRead = fis.read( buffer, 0, buffer.length );
				// read returns -1 at end of file.
				if ( nRead <= 0 )
				{
					break;
				}

				zos.write( buffer, 0, nRead );
			}
		}
		finally
		{
			fis.close( );
		}
	}
}
