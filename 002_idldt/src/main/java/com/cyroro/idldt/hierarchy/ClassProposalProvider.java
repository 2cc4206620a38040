/*
 * Offers content-assist proposals by matching the text before the caret, ignoring case, against
 * the start of each name in the array last given to the constructor or to setProposals.
 */
package com.cyroro.idldt.hierarchy;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the class names that start with the text typed so far, ignoring case.
 */
public class ClassProposalProvider implements IContentProposalProvider {
    private String[] _proposals;

    public ClassProposalProvider(String[] proposals) {
        _proposals = proposals;
    }

    public void setProposals(String[] proposals) {
        _proposals = proposals;
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        // Only the text before the caret counts: with contents "idl_ob" and position 3 the prefix
        // is "idl".
        String prefix = contents.substring(0, position);
        ArrayList<IContentProposal> list = new ArrayList<IContentProposal>();
        for (String name : _proposals) {
            // Case-insensitive prefix test: "IDL_Object" matches "idl", a name shorter than the
            // prefix never matches, and an empty prefix matches every name.
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
                list.add(new ContentProposal(name));
            }
        }
        return list.toArray(new IContentProposal[list.size()]);
    }
}
