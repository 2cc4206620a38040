/*
 * Saves the console's text to a file that the user chooses. run reads the console's document only
 * when the view is a console view showing a MessageConsole, then passes it to saveAs. saveAs opens
 * a save dialog in the last directory used, deals with an existing file, and writes the whole
 * document as text. Every failure is reported in an error message box and never propagates.
 */
package com.cyroro.idldt.outputlog;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.internal.ui.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;

@SuppressWarnings( "restriction" )
public class IDLOutputLogSaveAction extends ActionDelegate implements
		IViewActionDelegate
{
	private IConsoleView consoleView;

	/**
	 * The field is static, so the last directory used is shared by every instance. It is seeded
	 * the first time from OpenLocalFileAction.
	 */
	private static String m_filterPath = null;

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
		// If init received some other kind of view, or the console is not a MessageConsole, run
		// does nothing.
		if ( consoleView != null )
		{
			MessageConsole messageConsole = null;

			IConsole console;
			console = consoleView.getConsole( );
			if ( console instanceof MessageConsole )
			{
				messageConsole = (MessageConsole) console;
				saveAs( messageConsole.getDocument( ) );
			}
		}

	}

	/**
	 * Prompt to save the log file
	 */
	private void saveAs( IDocument document )
	{
		if ( m_filterPath == null )
		{
			m_filterPath = OpenLocalFileAction.getFilterPath( );
		}

		Shell shell = consoleView.getSite( ).getShell( );
		FileDialog dialog = new FileDialog( shell, SWT.SAVE );
		dialog.setFilterPath( m_filterPath );
		dialog.setFileName( Messages.OutputLogSaveAction_DefaultFileName );
		String path;
		if ( ( path = dialog.open( ) ) != null )
		{
			// The chosen directory is remembered as soon as a path is picked, even if the save
			// then fails.
			m_filterPath = dialog.getFilterPath( );
			File file = new File( path );
			boolean doSave = true;

			// if file exists, ask permission to replace it
			if ( file.exists( ) )
			{
				try
				{
					// An existing file is deleted before the new one is written. If the user
					// declines, or the delete fails, nothing is written.
					doSave = askForOverwritePermission( shell, file );

					// Delete the current file
					if ( doSave && !file.delete( ) )
					{
						MessageBox box = new MessageBox( shell, SWT.ICON_ERROR
								| SWT.OK );
						box.setText( Messages.SaveAction_ErrorMsgBoxText );
						box.setMessage( Messages.bind(
								Messages.SaveAction_ErrorMsgBoxMessage,
								file.getAbsolutePath( ) ) );
						box.open( );
						doSave = false;
					}
				}
				catch ( Exception e )
				{
					showError( shell, e );
					doSave = false;
				}
			}

			if ( doSave )
			{
				try
				{
					// Opening the stream creates the file or truncates it.
					FileOutputStream fout = new FileOutputStream( file );
					PrintStream ps = new PrintStream( fout );
					ps.print( document.get( ) );
					ps.close( );
					// PrintStream swallows I/O errors, so checkError (which also flushes) is the
					// only way to detect them. Throwing an exception sends the failure to
					// showError with the file path as the message.
					if ( ps.checkError( ) )
					{
						throw new IOException( file.getAbsolutePath( ) );
					}
				}
				catch ( Exception e )
				{
					showError( shell, e );
				}
			}
		}
	}

	private boolean askForOverwritePermission( Shell shell, File file )
	{
		boolean doSave = true;
		String osName = java.lang.System.getProperty( "os.name" ); //$NON-NLS-1$

		// The question is asked only when the OS name is not "Mac OS X" (case ignored). For
		// example, "Windows 10" asks, while "mac os x" skips the question, and doSave stays true.
		if ( osName.compareToIgnoreCase( "Mac OS X" ) != 0 ) //$NON-NLS-1$
		{
			// File exists, ask permission to replace it
			MessageBox box = new MessageBox( shell, SWT.YES | SWT.NO
					| SWT.ICON_QUESTION );
			box.setText( Messages.SaveAction_OverwriteMsgBoxText );
			box.setMessage( Messages.bind(
					Messages.SaveAction_OverwriteMsgBoxMessage, file.getName( ) ) );
			doSave = ( box.open( ) == SWT.YES );

		}

		return doSave;
	}

	private void showError( Shell shell, Exception e )
	{
		// The same error box is used for both failures: the overwrite step and the write step.
		MessageBox box = new MessageBox( shell, SWT.ICON_ERROR | SWT.OK );
		box.setText( Messages.SaveAction_ShowErrorMsgBoxText );
		box.setMessage( Messages.bind(
				Messages.SaveAction_ShowErrorMsgBoxMessage, e.getMessage( ) ) );
		box.open( );
	}
}
