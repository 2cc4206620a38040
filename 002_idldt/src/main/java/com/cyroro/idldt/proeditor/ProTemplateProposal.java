package com.cyroro.idldt.proeditor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A template proposal that tells content assist its template, so a lone template can decide
 * whether it is inserted without asking.
 */
public class ProTemplateProposal extends TemplateProposal
{
	public ProTemplateProposal(Template template, TemplateContext context, IRegion region, Image image, int relevance)
	{
		super(template, context, region, image, relevance);
	}

	public Template getProposalsTemplate()
	{
		return getTemplate();
	}
}
