/*
 * Configures a source viewer for the IDL command line, with content assist from a
 * ProCompletionProcessor and syntax coloring from the shared ProCodeScanner, each registered for
 * both the default content type and "pro_code". The most recently built ContentAssistant is kept
 * in a static field, so enableContentAssistAutoInsert and setAutoActivationDelayOnAssistant can
 * change it while it is in use. The auto-insert flag is also static, so a newly built assistant
 * starts in the last chosen mode. Coloring is set per instance and is read when the viewer asks
 * for its presentation reconciler.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Configuration for source viewer used by the command line
 */

public class CommandLineSourceViewerConfiguration extends TextSourceViewerConfiguration {

	private boolean	enableColoring = true;

	/**
	 * Shared by all instances and read each time an assistant is built, so a mode chosen before
	 * any assistant exists still takes effect.
	 */
	private static boolean m_bContentAssistAutoInsert = true;

	//allows for dynamic modification of the command line editor's content assist mode
	static private ContentAssistant m_contentAssistant = null;
	
	/**
	 * Stores the flag first, then applies it to the current assistant if one has been built; if
	 * none exists yet, the next getContentAssistant call applies the stored value.
	 */
	public void enableContentAssistAutoInsert(boolean b) {
        m_bContentAssistAutoInsert = b;
		if (m_contentAssistant != null) {
			m_contentAssistant.enableAutoInsert(b);
		}
	}
	
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		
		// Each call builds a new assistant, which then replaces the static one, so only the latest
		// assistant follows later mode or delay changes.
		ContentAssistant assistant = new ContentAssistant();

		// The proposal popup size is saved to and restored from a dialog settings section, which
		// getSettings creates on first use.
		assistant.setRestoreCompletionProposalSize(getSettings("command_line_completion_proposal_size")); //$NON-NLS-1$

		// One processor instance serves both content types registered below.
		ProCompletionProcessor processor = new ProCompletionProcessor(1);
		assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.setContentAssistProcessor(processor, "pro_code"); //$NON-NLS-1$
		assistant.enableAutoActivation(true);
		// The popup opens 10 ms after a trigger, and setAutoActivationDelayOnAssistant can change
		// this delay afterwards.
		assistant.setAutoActivationDelay(10);

		assistant.setProposalPopupOrientation(ContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(21);
		// Additional proposal information is shown in the HTML-rendering control built by
		// getInformationControlCreator.
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));

		assistant.enableAutoInsert(m_bContentAssistAutoInsert);
		
		m_contentAssistant = assistant;
		
		return assistant;
	}

	/**
	 * Returns the named section of the plugin's dialog settings and adds an empty section when it
	 * is absent, so callers get a section even on the first run.
	 */
	private IDialogSettings getSettings(String sectionName) {
		IDialogSettings settings= UIPlugin.getDefault().getDialogSettings().getSection(sectionName); 
		if (settings == null)
			settings= UIPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
		return settings;		
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		// With coloring off, no presentation reconciler is installed and the text stays uncolored.
		if (!enableColoring) {
			return null;
		}
		
		PresentationReconciler reconciler= new PresentationReconciler();

        ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
		
		// Each content type gets its own damager-repairer, but both use the same scanner instance.
		DefaultDamagerRepairer dr= new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		
		dr= new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, "pro_code"); //$NON-NLS-1$
		reconciler.setRepairer(dr, "pro_code"); //$NON-NLS-1$

		return reconciler;
	}

	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
	    return new IInformationControlCreator() {
		    public IInformationControl createInformationControl(Shell parent) {
		    	return new DefaultInformationControl(parent, new HTMLTextPresenter());
		    }
		};
	}
	
	public boolean getEnableColoring() {
		return enableColoring;
	}
	
	public void setEnableColoring(boolean enable) {
		enableColoring = enable;
	}

	/**
	 * Does nothing until getContentAssistant has built an assistant.
	 */
	public void setAutoActivationDelayOnAssistant(int delay) {
		if (m_contentAssistant != null) {
			m_contentAssistant.setAutoActivationDelay(delay);
		}
	}
}
