/*
 * Immutable value carrying a dialog's title, message and severity, plus two flags: whether it asks
 * a question and whether it offers cancel. All five are set once in the constructor and then only
 * read through the IModalDialogInfo getters.
 */
package com.cyroro.jdml.internal;

import com.cyroro.jdml.IModalDialogInfo;

public class ModalDialogInfo implements IModalDialogInfo
{
	private final boolean m_isQuestion;
	private final boolean m_hasCancel;
	private final int m_severity;
	private final String m_message;
	private final String m_title;
	
	public ModalDialogInfo(String title, String message, int severity, boolean isQuestion, boolean hasCancel)
	{
		
		
		m_severity = severity;
		
		m_isQuestion = isQuestion;
		
		m_hasCancel = hasCancel;
		
		m_message = message;
		
		m_title = title;
	}
	
	public int getSeverity()
	{
		return m_severity;
	}
	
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
