package com.cyroro.idldt.outputlog;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.IOutputLogHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.IConsoleView;

/**
 * Prints the IDL output log text on a printer chosen in the standard print dialog.
 */
public class IDLOutputLogPrintAction extends Action implements
		IViewActionDelegate
{

	private IConsoleView consoleView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged( IAction action, ISelection selection )
	{
		// The action is enabled for any selection.
		action.setEnabled( true );
		consoleView.getViewSite( ).getActionBars( ).updateActionBars( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init( IViewPart view )
	{
		if ( view instanceof IConsoleView )
		{
			this.consoleView = (IConsoleView) view;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run( IAction action )
	{
		// Relies on init having been given an IConsoleView; otherwise consoleView is null here.
		Shell shell = consoleView.getSite( ).getShell( );
		Printer printer;
		PrintDialog dialog = new PrintDialog( shell );
		PrinterData printerData;

		printerData = dialog.open( );
		// A cancelled dialog returns null and nothing is printed.
		if ( printerData != null )
		{
			printer = new Printer( printerData );
			IOutputLogHandler log = IPS.proxy().getLogWindowHandler( );
			Runnable r;
			if ( log instanceof IDLOutputLog )
			{
				IDLOutputLog idlLog = (IDLOutputLog) log;
				StyledText c = idlLog.getControl( );
				// print returns a job that does the printing; running it here blocks the UI thread
				// until the whole text has been sent.
				r = c.print( printer );
				r.run( );
			}
		}
	}
}
