/*
 * Offers content-assist proposals inside an IDLdoc template editor on a preference page. It
 * matches ${...} template variables against the word before the cursor and, when the activation
 * prefix is null, blank, ':' or ';', adds the proposals of the inherited processor as well. The
 * inherited proposals are placed first in the returned array and the variable proposals after
 * them. Each call also sets the page's auto-insert flag: it is true unless the single remaining
 * proposal is a ProTemplateProposal whose template says otherwise.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.ProTemplateProposal;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.proeditor.pro.Proposal;
import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;
import com.cyroro.idldt.ui.Messages;

import java.util.TreeSet;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class IDLdocPrefPageCompletionProcessor extends ProCompletionProcessor
{
    /**
     * When true, the variable loop stops after index 6, so only ${file} through ${dollar} are
     * offered and ${parameters}, ${keywords} and ${routine_name} are left out.
     */
    boolean m_bFileTagsOnly = false;

    public IDLdocPrefPageCompletionProcessor(boolean bFileTagsOnly)
    {
        m_bFileTagsOnly = bFileTagsOnly;
    }

    /**
     * @see IContentAssistProcessor#computeCompletionProposals
     */
    @Override
    public ICompletionProposal[] computeCompletionProposals(
        ITextViewer viewer, int offset)
    {
        ICompletionProposal[] tag_proposals = new ICompletionProposal[0];

        // Determine the word we are completing
        TreeSet<Proposal> proposalTree = new TreeSet<Proposal>();
        ProWordPartDetector wordPart = new ProWordPartDetector();
        // '$' and '{' count as word characters so that a partly typed "${f" is taken as one word
        // and can be matched against the variable names.
        wordPart.addAllowedChar( '$' );
        wordPart.addAllowedChar( '{' );
        wordPart.createWord(viewer, offset, false);
        addTemplateVariableProposals(wordPart, proposalTree);

        // Compute the proposals
        ICompletionProposal[] variable_proposals = turnProposalVectorIntoAdaptedArray(wordPart, proposalTree);

        String prefix = wordPart.getActivationPrefixChars();
        // Inherited proposals are skipped for any other prefix, so in those cases only variable
        // proposals are returned.
        if ((prefix == null) ||
            (prefix.trim().length() == 0) ||
            prefix.equals(":") ||
            prefix.equals(";") )
        {
            tag_proposals = super.computeCompletionProposals(viewer, offset);
        }

        // For example, 3 inherited and 2 variable proposals give an array of 5, with the inherited
        // ones at indexes 0 to 2 and the variables at 3 and 4.
        int numTotalProps = tag_proposals.length + variable_proposals.length;
        ICompletionProposal[] final_proposals = new ICompletionProposal[numTotalProps];
        if (tag_proposals.length > 0) {
            System.arraycopy(tag_proposals, 0, final_proposals, 0, tag_proposals.length);
        }
        if (variable_proposals.length > 0) {
            System.arraycopy(variable_proposals, 0, final_proposals, tag_proposals.length, variable_proposals.length);
        }

        // check for special proposal info
        boolean bAutoInsert = true;
        // The exact-class comparison means a subclass of ProTemplateProposal does not take this
        // path.
        if (final_proposals.length == 1 && final_proposals[0].getClass() == ProTemplateProposal.class)
        {
            ProTemplateProposal prop = (ProTemplateProposal)final_proposals[0];
            bAutoInsert = prop.getProposalsTemplate().isAutoInsertable();
            String info = prop.getAdditionalProposalInfo();
            System.out.println( info );
        }
        // This is set on every call, so the value left over from an earlier invocation never
        // carries into this one.
        IDLdocPrefPage.enableContentAssistAutoInsert( bAutoInsert );

        return final_proposals;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters()
    {
        return new char[] { '$', ':' };
    }

    protected void addTemplateVariableProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
        // The word is lowercased and trimmed, and an empty word matches every variable; "${f"
        // matches only "${file}", while "${" matches all that the file-tags limit allows.
        String token = wordPart.getString().toLowerCase().trim();

        String doctags[] = {
               "${file}",
               "${date}",
               "${time}",
               "${year}",
               "${user}",
               "${cursor}",
               "${dollar}",
               "${parameters}",
               "${keywords}",
               "${routine_name}"
        };

        for (int i = 0; i < doctags.length && (m_bFileTagsOnly == false || i <= 6); i++) {
        	if (token.length() == 0 || doctags[i].startsWith(token)) {
                Proposal p = new Proposal(doctags[i], 110, Messages.IDLdocPrefPageCompletionProcessor_TemplateVariable);
                proposalTree.add(p);
        	}
        }
    }
}
