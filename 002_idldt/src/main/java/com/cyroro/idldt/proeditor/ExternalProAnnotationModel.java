package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;

/**
 * This class provides an annotation model for external files, that is, files
 * outside the workspace.
 * 
 * The model listens for marker changes in the workspace and updates the annotations
 * of the markers that belong to this document.
 * 
 */
@SuppressWarnings("deprecation")
public class ExternalProAnnotationModel extends AbstractMarkerAnnotationModel implements IResourceChangeListener {
	/**
	 * Markers are looked up across the whole workspace and kept only if they belong to this file.
	 */
	private IWorkspace m_workspace;
	private IWorkspaceRoot m_root;
	private String m_documentPath;
	
	/**
	 * A constructor to create an annotation model for the file.
	 * @param workspace - the workspace whose markers are tracked
	 * @param f - the file (object) that represents the document 
	 */
	public ExternalProAnnotationModel(IWorkspace workspace, File f) {
		m_workspace = workspace;
		m_root = workspace.getRoot();
		// Null if canonicalization raised an IOException.
		m_documentPath = getCanonicalPath(f);
	}
	
	/**
	 * Retrieve all markers from the workspace root and keep those that
	 * belong to this document.
	 */
	protected IMarker[] retrieveMarkers() throws CoreException {
    	if (m_root != null ) {
    		// Every marker in the workspace is scanned and filtered on each call.
    		IMarker[] markers = m_root.findMarkers(IMarker.MARKER, true, IResource.DEPTH_INFINITE);
		    ArrayList<IMarker> result = new ArrayList<IMarker>();
		    for (int i = 0; i < markers.length; i++) {
	    		if (isAcceptable(markers[i])) {
					result.add(markers[i]);
	    		}
		    }
	    	return result.toArray(new IMarker[result.size()]);
    	}
    	// Null when the workspace has no root.
    	return null;
	}
	
	/**
	 * @param marker the marker to check in question
	 * @return <code>true</code> if the EXTERNAL_FILE_PATH is consistent with this document's filepath
	 */
	protected boolean isAcceptable(IMarker marker) {
		// An explicit EXTERNAL_FILE_PATH attribute takes precedence over the resource location.
		String markerPath = marker.getAttribute("EXTERNAL_FILE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// no external file path specified?
		if ("".equals(markerPath)) { //$NON-NLS-1$

			/*
			 * Failing to find an external file path, use the location of the
			 * marker's file, if it has one, to match against our document path.
			 */
			IResource resource = marker.getResource();
			// Only file resources supply a fallback path. Markers on other resources keep "" for
			// the comparison.
			if (resource !=null && !(resource instanceof IWorkspaceRoot) && resource instanceof IFile) {
				IPath ipath = ((IFile)resource).getRawLocation();
				if (ipath != null) {
					markerPath = ipath.toOSString();
				}
			}
		}
		return StringUtils.equalsWindowsIgnoreCase(m_documentPath, markerPath);
	}
	
	protected void deleteMarkers(IMarker[] markers) throws CoreException {
    	if (m_root != null ) {
    		m_workspace.deleteMarkers(markers);
    	}
	}
	
	/**
	 * Called by AbstractMarkerAnnotationModel when the model connects to or disconnects from a
	 * document.
	 */
	protected void listenToMarkerChanges(boolean listen) {
		if (listen)
			m_workspace.addResourceChangeListener(this);
		else
			m_workspace.removeResourceChangeListener(this);
	}
	
	public void resourceChanged(IResourceChangeEvent e) {
		IMarkerDelta[] markerDeltas = e.findMarkerDeltas(IMarker.MARKER, true);
		boolean modelChanged = false;
		
		for (int i = 0; i < markerDeltas.length; i++) {
			IMarkerDelta delta = markerDeltas[i];
			IMarker marker = markerDeltas[i].getMarker();
			
			switch(delta.getKind()) {
				case IResourceDelta.ADDED:
					addMarkerAnnotation(marker);
					break;
				case IResourceDelta.REMOVED:
					removeMarkerAnnotation(marker);
					break;
				case IResourceDelta.CHANGED:
					modifyMarkerAnnotation(marker);
					break;
				default:
					// Unhandled.
					break;
			}
			// Set for every delta, including unhandled kinds and markers of other files, so any
			// marker change fires a model event.
			modelChanged = true;
		}
		if (modelChanged)
			fireModelChanged();
	}

	/**
	 * Converts the File to an OS-specific canonical file path which resolves the '..', '.', etc. 
	 */
	private String getCanonicalPath(File  f) {
		// Returns null after printing the stack trace if the path cannot be resolved.
		String s = null;
		
		try {
			s = f.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	

}
