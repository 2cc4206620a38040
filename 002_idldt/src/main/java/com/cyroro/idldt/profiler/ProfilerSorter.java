/*
 * Orders profiler routines by the selected column. Names sort ascending, and numeric columns sort
 * largest first. doSort toggles the direction when the same column is chosen again and resets it
 * when a new column is picked. SWT.DOWN negates every comparison.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class ProfilerSorter extends ViewerSorter {
    /**
     * The defaults sort by name, A to Z.
     */
    private int m_column = ProfilerConst.COLUMN_NAME;
    public int direction = SWT.UP;

    /**
     * Example: choosing the count column twice. The first call sets COUNT with UP (largest first),
     * and the second flips to DOWN (smallest first).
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
                // String.compareTo is case-sensitive, so every uppercase-initial name sorts before
                // lowercase ones.
                rc = p1.getName().compareTo(p2.getName());
                break;

            case ProfilerConst.COLUMN_COUNT:
                // Larger values come first.
                rc = Integer.compare(p2.getCount(), p1.getCount());
                break;

            case ProfilerConst.COLUMN_TIME_SELF:
                rc = Double.compare(p2.getTimeSelf(), p1.getTimeSelf());
                break;

            case ProfilerConst.COLUMN_TIME_SELF_HIT:
                // Per-hit values divide by count, so a zero count gives Infinity or NaN.
                // Double.compare ranks these above every finite number, which puts such routines
                // first.
                rc = Double.compare(p2.getTimeSelf() / p2.getCount(), p1.getTimeSelf() / p1.getCount());
                break;

            case ProfilerConst.COLUMN_TIME_CHILDREN:
                rc = Double.compare(p2.getTimeChildren(), p1.getTimeChildren());
                break;

            case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
                rc = Double.compare(p2.getTimeChildren() / p2.getCount(), p1.getTimeChildren() / p1.getCount());
                break;
			default:
				break;
        }
        if (direction == SWT.DOWN) {
            // Negating reverses every column's natural order, including the largest-first numeric
            // ones.
            rc = -rc;
        }
        return rc;
    }
}
