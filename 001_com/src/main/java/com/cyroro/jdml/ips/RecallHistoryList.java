package com.cyroro.jdml.ips;

import java.util.Vector;

/**
 * A Vector of rbufs used to keep recalled commands.
 */
public class RecallHistoryList extends Vector<String>
{
    private static final long serialVersionUID = 1L;

    /**
     * Appends at the end in call order. Duplicates and nulls are kept.
     */
    public void addRBuf(final String rbuf)
    {
        this.add(rbuf);
    }
}
