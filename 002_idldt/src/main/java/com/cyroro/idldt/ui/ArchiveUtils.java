package com.cyroro.idldt.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A collection of utility methods for use in dealing with Java Archive files (jar's and zip's).
 * 
 */
public class ArchiveUtils {

	/**
	 * Archive type codes passed to createArchiveFromDirectory; only these two values select an
	 * output stream.
	 */
	private static int JAR_FILE = 0;
	private static int ZIP_FILE = 1;
	private static String m_fileSep = System.getProperty("file.separator"); //$NON-NLS-1$
	
	/**
	 * Create an jar file using all resources contained in an input directory.
	 * 
	 * @param inputDir  the directory containing the class(es) and resources 
	 * @param outputPath  the path of the resulting archive file 
	 */
	public static void createJarFromDirectory( String inputDir, String outputPath ) throws Exception {
		createArchiveFromDirectory( inputDir, outputPath, JAR_FILE ) ;
	}

	
	/**
	 * Create an zip file using all resources contained in an input directory.
	 * 
	 * @param inputDir  the directory containing the class(es) and resources 
	 * @param outputPath  the path of the resulting archive file 
	 */
	public static void createZipFromDirectory( String inputDir, String outputPath ) throws Exception {
		createArchiveFromDirectory( inputDir, outputPath, ZIP_FILE ) ;
	}

	
	/**
	 * Create an archive file using all resources contained in an input directory.
	 * 
	 * @param inputDir  the directory containing the class(es) and resources 
	 * @param outputPath  the path of the resulting archive file 
	 * @param type  the type of archive to create - JAR or ZIP 
	 */
	private static void createArchiveFromDirectory( String inputDir, String outputPath, int type ) 
			throws IOException, Exception {

		FileOutputStream fos = new FileOutputStream( outputPath );
		ZipOutputStream zos = null;
		try {
		
		// Any type other than ZIP_FILE or JAR_FILE leaves zos null, so nothing is archived into
		// outputPath.
		if( type == ZIP_FILE ) {
			zos = new ZipOutputStream( fos );
		} else if( type == JAR_FILE ) {
			zos = new JarOutputStream( fos );
		}
		
		if( zos != null ) {
			File dir = new File( inputDir );
			// A missing or non-directory inputDir still yields a valid, empty archive once zos is
			// closed.
			if( dir.exists() && dir.isDirectory() )
				archiveDirectory( zos, dir, inputDir );
			
			zos.close();
		}
		} finally {
			fos.close();
		}
	}

	
	/**
	 * Recursively archive the contents of a given directory (including sub-directories 
	 * and their contents).
	 * 
	 * @param zos  the current ZipOutputStream
	 * @param directory  the directory to be archived 
	 * @param theBaseDir  the parent's base directory 
	 */
	private static void archiveDirectory( ZipOutputStream zos, File directory, String theBaseDir) 
			throws Exception {

		String baseDir = theBaseDir ;
		
		if( directory.isDirectory() && directory.exists() ) {
			
			File[] list = directory.listFiles(); 
			
			// The trailing separator lets addFileEntry strip the base path by length alone.
			if( ! baseDir.endsWith( File.separator ))
				baseDir += File.separator ;
			
			for( int index = 0; index < list.length; index++ ) {
				
				if( list[index].isDirectory() ) 
					archiveDirectory( zos, list[index], baseDir ) ;

				else {
					// Order matters: putNextEntry, then write the data, then closeEntry; data
					// written without an open entry has nowhere to go.
					addFileEntry( zos, list[index], baseDir ) ; 
					
					// write the file's data into the new entry
					addFileToArchive(  zos, list[index] ) ;

					// close the current entry
					zos.closeEntry() ;
				}
			}
		}
	}
	
	/**
	 * Create an entry in the archive for the given File. The entry name is made
	 * relative to the given baseDir (which by definition is expected to be a parent
	 * directory of the source File object).
	 * 
	 * @param zos  the current ZipOutputStream
	 * @param file  the source File object which to use to create the entry
	 * @param baseDir  the parent directory which should be stripped from the built
	 *        entry name
	 */
	private static void addFileEntry( ZipOutputStream zos, File file, String baseDir ) 
			throws IOException {

		// Get the entry name relative to baseDir
		String fileEntry = file.getPath().substring( baseDir.length() - 1 ) ;
		
		// Archive entry names always use '/', whatever the platform separator is.
		fileEntry = fileEntry.replace( File.separatorChar, '/' );
		
		// The substring starts one character early and keeps the separator, which is stripped
		// here. Example: baseDir "/a/b/" (length 5), file "/a/b/c/d.txt" gives substring(4) =
		// "/c/d.txt", and then "c/d.txt".
		while( fileEntry.startsWith( "/" ))
			fileEntry = fileEntry.substring( 1 );

		addFileEntry( zos, fileEntry, file.lastModified() );  
	}

	/**
	 * A arbitrary version of the file entry creator method. This method allows for greater 
	 * flexibility in terms of how the file name is given and how the last modified date
	 * is derived.
	 * 
	 * @param zos  the ZipOutputStream 
	 * @param fileEntry  the name of the entry to be added 
	 * @param lastModified  the last modified date to be assigned to the added entry
	 */
	public static void addFileEntry( ZipOutputStream zos, String fileEntry, long lastModified ) 
		throws IOException {
		
		ZipEntry zipEntry = null;
		// A jar stream gets JarEntry objects so jar-specific attributes can be attached to them.
		if( zos instanceof JarOutputStream) {
			zipEntry = new JarEntry(fileEntry);
		} else {
			zipEntry = new ZipEntry(fileEntry);
		}
		
		zipEntry.setTime( lastModified ) ;
		
		zos.putNextEntry( zipEntry );
	}

	/**
	 * Insert the contents of the given File object into the current ZipEntry. 
	 * 
	 * @param zos  the ZipOutputStream
	 * @param file  the File object whose contents are to be added to the entry
	 */
	public static void addFileToArchive( ZipOutputStream zos, File file ) throws IOException {

		FileInputStream fis = new FileInputStream( file.getPath() ) ;
		try {
			addFileToArchive( zos, fis );
		} finally {
			fis.close();
		}
	}

	/**
	 * Method which copies the contents of an input stream into an archive entry.
	 * The caller is responsible for adding a ZipEntry via <i>addFileEntry</i> before calling this
	 * method. The given input stream is closed when the copy is complete.
	 * 
	 * @param zos  the ZipOutputStream  to copy the contents of the stream into
	 * @param inStream  the input stream to copy into the archive
	 */
	public static void addFileToArchive( 
			ZipOutputStream zos, InputStream inStream ) 
		throws IOException {

		int nRead ;
		byte[] buffer = new byte[1024] ;

		// copy the stream into the current entry
		while(( nRead = inStream.read( buffer, 0, buffer.length ) ) > 0 )
			zos.write( buffer, 0, nRead ) ;

		inStream.close();
	}

	/**
	 * Extracts an entire Jar file into a target directory.
	 * This method is useful in that it needs no prerequisite knowledge of the jar file contents in
	 * order to extract it into a directory of files.
	 * 
	 * @param targetDir  the directory to place the unjarred contents
	 * @param jarFileName the name of the jar to be unjarred
	 */
	public static void extractJarResourcesIntoDirectory(String targetDir, String jarFileName) {
		
		try {
			// Entry sizes are read up front through JarFile because JarInputStream reports -1 for
			// entries whose size is stored after their data.
			Hashtable<String, Integer> htSizes = new Hashtable<String,Integer>();
			
			JarFile jf = new JarFile( jarFileName );
			Enumeration<JarEntry> e = jf.entries();
			while (e.hasMoreElements()) {
				JarEntry ze = e.nextElement();
				htSizes.put(ze.getName(),new Integer((int)ze.getSize()));
			}	
			jf.close();

			FileInputStream fis = new FileInputStream(jarFileName);
			try {
			BufferedInputStream bis = new BufferedInputStream(fis);
			JarInputStream jis = new JarInputStream(bis);
			try {
			JarEntry je = null;

			while ((je = (JarEntry)jis.getNextEntry()) != null) {
				
				String fname = targetDir + m_fileSep + je.getName();
				// Canonical paths resolve ".." and links, so an entry name such as "../x" that
				// would land outside targetDir is skipped.
				if( !isInsideDirectory( targetDir, fname ) ) {
					System.out.println("Skipping entry outside target directory: " + je.getName()); //$NON-NLS-1$
					continue;
				}
				
				if( je.isDirectory() ) {
					String tmpFolderName = targetDir + m_fileSep + je.getName();
					File tempFolder = new File( tmpFolderName );
					// mkdirs also creates missing parents; a failure skips only this entry.
					if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
						// directory created
					} else {
						System.out.println("Unable to create directory: " + tmpFolderName); //$NON-NLS-1$
					}
					continue;
				}

				int size = (int)je.getSize();
				// When the stream does not know the size, the value collected from the central
				// directory is used.
				if (size == -1) {
					size = htSizes.get(je.getName()).intValue();
				}
				byte[] b = new byte[size];
				int rb = 0;
				int chunk = 0;
				// A single read may return fewer bytes than asked, so reading repeats until b is
				// full or the entry ends.
				while (size - rb > 0) {
					chunk = jis.read(b, rb, size - rb);
					if (chunk == -1) {
						break;
					}
					rb += chunk;
				}
				// write the entry's bytes below the target directory
				createResourceOnFileSystem( b, fname );
			}
			} finally {
				jis.close();
			}
			} finally {
				fis.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideDirectory(String targetDir, String fname) throws IOException {
		String base = new File(targetDir + m_fileSep).getCanonicalPath();
		String path = new File(fname).getCanonicalPath();
		if (path.equals(base))
			return true;
		// The separator is appended so a sibling path does not pass the check. Example: base
		// "/tmp/out" must not accept "/tmp/outX/f".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
		
	private static void createResourceOnFileSystem(byte[] b, String fname) {
		try {
			File f = new File(fname);
			File dir = new File(f.getParent());
			if( dir.exists() == false ) {
				if( !dir.mkdirs() ) {
					// on some systems you get sporadic failures even 
					// when successful if caused by multiple threads 
					// trying to create directory that exist if you don't
					// check for existence first 
					System.out.println("Unable to create dir: " + f.getParent());
					// Only this entry is skipped; the caller goes on with the next entry.
					return;
				}
			}

			FileOutputStream fos = new FileOutputStream(fname);
			try {
				fos.write(b); 
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
}
