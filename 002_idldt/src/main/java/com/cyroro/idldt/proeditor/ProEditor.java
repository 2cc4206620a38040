package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.internal.ui.views.IDLOutlinePage;
import com.cyroro.idldt.proeditor.actions.IndentAction;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The editor for IDL .pro files. Besides its viewer configuration it keeps the file in the IDL
 * DOM (added on open, parsed again on save, an outside file dropped on close), gives each file an
 * annotation model for its problem markers and breakpoints, matches brackets, marks the
 * occurrences of the word at the caret, and adapts to the outline page and the breakpoint target.
 */
public class ProEditor extends TextEditor
{
	public static final String ID = UIPlugin.ID_PRO_EDITOR;
	/** Annotation type of the marked occurrences, declared in plugin.xml. */
	public static final String OCCURRENCE_ANNOTATION = "com.cyroro.idldt.ui.occurrences"; //$NON-NLS-1$
	/** Bracket pairs matched in the editor and the command line. */
	public static final char[] BRACKETS = { '(', ')', '[', ']', '{', '}' };

	/** Start folder of the editor's file dialogs; follows IDL's working directory. */
	private static String s_filterPath;

	private ProEditorSourceViewerConfiguration m_config;
	private IDLOutlinePage m_outlinePage;
	private boolean m_addedToDOM;
	private List<Annotation> m_occurrences = new ArrayList<Annotation>();
	private ISelectionChangedListener m_occurrencesListener;

	public ProEditor()
	{
		super();
		// ProDocAutoIndentStrategy works only in smart insert mode, which TextEditor leaves out; a file opens in the first legal mode
		getLegalInsertModes().add(0, SMART_INSERT);
		m_config = new ProEditorSourceViewerConfiguration(this);
		setSourceViewerConfiguration(m_config);
		setDocumentProvider(new ProDocumentProvider());
	}

	public static void setFilterPath(String path)
	{
		s_filterPath = path;
	}

	/**
	 * True when hovers and proposal details can be shown in a browser.
	 */
	public static boolean isFullHTMLSupported()
	{
		Display display = Display.getCurrent();
		return display != null && BrowserInformationControl.isAvailable(display.getActiveShell());
	}

	protected void initializeKeyBindingScopes()
	{
		setKeyBindingScopes(new String[] { UIPlugin.ID_PRO_EDITOR_CONTEXT });
	}

	/**
	 * The editor preferences (colors, bracket matching, auto close and paste format) live in the
	 * text editors' store, which every ProEditor gets on construction.
	 */
	public org.eclipse.jface.preference.IPreferenceStore getPrefStore()
	{
		return getPreferenceStore();
	}

	public int getTabWidth()
	{
		return UIPreferenceManager.getPreferenceStore().getInt(UIPreferenceManager.IDLDT_TAB_WIDTH);
	}

	public ISourceViewer getViewer()
	{
		return getSourceViewer();
	}

	public void enableContentAssistAutoInsert(boolean b)
	{
		m_config.enableContentAssistAutoInsert(b);
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);
		addToDOM();
	}

	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support)
	{
		support.setCharacterPairMatcher(new ProPairMatcher(BRACKETS));
		support.setMatchingCharacterPainterPreferenceKeys("matchingBrackets", "matchingBracketsColor"); //$NON-NLS-1$ //$NON-NLS-2$
		super.configureSourceViewerDecorationSupport(support);
	}

	protected void createActions()
	{
		super.createActions();
		TextOperationAction assist = new TextOperationAction(ResourceBundle.getBundle("com.cyroro.idldt.internal.ui.messages"), "ContentAssistProposal.", this, ISourceViewer.CONTENTASSIST_PROPOSALS); //$NON-NLS-1$
		assist.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", assist); //$NON-NLS-1$
		IndentAction indent = new IndentAction(ResourceBundle.getBundle("com.cyroro.idldt.internal.ui.messages"), "Indent.", this); //$NON-NLS-1$
		indent.setActionDefinitionId("com.cyroro.idldt.ui.commands.Coding.Indent"); //$NON-NLS-1$
		setAction("Indent", indent); //$NON-NLS-1$
		setAction(UIPlugin.ID_SHIFT_LEFT_ACTION, getAction(ITextEditorActionConstants.SHIFT_LEFT));
		setAction(UIPlugin.ID_SHIFT_RIGHT_ACTION, getAction(ITextEditorActionConstants.SHIFT_RIGHT));
	}

	public void createPartControl(org.eclipse.swt.widgets.Composite parent)
	{
		super.createPartControl(parent);
		m_occurrencesListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				markOccurrences();
			}
		};
		getSelectionProvider().addSelectionChangedListener(m_occurrencesListener);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> required)
	{
		if (required == ProEditor.class)
			return (T)this;
		if (required == IToggleBreakpointsTarget.class)
			return (T)new ProToggleBreakpointsTarget();
		if (required == IContentOutlinePage.class)
		{
			if (m_outlinePage == null)
			{
				m_outlinePage = new IDLOutlinePage(getDocumentProvider(), this);
				m_outlinePage.setInput(getEditorInput());
				((IPostSelectionProvider) getSelectionProvider()).addPostSelectionChangedListener(m_outlinePage);
			}
			return (T)m_outlinePage;
		}
		return super.getAdapter(required);
	}

	protected void doSetInput(IEditorInput input) throws CoreException
	{
		super.doSetInput(input);
		if (m_outlinePage != null)
			m_outlinePage.setInput(input);
	}

	/**
	 * Adds the file to the DOM once IDL is up, unless the startup pass already did.
	 */
	private void addToDOM()
	{
		IEditorInput input = getEditorInput();
		if (!IPS.proxy().isInitialized() || !IDLEditorUtilities.doesFileExist(input))
			return;
		m_addedToDOM = true;
		if (UIPlugin.editorAddedOnStartup(input))
			return;
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm != null)
			dm.addEditor(IDLEditorUtilities.getEditorsFile(input));
	}

	public boolean wasAddedToDOM()
	{
		return m_addedToDOM;
	}

	public void dispose()
	{
		// Workspace files stay in the DOM with their project; an outside file leaves with its editor.
		Object f = IDLEditorUtilities.getEditorsFile(getEditorInput());
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (m_addedToDOM && f instanceof File && dm != null)
			dm.removeEditor(f);
		if (m_outlinePage != null)
			((IPostSelectionProvider) getSelectionProvider()).removePostSelectionChangedListener(m_outlinePage);
		if (m_occurrencesListener != null && getSelectionProvider() != null)
			getSelectionProvider().removeSelectionChangedListener(m_occurrencesListener);
		super.dispose();
	}

	/**
	 * Reparses the saved file, so the DOM, outline and coloring follow it.
	 */
	public void editorSaved()
	{
		Object f = IDLEditorUtilities.getEditorsFile(getEditorInput());
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null)
			return;
		if (!m_addedToDOM)
			addToDOM();
		else if (f instanceof IFile)
			dm.parseCompilationUnit((IFile)f);
		else if (f instanceof File)
			dm.parseCompilationUnit((File)f);
	}

	public void doSave(IProgressMonitor progressMonitor)
	{
		if (getEditorInput() instanceof NonExistentProEditorInput)
		{
			performSaveAs(progressMonitor);
			return;
		}
		super.doSave(progressMonitor);
		editorSaved();
	}

	/**
	 * Saves a modified file before it is compiled and run.
	 */
	public void ensureSaved()
	{
		if (isDirty() || getEditorInput() instanceof NonExistentProEditorInput)
			doSave(new NullProgressMonitor());
	}

	/**
	 * An untitled file is saved to a file chosen in a file dialog, which starts in the filter path
	 * with the generated name; other files use the workspace Save As dialog.
	 */
	protected void performSaveAs(IProgressMonitor progressMonitor)
	{
		IEditorInput input = getEditorInput();
		if (!(input instanceof NonExistentProEditorInput))
		{
			super.performSaveAs(progressMonitor);
			if (getEditorInput() != input)
				editorSaved();
			return;
		}
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setFilterPath(s_filterPath);
		dialog.setFileName(generateAutoPopulateName(input));
		dialog.setFilterExtensions(new String[] { "*.pro", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null)
		{
			if (progressMonitor != null)
				progressMonitor.setCanceled(true);
			return;
		}
		try
		{
			IFileStore store = EFS.getStore(new File(path).toURI());
			IEditorInput newInput = new FileStoreEditorInput(store);
			getDocumentProvider().aboutToChange(newInput);
			getDocumentProvider().saveDocument(progressMonitor, newInput, getDocumentProvider().getDocument(input), true);
			getDocumentProvider().changed(newInput);
			ProEditorUtilities.transferBreakpoints(input, newInput);
			setInput(newInput);
			editorSaved();
		}
		catch (CoreException e)
		{
			MessageDialog.openError(getSite().getShell(), Messages.ProEditor_ErrorSavingTitle,
				Messages.bind(Messages.ProEditor_ErrorSavingMessage, e.getLocalizedMessage()));
			if (progressMonitor != null)
				progressMonitor.setCanceled(true);
		}
	}

	/**
	 * File name offered when an untitled file is saved: the last routine of the text, which by IDL
	 * convention names the file, in lower case with ".pro"; else the input's name.
	 */
	public String generateAutoPopulateName(IEditorInput input)
	{
		IDocument doc = getDocumentProvider().getDocument(input);
		if (doc != null)
		{
			Matcher m = Pattern.compile("(?im)^\\s*(?:pro|function)\\s+([a-z_][a-z0-9_$:]*)").matcher(doc.get()); //$NON-NLS-1$
			String name = null;
			while (m.find())
				name = m.group(1);
			if (name != null)
				return name.toLowerCase().replace("::", "__") + ".pro"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return input.getName();
	}

	/**
	 * Runs the selected lines in IDL, one command per non-blank line.
	 */
	public void runSelectedText()
	{
		String text = getSelectedText();
		if (text == null)
			return;
		String[] lines = text.split("\\r\\n|\\r|\\n"); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].trim().length() > 0)
				IPS.commands().queueExecuteString(lines[i]);
		}
	}

	/**
	 * Runs an IDL procedure such as "PRINT" or "HELP, /STRUCT" on the selected expression.
	 */
	public void performIDLProcedureOnSelectedText(String procedure)
	{
		String text = getSelectedText();
		if (text == null || text.trim().length() == 0)
			return;
		IPS.commands().queueExecuteString(procedure + ", " + text.trim()); //$NON-NLS-1$
	}

	private String getSelectedText()
	{
		if (!(getSelectionProvider().getSelection() instanceof ITextSelection))
			return null;
		return ((ITextSelection)getSelectionProvider().getSelection()).getText();
	}

	/**
	 * Document offset of the caret.
	 */
	public int getCaretOffset()
	{
		ISourceViewer viewer = getSourceViewer();
		int widgetOffset = viewer.getTextWidget().getCaretOffset();
		if (viewer instanceof ITextViewerExtension5)
			return ((ITextViewerExtension5)viewer).widgetOffset2ModelOffset(widgetOffset);
		return widgetOffset;
	}

	/**
	 * Recolors the text, e.g. after the scanner's routine names changed.
	 */
	public void refresh()
	{
		ISourceViewer viewer = getSourceViewer();
		if (viewer != null)
			viewer.invalidateTextPresentation();
	}

	/**
	 * Marks every whole-word occurrence, ignoring case, of the word at the caret while the
	 * IDLDT_MARK_OCCURRENCES preference is on.
	 */
	void markOccurrences()
	{
		removeOccurrenceAnnotations();
		if (!UIPreferenceManager.getPreferenceStore().getBoolean(UIPreferenceManager.IDLDT_MARK_OCCURRENCES))
			return;
		IDocument doc = getDocumentProvider().getDocument(getEditorInput());
		IAnnotationModel model = getDocumentProvider().getAnnotationModel(getEditorInput());
		if (doc == null || model == null)
			return;
		IRegion region = ProWordFinder.findWord(doc, getCaretOffset(), false);
		if (region == null || region.getLength() == 0)
			return;
		try
		{
			String word = doc.get(region.getOffset(), region.getLength());
			Matcher m = Pattern.compile("(?<![\\w$!])" + Pattern.quote(word) + "(?![\\w$])", Pattern.CASE_INSENSITIVE).matcher(doc.get()); //$NON-NLS-1$ //$NON-NLS-2$
			while (m.find())
			{
				Annotation a = new Annotation(OCCURRENCE_ANNOTATION, false, word);
				model.addAnnotation(a, new Position(m.start(), word.length()));
				m_occurrences.add(a);
			}
		}
		catch (BadLocationException e)
		{
		}
	}

	public void removeOccurrenceAnnotations()
	{
		IAnnotationModel model = getDocumentProvider() == null ? null : getDocumentProvider().getAnnotationModel(getEditorInput());
		if (model != null)
		{
			for (Iterator<Annotation> i = m_occurrences.iterator(); i.hasNext();)
				model.removeAnnotation(i.next());
		}
		m_occurrences.clear();
	}

	/**
	 * Opens workspace files, files outside the workspace and untitled files through file buffers.
	 * A file gets an ExternalProAnnotationModel, so the problem markers and line breakpoints that are
	 * kept on the workspace root by file path show, in the workspace and outside it.
	 */
	static class ProDocumentProvider extends TextFileDocumentProvider
	{
		protected FileInfo createFileInfo(Object element) throws CoreException
		{
			FileInfo info = super.createFileInfo(element);
			if (info != null && element instanceof IEditorInput && !(element instanceof NonExistentProEditorInput))
			{
				Object f = IDLEditorUtilities.getEditorsFile((IEditorInput)element);
				if (f instanceof IFile && ((IFile)f).getLocation() != null)
					f = ((IFile)f).getLocation().toFile();
				if (f instanceof File)
					info.fModel = new ExternalProAnnotationModel(ResourcesPlugin.getWorkspace(), (File)f);
			}
			return info;
		}
	}
}
