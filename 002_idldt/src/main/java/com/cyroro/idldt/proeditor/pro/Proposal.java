package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * One content assist entry: a word or a ready-made proposal (templates), with a type that orders
 * the list. Types used by ProCompletionProcessor: 5 scope variable, 10/11 keyword, 20/72 class
 * name, 21 map projection, 30/31 structure field, 40 template, 50 system variable, 60 word of the
 * document, 70 procedure, 71 function, 80/82 method procedure, 81/83 method function, 90 structure
 * name, 100 reserved word, 110 IDLdoc tag or template variable. Proposals sort by type, then by
 * name ignoring case.
 */
public class Proposal implements Comparable<Proposal>
{
	String m_proposal;
	int m_type;
	String m_doc;
	ICompletionProposal m_completionProposal;
	boolean m_functionHasArgs = true;

	public Proposal(String proposal, int type, String doc)
	{
		m_proposal = proposal;
		m_type = type;
		m_doc = doc;
	}

	public Proposal(ICompletionProposal proposal, int type)
	{
		this(proposal.getDisplayString(), type, null);
		m_completionProposal = proposal;
	}

	/**
	 * For a function: without arguments the caret lands after "()", else between the parentheses.
	 */
	public void setFunctionHasArgs(boolean hasArgs)
	{
		m_functionHasArgs = hasArgs;
	}

	public String getProposalString()
	{
		return m_proposal;
	}

	boolean isFunction()
	{
		return m_type == 71 || m_type == 81 || m_type == 83;
	}

	boolean isKeyword()
	{
		return m_type == 10 || m_type == 11;
	}

	/**
	 * Builds the proposal that replaces the word being completed. A function gets "()" and a
	 * keyword "=", except in an executive command on the command line (".compile name"), which
	 * takes plain names.
	 */
	public ICompletionProposal getCompletionProposal(ProWordPartDetector word, boolean commandLine, boolean executiveCommand)
	{
		if (m_completionProposal != null)
			return m_completionProposal;

		int offset = word.getOffset();
		int length = word.getString().length();
		String text = m_proposal;
		int cursor = text.length();
		boolean plain = commandLine && executiveCommand;
		if (isFunction() && !plain)
		{
			text = text + "()"; //$NON-NLS-1$
			cursor = m_functionHasArgs ? text.length() - 1 : text.length();
		}
		else if (isKeyword() && !plain && !word.isSlashBeforePrefix())
		{
			text = text + "="; //$NON-NLS-1$
			cursor = text.length();
		}
		return new CompletionProposal(text, offset, length, cursor, null, m_proposal, null, m_doc);
	}

	public int compareTo(Proposal o)
	{
		if (m_type != o.m_type)
			return m_type < o.m_type ? -1 : 1;
		int c = m_proposal.compareToIgnoreCase(o.m_proposal);
		if (c != 0)
			return c;
		return m_proposal.compareTo(o.m_proposal);
	}
}
