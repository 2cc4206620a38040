package com.cyroro.idldt.core.internal.model;

import com.cyroro.idldt.core.IHistoricalCommand;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Command object model.
 * This class contains information about a command issued to IDL,
 * including command text and timestamp.  The date text is suppressed
 * for commands created without a date.
 */
public class HistoricalCommand implements IHistoricalCommand {

	
	private boolean m_bNullDate = false;
	private String m_command;
	private java.util.Date m_date;
	private static DateFormat g_dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Incremented for every command created by any instance, so commands made within the same
	 * second still get distinct dates.
	 */
	private static int b_ms = 0; // millisecond counter shared by all commands
	
	/**
	* Constructor for HistoricalCommand.
	*/
	public HistoricalCommand(String c, Date d) {
		super();
		m_command = c;

		if (d == null)  {

			Calendar cal = new GregorianCalendar();
			// With no date, the current time moved to 1970 is used, and m_bNullDate keeps
			// getDateText empty. The calendar is lenient, so counter values past 999 carry into
			// seconds: the 1000th command gains one second.
			cal.set(Calendar.MILLISECOND, ++b_ms); // distinct millisecond per command
			cal.set(Calendar.YEAR, 1970); // base Java time
			m_date = cal.getTime();
			m_bNullDate = true;

		} else {

			Calendar cal = new GregorianCalendar();
			cal.setTime(d);
			// Any milliseconds of the given date are replaced by the counter.
			cal.set(Calendar.MILLISECOND, ++b_ms % 1000); // force "change" in time
			m_date = cal.getTime();
		}

	}

	/**
	 * Constructor for HistoricalCommand.
	 */
	public HistoricalCommand(String c) {
	this(c, null);	
	}

	/**
	 * Return the text of the command for this HistoricalCommand
	 *
	 * @return command string
	 *
	 */
	@Override
	public String getText() {
		return m_command;
	}
	
	/**
	 * Return date text string, empty string on null date.
	 * @return date text string.
	 */
	public String getDateText() {
		if (m_bNullDate) {
			return "";
		} else {
			return g_dateFormatter.format(m_date);
		}
	}
	
	@Override
	public String toString() {
		return m_command + "(" + getDateText() + ")";
	}

	public Date getDate() {
		return m_date;
	}

	public boolean haveDate() { return !m_bNullDate; }

}
