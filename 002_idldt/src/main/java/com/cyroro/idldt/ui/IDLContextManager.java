/*
 * Keeps Eclipse key-binding contexts in step with the IDL debug state and the focused part.
 * Perspective, part and debug-target events all end in activateContext, which queues a ContextJob
 * and lets a UI-thread runnable apply the queue in order through the context service, keeping one
 * activation handle per context id. The run context is on while no debug target is active. The
 * command-line suspend context is on only while a console view is active and the last
 * requestActivateSuspendContext call asked for it. Debug-target events arrive only after
 * serverReady registers this object with the server's debug target.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsoleView;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IIDLDebugTargetListener;
import com.cyroro.idldt.scm.Enablement;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * This class causes context switches in the GUI
 */
public class IDLContextManager extends PerspectiveAdapter
	implements
		IPartListener2,
		IIDLDebugTargetListener,
		ServerReadyListener
{
	IContextService m_contextService;
	/**
	 * Activation handle per context id; a null or missing entry means the context is not active.
	 * It is read and written only inside the UI-thread runnable in activateContext.
	 */
	HashMap<String, IContextActivation> m_contextActivations;
	private boolean isDebugging;

	/**
	 * Suspend state asked for by the last requestActivateSuspendContext call, reapplied each time
	 * a console view becomes active; false until the first call.
	 */
	private boolean lastRequestedSuspendState;
	/**
	 * Pending context changes, guarded by its own monitor and drained in order on the UI thread.
	 */
	Vector<ContextJob> m_queue = new Vector<ContextJob>(4);

    /**
     * Runs the debug-view check later on the UI thread, then hooks this object into the window and
     * the IDL server. The command line context follows the command line's focus (CommandLineView),
     * so its Ctrl+Space does not take the key from the editors.
     */
    public IDLContextManager()
    {
        PlatformUI.getWorkbench().getDisplay().asyncExec(
            new Runnable()
            {
                public void run()
                {
                    ensureDebugView();
                }
            }
            );
		IWorkbench wb = UIPlugin.getDefault().getWorkbench();
        m_contextService = wb.getAdapter(IContextService.class);
		m_contextActivations = new HashMap<String, IContextActivation>(4);
		IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
		if (wbw != null)
		{
            wbw.addPerspectiveListener(this);
            wbw.getPartService().addPartListener(this);
		}
		// The lock spans both the check and the registration, and serverReady is synchronized, so
		// a ready callback from another thread waits until this block ends.
		synchronized (this)
		{
			if (IPS.proxy().isInitialized())
			{
				serverReady();
			}
			else
			{
				IPS.proxy().addServerReadyListener(this);
			}
		}
    }

    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
    {
        updateContext();
    }

    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
    {
        updateContext();
    }
    
   public void partActivated(IWorkbenchPartReference partRef)
    {
       updateSuspendContext(partRef, true);
       updateContext();
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef)
    {
    }

    public void partClosed(IWorkbenchPartReference partRef)
    {
    }

    public void partDeactivated(IWorkbenchPartReference partRef)
    {
        // Leaving the console view always drops the suspend context, whatever was last requested.
        updateSuspendContext(partRef, false);
        updateContext();
    }

    public void partOpened(IWorkbenchPartReference partRef)
    {
    }

    public void partHidden(IWorkbenchPartReference partRef)
    {
    }

    public void partVisible(IWorkbenchPartReference partRef)
    {
    }

    public void partInputChanged(IWorkbenchPartReference partRef)
    {
    }
    
    public void targetResumed()
	{
    	isDebugging = true;
		updateContext();
	}

	public void targetSuspended()
	{
    	// A suspended target is still a live session, so both resume and suspend mark debugging.
    	isDebugging = true;
    	updateContext();
	}

	public void targetTerminated()
	{
    	isDebugging = false;
    	updateContext();
	}

	private void updateContext()
	{
        if ((PlatformUI.getWorkbench().getDisplay() != null)
            && !PlatformUI.getWorkbench().getDisplay().isDisposed())
        {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    doUpdateContext();
                }
            });
        }
	}
    void doUpdateContext()
	{
		if (isDebugging)
		{
			ensureDebugView();
		}
    	// Example: after targetTerminated, isDebugging is false, so the run context is queued for
    	// activation; while debugging, it is queued for deactivation.
    	activateContext("com.cyroro.idldt.ui.runContext", !isDebugging);
	}
    
	protected void ensureDebugView()
	{
		final IWorkbenchPage page = UIPlugin.getActivePage();
		if (page == null)
		{
			return;
		}
		String id = "org.eclipse.debug.ui.DebugView";
		IViewPart debugView = page.findView(id);
		if (debugView == null)
		{
			try
			{
				// VIEW_CREATE creates the view without bringing it to the front; if creation
				// fails, the action set below is still shown.
				page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
			}
			catch (PartInitException e)
			{
				;
			}
		}
		id = "org.eclipse.debug.ui.debugActionSet";
		page.showActionSet(id);
	}
 
    public void requestActivateSuspendContext(boolean activate)
   {
       // Stored first so that later console activations pick up the same state.
       lastRequestedSuspendState = activate;
       IWorkbenchPage page = UIPlugin.getActivePage();
       if ((page != null) && (page.getActivePartReference() != null))
       {
           // Applied to whatever part is active; updateSuspendContext ignores it unless that part
           // is a console view.
           updateSuspendContext(page.getActivePartReference(), true);
       }
   }
	
	private void updateSuspendContext(IWorkbenchPartReference partRef, boolean activated)
	{
        // With false, a part that has not been created yet gives null and is not restored here.
        IWorkbenchPart activePart = partRef.getPart(false);
        if ((activePart != null) && (activePart instanceof IDLConsoleView))
        {
            if (activated)
            {
                activateContext("com.cyroro.idldt.ui.cmdLineSuspend", lastRequestedSuspendState);
            }
            else
            {
                activateContext("com.cyroro.idldt.ui.cmdLineSuspend", false);
            }
        }
    }
    
    public void activateContext(String contextName, boolean activate)
    {
        if (!PlatformUI.getWorkbench().getDisplay().isDisposed())
        {
            // Each call queues one job and posts one runnable; the first runnable to run applies
            // every queued job, so later runnables may find the queue empty.
            synchronized(m_queue)
			{
				m_queue.add(new ContextJob(contextName, activate));
			}
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                {
                    public void run()
                    {
                    	synchronized(m_queue)
						{
							int n = m_queue.size();
							// Jobs run in queue order, so for repeated requests on one context the
							// last one wins: activate, deactivate, activate leaves it active.
							for (int i = 0; i < n; i++)
							{	
    	                    	doWork(m_queue.get(i));
							}
							m_queue.removeAllElements();
						}
    	            }

					private void doWork(ContextJob job)
					{
	                    IContextActivation ca = m_contextActivations.get(job.m_contextName);
	                    if (job.m_activate)
	                    {
	                        // A second activate on an already active context does nothing, so the
	                        // service never holds two activations for one id.
	                        if (ca == null)
	                        {
	                            ca = m_contextService.activateContext(job.m_contextName);
	                            m_contextActivations.put(job.m_contextName, ca);
	                        }
	                    }
	                    else
	                    {
	                        if (ca != null)
	                        {
	                            m_contextService.deactivateContext(ca);
	                            // Stores null instead of removing the key; get returns null either
	                            // way, so the next activate creates a fresh activation.
	                            m_contextActivations.put(job.m_contextName, null);
	                        }
	                    }
	                }

                });
        }
    }
    public class ContextJob
	{
		String m_contextName;
		boolean m_activate;

		public ContextJob(String name, boolean activate)
		{
			m_contextName = name;
			m_activate = activate;
		}
	}
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.ServerReadyListener#serverReady()
	 */
	public synchronized void serverReady()
	{
		// From here on, debug-target events drive isDebugging.
		IPS.proxy().getDebugTarget().addIDLDebugTargetListener(this);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.PerspectiveAdapter#perspectiveOpened(org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
	 */
	@Override
	public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective)
	{
		// Shows the perspective bar only when it is toggled and at least one activity is enabled;
		// perspectiveClosed applies the same check.
		if (Enablement.get().isPerspectiveBarToggled() &&
			Enablement.get().getEnabledActivities().size() > 0)
		{
			UIPlugin.turnOnPerspectiveBar();
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.PerspectiveAdapter#perspectiveClosed(org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
	 */
	@Override
	public void perspectiveClosed(IWorkbenchPage page,
			IPerspectiveDescriptor perspective)
	{
		if (Enablement.get().isPerspectiveBarToggled() &&
			Enablement.get().getEnabledActivities().size() > 0)
		{
			UIPlugin.turnOnPerspectiveBar();
		}
	}
}
