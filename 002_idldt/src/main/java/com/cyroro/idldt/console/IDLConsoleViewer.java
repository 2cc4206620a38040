package com.cyroro.idldt.console;

import com.cyroro.idldt.console.IDLConsoleDocumentListener.ConsoleTextType;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.idldt.internal.ui.CommandLineSourceViewerConfiguration;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPainter;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.MatchingCharacterPainter;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The text viewer of the IDL console view. Output of IDL is appended above a prompt, and the user
 * types commands after the prompt. The viewer is the command line handler and the output log of
 * the IDL session while its view is open.
 */
public class IDLConsoleViewer extends SourceViewer implements ICommandLineHandler, IOutputLogHandler {

	private static final char[] BRACKETS = { '(', ')', '[', ']', '{', '}' };
	private static IDLConsoleViewer s_instance;
	private static IIPSProxy s_readyProxy;

	private IDLConsoleView m_console;
	private IDocument m_doc;
	private IDLConsoleDocumentListener m_listener;
	private IConsoleStyleProvider m_styleProvider = new StyleProvider();
	private IDLConsolePrompt m_prompt;
	private QueueProcessingJob m_job;
	private CommandLineSourceViewerConfiguration m_config;
	private MatchingCharacterPainter m_bracketPainter;
	private Rectangle m_ttySize = new Rectangle(80, 24);
	private boolean m_suppressOutput;
	/** True while IDL waits for single keys: keys then go to IDL instead of the document. */
	private boolean m_disconnected;
	/** Lines entered while IDL did not wait for a line, sent once it does. */
	private Vector<String> m_cmdBuffer = new Vector<String>();
	/** The command this console sent last, whose echo from IDL is already on screen. */
	private String m_pendingEcho;

	public IDLConsoleViewer(Composite parent, IDLConsoleView console, IDLConsolePartitioner partitioner) {
		super(parent, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		m_console = console;
		m_doc = new Document();
		partitioner.connect(m_doc);
		m_doc.setDocumentPartitioner(partitioner);
		setDocument(m_doc);
		m_config = new CommandLineSourceViewerConfiguration();
		m_config.setEnableColoring(UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_COMMAND_LINE_ENABLE_COLORING")); //$NON-NLS-1$
		configure(m_config);
		TextViewerUndoManager undoManager = new TextViewerUndoManager(25);
		undoManager.connect(this);
		setUndoManager(undoManager);
		m_bracketPainter = new MatchingCharacterPainter(this, new ProPairMatcher(BRACKETS));
		m_bracketPainter.setColor(getTextWidget().getDisplay().getSystemColor(SWT.COLOR_GRAY));
		addPainter(m_bracketPainter);
		getTextWidget().setFont(PlatformUI.getWorkbench().getThemeManager().getCurrentTheme()
				.getFontRegistry().get("com.cyroro.idldt.ui.commandLineFont")); //$NON-NLS-1$

		String prompt = IPS.proxy().getCurrentPrompt();
		m_prompt = new IDLConsolePrompt(prompt != null ? prompt : Messages.InitialPrompt);
		m_listener = new IDLConsoleDocumentListener(this, m_doc);
		m_job = new QueueProcessingJob(m_doc, this, new ArrayList<IConsoleLineTracker>(), m_prompt);
		s_instance = this;

		getTextWidget().addVerifyKeyListener(e -> handleVerifyKey(e));
		getTextWidget().addListener(SWT.Resize, e -> computeTTYSize());
		IIPSProxy proxy = IPS.proxy();
		if (s_readyProxy != proxy) {
			s_readyProxy = proxy;
			proxy.addServerReadyListener(() -> {
				IDLConsoleViewer viewer = s_instance;
				if (viewer != null)
					viewer.setTTYSize(viewer.m_ttySize);
			});
		}
		m_job.process();
	}

	/**
	 * Returns the viewer of the open IDL console view, or null.
	 */
	public static IDLConsoleViewer get() {
		return s_instance;
	}

	public static void log(Throwable e) {
		UIPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, UIPlugin.ID_PLUGIN, e.getMessage(), e));
	}

	/**
	 * Shows IDL's working directory on the status line of the console view.
	 */
	public static void updateStatusBarWorkingDirectory(final String dir) {
		final IDLConsoleViewer viewer = s_instance;
		if (viewer == null)
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IStatusLineManager slm = viewer.m_console.getViewSite().getActionBars().getStatusLineManager();
				slm.setMessage(dir);
			}
		});
	}

	void dispose() {
		if (s_instance == this)
			s_instance = null;
	}

	public IDLConsoleView getConsole() {
		return m_console;
	}

	public IDLConsoleDocumentListener getListener() {
		return m_listener;
	}

	public IConsoleStyleProvider getStyleProvider() {
		return m_styleProvider;
	}

	public SourceViewerConfiguration getConfigure() {
		return m_config;
	}

	QueueProcessingJob getJob() {
		return m_job;
	}

	public String getPromptString() {
		return m_prompt.toString();
	}

	public void enableContentAssistAutoInsert(boolean value) {
		m_config.enableContentAssistAutoInsert(value);
	}

	/**
	 * Returns the document offset where the command typed after the prompt starts.
	 */
	public int getCommandLineOffset() {
		// a pasted or queued line break leaves the prompt above the last line
		int promptEnd = m_prompt.getEnd();
		if (promptEnd >= 0)
			return promptEnd;
		try {
			int lineStart = m_doc.getLineOffset(m_doc.getNumberOfLines() - 1);
			return Math.min(m_doc.getLength(), lineStart + m_prompt.getLineOffset() + m_prompt.getLength());
		} catch (BadLocationException e) {
			return m_doc.getLength();
		}
	}

	public int getCommandLineLength() {
		return Math.max(0, m_doc.getLength() - getCommandLineOffset());
	}

	public String getCommandLine() {
		try {
			return m_doc.get(getCommandLineOffset(), getCommandLineLength());
		} catch (BadLocationException e) {
			return ""; //$NON-NLS-1$
		}
	}

	public int getCaretOffset() {
		return getTextWidget().getCaretOffset();
	}

	public void setCaretOffset(final int offset, boolean async) {
		Runnable r = new Runnable() {
			public void run() {
				StyledText text = getTextWidget();
				if (text != null && !text.isDisposed())
					text.setCaretOffset(Math.min(offset, text.getCharCount()));
			}
		};
		if (async)
			getTextWidget().getDisplay().asyncExec(r);
		else
			r.run();
	}

	public void revealEndOfDocument(boolean moveCaret) {
		StyledText text = getTextWidget();
		if (text == null || text.isDisposed())
			return;
		text.setTopIndex(text.getLineCount() - 1);
		if (moveCaret)
			revealRange(m_doc.getLength(), 0);
	}

	public void resetUndoRedo() {
		if (getUndoManager() != null)
			getUndoManager().reset();
	}

	public void updateBracketPainter() {
		m_bracketPainter.paint(IPainter.TEXT_CHANGE);
	}

	/** Leaves the mode in which keys go straight to IDL. */
	public void stopDisconnected() {
		m_disconnected = false;
	}

	/** Enters the mode in which keys go straight to IDL. */
	public void startDisconnected() {
		m_disconnected = true;
	}

	public void clear() {
		m_job.clear();
	}

	/**
	 * Keys: Enter runs the command line; keys are sent to IDL when it waits for them; edits before
	 * the command line are not allowed.
	 */
	void handleVerifyKey(VerifyEvent e) {
		if (!e.doit)
			return;
		IIPSProxy idl = IPS.proxy();
		if ((e.stateMask & SWT.CTRL) != 0 && e.keyCode == 'c' && idl.isExecuting()) {
			idl.requestAbort();
			e.doit = false;
			return;
		}
		if ((e.stateMask & SWT.CTRL) != 0 && e.character == ' ') {
			doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			e.doit = false;
			return;
		}
		if (m_disconnected || (idl.isExpectingKey() && !idl.isExpectingTextLine())) {
			KeyboardEvent key = new KeyboardEvent(e.keyCode, e.character);
			if (idl.isKeyValid(key))
				idl.sendKey(key);
			e.doit = false;
			return;
		}
		if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
			// recall from the command history
			KeyboardEvent key = new KeyboardEvent(e.keyCode, e.character);
			if (idl.isExpectingKey() && idl.isKeyValid(key))
				idl.sendKey(key);
			e.doit = false;
			return;
		}
		if (e.character == '\r' || e.character == '\n') {
			e.doit = false;
			handleCommandLine();
			return;
		}
		int commandLineOffset = getCommandLineOffset();
		int caret = getTextWidget().getSelection().x; // the start of a selection, else the caret
		boolean erasing = e.character == SWT.BS || e.character == SWT.DEL;
		if (e.character != 0 && (caret < commandLineOffset || (e.character == SWT.BS && caret == commandLineOffset
				&& getTextWidget().getSelectionCount() == 0))) {
			// typing goes to the end of the command line, leaving no selection for it to replace
			if (erasing) {
				e.doit = false;
			} else {
				getTextWidget().setSelection(m_doc.getLength());
			}
		}
	}

	/**
	 * Runs the text of the command line, moving it above a new prompt.
	 */
	void handleCommandLine() {
		String cmd = getCommandLine();
		m_job.addReturnAndPrompt();
		sendTextLine(cmd);
		m_job.process();
	}

	/**
	 * Runs the first line of a command line that holds line breaks, and queues the rest so each
	 * line comes back after its own new prompt.
	 */
	void handleLines() {
		String text = getCommandLine().replace("\r\n", "\n").replace('\r', '\n'); //$NON-NLS-1$ //$NON-NLS-2$
		int nl = text.indexOf('\n');
		if (nl < 0)
			return;
		String rest = text.substring(nl + 1);
		m_listener.startDisconnected();
		try {
			m_doc.replace(getCommandLineOffset() + nl, m_doc.getLength() - getCommandLineOffset() - nl, ""); //$NON-NLS-1$
		} catch (BadLocationException e) {
			log(e);
		} finally {
			m_listener.stopDisconnected();
		}
		String[] lines = rest.split("\n", -1); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++) {
			// the last piece has no line break, so it stays on the command line unrun
			if (i < lines.length - 1)
				m_job.insertLine(lines[i] + '\n');
			else if (lines[i].length() > 0)
				m_job.insertLine(lines[i]);
		}
		handleCommandLine();
	}

	// ICommandLineHandler

	public void stateChanged() {
		final IIPSProxy idl = IPS.proxy();
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display.isDisposed())
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				if (getTextWidget() == null || getTextWidget().isDisposed())
					return;
				if (idl.isExpectingKey() && !idl.isExpectingTextLine())
					startDisconnected();
				else
					stopDisconnected();
				if (idl.isExpectingTextLine()) {
					while (!m_cmdBuffer.isEmpty() && idl.isExpectingTextLine())
						sendTextLine(m_cmdBuffer.remove(0));
				}
				m_job.process();
			}
		});
	}

	public void commandRecalled(final String command) {
		if (command == null)
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				m_listener.startDisconnected();
				try {
					m_doc.replace(getCommandLineOffset(), getCommandLineLength(), command);
				} catch (BadLocationException e) {
					log(e);
				} finally {
					m_listener.stopDisconnected();
				}
				m_job.colorUserText(getCommandLineOffset(), command);
				setCaretOffset(m_doc.getLength(), false);
			}
		});
	}

	public void promptChanged(String newPrompt) {
		if (newPrompt != null)
			m_job.setNewPromptString(newPrompt);
	}

	/**
	 * Sends a line to IDL when it waits for one; otherwise the line waits for the next state in
	 * which IDL does.
	 */
	public void sendTextLine(String line) {
		IIPSProxy idl = IPS.proxy();
		if (idl.isExpectingTextLine()) {
			m_pendingEcho = line;
			idl.sendTextLine(line, true, false);
		} else {
			m_cmdBuffer.add(line);
		}
	}

	public void sendKey(KeyboardEvent keyboardEvent) {
		IPS.proxy().sendKey(keyboardEvent);
	}

	public void transfer(ICommandLineHandler receivingHandler) {
		if (receivingHandler != null)
			receivingHandler.promptChanged(getPromptString());
	}

	// IOutputLogHandler

	public void idlOutput(int outputType, String text) {
		if (m_suppressOutput || text == null)
			return;
		m_job.processText(text, outputType == 0 ? ConsoleTextType.STDOUT : ConsoleTextType.STDERR);
	}

	/**
	 * Shows a command run by IDL after the prompt, unless it is the line this console sent.
	 */
	public void echoAfterPrompt(String commandString) {
		if (commandString != null && commandString.equals(m_pendingEcho)) {
			m_pendingEcho = null;
			return;
		}
		m_job.processText(getPromptString() + commandString + m_listener.getDelimeter(), ConsoleTextType.COMMAND_ECHO);
	}

	public Rectangle getTTYSize() {
		return m_ttySize;
	}

	public void setTTYSize(Rectangle rect) {
		if (rect == null)
			return;
		m_ttySize = rect;
		// before IDL is ready the size is kept and sent when the server becomes ready
		if (IPS.proxy().isInitialized())
			IPS.commands().setTTYSize(rect);
	}

	public void setSuppressOutput(boolean suppressOutput) {
		m_suppressOutput = suppressOutput;
	}

	public void transfer(IOutputLogHandler other) {
		if (other != null) {
			other.setSuppressOutput(m_suppressOutput);
			other.setTTYSize(m_ttySize);
		}
	}

	/**
	 * Tells IDL how many columns and rows of text the console shows.
	 */
	void computeTTYSize() {
		StyledText text = getTextWidget();
		if (text == null || text.isDisposed())
			return;
		org.eclipse.swt.graphics.Rectangle area = text.getClientArea();
		GC gc = new GC(text);
		gc.setFont(text.getFont());
		int charWidth = (int) Math.max(1, gc.getFontMetrics().getAverageCharacterWidth());
		int charHeight = Math.max(1, gc.getFontMetrics().getHeight());
		gc.dispose();
		int width = area.width / charWidth;
		if (width == 0)
			return;
		setTTYSize(new Rectangle(width, area.height / charHeight));
	}

	/**
	 * Colors console text after the Debug console color preferences.
	 */
	private class StyleProvider implements IConsoleStyleProvider {
		private ScriptStyleRange style(String content, int offset, String colorPref, int type) {
			Color color = DebugUIPlugin.getPreferenceColor(colorPref);
			return new ScriptStyleRange(offset, content.length(), color, null, type);
		}

		public ScriptStyleRange createPromptStyle(String prompt, int offset) {
			ScriptStyleRange s = style(prompt, offset, "org.eclipse.debug.ui.outColor", ScriptStyleRange.PROMPT); //$NON-NLS-1$
			s.fontStyle = SWT.BOLD;
			return s;
		}

		public ScriptStyleRange createUserInputStyle(String content, int offset) {
			return style(content, offset, "org.eclipse.debug.ui.inColor", ScriptStyleRange.USER_INPUT); //$NON-NLS-1$
		}

		public ScriptStyleRange createInterpreterOutputStyle(String content, int offset) {
			return style(content, offset, "org.eclipse.debug.ui.outColor", ScriptStyleRange.STDOUT); //$NON-NLS-1$
		}

		public ScriptStyleRange createInterpreterErrorStyle(String content, int offset) {
			return style(content, offset, "org.eclipse.debug.ui.errorColor", ScriptStyleRange.STDERR); //$NON-NLS-1$
		}

		public ScriptStyleRange createCommandEchoStyle(String content, int offset) {
			return style(content, offset, "org.eclipse.debug.ui.inColor", ScriptStyleRange.COMMAND_ECHO); //$NON-NLS-1$
		}
	}
}
