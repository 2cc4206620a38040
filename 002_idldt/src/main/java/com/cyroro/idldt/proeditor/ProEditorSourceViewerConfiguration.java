package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.internal.text.html.BrowserInformationControl;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Configures the pro editor's viewer: coloring by the shared ProCodeScanner, content assist,
 * IDLdoc hover, auto indent, IDL tab settings and the hyperlink detectors of the pro file target.
 */
public class ProEditorSourceViewerConfiguration extends TextSourceViewerConfiguration
{
	/** Target id of the hyperlink detectors declared for pro files in plugin.xml. */
	public static final String HYPERLINK_TARGET = "com.cyroro.idldt.ui.proFile"; //$NON-NLS-1$

	ProEditor m_editor;
	ContentAssistant m_contentAssistant;

	public ProEditorSourceViewerConfiguration(ProEditor editor)
	{
		super(editor.getPrefStore());
		m_editor = editor;
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
	{
		PresentationReconciler reconciler = new PresentationReconciler();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(ProEditorServices.getProCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
	{
		ContentAssistant assistant = new ContentAssistant();
		String section = "pro_editor_completion_proposal_size"; //$NON-NLS-1$
		IDialogSettings settings = UIPlugin.getDefault().getDialogSettings().getSection(section);
		if (settings == null)
			settings = UIPlugin.getDefault().getDialogSettings().addNewSection(section);
		assistant.setRestoreCompletionProposalSize(settings);
		assistant.setContentAssistProcessor(new ProCompletionProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(500);
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		m_contentAssistant = assistant;
		return assistant;
	}

	/**
	 * Takes effect on the assistant of this configuration, once it exists.
	 */
	public void enableContentAssistAutoInsert(boolean b)
	{
		if (m_contentAssistant != null)
			m_contentAssistant.enableAutoInsert(b);
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType)
	{
		return new ProTextHover(m_editor);
	}

	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType)
	{
		return new IAutoEditStrategy[] { new ProDocAutoIndentStrategy() };
	}

	public int getTabWidth(ISourceViewer sourceViewer)
	{
		return UIPreferenceManager.getPreferenceStore().getInt(UIPreferenceManager.IDLDT_TAB_WIDTH);
	}

	/**
	 * One indent step is a tab, or tab-width spaces when IDLDT_SPACES_FOR_TABS is set.
	 */
	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType)
	{
		if (!UIPreferenceManager.getPreferenceStore().getBoolean(UIPreferenceManager.IDLDT_SPACES_FOR_TABS))
			return new String[] { "\t", "" }; //$NON-NLS-1$ //$NON-NLS-2$
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < getTabWidth(sourceViewer); i++)
			sb.append(' ');
		return new String[] { sb.toString(), "" }; //$NON-NLS-1$
	}

	/**
	 * IDL comments start with ';', so toggle comment prefixes and strips that.
	 */
	public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType)
	{
		return new String[] { ";" }; //$NON-NLS-1$
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map getHyperlinkDetectorTargets(ISourceViewer sourceViewer)
	{
		Map targets = super.getHyperlinkDetectorTargets(sourceViewer);
		targets.put(HYPERLINK_TARGET, (IAdaptable)m_editor);
		return targets;
	}

	/**
	 * Shows proposal and hover documentation as HTML: in a browser when ProEditor reports full
	 * HTML support, else as text rendered from the HTML.
	 */
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
	{
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				if (ProEditor.isFullHTMLSupported())
					return new BrowserInformationControl(parent, null, false);
				return new DefaultInformationControl(parent, new HTMLTextPresenter());
			}
		};
	}
}
