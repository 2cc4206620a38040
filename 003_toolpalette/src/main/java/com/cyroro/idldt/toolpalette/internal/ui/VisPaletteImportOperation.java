/*
 * Imports a tool palette archive into the running palette. run extracts the archive into a fresh
 * temporary folder under the application user directory, copies its images folder into the
 * application's images folder, parses export_catalog.xml into the view's tool list and show order,
 * then queues a palette refresh on the UI thread. Failures and cancellation are recorded as error
 * statuses in m_errorTable instead of escaping run, and getStatus wraps them once run has
 * finished. The temporary folder is removed in a finally block.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.toolpalette.ToolCatalogParser;
import com.cyroro.idldt.toolpalette.ToolPalette2IDLComms;
import com.cyroro.idldt.toolpalette.views.ToolPaletteView;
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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class VisPaletteImportOperation implements IRunnableWithProgress {
	private ToolPaletteView m_visPaletteView;
	private String m_importFilename;

	String m_fileSep = System.getProperty("file.separator"); 
	private File m_workFolder;
	/**
	 * Collects errors from run, the image copy and cleanup, and is read by getStatus; it is never
	 * cleared, so a reused instance keeps earlier errors.
	 */
	private ArrayList<Status> m_errorTable = new ArrayList<Status>(1);

	/**
	 * Constructs a new VisPaletteImportOperation.
	 * 
	 * @param visPaletteView
	 * @param importFilename
	 */
	public VisPaletteImportOperation(ToolPaletteView visPaletteView, String importFilename) {
		super();

		m_visPaletteView = visPaletteView;
		m_importFilename = importFilename;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Three units, matching the three worked(1) calls: extract, copy images, import catalog.
		int nStepsToImport=3;
		monitor.beginTask(Messages.VisPaletteImportOperation_ImportingToolPaletteItems, nStepsToImport);
		try {
			checkCancelled(monitor);
			// Assigned before extraction so that the finally block can delete the folder; if
			// createTempFolder throws, the field is not assigned here.
			m_workFolder = createTempFolder();

			ArchiveUtils.extractJarResourcesIntoDirectory(m_workFolder.getCanonicalPath(), m_importFilename);
			monitor.worked(1);

			// copy images to application folder
			checkCancelled(monitor);
			copyImagesToAppDir();
			monitor.worked(1);

			// import all tool actions into the tool palette
			checkCancelled(monitor);
			String xmlCatalogFilename = m_workFolder + m_fileSep + "export_catalog.xml";
			ToolCatalogParser.getInstance().importFromFile(m_visPaletteView.getVisTools(), m_visPaletteView.getVisToolShowOrder(), xmlCatalogFilename);

			// Refresh the tool palette on the UI thread
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					ToolPaletteView.getInstance().clearVisTools();
					ToolPaletteView.getInstance().redrawToolPalette();
				}
			});
			monitor.worked(1);

		} catch (Exception e) {
			addError(Messages.VisPaletteImportOperation_ErrorImportingActions, e);
		} finally {
			// Runs on success, failure and cancellation alike.
			removeTempFolder(m_workFolder);
			monitor.done();
		}
	}

	/**
	 * Copies the extracted images into the application's images folder.
	 */
	private void copyImagesToAppDir() {
		String tmpFolderImagesName = m_workFolder + m_fileSep + "images";
		String appFolderImagesName = ToolPalette2IDLComms.getAppUserDirectory() + m_fileSep + "images";
		File tmpFolderImages = new File(tmpFolderImagesName);
		File appFolderImages = new File(appFolderImagesName);
		try {

			// mkdirs also creates any missing parent folders; if it fails, nothing is copied.
			if (!appFolderImages.exists())
				if (!appFolderImages.mkdirs()) {
					addError(Messages.VisPaletteImportOperation_UnableToCreate
							+ appFolderImages.getCanonicalPath(), null);
					return;
				}
			// list returns null when the extracted archive has no images directory, which is
			// treated as nothing to copy.
			String[] files = tmpFolderImages.list();
			if (files == null)
				return;
			int numberFiles = files.length;

			for (int i = 0; i < numberFiles; i++) {
				String currentFile = tmpFolderImages.getPath() + m_fileSep + files[i];
				copyFileToFolder(currentFile, appFolderImagesName);
			}
		}
		catch (IOException e) {
			addError(Messages.VisPaletteImportOperation_ImportError, e);
		}
	}

	/**
	 * getStatus returns the status of the multi-step operation.
	 */
	public IStatus getStatus() {
		// MultiStatus takes the highest severity of its children, so the result is OK when no
		// errors were added and ERROR otherwise.
		IStatus errors[] = new IStatus[m_errorTable.size()];
		m_errorTable.toArray(errors);
		return new MultiStatus("com.cyroro.idldt.toolpalette", IStatus.OK, errors, Messages.VisPaletteImportOperation_ProblemsImportingToolPalette, null);
	}

	/**
	 * addError method allows the class-specific error table to be filled
	 * 
	 * @param message
	 * @param throwableOrNull
	 */
	protected void addError(String message, Throwable throwableOrNull) {
		Status status = new Status(IStatus.ERROR, "com.cyroro.idldt.toolpalette", 0, message, throwableOrNull);
		m_errorTable.add(status);
	}

	/**
	 * @return a newly created, previously unused temporary folder
	 * @throws Exception if the folder can't be created
	 */
	private File createTempFolder() throws Exception {
		String appDir = ToolPalette2IDLComms.getAppUserDirectory();
		File tempFolder = null;

		boolean bDone = false;
		int n = 0;
		while (!bDone) {
			// Tries .vis_tmp_0, .vis_tmp_1 and so on until a name is free; for example, if 0 and 1
			// exist, folder 2 is created.
			String tmpFolderName = appDir + m_fileSep + ".vis_tmp_" + n++;
			tempFolder = new File(tmpFolderName);
			if (!tempFolder.exists()) {
				if (tempFolder.mkdir() == false) {
					addError(Messages.VisPaletteImportOperation_UnableToCreate + tmpFolderName, null);
					throw new Exception();
				}
				bDone = true;
			}
		}
		return tempFolder;
	}

	/**
	 * @param tempFolder
	 */
	private void removeTempFolder(File tempFolder) {
		// Null when createTempFolder failed before m_workFolder was set.
		if (tempFolder == null)
			return;

		try {
			deleteDirectory(tempFolder);
		} catch (IOException e) {
			// A cleanup failure is recorded rather than thrown, so it cannot replace an exception
			// already being handled in run.
			addError(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * @param directoryToDelete
	 * @return true if the directory was deleted
	 */
	protected boolean deleteDirectory(final File directoryToDelete) throws IOException {

		boolean result = false;
		// Children are deleted first because File.delete fails on a non-empty directory; a
		// non-directory argument throws instead of returning false.
		if (directoryToDelete.isDirectory()) {
			String[] filesAndDirs = directoryToDelete.list();
			int numberFiles = filesAndDirs.length;

			for (int i = 0; i < numberFiles; i++) {
				File currentFile = new File(directoryToDelete.getPath() + m_fileSep + filesAndDirs[i]);
				if (currentFile.isDirectory()) {
					if (deleteDirectory(currentFile) == false)
						return false;
				} else if (currentFile.delete() == false) {
					throw new IOException(Messages.VisPaletteImportOperation_CantDeleteFileOrDirectory + currentFile.getAbsolutePath());
				}
			}

			result = directoryToDelete.delete();
		} else {
			throw new IOException(Messages.VisPaletteImportOperation_CouldntDeleteDirectoryBecause + directoryToDelete.getAbsolutePath());
		}

		return result;
	}

	/**
	 * @param monitor
	 * @throws Exception
	 */
	private void checkCancelled(IProgressMonitor monitor) throws Exception {
		// Cancellation is signalled with a generic Exception that run catches.
		if (monitor.isCanceled()) {
			addError(Messages.VisPaletteImportOperation_ImportWasCancelled, null);
			throw new Exception();
		}
	}

	/**
	 * @param iconFilename
	 * @param strImageFolder
	 * @throws IOException
	 */
	private void copyFileToFolder(String iconFilename, String strImageFolder) throws IOException {

		try {
			// A null filename is skipped without error.
			if (iconFilename == null)
				return;

			File src = new File(iconFilename);
			File dst = new File(strImageFolder + m_fileSep + src.getName());

			// try-with-resources closes both streams even if the copy fails; FileOutputStream
			// truncates an existing file of the same name.
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so both handlers behave the same: record
			// the error and rethrow to the caller.
			addError(e.getLocalizedMessage(), e);
			throw e;
		} catch (IOException e) {
			addError(e.getLocalizedMessage(), e);
			throw e;
		}

	}

}
