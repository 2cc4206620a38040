package com.cyroro.idldt.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import com.cyroro.idldt.console.IDLConsoleDocumentListener.ConsoleTextType;

/**
 * 
 *         This class handles displaying text in the document and updating the
 *         various styles of the displayed text it is run only in the
 *         UI/display/SWT thread
 */
public class QueueProcessingJob {
	// highwater is #-of chars, lowwater is # of chars
	private int m_highWaterMark = -1;
	private int m_lowWaterMark = -1;
	private TrimJob m_trimJob;
	private Object m_lock = new Object();
	Object m_updatingDoc = new Object(); // lock for updating document
	IDocument m_doc;
	IDLConsoleViewer m_viewer;
	IDLConsoleDocumentListener m_listener;
	IConsoleStyleProvider m_styleProvider;
	protected IDLConsoleSelection m_ps;
	IDLConsolePrompt m_prompt;
	private ArrayList<String> m_insertLines = new ArrayList<String>();
	StringBuilder m_cmdLineBuffer = new StringBuilder(); // preserves typed
															// command during
															// idl work
	private List<IConsoleLineTracker> m_consoleLineTrackers;
	private Color m_busyColor;
	/**
	 * whether to do the line feed and new prompt
	 */
	boolean m_bDoAddReturnAndPrompt = false;
	/**
	 * caret offset from last typed prompt
	 */
	int m_offsetIntoCommandLine = 0;
	/**
	 * set when the water marks change, cleared on the next buffer size check
	 */
	private boolean m_bChangedWaterMarks = false;
	/**
	 * new prompt string to be displayed (only new one displayed at end of
	 * process())
	 */
	private String m_newPromptString = null;
	/**
	 * true until the first text is processed; then everything is recolored so
	 * text printed before the color provider was running gets colored
	 */
	boolean m_first = true;

	class Line {
		public String m_text;
		public IDLConsoleDocumentListener.ConsoleTextType m_textType;

		Line(String text, IDLConsoleDocumentListener.ConsoleTextType textType) {
			m_text = text;
			m_textType = textType;
		}
	}

	QueueProcessingJob(IDocument doc, IDLConsoleViewer viewer,
			List<IConsoleLineTracker> trackers, IDLConsolePrompt prompt) {
		m_doc = doc;
		m_viewer = viewer;

		m_styleProvider = m_viewer.getStyleProvider();
		m_listener = m_viewer.getListener();
		m_ps = new IDLConsoleSelection(m_doc, 0);
		m_consoleLineTrackers = trackers;
		m_prompt = prompt;
		m_trimJob = new TrimJob(m_doc);
	}

	public void insertLine(String line) {
		synchronized (m_lock) {
			m_insertLines.add(line);
		}
	}

	/**
	 * Restyles the old prompt as output so it no longer carries prompt coloring, then ends its
	 * line. The flag is cleared even when an edit fails.
	 */
	protected void doAddReturn() {
		try {
			String prompt = m_viewer.getPromptString();

			int currentPromptLength = prompt.length();

			// restyle current prompt as output
			int currentPromptOffset = m_viewer.getCommandLineOffset()
					- (currentPromptLength);

			setStyleRange(prompt, currentPromptOffset,
					IDLConsoleDocumentListener.ConsoleTextType.STDOUT);

			int offset = m_doc.getLength();
			m_doc.replace(offset, 0, m_listener.getDelimeter());
			setStyleRange(m_listener.getDelimeter(), offset,
					IDLConsoleDocumentListener.ConsoleTextType.STDOUT);
		} catch (BadLocationException e) {
		}
		this.m_bDoAddReturnAndPrompt = false;
	}

	public void addReturnAndPrompt() {
		this.m_bDoAddReturnAndPrompt = true;
	}

	public void clear() {
		m_doc.set("");
		m_viewer.getConsole().getPartitioner()
				.clear();
		// Zero puts the caret at the end of the fresh prompt.
		m_offsetIntoCommandLine = 0;
		appendInvitation(false);
		setCaretOffset(m_doc.getLength(), true);
	}


	/**
	 * Inserts only one queued line per call. If more remain, process() is queued with asyncExec,
	 * so each line gets its own prompt removal and restore cycle.
	 */
	void processLineInsertions() {
		synchronized (this.m_lock) {
			if (this.m_insertLines.size() == 0)
				return;
			String line = this.m_insertLines.remove(0);

			// hold off doc listener for long edits
			m_listener.stopDisconnected();

			try {
				int offset = m_viewer.getCaretOffset();
				m_doc.replace(offset, 0, line);

				// setting offset after prompt to skip over invitation
				m_viewer.setCaretOffset(offset + line.length(), false);

				colorUserText(offset, line);

			} catch (BadLocationException e) {
				e.printStackTrace();
			} finally {
				// turn docListener back on
				m_listener.startDisconnected();
			}
			if (m_insertLines.size() > 0) {
				PlatformUI.getWorkbench().getDisplay()
						.asyncExec(new Runnable() {
							public void run() {
								process();
							}
						});
			}
		}
	}

	/**
	 * colors user-inserted text when no presentation reconciler is configured
	 * 
	 * @param offset
	 * @param content
	 */
	public void colorUserText(int offset, String content) {
		IPresentationReconciler reconciler = this.m_viewer
				.getConfigure().getPresentationReconciler(m_viewer);
		// Styles user text directly only when no reconciler is configured; otherwise the
		// reconciler is left to color it.
		if (reconciler == null) { // implies coloring range with
									// ScriptStyleRange
			ScriptStyleRange style = m_viewer
					.getStyleProvider().createUserInputStyle(content, offset);
			addToPartitioner(style);
			this.m_viewer.getTextWidget().setStyleRange(style);
		}
	}

	/**
	 * invoked when no text yet
	 */
	void process() {
		this.processText("", ConsoleTextType.STDOUT);
	}

	/**
	 * runs immediately when on the display thread, or via syncExec()
	 * otherwise
	 * 
	 * @param textToAdd
	 * @param textType
	 */
	void processText(final String textToAdd,
			final ConsoleTextType textType) {
		// syncExec blocks the calling thread until the text is in the document. Only the
		// disposed-widget error is swallowed; other SWT errors propagate.
		try {
			if (Thread.currentThread() == PlatformUI.getWorkbench()
					.getDisplay().getThread()) {
				this.doProcessText(textToAdd, textType);
			} else {
				// assume on listener thread transfer to SWT/display
				// thread with syncExec()
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						doProcessText(textToAdd, textType);
					}
				});
			}
		}
		catch( SWTException e ) {
			// ignore the exception raised when the widget has been disposed
			if( e.code != SWT.ERROR_WIDGET_DISPOSED ) throw e;
		}
	}

	/**
	 * needs to run in SWT UI display thread
	 * 
	 * @param textToAdd
	 * @param textType
	 */
	void doProcessText(final String textToAdd,
			final ConsoleTextType textType) {
		// The listener is switched with startDisconnected() here and stopDisconnected() in the
		// finally block. processLineInsertions() uses the reverse pair, so change both together.
		synchronized (m_updatingDoc) {
			// hold off doc listener for long edits
			m_listener.startDisconnected();
			try {
				// After a return, the old prompt and command stay in the document as output, so
				// removeInvitation() is skipped. The caret goes to the start of the new command
				// line.
				if (m_bDoAddReturnAndPrompt) {
					doAddReturn();
					m_offsetIntoCommandLine = 0;
				} else {
					removeInvitation();
				}
				try {
					if (null != textToAdd && textToAdd.length() > 0) {
						int offset = m_doc.getLength();
						m_doc.replace(offset, 0, textToAdd);
						setStyleRange(textToAdd, offset, textType);
						checkBufferSize();
					}
				} catch (BadLocationException e) {
					IDLConsoleViewer.log(e);
				}
				appendInvitation(false);
			} finally {
				// turn docListener back on
				m_listener.stopDisconnected();
			}
			// Runs after the listener is switched back, so queued user lines go in after the new
			// prompt.
			processLineInsertions();
			// Runs once, so ranges recorded before the first output are applied to the widget.
			if( m_first ) {
				reColor();
				m_first = false;
			}
		}
	}

	void reColor() {
		if (m_viewer == null || m_viewer.getTextWidget() == null
				|| m_viewer.getTextWidget().getDisplay() == null) return;
		if (m_viewer == null || m_viewer.getTextWidget() == null || m_viewer.getTextWidget().isDisposed()) return;
		IDLConsolePartitioner p = m_viewer.getConsole()
				.getPartitioner();
		ScriptStyleRange[] ranges = p.getStyleRanges(0, m_doc.getLength());
		for( ScriptStyleRange scriptStyle:ranges ) {
			m_viewer.getTextWidget().setStyleRange(scriptStyle);
		}
	}

	/**
	 * New marks take effect immediately, which may trim at once.
	 */
	public void setWaterMarks(int lowWaterMark, int highWaterMark) {
		this.m_lowWaterMark = lowWaterMark;
		this.m_highWaterMark = highWaterMark;
		this.m_bChangedWaterMarks = true;
		this.checkBufferSize();
	}

	/**
	 * Trims once the document exceeds the high-water mark, keeping about low-water characters.
	 * With length 12000, high 10000 and low 8000, the trim job gets offset 4000. A high mark of
	 * zero or less disables trimming.
	 */
	void checkBufferSize() {
		if (this.m_bChangedWaterMarks) {
			m_bChangedWaterMarks = false;
		}
		if (m_doc == null || this.m_highWaterMark <= 0)
			return; // trimming disabled if not positive
		int length = m_doc.getLength();
		if (length > this.m_highWaterMark) {
			this.m_trimJob.setOffset(length - this.m_lowWaterMark);
			this.m_trimJob.execute();
		}
	}

	/*
	 * This lets line formatters know about the new text.
	 */
	protected void notifyLineTrackers(int start) {

		try {
			Region region = new Region(start, m_doc.getLength() - start);

			for (IConsoleLineTracker lineTracker : m_consoleLineTrackers) {
				 lineTracker.lineAppended(region);
			}

		} catch (Exception e) {
			IDLConsoleViewer.log(e);
		}
	}

	protected void setStyleRange(String content, final int offset,
			final ConsoleTextType contentType) {
		// Every failure is swallowed so that output keeps flowing.
		try {
			final ScriptStyleRange style;
			if (contentType == ConsoleTextType.STDOUT) {
				style = this.m_styleProvider.createInterpreterOutputStyle(
						content, offset);
			} else if (contentType == ConsoleTextType.STDERR) {
				style = this.m_styleProvider.createInterpreterErrorStyle(
						content, offset);
			} else { // final ConsoleTextType.COMMAND_ECHO
				style = m_styleProvider.createCommandEchoStyle(content, offset);
			}

			StyledText text = m_viewer.getTextWidget();
			if (text != null) {
				addToPartitioner(style);
				// format text
				// must setStyle after text printed or new lines do not
				// appear right after append!
				text.setStyleRange(style);
				// Trackers receive the region from offset to the current end of the document.
				notifyLineTrackers(offset);

				showViewerIfNeeded(contentType);

			}
		} catch (Exception e) {
			// in case of anything wrong, we should keep the output flow
		}
	}

	private void showViewerIfNeeded(ConsoleTextType contentType) {
		// conditionally display console each time something happens
		boolean isVisible = this.m_viewer.getTextWidget().isVisible();
		if (isVisible)
			return;

		IPreferenceStore store = DebugUIPlugin.getDefault()
				.getPreferenceStore();

		// Open the console on out/err
		boolean activateOnOut = store
				.getBoolean("DEBUG.consoleOpenOnOut");
		// Command echo opens the console under the same preference as stdout.
		if (activateOnOut && contentType == ConsoleTextType.STDOUT) {
			m_viewer.getConsole().getPage().activate();
			return;
		} else if (activateOnOut
				&& contentType == ConsoleTextType.COMMAND_ECHO) {
			m_viewer.getConsole().getPage().activate();
			return;
		}

		boolean activateOnErr = store
				.getBoolean("DEBUG.consoleOpenOnErr");
		if (activateOnErr && contentType == ConsoleTextType.STDERR) {
			m_viewer.getConsole().getPage().activate();
			return;
		}
		
	}

	/**
	 * Records the style range in the idl console partitioner, if one is used.
	 * 
	 * @param style
	 */
	public void addToPartitioner(ScriptStyleRange style) {
		IDocumentPartitioner partitioner = this.m_doc.getDocumentPartitioner();
		// Does nothing for any other partitioner type.
		if (partitioner instanceof IDLConsolePartitioner) {
			IDLConsolePartitioner scriptConsolePartitioner = (IDLConsolePartitioner) partitioner;
			scriptConsolePartitioner.addRange(style);
		}
	}
	
	// Print invitation
	protected void appendInvitation(boolean async) {
		int restoredCmdLength = 0;

		// A pending prompt string takes effect only here, at the next invitation.
		if (this.m_newPromptString != null) {
			m_prompt.setNewPromptString(this.m_newPromptString);
			this.m_newPromptString = null;
		}
		String promptStr = m_prompt.toString();

		// Records the column where the prompt starts. If the last line already holds "abc", the
		// value is 3. It must be taken before the prompt is appended.
		try {
			m_prompt.setLineOffset(m_doc.getLength()
					- m_doc.getLineOffset(m_doc.getNumberOfLines() - 1));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		appendText(promptStr);
		m_prompt.setPosition(m_doc);
		// Make the prompt colored
		colorInvitation();

		// check for buffered command line. 
		if (m_cmdLineBuffer.length() > 0) {
			m_viewer.stopDisconnected();
			appendText(m_cmdLineBuffer.toString());
			restoredCmdLength = m_cmdLineBuffer.length();
			// delete buffer
			m_cmdLineBuffer.setLength(0);
		}

		m_viewer.resetUndoRedo();
		// reveal this, new prompt after any clear, etc.
		revealEndOfDocument();
		// Places the caret at the same position within the restored command. For example, with a
		// 7-character command and the caret 2 characters in, the offset is length - 7 + 2.
		setCaretOffset(m_doc.getLength() - restoredCmdLength
				+ m_offsetIntoCommandLine, async);
		m_viewer.updateBracketPainter();
	}

	protected void appendText(String text) {
		int endOffset = m_doc.getLength();
		try {
			m_doc.replace(endOffset, 0, text);
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}

	// Remove current invitation
	protected void removeInvitation() {
		int promptLength;
		try {
			if (m_viewer == null || m_viewer.getTextWidget() == null
					|| m_viewer.getTextWidget().isDisposed())
				return;
			// save remainder of command line if any.
			// store offset
			int caretOffset = m_viewer.getCaretOffset();
			int commandLineOffset = m_viewer.getCommandLineOffset();
			// A caret left inside the prompt gives a negative offset. It is clamped to 0, which
			// puts the caret at the start of the new command line.
			m_offsetIntoCommandLine = caretOffset - commandLineOffset;

			// if offset is negative to indicate the caret
			// was before the end of the prompt,
			// then force it to zero to restore the caret
			// to the begining of the new prompt
			m_offsetIntoCommandLine = Math.max(0, m_offsetIntoCommandLine);

			int cmdLineLength = m_viewer.getCommandLineLength();
			if (cmdLineLength > 0) {
				String cmdLine = m_viewer.getCommandLine();
				// Appends rather than replaces. The buffer is emptied only in appendInvitation().
				m_cmdLineBuffer.append(cmdLine);
			}

			promptLength = m_prompt.getLength();
			int offset = m_viewer.getCommandLineOffset() - promptLength;
			// Deletes from the start of the prompt to the end of the document, removing the prompt
			// and any typed command.
			int lengthToDelete = m_doc.getLength() - offset;
			
			m_doc.replace(offset, lengthToDelete, "");

		} catch (Exception e) {
		}
	}

	protected void colorInvitation() {
		if( m_listener.isIDLBusy() ) {
			this.busyInvitation();
		}
		else { 
			this.normalInvitation();
		}
	}

	public void busyInvitation() {
		try {
			synchronized (this.m_updatingDoc) {
				StyledText textWidget = m_viewer.getTextWidget();
				if (textWidget == null) return;
				int offset = m_viewer.getCommandLineOffset()
						- m_prompt.getLength();
				// offset is (potentially) different if newline or same replaced
				// prompt
				ScriptStyleRange styleRange = this.m_styleProvider
						.createPromptStyle(m_prompt.toString(), offset);
				Color color = styleRange.foreground;
				Display display = textWidget.getDisplay();
				// The busy prompt uses a shifted foreground and italic font. It is recorded in the
				// partitioner like the normal prompt.
				styleRange.foreground = this.getBusyColor(display, color);
				styleRange.fontStyle = SWT.ITALIC;
				textWidget.setStyleRange(styleRange);
				this.addToPartitioner(styleRange);
			}
		} catch (Exception e) {
			// should not barf out if styling done after close.
		}
	}

	/**
	 * Shifts a color component by 100 away from the console background.
	 * 
	 * @param color
	 * @return the shifted component
	 */
	int colorJump(int color) {
		Color background = m_viewer.getConsole().getConsoleBackground();
		if( isDark(background.getRGB()) ) {
			if( color > 127 ) {
				return Math.max(color - 100, 0);
			}
			else {
				return Math.min(color + 100, 255);
			}
		}
		else {
			if( color < 127 ) {
				return Math.min(color + 100, 255);
			}
			else {
				return Math.max(0, color - 100);
			}
		}
	}
	
	/**
	 * A color counts as dark when its RGB vector length is under 200. For example, (100,100,100)
	 * has length about 173, so it is dark.
	 */
	boolean isDark(RGB color) {
		boolean bIsDark = 200 > Math.sqrt(color.red * color.red + color.green * color.green + color.blue * color.blue);
		return bIsDark;
	}

    /**
     * This object owns the returned color. It is disposed at the next call or in finalize(), so
     * callers must not dispose it.
     */
    Color getBusyColor(Display display, Color color) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        red = colorJump(red);
		green = colorJump(green);
		blue = colorJump(blue);
		
        if (m_busyColor != null) {
            m_busyColor.dispose();
        }
        m_busyColor = new Color(display, red, green, blue);
		return m_busyColor;
	}

	public void finalize() {
        if (m_busyColor != null) {
            m_busyColor.dispose();
        }
	}

	public void normalInvitation() {
		try {
			synchronized (this.m_updatingDoc) {
				StyledText textWidget = m_viewer.getTextWidget();
				int offset = m_viewer.getCommandLineOffset()
						- m_prompt.getLength();

				ScriptStyleRange styleRange = this.m_styleProvider
						.createPromptStyle(m_prompt.toString(), offset);
				textWidget.setStyleRange(styleRange);
				this.addToPartitioner(styleRange);
			}
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
			// should not barf out if styling done after close.
		}
	}

	// Scroll document to bottom
	void revealEndOfDocument() {
		m_viewer.revealEndOfDocument(true);
	}

	private void setCaretOffset(int offset, boolean async) {
		this.m_viewer.setCaretOffset(offset, async);
	}

	/**
	 * Sets the prompt string shown at the next invitation and processes.
	 * 
	 * @param newPrompt
	 */
	public void setNewPromptString(String newPrompt) {
		this.m_newPromptString  = newPrompt;
		process();
	}

}
