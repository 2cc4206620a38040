package com.cyroro.jdml.ips;

/**
 * A small data container class for carrying attributes of a message pop up.
 * 
 */
public class ModalDialogInfo implements IModalDialogInfo
{
    /**
     * The severity of this dialog.
     */
    private final int m_severity;

    /** Whether this dialog presents a question instead of a report. */
    private final boolean m_isQuestion;

    /** Whether this dialog has a 'Cancel' button. */
    private final boolean m_hasCancel;

    /** The contents of the notification or question. */
    private final String m_message;

    /** The title at the top of the dialog window. */
    private final String m_title;

    /**
     * Values are stored as given, with no checks, so a null title or message stays null. All
     * fields are final, so an instance never changes after construction.
     */
    public ModalDialogInfo(String title, String message, int severity, boolean isQst, boolean hasCanceled)
    {
        m_severity = severity;
        m_isQuestion = isQst;
        m_hasCancel = hasCanceled;
        m_message = message;
        m_title = title;
    }

    public int getSeverity()
    {
        return m_severity;
    }

    /**
     * Returns the hasCanceled constructor argument.
     */
    public boolean hasCancel()
    {
        return m_hasCancel;
    }

    public boolean isQuestion()
    {
        return m_isQuestion;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getMessage()
    {
        return m_message;
    }
}
