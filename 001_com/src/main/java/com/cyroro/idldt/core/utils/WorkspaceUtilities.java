/*
 * Finds the workspace IFile for an operating-system path or file store, and collects workspace
 * markers whose "EXTERNAL_FILE_PATH" attribute matches an absolute path. The file lookups chain:
 * getWorkspaceFileByOSPath wraps the path in a local file store and hands it to getWorkspaceFile.
 * The marker lookups chain too: findMarkersForFile turns a compilation unit into a path, which
 * getMarkersAsArray passes to getMarkersAsCollection. getMarkersAsSet does the same filtering on
 * the internal marker set of the workspace resource info.
 */
package com.cyroro.idldt.core.utils;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.resources.IMarkerSetElement;
import org.eclipse.core.internal.resources.MarkerInfo;
import org.eclipse.core.internal.resources.MarkerSet;
import org.eclipse.core.internal.resources.ResourceInfo;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class WorkspaceUtilities
{
	/**
	 * Get the IFile for a particular file store, if one exists.
	 * 
	 * @param fs
	 *            the file store
	 * @return the IFile, or null if cannot be found
	 */
	public static IFile getWorkspaceFile(IFileStore fs)
	{
		IFileInfo info = fs.fetchInfo();
		// Directories and paths that do not exist return null before the workspace is consulted.
		if (info.isDirectory() || !info.exists())
			return null;

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		IPath path = new Path(fs.toURI().getPath());

		IFile file = workspace.getRoot().getFileForLocation(path);

		// A file handle returned for the location may name a resource the workspace does not hold,
		// so only handles that exist are returned.
		if (file != null && !file.exists())
			file = null;
		return file;
	}

	public static IFile getWorkspaceFileByOSPath(String path)
	{
		IFileStore fs = EFS.getLocalFileSystem().getStore(
				new Path(path));

		return getWorkspaceFile(fs);
	}

	public static IMarker[] findMarkersForFile(IIDLCompilationUnit icu)
	{
		Object o = icu.getDOMFile().getFile();
		// The path stays empty when the unit's file is neither a File nor an IFile, or the IFile
		// has no raw location, and it is still passed to the marker search.
		String path = "";
		if (o instanceof File)
		{
			File f = (File) o;
			path = f.getAbsolutePath();
		} else if (o instanceof IFile)
		{
			IFile f = (IFile) o;
			IPath ipath = f.getRawLocation();
			if (ipath != null)
				path = ipath.toOSString();
		}
		return getMarkersAsArray(path);
	}

	public static IMarker[] getMarkersAsArray(String absolutePath)
	{
		Collection<IMarker> markers = getMarkersAsCollection(absolutePath);

		return markers.toArray(new IMarker[markers.size()]);
	}

	public static Collection<IMarker> getMarkersAsCollection(String absolutePath)
	{
		// Grab all the markers, then filter by absolute path.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		ArrayList<IMarker> result = new ArrayList<IMarker>();

		try
		{
			// Can this be made to search by attribute from the start?
			IMarker[] markers = root.findMarkers(IMarker.MARKER, true,
					IResource.DEPTH_ZERO);

			for (int i = 0; i < markers.length; i++)
			{
				// Markers without the attribute read as the supplied default instead of null.
				String markerPath = markers[i].getAttribute(
						"EXTERNAL_FILE_PATH", "");

				if (StringUtils.equalsWindowsIgnoreCase(markerPath,
						absolutePath))
				{
					result.add(markers[i]);
				}
			}
			return result;
		} catch (CoreException e)
		{
			// findMarkers is the only call here that declares CoreException, so on failure the
			// method returns the empty list.
			e.printStackTrace();
		}
		return result;
	}

	public static MarkerSet getMarkersAsSet(String absolutePath)
	{
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		ResourceInfo info = workspace.getResourceInfo(new Path(""), false,
				false);
		// A null marker set means no markers are recorded, and the method then returns a new empty
		// set.
		MarkerSet allMarkers = info.getMarkers();
		MarkerSet result = new MarkerSet();

		if (allMarkers != null)
		{
			IMarkerSetElement[] elements = allMarkers.elements();
			for (int i = 0; i < elements.length; i++)
			{
				MarkerInfo marker = (MarkerInfo) elements[i];
				// The attribute is read raw here, so a marker without it gives null and is skipped
				// by the check below.
				String markerPath = (String) marker
						.getAttribute("EXTERNAL_FILE_PATH");
				if (markerPath != null
						&& StringUtils.equalsWindowsIgnoreCase(markerPath,
								absolutePath))
					result.add(marker);
			}

			return result;
		}
		return result;
	}

	public static boolean endsWithPro(String name)
	{
		if (name == null)
		{
			return false;
		}

		// The suffix test ignores case: "Main.PRO" gives true and "main.py" gives false.
		if (name.toLowerCase().endsWith(".pro"))
		{
			return true;
		}
		return false;
	}
}
