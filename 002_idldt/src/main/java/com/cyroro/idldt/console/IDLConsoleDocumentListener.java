package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.PlatformUI;

/**
 * Watches the edits the user makes in the console document. Typed text is colored as user input;
 * text holding a line break (a paste or a queued line) is run line by line. Edits made by the
 * console itself are hidden from the listener between startDisconnected() and
 * stopDisconnected(); the calls nest, so the listener works again once every start has been
 * matched by a stop.
 */
public class IDLConsoleDocumentListener implements IDocumentListener {

	/** The kinds of text the console shows. */
	public enum ConsoleTextType {
		STDOUT, STDERR, COMMAND_ECHO
	}

	private IDLConsoleViewer m_viewer;
	private IDocument m_doc;
	private int m_disconnectionLevel = 0;

	public IDLConsoleDocumentListener(IDLConsoleViewer viewer, IDocument doc) {
		m_viewer = viewer;
		m_doc = doc;
		m_doc.addDocumentListener(this);
	}

	public synchronized void startDisconnected() {
		m_disconnectionLevel++;
	}

	public synchronized void stopDisconnected() {
		m_disconnectionLevel--;
	}

	synchronized boolean isDisconnected() {
		return m_disconnectionLevel > 0;
	}

	/**
	 * Returns the line delimiter used by the console document.
	 */
	public String getDelimeter() {
		return TextUtilities.getDefaultLineDelimiter(m_doc);
	}

	/**
	 * IDL counts as busy while it executes a command.
	 */
	public boolean isIDLBusy() {
		return IPS.proxy().isExecuting();
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	public void documentChanged(DocumentEvent event) {
		if (isDisconnected())
			return;
		String text = event.getText();
		if (text == null || text.length() == 0)
			return;
		if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
			// The document must not be changed from inside its own notification.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					m_viewer.handleLines();
				}
			});
		} else {
			m_viewer.getJob().colorUserText(event.getOffset(), text);
		}
	}
}
