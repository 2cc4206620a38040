/*
 * Both public entry points pass one of the two context ids to computeProposals. That method
 * resolves the context type in the shared registry and matches the shared store's templates for
 * that id against the typed prefix. For each match it builds a ProDocumentTemplateContext and a
 * ProTemplateProposal over the same region ending at offset. An unregistered id yields an empty
 * array.
 */
package com.cyroro.idldt.proeditor;

import java.util.ArrayList;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Proposes the templates of the IDL code and IDLdoc contexts whose name starts with the typed
 * prefix, ignoring case. On the command line only one-line templates are offered.
 */
public class ProTemplateCompletionProcessor
{
	public static final String PRO_CONTEXT = "com.cyroro.idldt.ui.proeditor.context"; //$NON-NLS-1$
	public static final String IDLDOC_CONTEXT = "com.cyroro.idldt.ui.proeditor.idldoc_context"; //$NON-NLS-1$

	/**
	 * Set once by the constructor; when true, templates whose pattern spans lines are skipped.
	 */
	boolean m_forCommandLine;

	public ProTemplateCompletionProcessor(boolean forCommandLine)
	{
		m_forCommandLine = forCommandLine;
	}

	public ICompletionProposal[] computeProCodeCompletionProposals(ITextViewer viewer, int offset, String prefix)
	{
		return computeProposals(PRO_CONTEXT, viewer, offset, prefix);
	}

	public ICompletionProposal[] computeIDLdocCompletionProposals(ITextViewer viewer, int offset, String prefix)
	{
		return computeProposals(IDLDOC_CONTEXT, viewer, offset, prefix);
	}

	/**
	 * The prefix ends at offset; the chosen template replaces it.
	 */
	protected ICompletionProposal[] computeProposals(String contextTypeId, ITextViewer viewer, int offset, String prefix)
	{
		ArrayList<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		TemplateContextType type = ProEditorServices.getTemplateContextRegistry().getContextType(contextTypeId);
		if (type == null)
			return new ICompletionProposal[0];

		// Trimming shortens the replaced region: prefix " pr" at offset 20 gives p "pr", start 18
		// and region 18..20, so the leading blank stays. An empty prefix matches every template,
		// because startsWith("") is true.
		String p = prefix.trim().toLowerCase();
		int start = offset - p.length();
		Region region = new Region(start, p.length());
		Template[] templates = ProEditorServices.getTemplateStore().getTemplates(contextTypeId);
		for (int i = 0; i < templates.length; i++)
		{
			Template t = templates[i];
			if (!t.getName().toLowerCase().startsWith(p))
				continue;
			// Both '\n' and '\r' are checked, so a pattern broken only by carriage returns is also
			// treated as multi-line.
			if (m_forCommandLine && (t.getPattern().indexOf('\n') >= 0 || t.getPattern().indexOf('\r') >= 0))
				continue;
			ProDocumentTemplateContext context = new ProDocumentTemplateContext(type, viewer.getDocument(), start, p.length());
			// Every match gets the same relevance, 90, and no image.
			result.add(new ProTemplateProposal(t, context, region, null, 90));
		}
		return result.toArray(new ICompletionProposal[result.size()]);
	}
}
