package com.cyroro.idldt.toolpalette.views;

import com.cyroro.idldt.toolpalette.internal.ui.VexpFileLauncher;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The tool palette searches for all .vexpsrch files in its data area,
 * gets the associated bundles, searches them for .vexp files to import
 * and then deletes the .vexpsrch file from its data area.
 * 
 */
public class IDLPluginVexpImporter {
	
	private static String VEXPSRCH_EXT = ".vexpsrch";
	private static String VEXP_EXT = ".vexp";
	
	/**
	 * Scan for .vexpsrch files in the Tool Palette plugin's own data 
	 * area. 
	 * For each one whose bundle is installed, import the .vexp files found
	 * in that bundle and delete the .vexpsrch file. 
	 */
    public void consumeNewBundleVexpFiles() {    		
		Bundle toolpalette = Platform.getBundle("com.cyroro.idldt.toolpalette");
		BundleContext context = toolpalette.getBundleContext(); 
		File configurationArea = context.getDataFile("");
		if (configurationArea.exists()&&configurationArea.isDirectory()) {
			File[] list = configurationArea.listFiles();
			for (File f : list) {
				if (f.getName().toLowerCase().endsWith(VEXPSRCH_EXT)) {
					String fileName = f.getName();
					// The part before the first underscore is taken as the symbolic name, so
					// "a.b_1.0.vexpsrch" gives "a.b".
					String bundleName = extractSymbolicName(fileName);
					Bundle bundle = Platform.getBundle(bundleName);
					// Markers for bundles that are not installed, or whose lookup throws
					// IOException, are kept and retried on a later call.
					if (bundle != null) {
						try {
							File bundleRoot = FileLocator.getBundleFile(bundle);
							// A bundle packaged as a jar is not a directory, so nothing is
							// imported, yet its marker is still deleted.
							if (bundleRoot.isDirectory()) {
								consumeVexpFiles(bundleRoot);
							}
							// Delete the .vexpsrch file because it indicated a new bundle and that
							// new bundle has been analyzed.
							f.delete();
						} catch (IOException e) {
							
						}
					}
				}
			}
		}
	}

	/**
	 * Find and import .vexp files in a bundle's root area.
	 * @param bundleRoot
	 */
	private void consumeVexpFiles(File bundleRoot) {
		VexpFileLauncher vfl = new VexpFileLauncher();
		for (File f : bundleRoot.listFiles()) {
			if (f.isDirectory()) {
				consumeVexpFiles(f);
			} else if (f.getName().toLowerCase().endsWith(VEXP_EXT)) {
				// Import the .vexp file
				try {
					// Each file is opened on its own, so an IOException here skips only that file.
					String pathName = f.getCanonicalPath();
					IPath path = new Path(pathName);
					vfl.open(path);
				} catch (IOException e) {
					
				}
			}
		}
	}

	/**
	 * Extract out the symbolic name from the file name: the part before
	 * the first underscore.
	 * @param filename
	 * @return a String containing the symbolic name.
	 */
	private String extractSymbolicName(String filename) {
		// A name without an underscore makes indexOf return -1, and substring then throws.
		return filename.substring(0, filename.indexOf("_"));
	}

}
