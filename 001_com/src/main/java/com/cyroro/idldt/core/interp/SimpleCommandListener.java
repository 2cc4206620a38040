/*
 * Command listener that only records whether start and finish were signalled, so callers can poll
 * the flags; reset clears both for reuse.
 */
package com.cyroro.idldt.core.interp;

public class SimpleCommandListener implements ICommandListener {
    private boolean m_started = false;
    private boolean m_finished = false;
    public SimpleCommandListener() {
        reset();
    }
    public void reset() {
        m_started = false;
        m_finished = false;
    }
    public boolean hasStarted() {
        return m_started;
    }
    public boolean hasFinished() {
        return m_finished;
    }
    /**
     * Finishing does not also set the started flag; each is tracked separately.
     */
    public void commandFinished() {
        m_finished = true;
    }
    public void commandStarted() {
        m_started = true;
    }
}
