package com.cyroro.idldt.profiler;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

/**
 * Orders routines by the last chosen column. Under SWT.UP, names sort ascending and numeric
 * columns sort largest first.
 */
public class ProfilerSorter extends ViewerSorter {
    private int m_column = ProfilerConst.COLUMN_NAME;
    public int direction = SWT.UP;

    /**
     * Choosing the same column again reverses the order; a new column always starts at SWT.UP.
     */
    public void doSort(int column) {
        if (column == m_column) {
            direction = (direction == SWT.UP) ? SWT.DOWN : SWT.UP;
        } else {
            m_column = column;
            direction = SWT.UP;
        }
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        int rc = 0;
        Routine p1 = (Routine) e1;
        Routine p2 = (Routine) e2;
        switch (m_column) {
            case ProfilerConst.COLUMN_NAME:
                rc = p1.getName().compareTo(p2.getName());
                break;

            case ProfilerConst.COLUMN_COUNT:
                // Larger values come first; equal values compare as 1, never 0.
                rc = p1.getCount() > p2.getCount() ? -1 : 1;
                break;

            case ProfilerConst.COLUMN_TIME_SELF:
                rc = p1.getTimeSelf() > p2.getTimeSelf() ? -1 : 1;
                break;

            case ProfilerConst.COLUMN_TIME_SELF_HIT:
                rc = (p1.getTimeSelf() / p1.getCount()) > (p2.getTimeSelf() / p2
                        .getCount()) ? -1 : 1;
                break;

            case ProfilerConst.COLUMN_TIME_CHILDREN:
                rc = p1.getTimeChildren() > p2.getTimeChildren() ? -1 : 1;
                break;

            case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
                rc = (p1.getTimeChildren() / p1.getCount()) > (p2
                        .getTimeChildren() / p2.getCount()) ? -1 : 1;
                break;
			default:
				break;
        }
        // SWT.DOWN negates the column's natural order.
        if (direction == SWT.DOWN) {
            rc = -rc;
        }
        return rc;
    }
}
