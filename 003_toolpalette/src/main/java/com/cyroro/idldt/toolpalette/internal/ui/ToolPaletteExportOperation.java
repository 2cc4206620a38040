/*
 * Packs the given tools into one archive file that can be imported elsewhere. run works through
 * four steps in a fixed order: it makes a scratch folder in the user's home directory, copies the
 * icons of user-defined tools into an images subfolder, rewrites every tool's icon filename and
 * writes the catalog XML beside that subfolder, then jars the folder to the export filename. The
 * scratch folder is removed afterwards, even after a failure. Problems do not leave run as
 * exceptions; they are collected in m_errorTable, and the caller reads them through getStatus once
 * run has returned.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.IDLVisTool;
import com.cyroro.idldt.toolpalette.ToolCatalogParser;
import com.cyroro.idldt.ui.ArchiveUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ToolPaletteExportOperation implements IRunnableWithProgress
{
	/**
	 * The caller's own tool objects, not copies: createExportCatalogFile changes their icon
	 * filenames in place, so after run they hold relative paths.
	 */
	Vector<IDLVisTool> m_visTools;
	String m_exportFilename;

	/**
	 * Set by createTempFolder; it is null when no folder could be made, and in that case
	 * removeTempFolder does nothing.
	 */
	protected File m_workFolder;
	String m_fileSep=System.getProperty("file.separator");//$NON-NLS-1$
	
	/**
	 * Every error recorded by addError during run; getStatus turns this list into the result.
	 */
	private ArrayList<Status> m_errorTable=new ArrayList<Status>(1);

	/**
	 * Name of the catalog at the root of the archive; IMAGES names the icon subfolder and is also
	 * the prefix written into each icon path.
	 */
	public final static String EXPORT_CATALOG_XML = "export_catalog.xml";
	protected final static String IMAGES = "images";


	//*****************************************************************************************************
	//*****************************************************************************************************
	public ToolPaletteExportOperation(Vector<IDLVisTool> visTools, String exportFilename)
	{
		m_visTools = visTools;
		m_exportFilename = exportFilename;
	}

	//*****************************************************************************************************
	//*****************************************************************************************************
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// One unit each for the temp folder, the icon copy, the catalog and the archive, matching
		// the four worked(1) calls.
		int nStepsToExport=4;

		monitor.beginTask(Messages.VisPaletteExportOperation_ExportingToolPaletteItems, nStepsToExport);
		try
		{
			m_workFolder = createTempFolder(monitor);
			// Icons must be copied before createExportCatalogFile runs, because that step replaces
			// each original icon path with a relative one and the copy would then no longer find
			// the source file.
			copyIconsToTempArea(monitor);
			createExportCatalogFile(monitor);
			createTheExportFile(monitor);
		}
		catch (Exception e)
		{
			//*** record the failure so getStatus does not report OK
			addError(Messages.VisPaletteExportOperation_ProblemsExportingToolPalette, e);
		}
		finally
		{
			// Runs on success, failure and cancellation alike, so no scratch folder is left in the
			// home directory unless deleting it fails.
			removeTempFolder(m_workFolder);
			monitor.done();
		}
	}

	//*****************************************************************************************************
	//*****************************************************************************************************
	private void createTheExportFile(IProgressMonitor monitor) throws IOException, Exception
	{
		// Everything under the work folder goes into the archive, so the archive holds
		// export_catalog.xml at the top and the icons under images.
		ArchiveUtils.createJarFromDirectory(m_workFolder.getCanonicalPath(), m_exportFilename);
		monitor.worked(1);
	}

	//*****************************************************************************************************
	//*****************************************************************************************************
	private void copyIconsToTempArea(IProgressMonitor monitor) throws Exception
	{
		checkCancelled(monitor);

		String strImageFolder = m_workFolder + m_fileSep + IMAGES;
		File imageFolder = new File(strImageFolder);
		if (imageFolder.mkdir()==false)
		{
			addError(Messages.VisPaletteExportOperation_UnableToCreateDirectory + strImageFolder, null);
			throw new Exception();
		}

		//*** copy over all the user defined icons to the intermediate folder dir
		for (IDLVisTool vt : m_visTools)
		{
			// Icons of system-defined tools are not copied into the archive, but their catalog
			// entries are still written later.
			if (vt.isSystemDefined()== false)
			{
				String iconFilename = vt.getIconFilename();
				copyFileToFolder(iconFilename, strImageFolder);
			}
		}
		monitor.worked(1);
	}

	//*****************************************************************************************************
	/**
	 * @param iconFilename - filename to be copied to imageFolder directory
	 * @param imageFolder - directory to copy the source file into
	 * @throws IOException
	 */
	//*****************************************************************************************************
	private void copyFileToFolder(String iconFilename, String imageFolder) throws IOException
	{
		try
		{
			// A tool without an icon is skipped without recording an error.
			if (iconFilename == null)
				return;

			File src= new File(iconFilename);
			// Only the base name is kept, so two icons named a.png in different folders land on
			// the same file and the later tool's icon wins.
			File dst = new File(imageFolder + m_fileSep + src.getName());

			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
			{
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file, which ends the loop. Each pass copies at most
				// 1024 bytes, so a 2500-byte icon takes three writes of 1024, 1024 and 452 bytes.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// A failed copy is recorded but not rethrown, so the export goes on and the archive is
			// still written without that icon.
			addError(Messages.VisPaletteExportOperation_ProblemsExportingToolPalette + iconFilename, e);
		}
		catch (IOException e)
		{
			addError(Messages.VisPaletteExportOperation_ProblemsExportingToolPalette + iconFilename, e);
		}
	}

	//*****************************************************************************************************
	//*****************************************************************************************************
	private void removeTempFolder(File tempFolder)
	{
		if (tempFolder==null)
			return;

		try
		{
			// Errors while deleting are ignored; the export result does not depend on cleanup.
			deleteDirectory(tempFolder);
		} 
		catch (IOException e)
		{
		}
	}

	//*****************************************************************************************************
	/**
	 * @param directoryToDelete
	 * @return true if successful
	 * @throws IOException
	 */
	//*****************************************************************************************************
	protected boolean deleteDirectory(File directoryToDelete) throws IOException
	{
		// Deletes depth first: each file, each subfolder through a recursive call, and then the
		// folder itself. A file that cannot be deleted, or a path that is not a directory, throws
		// an exception, while a subfolder whose own delete fails makes the whole call return
		// false.
		if (directoryToDelete.isDirectory())
		{
			String fileSep = System.getProperty("file.separator");//$NON-NLS-1$
			String[] filesAndDirs = directoryToDelete.list();
			int numberFiles = filesAndDirs.length;
			for (int i = 0; i < numberFiles; i++)
			{
				File currentFile = new File(directoryToDelete.getPath() + fileSep + filesAndDirs[i]);
				if (currentFile.isDirectory())
				{
					if (!deleteDirectory(currentFile))
					{
						return false;
					}
				}
				else
				if (!currentFile.delete())
					throw new IOException(Messages.VisPaletteExportOperation_CantDeleteFileOrDirectory + currentFile.getAbsolutePath());
			}
			// This succeeds only if the folder is empty by now.
			return directoryToDelete.delete();
		}
		else
			throw new IOException(Messages.VisPaletteExportOperation_CouldntDeleteDirectoryBecause + directoryToDelete.getAbsolutePath());
	}

	//*****************************************************************************************************
	//*****************************************************************************************************
	private void createExportCatalogFile(IProgressMonitor monitor) throws Exception
	{
		checkCancelled(monitor);

		String catalogFileName = m_workFolder + m_fileSep + EXPORT_CATALOG_XML;
		File f=new File(catalogFileName);
		try
		{
			// createNewFile returns false rather than throwing when the file already exists; only
			// an IOException stops the export here.
			f.createNewFile();
		}
		catch (IOException e)
		{
			addError(Messages.VisPaletteExportOperation_UnableToOpenFileForWrite + catalogFileName, e);
			throw e;
		}

		//*** reset of the icon filename to be relative to the action catalog location so
		//*** the Import process can locate the icons
		for (IDLVisTool vt : m_visTools)
		{
			try
			{
				// A null icon filename makes new File throw; the empty catch absorbs it and the
				// tool keeps its filename. For /home/u/icons/a.png the new value is images/a.png,
				// written with the platform file separator.
				File ifname = new File(vt.getIconFilename());
				String fileSep = System.getProperty("file.separator");//$NON-NLS-1$
				String fname = IMAGES + fileSep + ifname.getName();
				vt.setIconFilename(fname, false);
			}
			catch (Exception e)
			{
			}
		}
		// Written after the loop, so the catalog records the relative icon paths.
		ToolCatalogParser.getInstance().writeUserCatalog(f, m_visTools, null);
		monitor.worked(1);
	}

	//*****************************************************************************************************
	/**
	 * @param monitor - if cancelled is true, throw an exception to stop the export process
	 * @throws Exception
	 */
	//*****************************************************************************************************
	private void checkCancelled(IProgressMonitor monitor) throws Exception
	{
		// Checked at the start of the first three steps only; once the catalog is written,
		// cancelling no longer stops the archive from being made.
		if (monitor.isCanceled())
		{
			addError(Messages.VisPaletteExportOperation_ExportWasCancelled, null);
			throw new Exception();
		}
	}

	//*****************************************************************************************************
	/**
	 * @param monitor
	 * @return a temporary folder to copy the export contents into to be used only
	 *    during the duration of the export process
	 * @throws Exception 
	 */
	//*****************************************************************************************************
	private File createTempFolder(IProgressMonitor monitor) throws Exception
	{
		checkCancelled(monitor);

		String homeDir = System.getProperty("user.home");//$NON-NLS-1$
		File tempFolder=null;
		try
		{
			boolean bDone=false;
			int n=0;
			while (bDone==false)
			{
				// Tries .vis_tmp_0, .vis_tmp_1 and so on, taking the first name that does not
				// exist yet; if _0 and _1 are present, _2 is created.
				String tmpFolderName = homeDir + m_fileSep + ".vis_tmp_" + n++;
				tempFolder = new File(tmpFolderName);
				if (tempFolder.exists()==false)
				{
					// A failed mkdir records an error and throws into the catch below, so the
					// method returns null instead of trying the next name.
					if (tempFolder.mkdir()==false)
					{
						addError(Messages.VisPaletteExportOperation_UnableToCreateDirectory + tmpFolderName, null);
						tempFolder=null;
						throw new Exception();
					}
					else
						bDone=true;
				}
			}
		}
		catch (Exception e)
		{
		}
		// Reported as worked even when no folder was made.
		monitor.worked(1);
		return tempFolder;
	}

	//*****************************************************************************************************
	/**
	 * @param message - status message
	 * @param e - exception that occurred
	 */
	//*****************************************************************************************************
    protected void addError(String message, Throwable e)
    {
        // Each entry is an ERROR status with code 0 under the plug-in id; it keeps the cause e,
        // which may be null.
        m_errorTable.add(new Status(IStatus.ERROR, "com.cyroro.idldt.toolpalette", 0, message, e));
    }
    
	//*****************************************************************************************************
	/**
	 * @return the error Status object for result of Export process
	 */
	//*****************************************************************************************************
    public IStatus getStatus()
    {
        // MultiStatus takes the highest severity among its children, so with no recorded errors
        // the result is OK and isOK tells the caller the export succeeded; the message text is the
        // same either way.
        IStatus[] errors=new IStatus[m_errorTable.size()];
        m_errorTable.toArray(errors);
        return new MultiStatus("com.cyroro.idldt.toolpalette", 0, errors, Messages.VisPaletteExportOperation_ProblemsExportingToolPalette, null);
    }
}
