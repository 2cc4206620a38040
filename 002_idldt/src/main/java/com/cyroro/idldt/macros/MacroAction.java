package com.cyroro.idldt.macros;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Menu and toolbar action for one macro: run() expands the %-codes in the command and sends each
 * resulting line to the IPS proxy.
 */
public class MacroAction extends Action implements ISelectionListener {

	// Line separator used to split the expanded command into lines
	private static final String LINE_SEP = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Taken once at construction, so placeholders always read from the window that was active
	 * then; null makes %? abort the macro and the editor codes act as if no editor were open.
	 */
	private IWorkbenchWindow _window;
	private TreeSelection _treeSelection;
	private ITextSelection _selection;
	private String _command;
	private boolean _silent;
	private MacroItem _item;

	public MacroAction(MacroItem item)
	{
		super(item.getLabel());
		_window = UIPlugin.getActiveWorkbenchWindow();
		_silent = false;
		_item = item;
		// setCommand dereferences its argument, so a null command is left unset.
		if (item.getCommand() != null)
			setCommand(item.getCommand());
	}

	/**
	 * An action for a command given directly rather than by a macro definition, as used by the
	 * Execute IDL Command handler and the action delegates.
	 */
	public MacroAction(String label, IWorkbenchWindow window, String command)
	{
		super(label);
		_window = window;
		_silent = false;
		if (command != null)
			setCommand(command);
	}

	public boolean isInToolBar() {
		return _item.isInToolbar();
	}
	
	/**
	 * The last tree and the last text selection are kept apart, and other selection kinds change
	 * neither, so %e and %s still see them after focus moves to another view.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

		if (selection instanceof TreeSelection)
			_treeSelection = (TreeSelection)selection;
		else if (selection instanceof ITextSelection)
			_selection = (ITextSelection)selection;
	}
	
	private IEditorPart getActiveEditor()
	{
		if (_window == null)
			return null;
		IWorkbenchPage wpage = _window.getActivePage();
		if (wpage == null)
			return null;
		return wpage.getActiveEditor();
	}
	
	private IPath editorPath() {
		IEditorPart editor = getActiveEditor();
		if (editor == null)
			return new Path("");
		
		final IEditorInput input = editor.getEditorInput();
		final IPath fullPath = IDLEditorUtilities.getEditorsAbsolutePath(input);
		return (fullPath != null) ? fullPath : new Path(""); //$NON-NLS-1$
	}
	
	/**
	 * Returns 0 with no active editor. For a ProEditor it is the document line of the caret plus
	 * one, or 0 if the offset is rejected; for other editors it is the selection's end line plus one.
	 */
	private int getLineOfCaret() {
		IEditorPart editor = getActiveEditor();
		if (editor == null)
			return 0;
		
		ITextEditor text = editor.getAdapter(ITextEditor.class);
		if (text == null)
			return 0;
		
		IEditorInput editorInput = editor.getEditorInput();
		IDocumentProvider docProvider = text.getDocumentProvider();
		IDocument document = docProvider.getDocument(editorInput);
		
		if (text instanceof ProEditor) {
			int caretPos = ((ProEditor)text).getCaretOffset();
			try {
				int lineNum = document.getLineOfOffset(caretPos) + 1;
				return lineNum;
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			return 0;
		}
		else {
			final ISelectionProvider selectionProvider = text.getSelectionProvider();
			ISelection sel = selectionProvider.getSelection();
			ITextSelection selection = (ITextSelection)sel;
			int lineNum = selection.getEndLine() + 1;
			return lineNum;
		}
	}
	
	/**
	 * Codes are case-insensitive. A '%' as the last character is copied as is, and an unknown code
	 * drops both characters. Example: "print, '%n'" with foo.pro open expands to "print, 'foo'".
	 */
	public void run() {
		StringBuffer sb = new StringBuffer();
		int len = _command.length();
		for (int i = 0; i < len; i++) {
			char ch = _command.charAt(i);
			if (ch != '%' || i >= len-1) {
				sb.append(ch);
			} else {
				ch = _command.charAt(++i);
				switch(Character.toUpperCase(ch)) {
					case '?' :
						if (_window == null)
							return;
						InputDialog dlg = new InputDialog(_window.getShell(),
								Messages.IDLMacrosDialogTitle, 
								Messages.IDLMacrosDialogText, null, null);
						if (dlg.open() == Dialog.OK) {
							sb.append(dlg.getValue());
						} else {
							// Cancelling aborts the whole macro, so no line is sent.
							return;  // they canceled out of the dialog box
						}
						break;
					case 'S' : 
						if ((_selection != null) && !_selection.isEmpty()) {
							sb.append(_selection.getText());
						}
						// Note that multiple selections would not be possible with %s so
						// if this value would be needed, %e should be used
						break;
					// %n is the file name without extension, %b the file name, %f the full OS
					// path, and %p the folder with a trailing separator.
					case 'N' :		sb.append(editorPath().removeFileExtension().
										lastSegment());						break;
					case 'B' :		sb.append(editorPath().lastSegment());	break;
					case 'F' :		sb.append(editorPath().toOSString());	break;
					case 'P' :		sb.append(editorPath().removeLastSegments(1).
										addTrailingSeparator().toOSString());	break;
					case 'L' :		sb.append(getLineOfCaret()); 			break;
					// Expands to each selected workspace file's absolute path in single quotes,
					// separated by ", ". The raw URI path is decoded so escapes such as %20 become
					// spaces.
					case 'E' : {
						if ((_treeSelection != null) && !_treeSelection.isEmpty()) {
							TreePath[] paths = _treeSelection.getPaths();
							for (int pathnum = 0; pathnum < paths.length; pathnum++) {
								Object last = paths[pathnum].getLastSegment();
								if (last instanceof IFile) {
									if (pathnum > 0)
										sb.append(", "); //$NON-NLS-1$
									IFile f = (IFile)last;
									URI file = f.getLocationURI();
									if (file != null) {
										String filename = file.getRawPath();
										String textFile = URLDecoder.decode(filename.replace("+", "%2B")); //$NON-NLS-1$ //$NON-NLS-2$
										File tmp = new File(textFile);
										sb.append("'"+tmp.getAbsolutePath()+"'"); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
						}
						break;
					}
					case '%' :		sb.append('%');							break;
				}
			}
		}
		
		String cmd = null;
		if (sb.length() > 0) {
			
			// This guarantees the last line is terminated.
			if (sb.charAt(sb.length() - 1) != '\n')  // make sure the last line is terminated
				sb.append('\n');
			
			cmd = sb.toString();
							
			// Each character of LINE_SEP acts as a delimiter and runs of them merge, so "\r\n" is
			// one break and blank lines are never sent.
			StringTokenizer tok = new StringTokenizer(cmd, LINE_SEP);
			while (tok.hasMoreElements()) {
				String line = (String)tok.nextElement();
				IPS.proxy().sendTextLine(line, true, true);
			}
		}
	}
	
	/**
	 * Returns the command of this macro.
	 */
	public String getCommand() {
		return _command;
	}

	/**
	 * Sets the command of this macro and updates the description and tooltip.
	 */
	public void setCommand(String command) {
		_command = command;
		// Only commands that use %s or %e, in either case, listen to selections; for others the
		// stored selections stay null.
		if ((_command.indexOf("%s") >= 0) ||   							 //$NON-NLS-1$
			(_command.indexOf("%S") >= 0) ||   							 //$NON-NLS-1$
			(_command.indexOf("%e") >= 0) ||   							 //$NON-NLS-1$
			(_command.indexOf("%E") >= 0))   							 //$NON-NLS-1$
			if (_window != null) {
					_window.getSelectionService().
						addPostSelectionListener(this);
			}
		setDescription(Messages.IDLMacrosCommand + " " + command); //$NON-NLS-1$
		setToolTipText(command); 
	}

	/**
	 * Returns <code>true</code> in case the command is being executed
	 * silently.
	 */
	public boolean isSilent() {
		return _silent;
	}

	/**
	 * Sets flag that this command should be executed silently.
	 */
	public void setSilent(boolean silent) {
		_silent = silent;
	}

	public MacroItem getItem() {
		return _item;
	}
}
