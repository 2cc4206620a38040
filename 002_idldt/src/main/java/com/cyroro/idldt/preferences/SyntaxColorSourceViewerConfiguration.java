/*
 * Configures the preference previews' viewers. One damager-repairer on the default content type
 * colors the text with the scanner passed in. Content assist comes from
 * IDLdocPrefPageCompletionProcessor, and its assistant is kept so that
 * enableContentAssistAutoInsert can change it later; called before then, that method does nothing.
 * Hovers and proposal details go through an HTML presenter.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;

/**
 * Viewer configuration of the preference previews: coloring by the page's own scanner (so unsaved
 * colors show), the IDL tab width, and content assist with the IDLdoc template variables. With
 * fileTagsOnly the assist offers only the file-level variables.
 */
public class SyntaxColorSourceViewerConfiguration extends SourceViewerConfiguration
{
	/**
	 * The scanner given by the caller; the viewer colors with it rather than with one built here.
	 */
	ProCodeScanner m_scanner;
	boolean m_fileTagsOnly;
	ContentAssistant m_contentAssistant;

	public SyntaxColorSourceViewerConfiguration(ProCodeScanner scanner)
	{
		this(scanner, false);
	}

	public SyntaxColorSourceViewerConfiguration(ProCodeScanner scanner, boolean fileTagsOnly)
	{
		m_scanner = scanner;
		m_fileTagsOnly = fileTagsOnly;
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
	{
		PresentationReconciler reconciler = new PresentationReconciler();
		// Only the default content type is registered, so the whole document is colored by this
		// one scanner's rules.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(m_scanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
	{
		ContentAssistant assistant = new ContentAssistant();
		// fileTagsOnly is passed on to the processor, which picks the variables it offers.
		assistant.setContentAssistProcessor(new IDLdocPrefPageCompletionProcessor(m_fileTagsOnly), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		// Auto-activation waits 500 milliseconds after a trigger character; the processor decides
		// which characters trigger it.
		assistant.setAutoActivationDelay(500);
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		// Kept so enableContentAssistAutoInsert can reach it; each call replaces the assistant
		// held before.
		m_contentAssistant = assistant;
		return assistant;
	}

	public void enableContentAssistAutoInsert(boolean b)
	{
		// Until the viewer has asked for content assist there is no assistant, and the call is
		// dropped.
		if (m_contentAssistant != null)
			m_contentAssistant.enableAutoInsert(b);
	}

	public int getTabWidth(ISourceViewer sourceViewer)
	{
		// Read from the store on each call, so the preview follows the tab width saved there.
		return UIPreferenceManager.getPreferenceStore().getInt(UIPreferenceManager.IDLDT_TAB_WIDTH);
	}

	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
	{
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				// HTMLTextPresenter turns the HTML of proposal details into styled text for the
				// popup.
				return new DefaultInformationControl(parent, new HTMLTextPresenter());
			}
		};
	}
}
