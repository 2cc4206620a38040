/*
 * Prints the text shown by the console view's current page to a printer that the user picks. init
 * stores the view only if it is a console view. selectionChanged always enables the action. run
 * opens the print dialog and, unless the dialog is cancelled, prints the page's StyledText.
 */
package com.cyroro.idldt.outputlog;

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
import org.eclipse.ui.part.PageBookView;

public class IDLOutputLogPrintAction extends Action implements
		IViewActionDelegate
{

	/**
	 * Set only by init, and only when the view is a console view; both selectionChanged and run
	 * read it.
	 */
	private IConsoleView consoleView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged( IAction action, ISelection selection )
	{
		// The action is enabled whatever the selection is, because printing depends only on the
		// view.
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
		Shell shell = consoleView.getSite( ).getShell( );
		Printer printer;
		PrintDialog dialog = new PrintDialog( shell );
		PrinterData printerData;

		// A null result means the dialog was cancelled, and then nothing is printed.
		printerData = dialog.open( );
		if ( printerData != null )
		{
			printer = new Printer( printerData );
			// the text of the console page the view shows: the output log's, whoever has IDL's
			// output now
			StyledText c = (StyledText) ( (PageBookView) consoleView ).getCurrentPage( ).getControl( );
			// StyledText.print returns a Runnable that does the actual printing; it is run on this
			// thread, and the printer is disposed of after it finishes.
			Runnable r = c.print( printer );
			r.run( );
			printer.dispose( );
		}
	}
}
