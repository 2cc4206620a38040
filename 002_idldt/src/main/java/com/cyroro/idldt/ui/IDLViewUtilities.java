package com.cyroro.idldt.ui;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * Helpers for the views of the workbench. Run on the display thread.
 */
public class IDLViewUtilities {

	/**
	 * Marks the tab of a view to show that its content changed, without taking the focus.
	 * 
	 * @param viewId the view
	 * @param open   whether a view that is not open is opened first
	 */
	public static void highlightView(String viewId, boolean open) {
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page == null)
			return;
		IViewPart view = page.findView(viewId);
		try {
			if (view == null && open)
				view = page.showView(viewId, null, IWorkbenchPage.VIEW_VISIBLE);
		} catch (PartInitException e) {
			UIPlugin.getDefault().getLog().log(e.getStatus());
		}
		if (view == null)
			return;
		IWorkbenchSiteProgressService service = view.getSite().getService(IWorkbenchSiteProgressService.class);
		if (service != null)
			service.warnOfContentChange();
	}

	/**
	 * Shows a view in the active page.
	 * 
	 * @param viewId the view
	 * @param mode   IWorkbenchPage.VIEW_ACTIVATE, VIEW_VISIBLE or VIEW_CREATE
	 * @return the view, or null if it could not be shown
	 */
	public static IViewPart showView(String viewId, int mode) {
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page == null)
			return null;
		try {
			return page.showView(viewId, null, mode);
		} catch (PartInitException e) {
			UIPlugin.getDefault().getLog().log(e.getStatus());
			return null;
		}
	}
}
