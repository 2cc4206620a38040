package com.cyroro.idldt.console;

import com.cyroro.idldt.core.internal.DefaultOutputLogHandler;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The IDL console: shows the output of the IDL session and takes IDL commands typed after its
 * prompt.
 */
public class IDLConsoleView extends ViewPart {
	private IDLConsolePartitioner m_partitioner = new IDLConsolePartitioner();
	private IDLConsoleViewer m_viewer;

	public void createPartControl(Composite parent) {
		m_viewer = new IDLConsoleViewer(parent, this, m_partitioner);
		m_viewer.getTextWidget().setBackground(getConsoleBackground());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(m_viewer.getControl(), "com.cyroro.idldt.ui.view_console"); //$NON-NLS-1$
		getSite().setSelectionProvider(m_viewer);

		Action clear = new Action(Messages.IDLConsoleView_Clear) {
			public void run() {
				m_viewer.clear();
			}
		};
		clear.setToolTipText(Messages.IDLConsoleView_Clear);
		clear.setImageDescriptor(UIPlugin.getImageDescriptor("icons/clear_document.gif")); //$NON-NLS-1$
		getViewSite().getActionBars().getToolBarManager().add(clear);

		// The console takes IDL's command line and output when it has the focus.
		m_viewer.getTextWidget().addListener(SWT.FocusIn, e -> {
			if (IPS.proxy().getCommandLineHandler() != m_viewer)
				IPS.proxy().setCommandLineHandler(m_viewer);
			if (IPS.proxy().getLogWindowHandler() != m_viewer)
				IPS.proxy().setLogWindowHandler(m_viewer);
		});
		IPS.proxy().setLogWindowHandler(m_viewer);
		IPS.proxy().setCommandLineHandler(m_viewer);
	}

	public void dispose() {
		IIPSProxy idl = IPS.proxy();
		if (idl.getCommandLineHandler() == m_viewer)
			idl.setCommandLineHandler(null);
		if (idl.getLogWindowHandler() == m_viewer)
			idl.setLogWindowHandler(new DefaultOutputLogHandler());
		m_viewer.dispose();
		super.dispose();
	}

	public void setFocus() {
		m_viewer.getTextWidget().setFocus();
	}

	public IDLConsolePartitioner getPartitioner() {
		return m_partitioner;
	}

	public Color getConsoleBackground() {
		return DebugUIPlugin.getPreferenceColor("org.eclipse.debug.ui.consoleBackground"); //$NON-NLS-1$
	}

	/**
	 * The view is its own console page.
	 */
	public IDLConsoleView getPage() {
		return this;
	}

	/**
	 * Brings the console to the front without taking the focus from the active part.
	 */
	public void activate() {
		getSite().getPage().bringToTop(this);
	}
}
