package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectCompileProperties;

import java.util.Comparator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The order in which the builder compiles the files of an IDL project. The files are listed in
 * the current compile order; the buttons move the selected file, and OK stores each file's place
 * (1, 2, ...) as its compile order index.
 */
public class IDLProjectPropertyCompileOrderPage extends PropertyPage
{
	private Vector<IFile> m_files;
	private List m_list;
	private Button m_buttonUp;
	private Button m_buttonDown;
	private Button m_buttonTop;
	private Button m_buttonBottom;

	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		Label description = new Label(composite, SWT.WRAP);
		description.setText(Messages.IDLProjectPropertyCompileOrderPage_Description);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		m_list = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		m_list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_list.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				updateButtons();
			}
		});

		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		buttons.setLayout(new GridLayout(1, true));
		m_buttonUp = createButton(buttons, Messages.IDLProjectPropertyCompileOrderPage_MoveUp, -1);
		m_buttonDown = createButton(buttons, Messages.IDLProjectPropertyCompileOrderPage_MoveDown, 1);
		m_buttonTop = createButton(buttons, Messages.IDLProjectPropertyCompileOrderPage_MoveToTop, Integer.MIN_VALUE);
		m_buttonBottom = createButton(buttons, Messages.IDLProjectPropertyCompileOrderPage_MoveToBottom, Integer.MAX_VALUE);

		m_files = IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(getProject());
		fillList(0);
		return composite;
	}

	/**
	 * A button that moves the selected file by the step: -1 up, 1 down, MIN_VALUE to the top and
	 * MAX_VALUE to the bottom.
	 */
	private Button createButton(Composite parent, String text, final int step)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				int from = m_list.getSelectionIndex();
				if (from < 0)
					return;
				int to = step == Integer.MIN_VALUE ? 0
						: step == Integer.MAX_VALUE ? m_files.size() - 1
						: Math.max(0, Math.min(m_files.size() - 1, from + step));
				m_files.add(to, m_files.remove(from));
				fillList(to);
			}
		});
		return button;
	}

	/** Shows the files in their order, each by its path in the project, and selects one. */
	private void fillList(int selected)
	{
		m_list.removeAll();
		for (IFile file : m_files)
			m_list.add(file.getProjectRelativePath().toString());
		if (!m_files.isEmpty())
			m_list.setSelection(selected);
		updateButtons();
	}

	private void updateButtons()
	{
		int selected = m_list.getSelectionIndex();
		boolean notFirst = selected > 0;
		boolean notLast = selected >= 0 && selected < m_files.size() - 1;
		m_buttonUp.setEnabled(notFirst);
		m_buttonTop.setEnabled(notFirst);
		m_buttonDown.setEnabled(notLast);
		m_buttonBottom.setEnabled(notLast);
	}

	/**
	 * Stores the shown order: the first file gets index 1, the next 2, and so on.
	 */
	@Override
	public boolean performOk()
	{
		for (int i = 0; i < m_files.size(); i++)
			IDLProjectCompileProperties.setCompileOrderIndex(m_files.get(i), i + 1);
		return super.performOk();
	}

	/**
	 * Shows the order of files that have no index, by name. Nothing is stored until OK.
	 */
	@Override
	protected void performDefaults()
	{
		m_files.sort(Comparator.comparing(IFile::getName));
		fillList(0);
		super.performDefaults();
	}

	private IProject getProject()
	{
		return (IProject)getElement();
	}
}
