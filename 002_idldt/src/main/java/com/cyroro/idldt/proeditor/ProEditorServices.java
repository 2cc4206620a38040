/*
 * Lazily builds one shared instance of each service behind synchronized static getters, so
 * concurrent first calls still create only one of each. The template store depends on the context
 * registry: getTemplateStore asks for the registry first, so both IDL context types are registered
 * before any template is loaded for them.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.IOException;

import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * Objects shared by every pro editor and the command line, created on first use: the color
 * provider on the IDLDT preferences, the code scanner, and the templates contributed through
 * org.eclipse.ui.editors.templates (user changes kept under TEMPLATES_KEY).
 */
public class ProEditorServices
{
	public static final String TEMPLATES_KEY = "com.cyroro.idldt.ui.proeditor.templates"; //$NON-NLS-1$

	private static ProColorProvider m_colorProvider;
	private static ProCodeScanner m_scanner;
	private static ContributionContextTypeRegistry m_registry;
	private static TemplateStore m_templateStore;

	public static synchronized ProColorProvider getColorProvider()
	{
		if (m_colorProvider == null)
			m_colorProvider = new ProColorProvider(UIPreferenceManager.getPreferenceStore());
		return m_colorProvider;
	}

	public static synchronized ProCodeScanner getProCodeScanner()
	{
		if (m_scanner == null)
			m_scanner = new ProCodeScanner();
		return m_scanner;
	}

	public static synchronized ContextTypeRegistry getTemplateContextRegistry()
	{
		if (m_registry == null)
		{
			m_registry = new ContributionContextTypeRegistry();
			// These ids are the constants ProTemplateCompletionProcessor later looks up; a context
			// type missing here makes its proposals come back empty.
			m_registry.addContextType(ProTemplateCompletionProcessor.PRO_CONTEXT);
			m_registry.addContextType(ProTemplateCompletionProcessor.IDLDOC_CONTEXT);
		}
		return m_registry;
	}

	public static synchronized TemplateStore getTemplateStore()
	{
		if (m_templateStore == null)
		{
			// Built through getTemplateContextRegistry rather than the field, so the registry
			// exists even when the store is requested first.
			m_templateStore = new ContributionTemplateStore(getTemplateContextRegistry(),
				UIPlugin.getDefault().getPreferenceStore(), TEMPLATES_KEY);
			try {
				m_templateStore.load();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_templateStore;
	}
}
