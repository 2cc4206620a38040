/*
 * Adapts the debug Variables view to show the IDL main stack frame, taken from the debug target of
 * the IPS proxy. createPartControl starts a background job that polls every 100 ms until
 * getIDLStackFrame finds a frame, then sets the view's input on the UI thread. setViewerInput
 * replaces any context that is not an IDLStackFrame with that frame. createActions registers
 * delete and rename actions alongside collapse, change-value and find. The menus and toolbar look
 * these up by the same string ids, so the ids must match. Dragging uses
 * IDLVariableSelectionDragAdapter to copy selected variables as text.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.internal.ui.actions.CollapseAllAction;
import org.eclipse.debug.internal.ui.actions.variables.ChangeVariableValueAction;
import org.eclipse.debug.internal.ui.viewers.model.VirtualFindAction;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.internal.ui.views.variables.AvailableLogicalStructuresAction;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.debug.internal.ui.views.variables.details.AvailableDetailPanesAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Displays client created variables for observation
 * 
 */
public class IDLVariablesView extends VariablesView {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.internal.ui.views.variables.VariablesView#createPartControl
	 * (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		scheduleJob();
		Control c = getViewer().getControl();
		// The viewer's drag source is read from the control's "DragSource" data key. When it is
		// present, its effect is replaced by one that shows no drag image.
		DragSource ds = (DragSource)c.getData("DragSource");
		if (ds != null) { 
			ds.setDragSourceEffect(new DragSourceEffect(c){
				public void dragStart(DragSourceEvent event){
					event.image = null;
				}
			});
		}
		// Start disabled; the selection enables them
		this.getAction("Remove_ActionId").setEnabled(false);  //$NON-NLS-1$
		this.getAction(ActionFactory.RENAME.getId()).setEnabled(false);
		
		// The same action instances used by the context menu and toolbar go into the pull-down
		// menu, so an enablement change shows in all three places.
		IActionBars actionBars = getViewSite().getActionBars();		
		IMenuManager viewMenu = actionBars.getMenuManager();
		viewMenu.add(this.getAction("Remove_ActionId")); //$NON-NLS-1$
		viewMenu.add(this.getAction(ActionFactory.RENAME.getId())); 
		// ChangeVariableValue needs no disabling here because createActions already created it
		// disabled.
		viewMenu.add(this.getAction("ChangeVariableValue"));
	}

	/**
	 * Sets the context in the view
	 * 
	 * @param context
	 *            the object used as context for the view's content
	 */
	protected void setViewerInput(Object context) {
		// Does nothing until the viewer has been created.
		if (getViewer() == null)
			return;
		Object newContext = context;

		// Any context other than an IDLStackFrame, null included, is replaced by the IDL main
		// frame, which may itself be null.
		if (newContext == null || !(newContext instanceof IDLStackFrame)) {
			newContext = getIDLStackFrame();
		}
		Object current = getViewer().getInput();
		// Nothing to do when there is neither a current input nor a frame to show.
		if ((current == null) && (newContext == null)) {
			return;
		}

		// An input equal to the current one is skipped, so the same frame is not set again.
		if (current != null && current.equals(newContext)) {
			return;
		}

		showViewer();
		// Set the input directly instead of calling the inherited setViewerInput
		getViewer().setInput(newContext);
	}

	/**
	 * Gets the current IDLStackFrame
	 */
	IDLStackFrame getIDLStackFrame() {
		// Returns null while the target, its thread or its main frame is unavailable; the startup
		// job polls on this.
		IDLDebugTarget target = IPS.proxy().getDebugTarget();
		
		if (target != null) { 
			IDLThread thread = target.getThread();
			if (thread != null) {
				IDLStackFrame frame = thread.getMainIDLStackFrame();
				if (frame != null) 
				{
					return frame;
				}
			}	
		}		
		return null;
	}
	/**
	 * schedule job to wait for current stack frame
	 */
	void scheduleJob(){
		// Made a system job with short priority, so it runs in the background without appearing as
		// a user task.
		Job job = new IDLVariablesViewStartupJob();
		job.setSystem(true);
		job.setPriority (Job.SHORT);
		job.schedule();	
	}
	/**
	 * Waits for the IDL main stack frame and then sets it as the view's input
	 */
	private class IDLVariablesViewStartupJob extends Job{
		
		public IDLVariablesViewStartupJob(){
			super("Waiting for IDL main stack frame to become available");
		}
		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		protected IStatus run(IProgressMonitor monitor) {
			// Polls with no upper limit until a main frame exists. An interrupt ends this job and
			// schedules a new one that resumes polling.
			while(true){
				if (getIDLStackFrame() != null){
					break;
				}
				// keep trying until the main stack frame is available
				try {
					Thread.sleep(100);
					} catch (InterruptedException e) {
						scheduleJob();
						return Status.OK_STATUS;
					}
			}
			// The input must change on the UI thread, so the update is posted to the display.
			// Passing null makes setViewerInput fall back to the main frame that polling found.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
				public void run() {
					setViewerInput(null);
				}
			});
			return Status.OK_STATUS;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#initDragAndDrop(org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer)
	 */
	@Override
	protected void initDragAndDrop(TreeModelViewer viewer) {
		// Offers only copy drops of plain text, matching the text the adapter produces.
		viewer.addDragSupport(DND.DROP_COPY,
				new Transfer[] { TextTransfer.getInstance() },
			new IDLVariableSelectionDragAdapter(viewer));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#createActions()
	 */
	@Override
	protected void createActions() {
		// The variables viewer is a TreeModelViewer.
		IAction action = new CollapseAllAction(getVariablesViewer());
		setAction("CollapseAll", action); //$NON-NLS-1$
		IHandlerService hs= getSite().getService(IHandlerService.class);		
		if (hs != null) {
			// Binds the workbench collapse-all command to the same action while the view's handler
			// is active.
			hs.activateHandler("org.eclipse.ui.navigate.collapseAll", new ActionHandler(action)); //$NON-NLS-1$
		}
		action= new ChangeVariableValueAction(this);
		action.setEnabled(false);
		setAction("ChangeVariableValue", action); //$NON-NLS-1$
		
		action = new VirtualFindAction(getVariablesViewer());
		setAction(FIND_ACTION, action);	
		
		// Delete and rename extend SelectionProviderAction, so they follow the viewer's selection
		// and enable or disable themselves as it changes.
		action = new DeleteVariableAction(this);
		setAction("Remove_ActionId", action);
		
		action = new RenameVariableAction(this);
		setAction(ActionFactory.RENAME.getId(), action); 
	}
	/* (non-Javadoc)
	 * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	protected void fillContextMenu(IMenuManager menu) {
		menu.add(new Separator("emptyVariableGroup")); //$NON-NLS-1$
		menu.add(new Separator("variableGroup")); //$NON-NLS-1$
		menu.add(getAction("Remove_ActionId")); //$NON-NLS-1$
		menu.add(getAction(ActionFactory.RENAME.getId())); 
		menu.add(getAction("ChangeVariableValue")); //$NON-NLS-1$
		menu.add(getAction(FIND_ACTION));

		menu.add(new Separator());
		IAction action = new AvailableLogicalStructuresAction(this);
    // Logical-structure and detail-pane choices are added only when enabled, and the detail-pane
    // entry also needs the pane to be visible.
    if (action.isEnabled()) { 
      menu.add(action);
    }

    action = new AvailableDetailPanesAction(this);
    if (isDetailPaneVisible()) { 
        if (action.isEnabled()) { 
            menu.add(action);
        }
    }
		// Named separator groups, including "additions", give contributed actions fixed slots in
		// the menu.
		menu.add(new Separator("emptyRenderGroup")); //$NON-NLS-1$
		menu.add(new Separator("emptyNavigationGroup")); //$NON-NLS-1$
		menu.add(new Separator("additions")); //$NON-NLS-1$	
	}
	  /* (non-Javadoc)
	 * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#configureToolBar(org.eclipse.jface.action.IToolBarManager)
	 */
	@Override
	protected void configureToolBar(IToolBarManager tbm) {
	    tbm.add(new Separator(getClass().getName()));
	    tbm.add(new Separator("renderGroup"));  //$NON-NLS-1$
	    tbm.add(getAction("CollapseAll"));  //$NON-NLS-1$
	    // Only collapse-all and delete appear on the toolbar; rename and change-value appear only
	    // in menus.
	    tbm.add(getAction("Remove_ActionId")); //$NON-NLS-1$ 
	  }
}
