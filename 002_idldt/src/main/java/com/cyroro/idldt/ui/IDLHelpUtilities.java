package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * This is a collection of methods to display help for an IDL context.
 */
public class IDLHelpUtilities
{
	/**
	 * Requests IDL help for the topic.
	 * @param topic
	 */
	public static void helpTopic(String topic)
	{
		helpTopic(topic, false);
	}

	/**
	 * Requests IDL help for the topic by silently executing the "?" command.
	 * @param topic
	 * @param forceInfopop currently ignored
	 */
	public static void helpTopic(String topic, boolean forceInfopop)
	{
	    // Help is requested by queuing the IDL "?" command with the topic after one space. It is
	    // run silently, so the command is not shown as typed input.
	    IPS.commands().queueSilentExecuteString("? " + topic, false);
	}

	/**
	 * Shows IDL Help for the word in the specified document at the specified offset.
	 */
	public static void showHelp(IDocument document, int offset, String helpContextID)
	{
		// The name stays null when no word is found, the word is empty, or the region lies outside
		// the document.
		String name = null;
		IRegion region = ProWordFinder.findWord(document, offset, true);
		if (region != null)
		{
			int length = region.getLength();
			if (length > 0)
			{
				try
				{
					name = document.get(region.getOffset(), length);
				}
				catch (BadLocationException e)
				{
				}
			}
		}
		if (name != null)
			helpTopic(name);
	}
}
