package com.cyroro.jdml.ips;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;

import java.util.Vector;

/**
 * This class is a holder for data about the stack frames.
 */
public class StackFramesDTO extends Vector<IDLStackFrame> implements IIDLStackFrameContainer
{
    private static final long serialVersionUID = 1L;

    private boolean m_hasChanged = false;
    private int m_total;
    private int m_changed;

    /**
     * After any call, hasChanged() returns true for good, because nothing here resets the flag.
     */
    public void setSizes(int total, int changed, int initalize)
    {
            m_total = total;
            m_changed = changed;
            m_hasChanged = true;
    }

    /**
     * Zero until setSizes has been called; the same holds for getTotal.
     */
    public int getChanged()
    {
        return m_changed;
    }

    public int getTotal()
    {
        return m_total;
    }

    public boolean hasChanged()
    {
        return m_hasChanged;
    }

    /**
     * Adds a new stack frame to the internal vector.
     * 
     * @param sf
     *            the stack frame to add.
     */
    public void addIDLStackFrame(final IDLStackFrame sf)
    {
        // Frames keep the order in which they were added.
        super.add(sf);
    }
}
