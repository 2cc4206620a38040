package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * A content outliner for <code>ProEditor</code>.  This is used internally 
 * by the editor to render an outline view corresponding to the displayed 
 * document.
 */
public class IDLOutlinePage extends ContentOutlinePage 
	implements IPropertyChangeListener, IIDLDOMListener, ServerReadyListener
{
	private ProEditor        m_editor;
	private IEditorInput     m_input;
	private ViewerComparator m_comparator;
	private ViewToggleAction m_sortAction;
	private ViewToggleAction m_linkAction;	
	private boolean          m_linkingEnabled;
	/**
	 * Set by dispose, under this page's lock, so a later serverReady does not register the page.
	 */
	private boolean          m_disposed = false;
	
	/**
	 * Holds the last node picked in the tree until the editor move it causes consumes it. It is
	 * null otherwise.
	 */
	private IIDLCUMember     m_previousNode = null;

	static final String      IDL_OUTLINE_PAGE_SORT		 = "IDL_OUTLINE_PAGE_SORT";
	/**
	 * Stored inverted: true means linking is off. An unset preference, read as false unless a
	 * default is registered, leaves linking on.
	 */
	static final String      IDL_OUTLINE_PAGE_NOLINK	 = "IDL_OUTLINE_PAGE_NOLINK";
	
	
	/**
	 * Registers for preference changes at once. dispose removes the listener.
	 */
	public IDLOutlinePage(IDocumentProvider documentProvider, ProEditor editor) 
	{
		m_editor = editor;
	
		IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();
		iStore.addPropertyChangeListener(this);
	}

	
	/**
	 * Sets up the parent's infrastructure, sets up the label and content providers,
	 * and then registers for DOM updates once the server is ready.
	 * @param parent   The parent <code>Composite</code> within to display the outliner
	 */
	public void createControl(Composite parent)
	{
		super.createControl(parent) ;
		
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyroro.idldt.ui.view_outline_page");
        TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new IDLOutlineContentProvider());
		
		// We decorate the label providers so we aren't forced to throw away the label decorations
		// that eclipse maintains from other plug-ins.
		viewer.setLabelProvider
        (
        	new DecoratingLabelProvider(
        		new IDLOutlineLabelProvider(), 
        		PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator())
        );

        viewer.addSelectionChangedListener(this);
        viewer.setAutoExpandLevel(2);
        // m_input may still be null here. A later setInput pushes the real input to the viewer.
        viewer.setInput(m_input);   
        
		// serverReady is synchronized on this page too. A ready callback from either path
		// therefore waits until this check and registration have finished.
		synchronized(this) {
			if (IPS.proxy().isInitialized())
			{
				// The server is already up, so DOM registration runs on a separate thread rather
				// than the calling one.
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
					    serverReady();	
					}
				});
				t.start();				
			} 
			else 
			{
				IPS.proxy().addServerReadyListener(this);
			}
		}
	}
	
	/**
	 * Primarily to setup the buttons for controlling the outline view. 
	 */
	public void setActionBars(IActionBars actionBars)
	{
		super.setActionBars(actionBars);
		
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		
		// Sort
		if (toolBarManager != null) 
		{			
			m_sortAction = new ViewToggleAction
			(
				Messages.ViewActionSort_Label,
				UIPlugin.getImageDescriptor("icons/alpha_mode.gif"), 
				IDL_OUTLINE_PAGE_SORT,
				true
			);
			toolBarManager.add(m_sortAction);	
			
			m_linkAction = new ViewToggleAction
			(	
				Messages.ViewActionLinkWithEditor_Label,
				UIPlugin.getImageDescriptor("icons/synced.gif"), 
				IDL_OUTLINE_PAGE_NOLINK,
				false 
			); 					 	 
			toolBarManager.add(m_linkAction);				
		}
		
		IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();
		
		// Do an initial sort.
		boolean isSortingEnabled = iStore.getBoolean(IDL_OUTLINE_PAGE_SORT);
		// Both setters use the toggle actions created above and the tree viewer. They must run
		// after the toolbar setup and after createControl.
		setSortingEnabled(isSortingEnabled);
		
		boolean isLinkingDisabled = iStore.getBoolean(IDL_OUTLINE_PAGE_NOLINK);
		setLinkingEnabled(!isLinkingDisabled);
	}
	
	
	/**
	 * Returns the <code>IEditorInput</code> for this page.
	 */
	public IEditorInput getInput() 
	{
		return m_input;
	}
	
	/**
	 * Sets the input for this page.  If there is a tree, the tree is initialized to
	 * the new input.
	 * @param editorInput
	 */
	public void setInput(IEditorInput editorInput) 
	{
		m_input = editorInput;	
		
		if (editorInput != null)
		{	
			TreeViewer viewer = getTreeViewer();
			
			if (viewer != null)
				viewer.setInput(m_input);
		}
	}
	
	
	/**
	 * Requires m_linkAction from setActionBars. Turning linking on syncs the tree to the current
	 * caret immediately.
	 */
	public void setLinkingEnabled(boolean enabled)
	{
		m_linkingEnabled = enabled;
		m_linkAction.setChecked(enabled);
		
		// If linking is enabled, select the node in the outliner indicated by the editor's cursor.
		if (enabled)
		{
			int offset = m_editor.getCaretOffset();
			selectNodeByEditorOffset(offset);
		}
	}
	
	
	/**
	 * The comparator is built once and reused. Disabling only detaches it, so the tree returns to
	 * model order. Names compare ignoring case, so "init" sorts before "Plot".
	 */
	public void setSortingEnabled(boolean enabled)
	{
		if (enabled && m_comparator == null)
		{
			m_comparator = new ViewerComparator() {
				public int compare(Viewer v, Object s1, Object s2) {
					IDOMNode d1 = (IDOMNode) s1;
					IDOMNode d2 = (IDOMNode) s2;
					
					if (d1 != null && d2 != null)
						return d1.getElementName().compareToIgnoreCase(d2.getElementName());
					else
						return 0;
				}
			};			
		}
		
		getTreeViewer().setComparator((enabled) ? m_comparator : null);
		m_sortAction.setChecked(enabled);
	}


	/**
	 * Attempts to select and expand the IIDLCUMember whose location
	 * matches the given offset.
	 * @param editorOffset
	 */
	private void selectNodeByEditorOffset(int editorOffset)
	{	
		// Find the node closest to the editor offset
		IIDLCompilationUnit cu = IDLEditorUtilities.getEditorsCompilationUnit(m_input);	
		
		// Only routines are matched. With no compilation unit, or no routine near the offset, the
		// tree is left unchanged.
		final IIDLRoutine node = (cu != null) ? cu.getRoutineClosestTo(editorOffset) : null;
						
		if (node != null) 
		{ 
			// If this node was just selected in the tree, the editor has already been
			// moved to it, so skip reselecting it once.
			if (m_previousNode == node)
			{
				m_previousNode = null;
				return;
			}
			
			TreeViewer viewer = getTreeViewer();
			StructuredSelection ss = (StructuredSelection) viewer.getSelection();
			
			// Select the node only if it is not already selected.
			if (ss == null || !node.equals(ss.getFirstElement())) 
			{
				// Disable tree's selectionChanged from being fired from the setting the tree's selection.
				viewer.removeSelectionChangedListener(this);
				viewer.setSelection(new StructuredSelection(node), true);
				viewer.addSelectionChangedListener(this);				
			}
		}
	}
	
	
	/**
	 * Called when something is selected within the tree structure of the outline view.
	 * This will open an editor on the document associated with the selected tree node
	 * if the selected node is an IIDLCUMember.
	 */
	public void selectionChanged(SelectionChangedEvent event)
	{	
		// See if the selection was from the tree viewer.
		ISelection select = event.getSelection();	
	
		if (select instanceof StructuredSelection)
		{
			StructuredSelection ss = (StructuredSelection)select;
			Object o = ss.getFirstElement();
			
			if (o instanceof IIDLCUMember)
			{
				// Remember the node so the resulting editor move doesn't
				// reselect it in the tree.
				m_previousNode = (IIDLCUMember)o;
				
				// Open the editor on the object
				ProEditorUtilities.openEditorToNode((IDOMNode)o);
			}
		}
		// If the selection isn't a structured selection from the tree viewer, see if it was
		// from a text selection in the editor proper and if linking is enabled, then
		// select the node in the tree that is closest to the text selection.
		else if (m_linkingEnabled && (select instanceof TextSelection))
		{
			int offset = ((TextSelection)select).getOffset();
			selectNodeByEditorOffset(offset);	
		}
		
		// The superclass forwards the event to the page's own selection listeners. It runs for
		// every selection, whether or not it was handled above.
		super.selectionChanged(event);
	}
	
	
	/**
	 * Called via notification from the IPreferenceStore, this is intended to
	 * enable or disable sorting and linking based on whether the corresponding
	 * action was toggled within the outline's toolbar.
	 */
	public void propertyChange(PropertyChangeEvent event) 
	{
		String propName = event.getProperty();

		if (propName.equals(IDL_OUTLINE_PAGE_SORT))
		{
			Object prop = event.getNewValue();
			if (prop != null)
			{
				// Values are expected to be Boolean. A null new value, as when the property is
				// removed, is ignored.
				boolean isSortingEnabled = ((Boolean)prop).booleanValue();
				setSortingEnabled(isSortingEnabled);	
			}
		}
		else if (propName.equals(IDL_OUTLINE_PAGE_NOLINK))
		{
			Object prop = event.getNewValue();
			if (prop != null)
			{
				boolean isLinkingDisabled = ((Boolean)prop).booleanValue();
				setLinkingEnabled(!isLinkingDisabled);	
			}
		}
	}
	
	
	/**
	 * Dispose resources, clean up after ourselves, etc.
	 */
	public void dispose()
	{	
    	IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();
		iStore.removePropertyChangeListener(this);
	
		synchronized(this) {
			m_disposed = true;
		}
	
    	// We don't really care when we get removed, just that it happens as
    	// the outline page gets removed
    	Thread t = new Thread(new Runnable() { 
    		public void run()
    		{
    			removeAsDOMListener();
    		}
    	});
    	t.start();
    	
    	super.dispose();
	}
	
	
    private void addAsDOMListener()
    {
    	IIDLDOMManager DOMManager = IDLDOMManager.getActiveManager();
		if (DOMManager != null)
			DOMManager.addListener(this);
    }
    

    private void removeAsDOMListener()
    {
		IIDLDOMManager DOMManager = IDLDOMManager.getActiveManager();
		if (DOMManager != null)
			DOMManager.removeListener(this);
    }
	
	
	/**
	 * Notified that a <code>IIDLDOMManager</code> has been updated,
	 * this will force a refresh of this page's tree viewer.
	 * @param DOMManager <code>IIDLDOMManager</code>
	 */
	public void IDLDOMChanged(IIDLDOMManager DOMManager) 
	{
		// DOM notifications may arrive on any thread, so the refresh is posted to the UI thread.
		// The viewer is checked again there because the page may be disposed by the time it runs.
		if (PlatformUI.getWorkbench().getDisplay() != null && !PlatformUI.getWorkbench().getDisplay().isDisposed())
		{
	    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() { 
	    		public void run()
	    		{
	    			TreeViewer viewer = getTreeViewer();
	    			if (viewer != null && !viewer.getControl().isDisposed())
	    			{
	    				// Passing true also updates labels, so renamed routines show their new
	    				// names.
	    				viewer.refresh(true);
	    			}
	    		}
	    	});
		}
	}
	
	
	/**
	 * Called by IPS once the server starts, or by the thread started in createControl if it was
	 * already up. It may run off the UI thread.
	 */
	public synchronized void serverReady()
	{
		if (!m_disposed)
			addAsDOMListener();
	}	
}
