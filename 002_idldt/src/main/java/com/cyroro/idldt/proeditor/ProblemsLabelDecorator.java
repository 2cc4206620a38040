package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLCompilationUnit;
import com.cyroro.idldt.core.utils.WorkspaceUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.net.URI;

import org.eclipse.core.internal.localstore.FileStoreRoot;
import org.eclipse.core.internal.resources.IMarkerSetElement;
import org.eclipse.core.internal.resources.MarkerInfo;
import org.eclipse.core.internal.resources.MarkerSet;
import org.eclipse.core.internal.resources.MarkerTypeDefinitionCache;
import org.eclipse.core.internal.resources.ResourceInfo;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.internal.watson.ElementTreeIterator;
import org.eclipse.core.internal.watson.IElementContentVisitor;
import org.eclipse.core.internal.watson.IPathRequestor;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * IDL problem label decorator
 */
public class ProblemsLabelDecorator implements ILightweightLabelDecorator
{
	// id of this decorator
	private static final String ID_PROBLEM_DECORATOR = "com.cyroro.idldt.ui.problemsLabelDecorator"; //$NON-NLS-1$

	/**
	 * Marker type id for IDL compile errors.
	 */
	public static final String IDL_COMPILE_ERROR = "com.cyroro.idldt.ui.marker.IDLCompileErrorMarker";

	/**
	 * the error overlay image
	 */
	private final ImageDescriptor overlayError = UIPlugin.getImageDescriptor("icons/error_co.gif");//$NON-NLS-1$
	/**
	 * the warning overlay image
	 */
	private final ImageDescriptor overlayWarning = UIPlugin.getImageDescriptor("icons/warning_co.gif");//$NON-NLS-1$

	/**
	 * Cast to the internal Workspace so that getElementTree and getResourceInfo, which the
	 * severity searches use, are reachable.
	 */
	private static Workspace workspace = (Workspace)ResourcesPlugin.getWorkspace();
	/**
	 * Cache for fast access to marker type information.
	 */
	protected MarkerTypeDefinitionCache cache = new MarkerTypeDefinitionCache();

	@Override
	public void decorate(Object element, IDecoration decoration)
	{
		// SEVERITY_INFO - 1 is -1, below every real severity and equal to the "none found" result
		// of the helpers, so an element without markers gets no overlay.
		int severity = IMarker.SEVERITY_INFO - 1;
		if (element instanceof IDLCompilationUnit)
		{
			IDLCompilationUnit icu = (IDLCompilationUnit)element;
			severity = findMaxProblemSeverityForFile(icu);
		}
		else if (element instanceof IIDLRoutine)
		{
			severity = getSeverityForRoutine((IIDLRoutine)element);
		}
		else
		{
			IResource resource = getResource(element);
			if (resource != null)
			{
				severity = findMaxProblemSeverity(resource, IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			}
		}

		// Only the highest severity is shown. Errors win over warnings, and info or no markers add
		// no overlay.
		if (severity == IMarker.SEVERITY_ERROR)
		{
			decoration.addOverlay(overlayError, IDecoration.BOTTOM_LEFT);
		}

		else if (severity == IMarker.SEVERITY_WARNING)
		{
			decoration.addOverlay(overlayWarning, IDecoration.BOTTOM_LEFT);
		}
	}

	/**
	 * Answers the highest severity of all markers of the given type and its
	 * subtypes that has been found on the selected resources.
	 * 
	 * @param target
	 *            the target to search
	 * @param type
	 *            the marker type to search for
	 * @param includeSubtypes
	 *            whether to to consider subtypes of the given marker type
	 * @param depth
	 *            one of the <code>DEPTH</code> constants defined by
	 *            <code>IResource</code>
	 * @return the severity of maximum severity marker or <code>-1</code> if
	 *         none was found.
	 * @see IResource
	 * @see IMarker
	 */
	public int findMaxProblemSeverity(IResource target, String type, boolean includeSubtypes, int depth)
	{
		// Infinite-depth searches on containers walk the element tree with a visitor. Files and
		// bounded depths use the recursive search.
		if (depth == IResource.DEPTH_INFINITE && target.getType() != IResource.FILE)
		{
			return visitorFindMaxSeverity(target.getFullPath(), type, includeSubtypes);
		}
		return recursiveFindMaxSeverity(target.getFullPath(), type, includeSubtypes, depth);
	}

	/**
	 * Method that uses the ElementTreeIterator to find the max severity for a
	 * given marker type, starting at the given path.
	 * 
	 * @param path
	 *            the path to start the search at
	 * @param type
	 *            the marker type
	 * @param includeSubtypes
	 *            if this method should look for markers of subtypes
	 * @return the severity of the maximum severity marker found or -1 if none
	 *         could be found.
	 */

	private int visitorFindMaxSeverity(IPath path, final String type, final boolean includeSubtypes)
	{

		class MaxSeverityVisitor implements IElementContentVisitor
		{
			/**
			 * -1 means no marker found yet.
			 */
			int max = -1;

			@Override
			public boolean visitElement(ElementTree tree, IPathRequestor requestor, Object elementContents)
			{
				// quick short-circuit - we already found an ERROR
				if (max >= IMarker.SEVERITY_ERROR)
				{
					return false;
				}
				ResourceInfo info = (ResourceInfo)elementContents;

				if (info == null)
				{
					return false;
				}
				// Only .pro files contribute markers, read through their file-system path. Every
				// other resource yields an empty set.
				MarkerSet markers = new MarkerSet();
				IPath p = requestor.requestPath();
				if (WorkspaceUtilities.endsWithPro(p.lastSegment()))
				{
					FileStoreRoot fsr = info.getFileStoreRoot();
					if (fsr != null)
					{
						// computeURI maps the workspace path to its file-store location. The raw
						// path is percent-encoded, so it is decoded before building a File.
						URI uri = fsr.computeURI(p);
						String fullPath = uri.getPath();
						File f = new File(fullPath);

						markers = WorkspaceUtilities.getMarkersAsSet(f.getAbsolutePath());
					}
				}
				if (!markers.isEmpty())
				{
					max = Math.max(max, basicFindMaxSeverity(markers, type, includeSubtypes));
				}
				// Descends into children only while no error has been found.
				if (max < IMarker.SEVERITY_ERROR)
				{
					return true;
				}
				return false;
			}
		}
		MaxSeverityVisitor visitor = new MaxSeverityVisitor();
		new ElementTreeIterator(workspace.getElementTree(), path).iterate(visitor);
		return visitor.max;
	}

	/**
	 * A null type matches every marker. With includeSubtypes the cache decides subtype membership,
	 * and otherwise only exact type ids count. Returns -1 for an empty set.
	 */
	protected int basicFindMaxSeverity(MarkerSet markers, String type, boolean includeSubtypes)
	{
		int max = -1;
		int size = markers.size();
		if (size <= 0)
		{
			return max;
		}
		IMarkerSetElement[] elements = markers.elements();
		for (int i = 0;i < elements.length;i++)
		{
			MarkerInfo marker = (MarkerInfo)elements[i];
			if (type == null)
			{
				max = Math.max(max, getSeverity(marker));
			}
			else if (includeSubtypes)
			{
				if (cache.isSubtype(marker.getType(), type))
				{
					max = Math.max(max, getSeverity(marker));
				}
			}
			else if (marker.getType().equals(type))
			{
				max = Math.max(max, getSeverity(marker));
			}
			// short-circuit since we can't do better than SEVERITY_ERROR
			if (max >= IMarker.SEVERITY_ERROR)
			{
				break;
			}
		}
		return max;
	}

	/**
	 * A missing or non-Integer severity attribute counts as -1, the same as no marker.
	 */
	private int getSeverity(MarkerInfo marker)
	{
		Object o = marker.getAttribute(IMarker.SEVERITY);
		if (o instanceof Integer)
		{
			Integer i = (Integer)o;
			return i.intValue();
		}
		return -1;
	}

	/**
	 * Method that recursively finds the max severity marker
	 * 
	 * @param path
	 *            the path to start the search at
	 * @param type
	 *            the marker type
	 * @param includeSubtypes
	 *            if this method should look for markers of subtypes
	 * @param depth
	 *            the depth in which to search for markers
	 * @return the severity of the maximum severity marker found or -1 if none
	 *         could be found.
	 */
	private int recursiveFindMaxSeverity(IPath path, String type, boolean includeSubtypes, int depth)
	{
		// A null info means the resource does not exist in the tree, which is reported as "none
		// found".
		ResourceInfo info = workspace.getResourceInfo(path, false, false);
		if (info == null)
		{
			return -1;
		}

		MarkerSet markers = new MarkerSet();
		if (WorkspaceUtilities.endsWithPro(path.lastSegment()))
		{
			FileStoreRoot fsr = info.getFileStoreRoot();
			if (fsr != null)
			{
				URI uri = fsr.computeURI(path);
				String fullPath = uri.getPath();
				File f = new File(fullPath);
				markers = WorkspaceUtilities.getMarkersAsSet(f.getAbsolutePath());
			}
		}

		int max = -1;
		if (!markers.isEmpty())
		{
			max = basicFindMaxSeverity(markers, type, includeSubtypes);

			// performance optimization - we already found an ERROR
			if (max >= IMarker.SEVERITY_ERROR)
			{
				return max;
			}
		}

		// DEPTH_ZERO and files stop here without looking at children.
		if (depth == IResource.DEPTH_ZERO || info.getType() == IResource.FILE)
		{
			return max;
		}

		// Get children.
		if (depth == IResource.DEPTH_ONE)
		{
			// DEPTH_ONE checks only immediate children, so they are searched at DEPTH_ZERO.
			// DEPTH_INFINITE is passed on unchanged.
			depth = IResource.DEPTH_ZERO;
		}

		IPath[] children = workspace.getElementTree().getChildren(path);

		for (int i = 0;i < children.length;i++)
		{
			max = Math.max(max, recursiveFindMaxSeverity(children[i], type, includeSubtypes, depth));
			// performance optimization - we already found an ERROR
			if (max >= IMarker.SEVERITY_ERROR)
			{
				break;
			}
		}
		return max;
	}

	/**
	 * Determines the Max Severity for a given IDL Compilation Unit. This method
	 * calls helper methods in WorkspaceUtilities to first find the Markers and
	 * then extract the severity.
	 * 
	 * @param icu
	 *            the CompilationUnit for the file to be labelled
	 * @return the max severity found
	 */
	private int findMaxProblemSeverityForFile(IIDLCompilationUnit icu)
	{
		int severity = IMarker.SEVERITY_INFO - 1;

		if (icu != null)
		{
			// Get markers for the file
			IMarker[] markers = WorkspaceUtilities.findMarkersForFile(icu);
			for (int i = 0;i < markers.length;i++)
			{
				// Markers without a severity read as -1 and never raise the result above its
				// starting value.
				int newSev = markers[i].getAttribute(IMarker.SEVERITY, -1);
				if (newSev > severity)
				{
					severity = newSev;
				}
			}
		}
		return severity;
	}

	private int getSeverityForRoutine(IIDLRoutine routine)
	{
		int maxSeverity = IMarker.SEVERITY_INFO - 1;
		IMarker[] markers = (IMarker[])null;

		// Get markers for the file
		markers = WorkspaceUtilities.findMarkersForFile(routine.getCompilationUnit());
		// The range end is inclusive. For offset 100 and length 50 it covers starts 100 to 150, so
		// a marker starting at 150 counts. Markers without CHAR_START read -1 and fall outside any
		// range that starts at zero or later.
		ISourceCodeRange range = routine.getSourceRange();
		int routineStart = range.getOffset();
		int routineEnd = routineStart + range.getLength();

		for (int i = 0;i < markers.length;i++)
		{
			int markStart = markers[i].getAttribute(IMarker.CHAR_START, -1);

			if ((markStart >= routineStart) && (markStart <= routineEnd))
			{
				int sev = markers[i].getAttribute(IMarker.SEVERITY, -1);
				if (sev > maxSeverity)
				{
					maxSeverity = sev;
				}
			}
		}
		return maxSeverity;
	}

	private IResource getResource(Object object)
	{
		if (object instanceof IResource)
		{
			return (IResource)object;
		}

		if (object instanceof IIDLCompilationUnit)
		{
			return ((IIDLCompilationUnit)object).getResource();
		}

		if (object instanceof IIDLRoutine)
		{
			IIDLCompilationUnit cu = ((IIDLRoutine)object).getCompilationUnit();
			if (cu != null)
			{
				return cu.getResource();
			}
		}

		// Checked last so that IDL model elements resolve through their compilation unit before
		// generic adaptation.
		if (object instanceof IAdaptable)
		{
			return ((IAdaptable)object).getAdapter(IResource.class);
		}

		return null;
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
	}

	@Override
	public void dispose()
	{
	}

	/**
	 * Returning false means property changes never trigger redecoration; refreshes come only from
	 * update().
	 */
	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
	}

	/**
	 * Convenience method to update the decorator
	 */
	public static void update()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IDecoratorManager decoratorManager = workbench.getDecoratorManager();
		// Queues the refresh on the display thread, so update() can be called from any thread and
		// returns without waiting.
		workbench.getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				decoratorManager.update(ID_PROBLEM_DECORATOR);
			}
		});
	}
}
