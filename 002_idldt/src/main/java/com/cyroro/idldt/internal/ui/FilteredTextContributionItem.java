package com.cyroro.idldt.internal.ui;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * A filter field for a view toolbar. Each change of its text is passed to the view.
 */
public class FilteredTextContributionItem extends ControlContribution
{
	private IComboFilterer m_filterer;
	private Text m_text;
	private String m_helpId;

	public FilteredTextContributionItem(IComboFilterer filterer)
	{
		super("com.cyroro.idldt.ui.filteredText"); //$NON-NLS-1$
		m_filterer = filterer;
	}

	protected Control createControl(Composite parent)
	{
		Composite base = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		base.setLayout(layout);
		m_text = new Text(base, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		m_text.setLayoutData(new GridData(120, SWT.DEFAULT));
		m_text.setMessage(Messages.ComboFilterText);
		m_text.setToolTipText(Messages.ComboFilterTooltip);
		m_text.addModifyListener(e -> m_filterer.updateFilter(m_text.getText()));
		if (m_helpId != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(m_text, m_helpId);
		return base;
	}

	public void setHelp(String helpId)
	{
		m_helpId = helpId;
		if (m_text != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(m_text, helpId);
	}

	/**
	 * Replaces the filter text, gives the field the focus and puts the caret at the end, so that
	 * typing goes on in the field.
	 */
	public void setText(String text)
	{
		if (m_text == null || m_text.isDisposed())
			return;
		m_text.setText(text);
		m_text.setFocus();
		m_text.setSelection(text.length());
	}
}
