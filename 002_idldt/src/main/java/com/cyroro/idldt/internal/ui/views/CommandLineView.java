/*
 * Provides the command entry view: a prompt label beside a source viewer whose commands, Tab
 * history matches, single keys and pasted lines go to the process behind the IPS proxy.
 * createPartControl builds the widgets, installs preference, focus, key, document and
 * drag-and-drop listeners, and only at its end registers the view as the proxy's command line
 * handler. The proxy then calls stateChanged, promptChanged and commandRecalled, which hop to the
 * display thread before touching widgets. Flags for content assist, Tab runs and drags steer how
 * handleVerifyKey treats each key, and a static map keeps one view per workbench window.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.internal.ui.CommandLineSourceViewerConfiguration;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.outputlog.IDLOutputLog;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.ips.KeyboardEvent;
import com.cyroro.jdml.ips.PlatformSupport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.MatchingCharacterPainter;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.ISizeProvider;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.themes.IThemeManager;

public class CommandLineView extends ViewPart implements ICommandLineHandler,
		IPropertyChangeListener, ISizeProvider,
		ICompletionListener, IDocumentListener {

	/**
	 * Id of the view's own content assist command; its binding is looked up first for the tooltip,
	 * and a handler for it is activated on the view site.
	 */
	private static final String CONTENT_ASSIST_COMMAND_ID0 = "com.cyroro.idldt.ui.commands.cmdLine.ContentAssist"; //$NON-NLS-1$
	/**
	 * Fallback id, the general text content assist command, whose key binding the tooltip shows
	 * when the view's own command has none.
	 */
	private static final String CONTENT_ASSIST_COMMAND_ID1 = "org.eclipse.ui.edit.text.contentAssist.proposals"; //$NON-NLS-1$
	/**
	 * Opening and closing characters in pairs, handed to the pair matcher that the bracket painter
	 * uses.
	 */
	private static final char[] BRACKETS = { '(', ')', '[', ']', '{', '}' };
	/**
	 * Built only on the first createPartControl call and reused when coloring is toggled by
	 * unconfiguring and configuring the viewer again.
	 */
	private CommandLineSourceViewerConfiguration m_sourceViewerConfig;

	/**
	 * Text widget of m_cmdViewer; key, focus, help and drop listeners hang on it, and the typed
	 * command is read from its text.
	 */
	StyledText m_cmdLine;

	/**
	 * The content assistant for the cmdline.
	 */
	private ContentAssistant m_contentAssistant;

	/**
	 * Background built from preferences and owned by the view: disposed when replaced and in
	 * dispose, and left null while the default background is used.
	 */
	private Color m_background = null;
	Label m_promptLabel;
	Composite m_parent;
	/**
	 * Taken in the constructor and refreshed by every stateChanged; the state and send helpers
	 * answer with a neutral value while it is null.
	 */
	IIPSProxy m_idlProcess;
	/**
	 * True only from the last step of createPartControl until dispose; preference events and GUI
	 * updates check it so they never touch half-built or dead widgets.
	 */
	private boolean m_isCreated;
	Action m_cutAction;
	Action m_copyAction;
	Action m_pasteAction;
	SourceViewer m_cmdViewer;
	private ProPairMatcher m_bracketMatcher;
	private MatchingCharacterPainter m_bracketMatcherPainter;
	private Color m_bracketColor;
	private IPreferenceStore m_editorPrefStore;
	/**
	 * True while a content assist popup is open; handleVerifyKey then leaves arrow keys and Enter
	 * to the popup and does no Tab history matching.
	 */
	private boolean m_bShowingContentAssist = false;
	/**
	 * Commands entered with Enter while the process was not expecting a text line; created on
	 * demand, then sent in order and set back to null by the next stateChanged.
	 */
	private Vector<String> m_cmdBuffer;
	/**
	 * Set to this in the constructor and cleared in dispose; the focus listener and removeInstance
	 * compare against it.
	 */
	protected CommandLineView m_instance;
	/** The output log the command line's output goes to, one for all views. */
	private static final IDLOutputLog m_outputLog = new IDLOutputLog();
	/**
	 * Static so getInstance can find the view of the active window; filled in createPartControl
	 * and emptied by removeInstance.
	 */
	private static HashMap<IWorkbenchWindow, CommandLineView> m_instances = new HashMap<IWorkbenchWindow, CommandLineView>();
	/**
	 * Phrase that was in the line at the first Tab of a run; later Tabs keep searching history
	 * with it rather than with the text the previous match put in the line.
	 */
	private String m_prevTabPhrase = ""; //$NON-NLS-1$

	/*On first hit of the TAB key we must find a matching command
	 * on the second hit we must search the command history
	 */
	boolean m_bResetNewTabPhrase = true;

	/**
	 * Guards installDragAndDrop so the drag source and drop target are created once.
	 */
	private boolean m_IsDragAndDropInstalled;

	/**
	 * Set to the drag listener once it hands out data and cleared by a drop in this widget, so
	 * source and target can tell a move within this line from a drop elsewhere.
	 */
	protected Object m_TextDragAndDropToken;

	CommandLineViewResetSessionAction m_resetAction = null;
	CommandLineViewClearAction m_clearAction = null;

	/**
	 * True from dragStart to dragFinished of a drag begun here; when false, the drop listener
	 * turns moves into copies.
	 */
	protected boolean m_bDragStartedFromThisCommandLineView = false;
	private DragSource m_dragSource;
	private DropTarget m_dropTarget;
	private ControlDecoration m_controlDecoration;
	private FieldDecoration m_fieldDecoration;

	public CommandLineView() {
		// Binding to the current proxy at construction lets the state helpers work before the
		// first stateChanged arrives.
		m_idlProcess = IPS.proxy();
		m_instance = this;
	}

	/**
	 * Returns the view registered for the active workbench window. If asking the workbench throws,
	 * the first view in the map's iteration order is returned instead, or null when the map is
	 * empty.
	 */
	public static CommandLineView getInstance() {
		try {
			IWorkbenchWindow wbWindow = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			CommandLineView instance = m_instances.get(wbWindow);
			return instance;
		} catch (Exception e) {
			if (m_instances.size() > 0) {
				Collection<CommandLineView> views = m_instances.values();
				CommandLineView instance = (CommandLineView) views.toArray()[0];
				return instance;
			} else {
				return null;
			}
		}
	}

	/**
	 * Matches the parent's shell against each open workbench window; when none matches, the last
	 * window in the workbench's array is used.
	 */
	protected IWorkbenchWindow getWorkbenchWindow(Composite parent) {
		Shell ourShell = parent.getShell();
		IWorkbenchWindow[] wbws = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		for (IWorkbenchWindow wbw : wbws) {
			if (wbw.getShell() == ourShell) {
				return wbw;
			}
		}
		return wbws[wbws.length - 1];
	}

	public void createPartControl(Composite parent) {
		IWorkbenchWindow wbWindow = getWorkbenchWindow(parent);
		// Registering first lets getInstance find this view for the window that holds it.
		m_instances.put(wbWindow, m_instance);

		// Add preference handlers.
	        IThemeManager themeManager = getSite().getWorkbenchWindow().getWorkbench().getThemeManager();
	        // Theme font changes reach propertyChange, as do the UI and editor preference changes
	        // registered next; dispose removes all three listeners.
	        themeManager.addPropertyChangeListener(this);

		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		// The editor's preference store supplies the bracket matching switch and color, so the
		// command line follows the editor's settings.
		m_editorPrefStore = new ProEditor().getPrefStore();

		ps.addPropertyChangeListener(this);
		m_editorPrefStore.addPropertyChangeListener(this);

		// Set fonts.
		Font font = themeManager.getCurrentTheme().getFontRegistry().get("com.cyroro.idldt.ui.commandLineFont"); //$NON-NLS-1$


		// Create controls:
		m_parent = parent;
		// Two columns: the prompt label on the left, the command text filling the rest of the row.
		GridLayout layout = new GridLayout(2, false);
		m_parent.setLayout(layout);

		// left pane: prompt
		m_promptLabel = new Label(m_parent, SWT.NONE);
		m_promptLabel.setFont(font);

		String prompt = ps.getString("IDL_PROMPT"); //$NON-NLS-1$
		// An empty prompt preference falls back to the built-in initial prompt text.
		if (prompt.length() == 0) {
			prompt = Messages.InitialPrompt;
		}
		m_promptLabel.setText(prompt);

		// right pane: command line SourceViewer
		m_cmdViewer = new SourceViewer(m_parent, null, SWT.BORDER);


		PlatformUI.getWorkbench()
				.getHelpSystem()
				.setHelp(m_cmdViewer.getControl(),
						"com.cyroro.idldt.ui.view_command_line"); //$NON-NLS-1$
		Document document = new Document();
		m_cmdViewer.setDocument(document);
		// Lets documentChanged see inserted text with line breaks, which arrives by paste or drop
		// because handleVerifyKey consumes plain Enter.
		document.addDocumentListener(this);
		boolean enableBracketMatching = m_editorPrefStore
				.getBoolean("matchingBrackets");
		m_bracketMatcher = new ProPairMatcher(BRACKETS);
		// The painter is always built so the matchingBrackets preference can add or remove it
		// later; it is attached now only when that preference is on.
		m_bracketMatcherPainter = new MatchingCharacterPainter(m_cmdViewer,
				m_bracketMatcher);
		RGB rgb = PreferenceConverter.getColor(m_editorPrefStore,
				"matchingBracketsColor");
		// Owned by the view: replaced and disposed on a color preference change and disposed in
		// dispose.
		m_bracketColor = new Color(PlatformUI.getWorkbench()
				.getDisplay(), rgb);
		m_bracketMatcherPainter.setColor(m_bracketColor);
		if (enableBracketMatching) {
			m_cmdViewer.addPainter(m_bracketMatcherPainter);
		}

		// Keeps up to 25 undo levels for the command text; the undo and redo actions take their
		// enabled state from it.
		IUndoManager undoManager = new TextViewerUndoManager(25);
		undoManager.connect(m_cmdViewer);
		m_cmdViewer.setUndoManager(undoManager);

		m_cmdLine = m_cmdViewer.getTextWidget();
		// The decoration is attached to m_cmdLine, so this must follow getTextWidget.
		initContentAssistDecoration();
		m_cmdLine.setFont(font);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		m_cmdLine.setLayoutData(gridData);
		m_cmdLine.setDoubleClickEnabled(true);

		// Install the coloring and content assist configuration
		// for the command line viewer.
		if (m_sourceViewerConfig == null) {
			m_sourceViewerConfig = new CommandLineSourceViewerConfiguration();

			// Only a disabled coloring preference is passed on; an enabled one leaves the
			// configuration's own setting.
			boolean enable = ps
					.getBoolean("IDLDT_COMMAND_LINE_ENABLE_COLORING"); //$NON-NLS-1$
			if ( !enable ) {
				m_sourceViewerConfig.setEnableColoring(enable);
			}
			// m_contentAssistant is assigned only in this branch, on the first creation of the
			// configuration.
			m_contentAssistant = (ContentAssistant)m_sourceViewerConfig.getContentAssistant(m_cmdViewer);
		}

		m_cmdViewer.configure(m_sourceViewerConfig);
		// Session start and end callbacks keep m_bShowingContentAssist in step with the popup.
		m_contentAssistant.addCompletionListener(this);

		// Handle initial background color specifically
		handleBackgroundColorPreference();

		// Publishes the command text selection through the view site.
		getSite().setSelectionProvider(m_cmdViewer);

		// Undo and redo are only bound to the global action handlers below; the context menu holds
		// cut, copy and paste.
		Action undoAction = new Action() {
			public void run() {
				m_cmdViewer.doOperation(ITextOperationTarget.UNDO);
			}
		};

		Action redoAction = new Action() {
			public void run() {
				m_cmdViewer.doOperation(ITextOperationTarget.REDO);
			}
		};

		m_cutAction = new Action() {
			public void run() {
				m_cmdViewer.doOperation(ITextOperationTarget.CUT);
			}
		};

		ISharedImages images = getSite().getWorkbenchWindow().getWorkbench()
				.getSharedImages();

		m_cutAction.setText(Messages.CommandLineView_CutText);
		m_cutAction.setToolTipText(Messages.CommandLineView_CutText);
		m_cutAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		m_cutAction
				.setDisabledImageDescriptor(images
						.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));

		m_copyAction = new Action() {
			public void run() {
				m_cmdViewer.doOperation(ITextOperationTarget.COPY);
			}
		};

		m_copyAction.setText(Messages.CommandLineView_CopyText);
		m_copyAction.setToolTipText(Messages.CommandLineView_CopyText);
		m_copyAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		m_copyAction
				.setDisabledImageDescriptor(images
						.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

		m_pasteAction = new Action() {
			public void run() {
				m_cmdViewer.doOperation(ITextOperationTarget.PASTE);
			}
		};

		m_pasteAction.setText(Messages.CommandLineView_PasteText);
		m_pasteAction.setToolTipText(Messages.CommandLineView_PasteText);
		m_pasteAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		m_pasteAction
				.setDisabledImageDescriptor(images
						.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

		// The context menu reuses the cut, copy and paste actions just built; the toolbar adds
		// clear and reset actions whose enablement setEnabled drives from the process state.
		hookContextMenu(m_cmdViewer);
        createToolBar();

		// Every key is screened before the widget applies it; handleVerifyKey consumes a key by
		// clearing doit.
		m_cmdLine.addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(VerifyEvent event) {
				handleVerifyKey(event);
			}
		});

		m_cmdLine.addFocusListener(new FocusListener() {

			// Focus activates the command line binding context, refreshes the tooltip in case
			// bindings changed, and reclaims the proxy's command line and log window handlers, so
			// with several windows the last focused view receives callbacks and output.
			public void focusGained(FocusEvent e) {
				UIPlugin.getContextManager().activateContext(
						"com.cyroro.idldt.ui.cmdLineContext", true); //$NON-NLS-1$
				updateContentAssistToolTip();
				if (m_instance != IPS.proxy().getCommandLineHandler()) {
					// if the view's VM doesn't have a handler associated with
					// it - make the view the handler when view focused
					IPS.proxy().setCommandLineHandler(m_instance);
				}
				// IDL's output then goes to the output log in the Console view.
				if (IPS.proxy().getLogWindowHandler() != m_outputLog)
					IPS.proxy().setLogWindowHandler(m_outputLog);
			}

			public void focusLost(FocusEvent e) {
				UIPlugin.getContextManager().activateContext(
						"com.cyroro.idldt.ui.cmdLineContext", false); //$NON-NLS-1$
			}
		});

		m_cmdLine.setFocus();

		// update the enablement of the global undo/redo/.. actions
		m_cmdViewer
				.addPostSelectionChangedListener(new ISelectionChangedListener() {
					// Runs after the selection settles and recomputes undo, redo, cut and copy
					// enablement from the undo manager and the viewer.
					public void selectionChanged(SelectionChangedEvent event) {
						undoAction.setEnabled(undoManager.undoable());
						redoAction.setEnabled(undoManager.redoable());

						boolean canCut = m_cmdViewer
								.canDoOperation(ITextOperationTarget.CUT);
						m_cutAction.setEnabled(canCut);

						boolean canCopy = m_cmdViewer
								.canDoOperation(ITextOperationTarget.COPY);
						m_copyAction.setEnabled(canCopy);
					}
				});
		// bind global actions to this viewer
		IViewSite site = getViewSite();
		IActionBars bars = site.getActionBars();
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
		bars.setGlobalActionHandler(ActionFactory.CUT.getId(), m_cutAction);
		bars.setGlobalActionHandler(ActionFactory.COPY.getId(), m_copyAction);
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), m_pasteAction);
		// the command line's content assist command (Ctrl+Space) while this view is active
		site.getService(IHandlerService.class).activateHandler(CONTENT_ASSIST_COMMAND_ID0, new AbstractHandler() {
			public Object execute(ExecutionEvent event) {
				showContentAssist();
				return null;
			}
		});

        // Hook helpListener for command-line control
		wireUpF1ContextHelp();

        installDragAndDrop();

        // only register for document change after GUI is set
        IPS.proxy().setCommandLineHandler(this);
        m_isCreated = true;
	}

    private void createToolBar()
    {
        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        // Both actions receive this view; setEnabled turns them on and off as the process state
        // changes.
        m_clearAction = new CommandLineViewClearAction(this);
        mgr.add(m_clearAction);
        m_resetAction = new CommandLineViewResetSessionAction(this);
        mgr.add(m_resetAction);

    }

    /**
     * Inserts text at a model offset. For single-line text the caret moves past it, so "abc"
     * dropped at offset 3 leaves the caret at 6; text with a line break instead triggers
     * documentChanged, which sends its lines. A bad offset only prints the stack trace.
     */
    public void doDropTextIntoCommandLine(String text, int dropOffset)
    {
	try
	{
	    int dropLength = 0;
	    m_cmdViewer.getDocument().replace(dropOffset, dropLength, text);
	    if (text.indexOf('\n')==-1) {
		// move the cursor to offset for single line text
		int newDropOffset = dropOffset + text.length();
		Point ptCursor = m_cmdLine.getLocationAtOffset(newDropOffset);
    		m_cmdLine.getCaret().setLocation(ptCursor);
    		m_cmdLine.getCaret().setVisible(true);
    		// update source viewer about the current model offset
    		m_cmdViewer.setRangeIndication(newDropOffset, 0, true);
	    }
	}
	catch (BadLocationException e) {
	    e.printStackTrace();
	}
    }

    /**
     * F1 on the command line runs showHelp for the word at the caret.
     */
    protected void wireUpF1ContextHelp()
    {
        StyledText styledText = m_cmdLine;
        styledText.addHelpListener(new HelpListener()
        {
            // Catches event when user presses "F1"
            public void helpRequested(HelpEvent event)
            {
                showHelp();
            }
        });
    }

    /**
     * Updates the configuration so later reconfiguring keeps the choice, and updates the live
     * assistant when one exists.
     */
    public void enableContentAssistAutoInsert( boolean value ) {
    	m_sourceViewerConfig.enableContentAssistAutoInsert(value);
    	if ( m_contentAssistant != null ) {
    		m_contentAssistant.enableAutoInsert(value);
    	}
    }

    /**
     * Looks up the word at the caret: no word opens the view's help context, an empty region does
     * nothing, and otherwise the word's text goes to the help topic lookup. A bad region is
     * ignored.
     */
    public void showHelp()
    {
	IDocument document = m_cmdViewer.getDocument();
	ISelection selection = m_cmdViewer.getSelection();
	if (!(selection instanceof ITextSelection)) {
	    return;
	}
	int offset = ((ITextSelection)selection).getOffset();

	IRegion region = ProWordFinder.findWord(document, offset, true);
	if (region == null) {
	    PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.cyroro.idldt.ui.view_command_line"); //$NON-NLS-1$

	    return;
	}

	int length = region.getLength();
	if (length <= 0) {
	    return;
	}

	try
	{
	    String name = document.get(region.getOffset(), length);
            IDLHelpUtilities.helpTopic(name);
	}
	catch (BadLocationException e)
	{
	}
    }

    @Override
    public void dispose() {
        // Undoes what createPartControl set up: listeners, handler ownership only if this view
        // still holds it, owned colors and drag-and-drop objects. removeInstance must run before
        // m_instance is cleared, because it searches the map for m_instance.
        super.dispose();
    	m_isCreated = false;
    	IThemeManager themeManager = getSite().getWorkbenchWindow().getWorkbench().getThemeManager();
        themeManager.removePropertyChangeListener(this);
        UIPreferenceManager.getPreferenceStore().removePropertyChangeListener(this);
        if (m_editorPrefStore != null) {
            m_editorPrefStore.removePropertyChangeListener(this);
        }

    	if (IPS.proxy().getCommandLineHandler() == this) {
    		IPS.proxy().setCommandLineHandler(null);
    	}
    	if (m_background != null) {
    		m_background.dispose();
    	}
    	if (m_bracketColor != null) {
    		m_bracketColor.dispose();
    	}
        if (m_dropTarget != null ) {
            m_dropTarget.dispose();
        }
        if ( m_dragSource != null ) {
            m_dragSource.dispose();
        }
        removeInstance();
        m_instance = null;
    }

	/**
	 * Walks values and keys in step: a HashMap iterates its values and keySet in the same order,
	 * so index i in one lines up with index i in the other. A view absent from the map leaves it
	 * unchanged.
	 */
	protected void removeInstance() {
		Collection<CommandLineView> views = m_instances.values();
		Set<IWorkbenchWindow> windows = m_instances.keySet();
		int i = 0;
		IWorkbenchWindow foundWindow = null;
		for (final CommandLineView v : views) {
			if (v == m_instance) {
				foundWindow = (IWorkbenchWindow) windows.toArray()[i];
				break;
			}
			i++;
		}
		if (foundWindow != null) {
			m_instances.remove(foundWindow);
		}
	}

    /**
     * Passing the focus request to the m_cmdLine.
     */
	public void setFocus() {
		m_cmdLine.setFocus();
	}

    /**
     * Move cursor to start (top) of command text area.
     */
	public void setSelectionStart() {
		if (m_cmdLine != null)
			m_cmdLine.setSelection(0);
	}

    /**
     * Move cursor to end (bottom) of command text area.
     */
	public void setSelectionEnd() {
		if (m_cmdLine != null)
			m_cmdLine.setSelection(m_cmdLine.getCharCount());
	}

	/**
	 * toEnd keeps the text before the caret and parks the caret at the end; otherwise it keeps the
	 * text from the caret on and parks it at 0. With "abcdef" and the caret at 2, toEnd gives "ab"
	 * with the caret at 2, the other case "cdef" with the caret at 0.
	 */
	private void eraseText(boolean toEnd) {
		if (m_cmdLine != null) {
			int offset = m_cmdLine.getCaretOffset();
			String command = m_cmdLine.getText();
			if (command == null || offset < 0)
				return;

			int beginIndex = toEnd ? 0 : offset;
			int endIndex = toEnd ? offset : command.length();

			command = command.substring(beginIndex, endIndex);
			m_cmdLine.setText(command);
			m_cmdLine.setSelection(toEnd ? m_cmdLine.getCharCount() : 0);
		}
	}

	/**
	 * Erases all text between selection start and first character.
	 */
	public void eraseToStart() {
		eraseText(false);
	}

	/**
	 * Erases all text between selection end and last character.
	 */
	public void eraseToEnd() {
		eraseText(true);
	}

    /**
     * A change whose inserted text holds a line break schedules handleMultiLinePaste on the
     * display thread, so the lines are split and sent after this change is finished. The
     * replacements made there insert only empty text, so they do not schedule it again.
     */
    public void documentChanged(DocumentEvent event)
    {
	String text = event.getText();
	boolean bContainsCR = text.indexOf('\n')>-1;
	if (bContainsCR) {
    	    Display d = PlatformUI.getWorkbench().getDisplay();
    	    if (d != null && !d.isDisposed()) {
    		d.asyncExec(new Runnable() {
    			public void run()
    			{
    				handleMultiLinePaste();
    			}
    		});
    	    }
	}
    }
    public void documentAboutToBeChanged(DocumentEvent event)
    {
    }

    /*
     * Called when key event is detected in the "source" command line viewer.
     */
	void handleVerifyKey(VerifyEvent e) {
		// A key an earlier listener already vetoed is left alone.
		if (!e.doit)
			return;

		// While the popup is open, navigation and Enter belong to it, so none of the Enter, Tab or
		// key forwarding below runs.
		if (m_bShowingContentAssist
				&& (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP || e.character == '\r')) {
			return;	// Ignore. Fixes content assist keyboard navigation
		}

		// Any key other than Tab, with no popup open, ends a Tab run, so the next Tab starts a new
		// history search from the current text.
		if (!m_bShowingContentAssist && e.character!='\t') {
			// TAB was not just pressed
			m_bResetNewTabPhrase = true;
		}

		// Plain Enter never reaches the widget: the text is taken and the line cleared. If the
		// process expects a text line it is sent now; otherwise it is queued for stateChanged and
		// the checks below still run for this key.
		if (e.character == '\r' && e.stateMask == 0) {
			String cmd = m_cmdLine.getText();
			m_cmdLine.setText(""); //$NON-NLS-1$
			e.doit = false;
			if (isExpectingTextLine()) {
				sendTextLine(cmd);
				return;
			} else {
				if (m_cmdBuffer == null) {
					m_cmdBuffer = new Vector<String>();
				}
				m_cmdBuffer.add(cmd);
			}
		}

		// Handle CTRL+C
		if ((e.stateMask & SWT.CTRL) == SWT.CTRL
				&& e.keyCode == 'c' && isExecuting()) {
			// Ctrl+C aborts only while the process is executing; otherwise the key falls through
			// to the checks below.
			requestAbort();
			e.doit = false;
			return;
		}
		if (e.character == '\t' && e.stateMask == 0) {
		    // Tab matching is skipped while the process waits for a key or a text line, so the Tab
		    // can be forwarded instead; the state is compared by name.
		    String strState = m_idlProcess.getStateManager().getStateName();
		    boolean bAllowTabMatch = !m_bShowingContentAssist && !strState.equals("Waiting For Keyboard") && !strState.equals("Waiting For IO Line"); //$NON-NLS-1$
		    if (bAllowTabMatch)
		    {
			String cmdPhrase;
			boolean bNewTabPhrase;
			// First Tab of a run searches with the current text as a new phrase; later Tabs repeat
			// with the saved phrase and bNewTabPhrase false, so the search goes on past the
			// previous match.
			if (m_bResetNewTabPhrase) {
			    cmdPhrase = m_cmdLine.getText();
			    bNewTabPhrase = true;
			} else {
			    cmdPhrase = m_prevTabPhrase;
			    bNewTabPhrase = false;
			}
			ICommandHistory cmdHistory = m_idlProcess.getCommandHistory();
			String cmdMatch = cmdHistory.getCommandMatch(cmdPhrase, bNewTabPhrase);
			// An empty match leaves the line as it is, yet the Tab is still consumed below.
			if (cmdMatch.length() > 0) {
				m_prevTabPhrase = cmdPhrase;
				m_cmdLine.setText(""); //$NON-NLS-1$
				m_cmdLine.insert(cmdMatch);
				// Move cursor to end of line
				m_cmdLine.setCaretOffset(cmdMatch.length());
				m_bResetNewTabPhrase = false;
			}
			e.doit = false;
			return;
		    }
		}

		// Keys the process is buffering are left to the widget untouched.
		if (isBufferingKeys()) {
			return;
		}
		// A key the process accepts is sent and consumed. A rejected key is dropped unless a text
		// line is also expected, in which case it is typed into the line as usual.
		if (isExpectingKey()) {
			KeyboardEvent ks = new KeyboardEvent(e.keyCode, e.character);
			if (isKeyValid(ks)) {
				sendKey(ks);
				e.doit = false;
				return;
			} else if (!isExpectingTextLine()) {
				e.doit = false;
				return;
			}
		}
	}

	/**
	 * Sends a multi-line command to the IDL process as individual lines of
	 * text.
	 */
	void handleMultiLinePaste() {
		// Runs only while the process expects text lines; otherwise the pasted text stays in the
		// viewer.
		if (!isExpectingTextLine())
			return;

		String text = m_cmdViewer.getDocument().get();
		// Carriage returns become newlines and the split collapses runs of them, so "a\r\nb\nc"
		// yields a, b and c.
		text = text.replace('\r', '\n');
		int length = text.length();

		if (length == 0) {
			return;
		}

		String[] lines = text.split("\n+"); //$NON-NLS-1$

		// Every line but the last is sent in turn, skipping blank ones; after a line starting with
		// a dot it waits 200 ms, then polls every 50 ms until the process stops executing, so each
		// command finishes before the next. An interrupt just ends that wait.
		for (int i = 0; i < lines.length - 1; i++) {
			String sTrim = lines[i].trim();
			if ( sTrim.length() > 0 ) {
				sendTextLine(lines[i]);
				try {
					if ( sTrim.charAt(0) == '.') {
						Thread.sleep(200);
					}
					while (isExecuting())
						Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}

		IDocument document = m_cmdViewer.getDocument();

		// Handle last command line.
		try
		{
		    // Text made only of line breaks splits into no elements, leaving nothing to send or
		    // trim.
		    if (lines.length>0)
		    {
			// A trailing line break marks the last line as complete, so it is sent and the viewer
			// emptied. Otherwise it stays for editing: for "a\nb\nc", length 5, the first 4
			// characters are deleted, leaving "c" with the caret at 1.
			if ( text.charAt(length-1) == '\n' ) {
				sendTextLine(lines[lines.length - 1]);
				// Delete all text in the command viewer
				document.replace(0, document.getLength(), "");
			} else {
				length = document.getLength() - lines[lines.length - 1].length();
				// Delete all text up to the last line in the command viewer
				document.replace(0, length, "");
				// move the cursor to the offset at the end of the current line
	    			int cursorOffset = lines[lines.length-1].length();
	    			Point ptCursor = m_cmdLine.getLocationAtOffset(cursorOffset);
	        		m_cmdLine.getCaret().setLocation(ptCursor);
	        		m_cmdLine.getCaret().setVisible(true);
	        		m_cmdViewer.setRangeIndication(cursorOffset, 0, true);
			}
		    }
		}
		catch (BadLocationException e)
		{
		    e.printStackTrace();
		}
	}

    /**
     * Refreshes m_idlProcess, sends the queued Enter commands in the order typed, drops the queue,
     * then schedules the widget update for the new state.
     */
    public void stateChanged() {
    	final IIPSProxy idl = IPS.proxy();
    	Tracer.trace(UIPlugin.IS_DEBUGGING, "stateChanged: " + idl.getStateManager().getStateName()); //$NON-NLS-1$
    	m_idlProcess = idl;
        if (m_cmdBuffer != null && !m_cmdBuffer.isEmpty()) {
            for (int i=0; i<m_cmdBuffer.size(); ++i) {
                String cmd = m_cmdBuffer.get(i);
                sendTextLine(cmd);
            }
            m_cmdBuffer.removeAllElements();
            m_cmdBuffer = null;
        }
        updateGUI(idl);
    }

	void setEnabled(boolean enabled) {
		// Called from updateGUI's runnable on the display thread, which Display.getCurrent needs.
		// On Mac the label is recolored rather than disabled; the clear and reset actions follow,
		// and the suspend context is requested while the line is disabled.
		if (PlatformSupport.isMac()) {
			m_promptLabel.setForeground(Display.getCurrent().getSystemColor(
					enabled ? SWT.COLOR_WIDGET_FOREGROUND : SWT.COLOR_WIDGET_NORMAL_SHADOW));
		} else {
			m_promptLabel.setEnabled(enabled);
		}
        m_resetAction.setEnabled(enabled);
        m_clearAction.setEnabled(enabled);
		UIPlugin.getContextManager().requestActivateSuspendContext(!enabled);
	}

    private void updateGUI(final IIPSProxy idl) {
    	Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI"); //$NON-NLS-1$
        // Does nothing before createPartControl has finished. The checks run later on the display
        // thread in a fixed order: not initialized clears and disables, blocked changes nothing,
        // executing disables, idle enables, and waiting for a key or line enables, sending a null
        // key when keys are buffered.
        if (idl == null || !m_isCreated)
            return;

    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
    		public void run() {
        if (m_promptLabel == null || m_promptLabel.isDisposed())
            return;
        if (m_cmdLine == null || m_cmdLine.isDisposed())
            return;
            try {
    		if (!idl.isInitialized()) {
    			Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isNotInitialized"); //$NON-NLS-1$
    			// Make sure command line is clear during startup time.
    			m_cmdLine.setText(""); //$NON-NLS-1$
    			setEnabled(false);
				PlatformUI.getWorkbench().getDisplay().update();	/* force the gui to update */
    		} else if (isBlocked()) {
    			Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isBlocked"); //$NON-NLS-1$
    		} else if (isExecuting()) {
    			Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExecuting"); //$NON-NLS-1$
    			setEnabled(false);
    		} else if (isIdle()) {
    			Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isIdle"); //$NON-NLS-1$
    			setEnabled(true);
    		} else if (isExpectingKey() || isExpectingTextLine()) {
    			Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExpectingKey|Line"); //$NON-NLS-1$
    			setEnabled(true);
    			if (isExpectingKey() && useBufferedKeys()) {
    				sendKey(null);
    				Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExpectingKey && useBufferedKeys"); //$NON-NLS-1$
    			}
    		}
            } catch (SWTException e) {
                // This can happen if the command line view is destroyed while waiting on a keypress
                // so do nothing in this circumstance
            }
    		}
    	});
    }

    /**
     * Used to update the prompt string shown in the prompt label.
     */
    public void promptChanged(final String prompt) {
        // A null prompt is ignored. The label is replaced, trimmed, only when the text differs,
        // and the parent is laid out again because the label's width sets where the command text
        // starts.
        if (prompt == null)
            return;
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (m_promptLabel == null || m_promptLabel.isDisposed()) {
                    return;
                }
                // Change label if it has changed.
                final String oldPrompt = m_promptLabel.getText();
                if (oldPrompt.equals(prompt) == false) {
                    Tracer.trace(UIPlugin.IS_DEBUGGING, "## ChangePrompt p=" + prompt); //$NON-NLS-1$
                    m_promptLabel.setText(prompt.trim());
                    m_parent.layout(true);
                }
            }
        });
    }

    public void commandRecalled(final String cmd) {
		// syncExec makes the caller wait until the recalled command has replaced the line and the
		// caret sits at its end.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					if (m_cmdLine != null && !m_cmdLine.isDisposed()) {
						// Reset text and append cmd
						m_cmdLine.setText(""); //$NON-NLS-1$
						m_cmdLine.insert(cmd);
						// Move cursor to end of line
						m_cmdLine.setCaretOffset(cmd.length());
				}
			}
		});

    }

    public void transfer(ICommandLineHandler cmdLineHandler) {
    }

    /**
     * Each state query here answers false while no proxy is held; only isKeyValid answers true
     * then.
     */
    boolean isExecuting() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.isExecuting();
	}

    boolean isIdle() {
        if ( m_idlProcess == null ) {
            return false;
        }
		return m_idlProcess.isIdle();
	}

    boolean isBlocked() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.isBlocked();
	}

    boolean isExpectingKey() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.isExpectingKey();
	}

	/**
	 * Returns whether keys are being sent when
	 * {@link #isExpectingKey} or if they are buffered.
	 */
	boolean useBufferedKeys() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.useBufferedKeys();
	}

	/**
	 * Passes given keyboard event to the IDL process.
	 */
	public void sendKey(KeyboardEvent e) {
        if ( m_idlProcess == null )
            return;
		m_idlProcess.sendKey(e);
	}

	private boolean isKeyValid(KeyboardEvent e) {
        if ( m_idlProcess == null )
            return true;
		return m_idlProcess.isKeyValid(e);
	}

	private boolean isBufferingKeys() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.isBufferingKeys();
	}

	boolean isExpectingTextLine() {
        if ( m_idlProcess == null )
            return false;
		return m_idlProcess.isExpectingTextLine();
	}

	public void sendTextLine(String cmd) {
        if ( m_idlProcess == null )
            return;
        // Model hook for sending ".rnew" from console:
        if ( isCommandRnew(cmd) ) {
            resetDebugModel();
        }
		m_idlProcess.sendTextLine(cmd, true, false);
	}

    protected boolean isCommandRnew(final String cmd)
    {
        // Trims and lower-cases the command, then accepts exactly ".rnew" or ".rnew" followed by
        // whitespace: " .RNEW a" matches, ".rnewx" does not.
        boolean answer = false;
        String rnewCmnd = ".rnew"; //$NON-NLS-1$
        String newcmd = cmd.trim().toLowerCase();
        if ( newcmd.length() >= 5 && newcmd.startsWith(rnewCmnd) )
        {
            if ( newcmd.length() == 5 )
                answer = true;
            else if ( Character.isWhitespace(newcmd.charAt(5)) )
                answer = true;
        }
        return answer;
    }

    protected void resetDebugModel()
    {
        // Uses the current proxy rather than m_idlProcess; with no top frame nothing is cleared.
        IIPSProxy idl = IPS.proxy();
        if ( idl == null )
            return;
        IDLStackFrame frame = idl.getDebugTarget().getThread().getTopIDLStackFrame();
        if ( frame != null ) {
            // Remove all variables in frame.
            frame.removeAllVariablesInStackFrame();
        }
    }

	public void requestAbort() {
        if ( m_idlProcess == null )
            return;
		m_idlProcess.requestAbort();
	}

    private void handleBackgroundColorPreference() {

    	// Skipped until the text widget exists. The default choice resets to the system
    	// background; otherwise a new Color is built and the previous one disposed, since the
    	// owner of an SWT Color must release it.
    	if (m_cmdLine == null) {
    		return;
    	}

        IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();

        final boolean useDefault = ps.getBoolean("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR"); //$NON-NLS-1$

        if (useDefault) {
            m_cmdLine.setBackground(null);
        } else {
            // Get current colors from preference store
            RGB rgb = PreferenceConverter.getColor(ps, "IDLDT_COMMAND_LINE_BACKGROUND_COLOR"); //$NON-NLS-1$
            if (m_background != null) {
                m_background.dispose();
            }
            m_background = new Color(m_cmdLine.getDisplay(), rgb);
            m_cmdLine.setBackground(m_background);
        }

    }

    public void propertyChange(final PropertyChangeEvent event) {
        // Serves theme, UI and editor preference events. Font changes relayout both widgets,
        // background and coloring changes rebuild what they touch, bracket settings add or remove
        // the painter or swap its color, and any other property just repaints. Every branch but
        // the font one checks m_isCreated.
        final String property = event.getProperty();
        if (property.equals(IThemeManager.CHANGE_CURRENT_THEME)
            || property.equals("com.cyroro.idldt.ui.commandLineFont")) { //$NON-NLS-1$
                IThemeManager themeManager = getSite().getWorkbenchWindow().getWorkbench().getThemeManager();
            final Font font = themeManager.getCurrentTheme().getFontRegistry().get("com.cyroro.idldt.ui.commandLineFont"); //$NON-NLS-1$
                m_cmdLine.setFont(font);
                m_promptLabel.setFont(font);
                m_parent.layout(true, true);
                // notify that the preferred size of the view has changed
                firePropertyChange(771);
        } else if (property.equals("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR") //$NON-NLS-1$
                || property.equals("IDLDT_COMMAND_LINE_BACKGROUND_COLOR")) { //$NON-NLS-1$

            if (m_isCreated) {
                handleBackgroundColorPreference();
            }

        } else if (property.equals("IDLDT_COMMAND_LINE_ENABLE_COLORING")) { //$NON-NLS-1$
        	if (m_isCreated) {
        		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
        		boolean enable = ps.getBoolean("IDLDT_COMMAND_LINE_ENABLE_COLORING"); //$NON-NLS-1$
        		// Unconfiguring and configuring again makes the presentation and assist built by
        		// the configuration pick up the new coloring setting.
        		m_cmdViewer.unconfigure();
        		// reinstall the coloring and completion configuration
        		m_sourceViewerConfig.setEnableColoring(enable);
				m_cmdViewer.configure(m_sourceViewerConfig);
				// force the command line view to redraw
				m_cmdViewer.refresh();
        	}
        } else if ( property.equals("matchingBrackets") ) { //$NON-NLS-1$
            if (m_isCreated) {
                boolean enableBracketMatching = m_editorPrefStore.getBoolean("matchingBrackets"); //$NON-NLS-1$
                if (enableBracketMatching) {
                	m_cmdViewer.addPainter(m_bracketMatcherPainter);
                } else {
                	m_cmdViewer.removePainter(m_bracketMatcherPainter);
                }
				// handle invalidate/redraw style operation in GUI thread
				m_cmdLine.getDisplay().asyncExec(new Runnable() {
					public void run() {
						m_cmdViewer.invalidateTextPresentation();
						m_cmdLine.redraw();
						m_cmdLine.update();
					}
				});
            }
        } else if ( property.equals("matchingBracketsColor") ) { //$NON-NLS-1$
            if (m_isCreated) {
                RGB rgb = PreferenceConverter.getColor(m_editorPrefStore,
                        "matchingBracketsColor"); //$NON-NLS-1$
                // The new color reaches the painter before the old one is disposed, so the painter
                // never holds a disposed color.
                Color oldColor = m_bracketColor;
                m_bracketColor = new Color(PlatformUI.getWorkbench()
                        .getDisplay(), rgb);
                m_bracketMatcherPainter.setColor(m_bracketColor);
                if (oldColor != null) {
                    oldColor.dispose();
                }
				// handle invalidate/redraw style operation in GUI thread
				m_cmdLine.getDisplay().asyncExec(new Runnable() {
					public void run() {
						m_cmdViewer.invalidateTextPresentation();
						m_cmdLine.redraw();
						m_cmdLine.update();
					}
				});
            }
        } else if ( m_isCreated ) {
			// handle invalidate/redraw style operation in GUI thread
            m_cmdLine.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    m_cmdViewer.invalidateTextPresentation();
                    m_cmdLine.redraw();
                    m_cmdLine.update();
                }
            });
        }
    }

    public int computePreferredSize(boolean width, int availableParallel,
            int availablePerpendicular, int preferredResult) {
        // Width follows the suggestion it is given; height is the natural height of the prompt and
        // command row, so the view stays as tall as its contents.
        if (width) {
            // We do not care; let the zoom manager handle that...
            return preferredResult;
        } else {
            // the height should always be the height we need
            Point p = m_parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            return p.y;
        }
    }

    public int getSizeFlags(boolean width) {
        // Width is free; height reports both MIN and MAX, so computePreferredSize gives both
        // bounds.
        if (width) {
            return 0; // we can be any size
        } else {
            return SWT.MIN | SWT.MAX; // always use the same size
        }
    }


	private void hookContextMenu(Viewer viewer) {
		// The menu is emptied before each showing and refilled by fillContextMenu; registering it
		// with the site lets other plug-ins contribute to it.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	void fillContextMenu(IMenuManager manager) {
		manager.add(m_cutAction);
		manager.add(m_copyAction);
		manager.add(m_pasteAction);
		// The standard additions group is where those contributions are placed.
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	public void showContentAssist() {
		// Set before the popup opens so handleVerifyKey already leaves arrow keys and Enter alone;
		// assistSessionEnded clears it.
		m_bShowingContentAssist = true;
		m_cmdViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
	}

	public void clear() {
		// Goes through the viewer's text operations, so the deletion passes through the document
		// and its listeners.
		m_cmdViewer.doOperation(ITextOperationTarget.SELECT_ALL);
		m_cmdViewer.doOperation(ITextOperationTarget.DELETE);
	}

	/*
	 * @see ICompletionListener#assistSessionStarted(ContentAssistEvent)
	 */
	public void assistSessionStarted(ContentAssistEvent event) {
		m_bShowingContentAssist = true;
	}

	/*
	 * @see ICompletionListener#assistSessionEnded(ContentAssistEvent)
	 */
	public void assistSessionEnded(ContentAssistEvent event) {
		m_bShowingContentAssist = false;
	}

	/*
	 * @see ICompletionListener#selectionChanged(ICompletionProposal, boolean)
	 */
	public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
	}

	protected void installDragAndDrop()
	{
	    // Installs once: the text widget becomes a text drag source and a drop target for local
	    // selections, text and files. m_TextDragAndDropToken,
	    // m_bDragStartedFromThisCommandLineView and the saved selections let both sides tell a
	    // move within this line from a drop from elsewhere.
	    if (m_cmdViewer != null && !m_IsDragAndDropInstalled) {
		final StyledText st= m_cmdViewer.getTextWidget();
		final ISelectionProvider selectionProvider= m_cmdViewer.getSelectionProvider();
		m_dragSource = new DragSource(st, DND.DROP_COPY | DND.DROP_MOVE);
		m_dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		m_dragSource.addDragListener(new DragSourceAdapter() {

			String fSelectedText;
			Point fSelection;

			public void dragStart(DragSourceEvent event) {
				m_bDragStartedFromThisCommandLineView = true;
				m_TextDragAndDropToken= null;
				try {
					fSelection= st.getSelection();
					// The offset nearest the pointer may be the character to its right; stepping
					// back when that character starts past the pointer gives the character under
					// it. A drag only starts inside the selection [x, y).
					int offset= st.getOffsetAtLocation(new Point(event.x, event.y));
					Point p= st.getLocationAtOffset(offset);
					if (p.x > event.x)
						offset--;
					event.doit= offset >= fSelection.x && offset < fSelection.y;
					ISelection selection= selectionProvider.getSelection();
					if (selection instanceof ITextSelection)
						fSelectedText= ((ITextSelection)selection).getText();
					else
						fSelectedText= st.getSelectionText();
				} catch (IllegalArgumentException e) {
					event.doit= false;
				}
			}

			public void dragSetData(DragSourceEvent event) {
				event.data= fSelectedText;
				// Marks that this listener handed out data; a drop in this widget clears the mark
				// again.
				m_TextDragAndDropToken= this;
			}

			public void dragFinished(DragSourceEvent event) {
				try {
					// After a move the original text is removed. If the drop landed before it, the
					// insertion pushed it right by its own length: with a selection from 10 to 15
					// dropped at 2, 5 characters are removed at 15.
					if (event.detail == DND.DROP_MOVE) {
						Point newSelection= st.getSelection();
						int length= fSelection.y - fSelection.x;
						int delta= 0;
						if (newSelection.x < fSelection.x)
							delta= length;
						st.replaceTextRange(fSelection.x + delta, length, ""); //$NON-NLS-1$
						// A cleared token means this widget's drop ran, which is where a move's
						// compound change was begun, so it is closed here.
						if (m_TextDragAndDropToken == null) {
							IRewriteTarget target= (IRewriteTarget)getAdapter(IRewriteTarget.class);
							if (target != null)
								target.endCompoundChange();
						}
					}
				} finally {
					// Reset whatever the outcome, so the next drag starts clean.
					m_TextDragAndDropToken= null;
					m_bDragStartedFromThisCommandLineView = false;
				}
			}
		});

		DropTargetListener dropTargetListener= new DropTargetAdapter() {
				private Point fSelection;

				public void dragEnter(DropTargetEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
						m_TextDragAndDropToken= null;
						fSelection= st.getSelection();
						
						// A default operation becomes move when allowed, else copy, else none; a
						// move from outside this view is turned into a copy so its source text is
						// left alone.
						if ( event.detail == DND.DROP_DEFAULT ) {
                            if ( (event.operations & DND.DROP_MOVE) != 0) {
                                event.detail= DND.DROP_MOVE;
                            } else if (( event.operations & DND.DROP_COPY) != 0) {
                                event.detail= DND.DROP_COPY;
                            } else {
                                event.detail= DND.DROP_NONE;
                            }
							
						}
						if (event.detail == DND.DROP_MOVE && !m_bDragStartedFromThisCommandLineView) {
							event.detail= DND.DROP_COPY;
						}

						m_cmdLine.setFocus();
					}
				}

				public void dragOperationChanged(DropTargetEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
						// Same choice as in dragEnter, made again whenever the user changes the
						// operation during the drag.
						if (event.detail == DND.DROP_DEFAULT) {
						    if (( event.operations & DND.DROP_MOVE) != 0) {
                                event.detail= DND.DROP_MOVE;
                            } else if (( event.operations & DND.DROP_COPY) != 0) {
                                event.detail= DND.DROP_COPY;
                            } else {
                                event.detail= DND.DROP_NONE;
                            }
						}
						if (event.detail == DND.DROP_MOVE && !m_bDragStartedFromThisCommandLineView) {
							event.detail= DND.DROP_COPY;
						}
					}
				}

				public void dragOver(DropTargetEvent event) {
					// Lets the text scroll when the pointer nears an edge during a drag.
					event.feedback |= DND.FEEDBACK_SCROLL;
				}

				public void drop(DropTargetEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.currentDataType) ||  
						LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType) || 
						FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
							
						try {
							// A move within this widget dropped inside its own selection is
							// cancelled; any other such move groups the insertion and
							// dragFinished's removal into one compound change.
							if (m_TextDragAndDropToken != null && event.detail == DND.DROP_MOVE) {
								// Dropping a moved selection into itself does nothing
								int caretOffset= st.getCaretOffset();
								if (fSelection.x <= caretOffset && caretOffset <= fSelection.y) {
									event.detail= DND.DROP_NONE;
									return;
								}
								IRewriteTarget target= (IRewriteTarget)getAdapter(IRewriteTarget.class);
								if (target != null)
									target.beginCompoundChange();
							}

							// Data of all three transfer types is turned into a string; without
							// one nothing is inserted.
							String text= TreeUtils.convertTransferDataToString(event.data);
							if (text == null) 
								return;

							Point newSelection= st.getSelection();
							try {
								// The widget selection start is mapped to a model offset before
								// inserting, and the inserted text is then selected in the widget.
								int modelOffset= widgetOffset2ModelOffset(m_cmdViewer, newSelection.x);
								m_cmdViewer.getDocument().replace(modelOffset, 0, text);
							} catch (BadLocationException e) {
								return;
							}

							st.setSelectionRange(newSelection.x, text.length());
						} finally {
							m_TextDragAndDropToken= null;
						}
					}
				}
			};

			m_dropTarget = new DropTarget(m_cmdLine, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY );
			Transfer[] types = new Transfer[] {LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance(), FileTransfer.getInstance()};
			m_dropTarget.setTransfer(types);
			m_dropTarget.addDropListener(dropTargetListener);
			m_IsDragAndDropInstalled= true;
	    }
	}

	@Override
	public Object getAdapter(Class required) {

		// Supplies the viewer's text operation target and its rewrite target, the one that groups
		// drag-and-drop moves; other types go to the view part.
		if (ITextOperationTarget.class.equals(required))
	    		return m_cmdViewer == null ? null : m_cmdViewer.getTextOperationTarget();

		if (IRewriteTarget.class.equals(required)) {
	    		if (m_cmdViewer != null) {
	    			ITextViewerExtension extension= (ITextViewerExtension)m_cmdViewer;
	    			return extension.getRewriteTarget();
	    		}
	    		return null;
		}

		return super.getAdapter(required);
	}

	/**
	 * Converts a widget offset to a model offset.
	 * @param viewer the viewer
	 * @param widgetOffset the widget offset
	 * @return the model offset
	 */
	protected final int widgetOffset2ModelOffset(ISourceViewer viewer, int widgetOffset) {
		// A viewer with the offset-mapping extension maps the offset itself; otherwise the visible
		// region's start is added, so offset 4 with a region starting at 0 stays 4.
		if (viewer instanceof ITextViewerExtension5)
	    		return ((ITextViewerExtension5)viewer).widgetOffset2ModelOffset(widgetOffset);
		return widgetOffset + viewer.getVisibleRegion().getOffset();
	}

	IIPSProxy getIDLProcessProxy() {
		return m_idlProcess;
	}

    /**
     * Creates a content assist control decoration and initializes it's state
     * to display on focus.
     */
    private void initContentAssistDecoration() {
	    // The cue sits at the top leading corner of the text, shows only while it has focus, and
	    // uses the registry's standard content proposal image.
	    m_controlDecoration = new ControlDecoration(m_cmdLine,SWT.TOP | SWT.LEAD);
 	    m_controlDecoration.setShowOnlyOnFocus(true);

 	    FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
 	    m_fieldDecoration = registry
 			    .getFieldDecoration("DEC_CONTENT_PROPOSAL"); //$NON-NLS-1$
 	    m_controlDecoration.setImage(m_fieldDecoration.getImage());

 	    updateContentAssistToolTip();
    }

    /**
     * Updates the content assist tool tip based on the active key bindings.
     */
	void updateContentAssistToolTip() {
 	    // Takes the view's own binding, then the general content assist one, then an empty string,
 	    // and binds the result into the workbench's content assist cue text, which the field and
 	    // control decorations share. Runs again on each focus gain.
 	    final IBindingService bindingService = PlatformUI
 		    .getWorkbench().getService(IBindingService.class);
 
 	    String seq = null;
 	    seq = bindingService
 		    .getBestActiveBindingFormattedFor(CONTENT_ASSIST_COMMAND_ID0);
 	    if (seq == null) {
 		seq = bindingService
 		    .getBestActiveBindingFormattedFor(CONTENT_ASSIST_COMMAND_ID1);
 	    }

 	    if (seq == null) {
 		seq = ""; //$NON-NLS-1$
 	    }

 	    m_fieldDecoration.setDescription(NLS.bind(WorkbenchMessages.ContentAssist_Cue_Description_Key, seq));
 	    m_controlDecoration.setDescriptionText(m_fieldDecoration.getDescription());
    }


}
