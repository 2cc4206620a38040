/*
 * Shows the IDL session's command history in a two-column tree (command text, then date and time),
 * either as a flat list or grouped under date-period rows when the tree toggle is checked. It
 * connects to the history only once the IDL server is ready. From then on it listens for history
 * changes and rebuilds its rows on the display thread. Double-clicking a command queues its text
 * to run again. The toolbar action that clears the history asks for confirmation first. Disposal
 * sets a flag under the view's lock, so a late server-ready callback does not attach a listener to
 * a closed view.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandHistoryListener;
import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.Messages;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the commands run in the IDL session, as a flat list or grouped by date. A double click
 * runs a command again.
 */
public class CommandHistoryView extends ViewPart implements ICommandHistoryListener, ServerReadyListener {
	/**
	 * Lives until dispose; refresh checks whether its control is disposed before using it.
	 */
	private TreeViewer m_viewer;
	private Action m_treeAction;
	/**
	 * Null until serverReady runs; refresh and the clear action both check for that.
	 */
	private ICommandHistory m_history;
	private boolean m_disposed;

	public void createPartControl(Composite parent) {
		m_viewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Tree tree = m_viewer.getTree();
		tree.setHeaderVisible(true);
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText(Messages.CommandHistoryView_CommandColumnHeading);
		column.setWidth(300);
		column = new TreeColumn(tree, SWT.LEFT);
		column.setText(Messages.CommandHistoryView_DateColumnHeading);
		column.setWidth(150);
		m_viewer.setContentProvider(new HistoryContentProvider());
		m_viewer.setLabelProvider(new HistoryLabelProvider());
		// Category rows are plain strings, so the instanceof check makes double-clicking a period
		// heading do nothing.
		m_viewer.addDoubleClickListener(event -> {
			Object o = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (o instanceof IHistoricalCommand)
				IPS.commands().queueExecuteString(((IHistoricalCommand) o).getText());
		});
		getSite().setSelectionProvider(m_viewer);

		// Checked means grouped by date; running it only refreshes, because the content provider
		// and refresh read isChecked themselves.
		m_treeAction = new Action(Messages.CommandHistoryView_TreeViewAction, IAction.AS_CHECK_BOX) {
			public void run() {
				refresh();
			}
		};
		Action clearAction = new Action(Messages.CommandHistoryView_ClearIDLHistoryTitle) {
			public void run() {
				if (!MessageDialog.openConfirm(getSite().getShell(), Messages.CommandHistoryView_ClearIDLHistoryTitle,
						Messages.CommandHistoryView_ClearIDLHistoryConfirm))
					return;
				// Clears the history in IDL first, then resets the local model, which is only
				// present after serverReady.
				IPS.commands().clearRecallHistory();
				if (m_history != null)
					m_history.reset();
			}
		};
		getViewSite().getActionBars().getToolBarManager().add(m_treeAction);
		getViewSite().getActionBars().getToolBarManager().add(clearAction);

		// The history exists once IDL has started.
		synchronized (this) {
			// The check and the registration run under the same lock that serverReady takes, so a
			// callback on another thread waits until this choice is made.
			if (IPS.proxy().isInitialized())
				serverReady();
			else
				IPS.proxy().addServerReadyListener(this);
		}
	}

	/**
	 * Synchronized with dispose: if the view closed before IDL became ready, m_disposed stops it
	 * from listening to the history.
	 */
	public synchronized void serverReady() {
		if (m_disposed)
			return;
		m_history = IPS.proxy().getCommandHistory();
		m_history.addCommandHistoryListener(this);
		// Fills the view at once instead of waiting for the first change.
		commandHistoryChanged();
	}

	public void commandHistoryChanged() {
		// History events may come from a non-UI thread, so the viewer is only touched inside
		// asyncExec.
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::refresh);
	}

	void refresh() {
		if (m_viewer == null || m_viewer.getControl().isDisposed() || m_history == null)
			return;
		// Setting the input rebuilds all rows, so in tree mode the content provider regroups
		// against the current time.
		m_viewer.setInput(m_history.getCommands());
		// Tree mode opens every period; flat mode scrolls to the last row, the latest command if
		// getCommands lists oldest first.
		if (m_treeAction.isChecked())
			m_viewer.expandAll();
		else if (m_viewer.getTree().getItemCount() > 0)
			m_viewer.getTree().showItem(m_viewer.getTree().getItem(m_viewer.getTree().getItemCount() - 1));
	}

	public void dispose() {
		synchronized (this) {
			m_disposed = true;
			if (m_history != null)
				m_history.removeCommandHistoryListener(this);
		}
		super.dispose();
	}

	public void setFocus() {
		m_viewer.getControl().setFocus();
	}

	/**
	 * Names the period of a date relative to today: Today, Yesterday, This Week, Last Week, This
	 * Month, Last Month or Older.
	 */
	static String getDateCategory(Date date, Calendar now) {
		if (date == null)
			return Messages.CommandHistory_NoDate;
		// Midnight of today is the start for every later boundary. Example: it is Wednesday
		// afternoon and weeks start on Monday; Yesterday starts Tuesday 00:00, This Week Monday
		// 00:00, Last Week the Monday before, This Month day 1, Last Month day 1 of the previous
		// month.
		Calendar day = (Calendar) now.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (!date.before(day.getTime()))
			return Messages.CommandHistory_Today;
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DAY_OF_MONTH, -1);
		if (!date.before(c.getTime()))
			return Messages.CommandHistory_Yesterday;
		c = (Calendar) day.clone();
		// Setting DAY_OF_WEEK can land after today, for example Monday-first weeks on a Sunday;
		// stepping back a week fixes that.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		if (c.after(day))
			c.add(Calendar.WEEK_OF_YEAR, -1);
		if (!date.before(c.getTime()))
			return Messages.CommandHistory_ThisWeek;
		c.add(Calendar.WEEK_OF_YEAR, -1);
		if (!date.before(c.getTime()))
			return Messages.CommandHistory_LastWeek;
		// Week periods are tested before month periods, so a date from the week before, even in
		// the previous month, is reported as Last Week.
		c = (Calendar) day.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		if (!date.before(c.getTime()))
			return Messages.CommandHistory_ThisMonth;
		c.add(Calendar.MONTH, -1);
		if (!date.before(c.getTime()))
			return Messages.CommandHistory_LastMonth;
		return Messages.CommandHistory_Older;
	}

	/**
	 * Flat: the commands. Tree: the date periods, each holding its commands.
	 */
	private class HistoryContentProvider implements ITreeContentProvider {
		/**
		 * LinkedHashMap keeps the periods in the order their first commands appear in the input.
		 */
		private Map<String, List<IHistoricalCommand>> m_groups = new LinkedHashMap<String, List<IHistoricalCommand>>();

		public Object[] getElements(Object input) {
			IHistoricalCommand[] commands = (IHistoricalCommand[]) input;
			if (!m_treeAction.isChecked())
				return commands;
			// Rebuilt on each getElements, so getChildren answers from the latest grouping.
			m_groups.clear();
			Calendar now = Calendar.getInstance();
			for (IHistoricalCommand cmd : commands) {
				String category = getDateCategory(cmd.haveDate() ? cmd.getDate() : null, now);
				m_groups.computeIfAbsent(category, k -> new ArrayList<IHistoricalCommand>()).add(cmd);
			}
			return m_groups.keySet().toArray();
		}

		public Object[] getChildren(Object parent) {
			List<IHistoricalCommand> list = m_groups.get(parent);
			return list == null ? new Object[0] : list.toArray();
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return element instanceof String;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Commands show their text and their date in the default locale's date-time format; a period
	 * row shows its name only in the first column.
	 */
	private static class HistoryLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof String)
				return columnIndex == 0 ? (String) element : ""; //$NON-NLS-1$
			IHistoricalCommand cmd = (IHistoricalCommand) element;
			if (columnIndex == 0)
				return cmd.getText();
			return cmd.haveDate() ? DateFormat.getDateTimeInstance().format(cmd.getDate()) : ""; //$NON-NLS-1$
		}
	}
}
