package com.cyroro.idldt.core;

import java.util.Date;

/**
 * One command-history entry. getDateText and getDate may return null, so check haveDate before
 * using either.
 */
public interface IHistoricalCommand
{
    /**
     * The clean command text - just the command without referrence to or marker for date and time.
     * @return The command.
     */
    public String getText();

    /**
     * Gets text for the date. If the date is not known <code>haveDate()</code> will return false.
     * Use <code>getDate()</code> for a Date object.
     * @return The date text, possibly null.
     */
    public String getDateText();

    /**
     * Gets the date.
     * @return The date, possibly null.
     */
    public Date getDate();

    /**
     * Is there an actual date for this command.
     * @return true if a date is known.
     */
    public boolean haveDate();
}
