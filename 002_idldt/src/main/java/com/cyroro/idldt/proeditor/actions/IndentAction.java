package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class IndentAction extends TextEditorAction {
    /**
     * Common sequences of spaces (used for increasing speed), indexed by length.
     */
    static final String[] SPACES = {"", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        " };

    public IndentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }
    
    /*
     * Strategy:
     * 
     * With an empty selection and a non-blank previous line, if the cursor is
     * inside the leading whitespace of its line, or right after it with less
     * indentation than the previous line, the leading whitespace is replaced
     * by the previous line's indentation.
     * Otherwise one tab's worth of indentation is inserted at the cursor.
     */
    public void run() {
        ITextEditor editor = getTextEditor();
        ISelection select = editor.getSelectionProvider().getSelection();
        if (! (select instanceof ITextSelection)) return;

        ITextSelection selection = (ITextSelection)select;
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        boolean isSpaces = false;
        // Used when the editor is not a ProEditor. Tabs are then used, since isSpaces stays false.
        int tabWidth = 4;

        if (editor instanceof ProEditor) {
            tabWidth = ((ProEditor)editor).getTabWidth();
            isSpaces = UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_SPACES_FOR_TABS");
        }

        int offset = selection.getOffset();  // cursor position in the document
        int origOffset = offset;
        int length = selection.getLength();

        String prefix = "";

        try {
            boolean doFancy = false;

            int line = selection.getStartLine();
            int lineOffset = document.getLineOffset(line);

            int nTabStop = 0;
            // Starts one before the line start because the loop pre-increments. It stops at the
            // first other character or at the document's end, leaving offset past the leading
            // whitespace. nTabStop is the visual column: with width 4, " \t" reaches column 4.
            offset = lineOffset - 1;
            int doclen = document.getLength();
            while (++offset != doclen) {
                char c = document.getChar(offset);
                if (c == ' ') nTabStop++;
                else if (c == '\t') nTabStop += tabWidth -  (nTabStop % tabWidth);
                else if (c != '\t') break;
            }

            /* offset now points after block of white space */
            /* Fancy indentation */
            if (length == 0 && line > 0) {
                // the line offset for the line before this one
                int prevOffset = document.getLineOffset(line -1); 
                int prevLength = document.getLineLength(line -1); // length of above line

                String previousLine = document.get(prevOffset, prevLength); 

                if (previousLine.trim().length() > 0) {  // Ignore a blank line above
                    int nPrevTabStop = 0; // virtual tab stop for previous line
                    for (int i=0; i<prevLength; ++i) {
                        char c = previousLine.charAt(i);
                        if (c == ' ') nPrevTabStop++;
                        else if (c == '\t') nPrevTabStop += tabWidth -  (nPrevTabStop % tabWidth);
                        else break;
                    }
                    // offset > origOffset means the cursor is inside the leading whitespace.
                    // Equality means it sits just after it, and that only counts if this line is
                    // shallower than the previous one.
                    if (offset > origOffset || (offset == origOffset && nTabStop < nPrevTabStop)) {
                        doFancy = true;
                        nTabStop = nPrevTabStop; // use previous tabstop
                    }
                }
            }
            int nspaces;

            if (doFancy) {
                // The whole leading whitespace is replaced. For example, two spaces under a line
                // indented 8 columns become 8 columns.
                length = offset - lineOffset; // replace the leading whitespace of the line
                offset = lineOffset; // discard the above selection
                nspaces = nTabStop; 
            }
            else {
            	// insert indentation at the cursor
                offset = origOffset;
                // Pads to the next multiple of tabWidth, counting characters from the line start.
                // With the cursor 6 characters in and width 4, 2 spaces are added.
                if (isSpaces) nspaces = tabWidth - ((offset - lineOffset) % tabWidth);
                else nspaces = tabWidth;
            }

            if (nspaces >= 0) {
                StringBuffer buffer = new StringBuffer(nspaces);
                if (isSpaces) {
                    // use only spaces rather than tabs
                    if (nspaces >= SPACES.length) {
                        while (nspaces > 0) {
                            buffer.append(' ');
                            nspaces--;
                        }
                        prefix = buffer.toString();
                    }
                    else prefix = SPACES[nspaces];
                }
                else {
                    // use tabs and spaces
                    for (; nspaces>=tabWidth; nspaces -= tabWidth) buffer.append('\t');
                    while (nspaces > 0) {
                        buffer.append(' ');
                        nspaces--;
                    }
                    prefix = buffer.toString();
                }
            }

            // Avoids issuing an empty edit when nothing is removed or inserted.
            if (length > 0 || prefix.length() > 0) {
                document.replace(offset, length, prefix);
            }

            // Move cursor to after the indentation
            int newOffset = offset + prefix.length();
            // The cursor is moved only when its position actually changed.
            if (newOffset != origOffset) editor.selectAndReveal(newOffset, 0);
        }
        catch (BadLocationException x) {
        }
    }
}
