package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.internal.ui.FilteredTextContributionItem;
import com.cyroro.idldt.internal.ui.IComboFilterer;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
* This is the IDL Profiler perspective view
*/

public class ProfilerView extends ViewPart implements Listener, IComboFilterer 
    {

    //
    //----------------------------------------------------------------
    // Members

    ProfilerView m_view;
    private RoutineList m_routineList;		// Profile data shown in the table
    /**
     * Per instance, so each ProfilerView has its own viewer, created in its createTable.
     */
    TableViewer m_tableViewer;		// JFace wrapper for the table
    Table m_table;			// The table itself
     FilteredTextContributionItem m_filter; // Filter contribution item

 
    //----------------------------------------------------------------
    // Methods

    // Inherited method.

        public void createPartControl (Composite parent) {
        // m_view must be set before createToolbar, which hands it to the filter item.
        m_view = this;
        createMenu();
        createToolbar();
        createTable(parent);
        }

        public void createActions() {
        }

    // Pull-down menus

    private void createMenu() {
    }

    // Tool bar

    private void createToolbar() {
	
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
	m_filter = new FilteredTextContributionItem(m_view);
	m_filter.setHelp("com.cyroro.idldt.ui.view_profiler");
	mgr.add(m_filter);

	
		}
    
    // RoutineList: table
    
    private void createTable(Composite parent) {

 	m_routineList = new RoutineList();
    
     	m_tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
     	// hook into the help system
     	PlatformUI.getWorkbench().getHelpSystem().setHelp(
     	m_tableViewer.getControl(),
     	"com.cyroro.idldt.ui.view_profiler");
     	// The input must be a RoutineList; getElements casts it and shows its read-only routine
     	// list.
     	m_tableViewer.setContentProvider(new IStructuredContentProvider() {
		  public Object [] getElements(Object inputs) {
		    return ((RoutineList) inputs).getRoutines().toArray();
		      }

		  public void dispose() {
		  }
		  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		  }
	      });

		  ProfilerLabelProvider labelProvider = new ProfilerLabelProvider(this, m_routineList);
		  m_tableViewer.setLabelProvider(labelProvider);
		  m_tableViewer.setSorter(new ProfilerSorter());
		  // updateFilter reads getFilters()[0] as a ProfilerFilter, so this must remain the first
		  // filter added.
		  m_tableViewer.addFilter(new ProfilerFilter());
		  m_table = m_tableViewer.getTable();
		  m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		  m_table.setHeaderVisible(true);
		  m_table.setLinesVisible(true);

		  // Open the routine's source on double-click:
		  m_table.addMouseListener( new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent me) {
			      if (me.button != 1) return; // only respond to left button
			      // Probes at x=2 so a double-click anywhere across a row counts; only the row's
			      // presence is tested, and the selected row is the one opened.
			      TableItem ti = m_table.getItem(new Point(2,me.y));
			      if (ti == null) // nothing 'at' the click location
				  return;
			      Routine routine = (Routine) m_tableViewer.getElementAt(m_table.getSelectionIndex());
			      showInEditor(routine);
			  }
		      });
		  
		  // Open the routine's source on <return> click:
		  // Support other secret keystroke handling, too.
		  m_table.addKeyListener(new KeyAdapter() {
			  public void keyPressed(KeyEvent ke) {

			      // <return> key:
			      if (ke.keyCode == SWT.CR) {

				  Routine routine = (Routine) m_tableViewer.getElementAt(m_table.getSelectionIndex());
				  showInEditor(routine);
			      }
			      
			      // F5 keypress: refresh
			      else if (ke.keyCode == SWT.F5 && ke.stateMask == 0) {
				  // Only a bare F5 refreshes. The input is the RoutineList set in createTable,
				  // which reloads the report and calls back into this view.
				  RoutineList routineList = (RoutineList) m_view.getViewer().getInput();
				  routineList.refreshResults(m_view);
			      }

			      // Ctrl-C (Cmd-C): copy selection
			      else if (ke.keyCode == (int) 'c' && ke.stateMask == SWT.MOD1) {
				  ProfilerText text= new ProfilerText(m_view);
				  text.copy();
				  text.dispose();
			      }

			      // Printable character: go to filter
			      else if (ke.character >= ' ' && ke.character <= '~' && m_filter != null) {
				  m_filter.setText(String.valueOf(ke.character));
				  ke.doit=false;
			      }
			  }
		      });
		  
		  // Column indexes are fixed: 0 dummy, 1 routine name, 2 to 6 data. ProfilerColumnListener
		  // uses its number as the table column index.
		  TableColumn tc = new TableColumn(m_table, SWT.LEFT);  // Dummy column, so the column to the right left-justifies

		  // Left-justified columns (left)

		  tc = new TableColumn(m_table, SWT.LEFT);
		  tc.addSelectionListener(new ProfilerColumnListener(1));

		  // Right-justified columns

		  tc = new TableColumn(m_table, SWT.RIGHT);
		  // Dragging changes only the display order, not the creation index, so the numbers given
		  // to the listeners stay valid.
		  tc.setMoveable(true);
		  tc.addSelectionListener(new ProfilerColumnListener(2));
		  tc = new TableColumn(m_table, SWT.RIGHT);
		  tc.setMoveable(true);
		  tc.addSelectionListener(new ProfilerColumnListener(3));
		  tc = new TableColumn(m_table, SWT.RIGHT);
		  tc.setMoveable(true);
		  tc.addSelectionListener(new ProfilerColumnListener(4));
		  tc = new TableColumn(m_table, SWT.RIGHT);
		  tc.setMoveable(true);
		  tc.addSelectionListener(new ProfilerColumnListener(5));
		  tc = new TableColumn(m_table, SWT.RIGHT);
		  tc.setMoveable(true);
		  tc.addSelectionListener(new ProfilerColumnListener(6));

		  labelProvider.setUnits(true);
		  m_tableViewer.setInput(m_routineList);

		  // Size adjustments:

		  int n = m_table.getColumnCount();
		  // Pack every column to its content first, then override the widths of columns 0 and 1
		  // below.
		  for (int i=0; i < n; i++) {
		      m_table.getColumn(i).pack();
		  }
		  m_table.getColumn(0).setWidth(0);  // Dummy column, so the column to its right left-justifies
		  // Not resizable, so the user cannot drag the hidden column open.
		  m_table.getColumn(0).setResizable(false);
		  m_table.getColumn(1).setWidth(200); // 200 for routine names
    }

    /**
     * Return the TableViewer object used to show the profile data
     * @return the TableViewer
     */
    public final TableViewer getViewer() { return m_tableViewer; }

    /**
     * With suppressRedraw true, redraw is held off while the rows refresh and the data columns
     * re-pack, then switched back on. With false, rows refresh and widths stay as they are.
     */
    public final void refresh(boolean suppressRedraw) {
		if (suppressRedraw) m_table.setRedraw(false);
		m_tableViewer.refresh();
		if (!suppressRedraw) return;

		int n = m_table.getColumnCount();
		for (int i=2; i < n; i++) { // never pack dummy or routine name column
		    m_table.getColumn(i).pack();
		}
		m_table.setRedraw(true);
    }


     public void setFocus() {
     }

    @Override
    public void updateFilter(String f) {
	ProfilerFilter filterer = (ProfilerFilter) m_tableViewer.getFilters()[0];
	String oldFilter = filterer.getFilter();
	// The comparison ignores case, so changing only letter case skips the refresh. Redraw is held
	// off so the table repaints once.
	if (oldFilter == null || oldFilter.compareToIgnoreCase(f) != 0) {
	    filterer.setFilter(f);
	    m_table.setRedraw(false);
	    m_tableViewer.refresh();
	    m_table.setRedraw(true);
	}
    }

    /**
     * Only traces the event type; nothing else reacts here.
     */
    public void handleEvent(Event evt) {
		Tracer.trace(UIPlugin.IS_DEBUGGING, "ProfilerView.handleEvent event.type=" + evt.type);
    }

    /**
     * Show the .pro file that corresponds to this Routine
     *
     */
    void showInEditor(Routine routine) {
        // Null and system routines are ignored.
        if (routine == null) return;
	if (routine.getIsSystem()) return;
	String srcFileName = routine.getName();
	// The first node with the routine's name is opened; if none is found, the editor is opened by
	// IDL name instead.
	IDOMNode[] nodes = ProEditorUtilities.findNodesByName(srcFileName, 0);
	if (nodes != null) { // if a proritem can be found with this name
	    ProEditorUtilities.openEditorToNode(nodes[0]);
	}
	else // otherwise open it by its IDL name
	    {
	    ProEditorUtilities.openEditorToIDLName(srcFileName);
	}
    }


    /**
     * A SelectionListener for column headers, which causes the table
     * to be re-sorted when the column header is clicked on.
     */

    private class ProfilerColumnListener extends SelectionAdapter {
	/**
	 * Both the sort key for ProfilerSorter and the index of the column marked as sorted, so it
	 * must match the column's position.
	 */
	int m_columnID;
	public ProfilerColumnListener(int columnID) {
	    ProfilerColumnListener.this.m_columnID = columnID;
	}
	public void widgetSelected(SelectionEvent event) {
	    ProfilerSorter sorter = (ProfilerSorter) m_tableViewer.getSorter();
	    sorter.doSort(m_columnID);
	    m_table.setSortColumn(m_table.getColumn(m_columnID));
	    // The header arrow follows the direction the sorter settled on in doSort.
	    m_table.setSortDirection(sorter.direction);
	    m_tableViewer.refresh();
	    // Scroll back to the first row after re-sorting; skipped on an empty table, where
	    // getItem(0) would fail.
	    if (m_table.getItemCount() > 0) {
		m_table.showItem(m_table.getItem(0));
	    }
	}
    }
}
