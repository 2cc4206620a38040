/*
 * Decides which routines the profiler table shows. A routine passes only if its kind (system or
 * user) is enabled, if it was hit at least once while zero-hit removal is on, and if its name
 * matches the filter text as a prefix pattern. The flags are plain state that callers set, and
 * select reads them on every call.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ProfilerFilter extends ViewerFilter {

    private String m_filter = null;
    private boolean m_removeZeroHit = true;
    private boolean m_showSystem = true;
    private boolean m_showUser = true;

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        Routine routine = (Routine) element;
        boolean isSystem = routine.getIsSystem();
        // With both kinds hidden, every routine is rejected here.
        if (!m_showSystem && isSystem) {
            return false;
        }
        if (!m_showUser && !isSystem) {
            return false;
        }
        // m_removeZeroHit starts true, so zero-count routines are dropped unless a caller turns
        // this off.
        if (m_removeZeroHit && routine.getCount() == 0) {
            return false;
        }
        // A null or empty filter skips the name test. Otherwise '*' is appended, so the text
        // "plot" is matched as "plot*".
        if (m_filter != null && m_filter.length() != 0) {
            String name = routine.getName();
            return Wildcard.matches(m_filter + '*', name, true);
        }
        return true;
    }

    public String getFilter() {
        return m_filter;
    }

    public void setFilter(String filter) {
        m_filter = filter;
    }

    public boolean getShowSystem() {
        return m_showSystem;
    }

    public void setShowSystem(boolean showSystem) {
        m_showSystem = showSystem;
    }

    public boolean getShowUser() {
        return m_showUser;
    }

    public void setShowUser(boolean showUser) {
        m_showUser = showUser;
    }

    public boolean getRemoveZeroHit() {
        return m_removeZeroHit;
    }

    public void setRemoveZeroHit(boolean removeZeroHit) {
        m_removeZeroHit = removeZeroHit;
    }

}
