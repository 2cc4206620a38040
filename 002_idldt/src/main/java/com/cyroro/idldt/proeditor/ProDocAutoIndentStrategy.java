package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProWordFormattingStrategy;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

import java.util.Locale;

public class ProDocAutoIndentStrategy extends DefaultIndentLineAutoEditStrategy {
	/** Words that signify the start of a block, and their closing counter parts */
	private final static String IDLReservedBlockWords[][] = {
		{"if", "endif"}, 
		{"foreach", "endforeach"}, 
		{"for", "endfor"},
		{"endif else if", "endif"},		// if/elseif
		{"endif else", "endelse"},		// if/else
		{"while", "endwhile"}, 
		{"case", "endcase"},
		{"switch", "endswitch"},
		{"repeat", "endrep until (condition)"}
	};
	
	// "magic numbers" to deal where to the IDLReservedBlockWords array
	private final static int IDLEndif = 0;
	/**
	 * This must equal the position of {"endif else if", "endif"} in the array above, so it has to
	 * be kept in step if entries are reordered.
	 */
	private final static int IDLEndifElseIf = 3;
	
	// Preference store for the pro editor
    private IPreferenceStore m_editorPrefStore = null;

	/**
	 * Find whether we are in smart mode
	 * 
	 * @return true if smart mode, false if not
	 */
	private boolean isSmartMode() {
        IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
        // With no window, or no active editor, smart mode is assumed. An editor without
        // ITextEditorExtension3, or no active page, means not smart.
        if (wbw == null) {
			// No bench yet - so assume smart mode is on
            return true;
		}

        IWorkbenchPage page = wbw.getActivePage();
        if (page != null) {
            IEditorPart part = page.getActiveEditor();
            if (part == null) {
				return true;
			}
            
            if (part instanceof org.eclipse.ui.texteditor.ITextEditorExtension3) {
                ITextEditorExtension3 extension = (ITextEditorExtension3) part;
                if (extension.getInsertMode() == ITextEditorExtension3.SMART_INSERT) {
					return true;
				}
				return false;
            }
        }
        
        return false;
	}
	
	/**
	 * Scans over the given line and finds a prefix for auto-prefixing.
	 * 
	 * The prefix runs from the start of the line past the first comment
	 * character (<code>';'</code>) and any whitespace following it. If the
	 * line has no comment character, only the leading whitespace is taken.
	 * 
	 * @param document the document
	 * @param line the line in the document
	 * @return the prefix for the given line of the document
	 */
	private IRegion findPrefixRange(IDocument document, IRegion line) throws BadLocationException {
		int lineOffset = line.getOffset();
		int lineEnd= lineOffset + line.getLength();
        
        // Start at the start of the line after any comment characters
		String cstr = document.get(lineOffset, line.getLength());
		int i=0;
		for ( i=0; i<cstr.length(); i++) {
			if (cstr.charAt(i) == ';') {
				break;
			}
		}
		// With no ';' the prefix is only leading whitespace. "  ; text" gives "  ; ".
		if (i == cstr.length()) {
			i = 0;
		}
		else {
			++i;
		}
		
		// Now find the first non-white space character after the comment start
		int indentEnd = findEndOfWhiteSpace(document, lineOffset+i, lineEnd);
		return new Region(lineOffset, indentEnd - lineOffset);
	}
	
	/**
	 * Decide whether a line is the start of a $ or begin / of block
	 * 
	 * @param line   Line to examine
	 * @param blockMarker    "$" marker for $$ format, "begin" marker for old school
	 * @return       true if the marker ends the line, possibly followed by a comment
	 */
	private static boolean lineIsStartOfBlock(String line, String blockMarker) {
	
		// Search for the term
		int index = line.indexOf (blockMarker);
		if (index < 0) {
			return false;
		}
		
		// Is the term at the end of the line - definitely the start of a block
		if (index+blockMarker.length() >= line.length()) {
			return true;
		}

		// End of line after comments counts as end of line for our purposes
		String endOfTheLine = line.substring(index+blockMarker.length()).trim();
		if (endOfTheLine.length() == 0) {
			return true;
		}
		if (endOfTheLine.charAt(0) == ';') {
			return true;
		}
		
		// Otherwise can't say if its a block start - its in the middle of a line
		return false;
	}
	
	private void insertWhitespace (StringBuffer buf, int width) {
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		int tabWidth = ps.getInt ("IDLDT_TAB_WIDTH");
		final boolean useSpaces = ps.getBoolean ("IDLDT_SPACES_FOR_TABS");
		if (useSpaces)
		{
			// Spaces run to the next tab stop, counted in characters of existing whitespace. For
			// example, width 6 with tab width 4 gives 2 spaces.
			int nSpaces = tabWidth - (width % tabWidth); 
			while (nSpaces > 0) {
				buf.append(' ');
				--nSpaces;
			}
			return;
		}
		buf.append ('\t');
	}
	
	/**
	 * Append the IDL block end statement and return the length of the 
	 * extra on the end of the BEGIN 
	 * 
	 * @param document        Document we're in
	 * @param buf             Buffer to append to
	 * @param lineAbove       Previous line in the document
	 * @param extraWhitespace Leading whitespace in the line above
	 * @param lineNum         Current line number
	 * 
	 * @return - -1 if not found a valid block
	 */
	private int appendIDLBlockStatement (IDocument document, StringBuffer buf, String lineAbove, String extraWhitespace, int lineNum) {
		int replaceLength = 0;
		String actualReserved = "";
		
		// Check if the line starts with an IDL block word
		String[] reserved = new String[0]; 
		int ireserved;
		for (ireserved=0; ireserved<IDLReservedBlockWords.length; ireserved++) {
			reserved = IDLReservedBlockWords[ireserved];
			if (lineAbove.toLowerCase(Locale.ROOT).startsWith(reserved[0])) {
				int index = lineAbove.toLowerCase(Locale.ROOT).indexOf(reserved[0]);
				// The index is always 0 here because startsWith matched. This keeps the user's own
				// casing of the opener.
				actualReserved = lineAbove.substring (index, reserved[0].length());
				break;
			}
		}
		if (ireserved == IDLReservedBlockWords.length) {
			return -1;
		}
		
		// Special case - an "else if" block is handled like an "if" block
		if (ireserved == IDLEndifElseIf) {
			ireserved = IDLEndif;
			reserved = IDLReservedBlockWords[ireserved];
		}
		
		// Have an IDL key word.  Now look for end of block.  We go down the lines 
		// until we either find a end line or hit a line with the block start again
		// (because we've nested further)
		int nested = 1;
		int lineIndex = 1;
		boolean withinCase = false; // Allow for the fact that an "end" ends a case statement 
		boolean withinSwitch = false;
		try {
			// The scan looks at most 100 lines down. Running past the document end throws, which
			// ends the scan, and the block is still closed.
			for (lineIndex=1; lineIndex<=100; lineIndex++) {
				IRegion region = document.getLineInformation(lineNum+lineIndex);
				
				// Grab the next line 
				String nextLine = document.get (region.getOffset(), region.getLength()).trim().toLowerCase(Locale.ROOT);      
				
				// Check for specific format words on line
				if (nextLine.startsWith(reserved[1])) {
					--nested;
				} else if (nextLine.startsWith(reserved[0]) && (ireserved > 3 || nextLine.indexOf("begin")>=0)) {	
					++nested;
				}
				// An existing closing statement already balances this block, so nothing is
				// auto-closed.
				if (nested==0) {
					return -1;     // Not valid IDL, bail
				}
				
				// Handle end of case/switch and separators
				if (ireserved <= 4) {
					if (nextLine.startsWith("case")) {
						withinCase = true;
					} else if (nextLine.startsWith("endcase")) {
						withinCase = false;
					} else if (nextLine.startsWith("switch")) {
						withinSwitch = true;
					} else if (nextLine.startsWith("endswitch")) {
						withinSwitch = false;
					}
					if (nextLine.equals("end") && !withinCase && !withinSwitch) {
						break;
					}	
				} else {
					if (nested>1) {
						break;
					}	
				}
			} 
		} 
		catch (BadLocationException e) {}
		
		// Get the current line
		String currentLine = null;
		try {
			IRegion region = document.getLineInformation(lineNum);
			currentLine = document.get (region.getOffset(), region.getLength());
		} 
		catch (BadLocationException e) {}
			
		// Append to close off the block 
		if (currentLine != null) {
			// Grab bit after begin / end, only when the text before the caret ends with begin
			int index = lineAbove.toLowerCase(Locale.ROOT).endsWith("begin") ? extraWhitespace.length() + lineAbove.length() : -1;
			if (index > 5) {
				// Append this onto the comaand buffer & remove from the document
				String textAfterBegin = currentLine.substring(index); 
				// The caller removes this many characters at the end of the line and re-inserts the
				// trimmed text ahead of the closing line.
				replaceLength = textAfterBegin.length();
				if (replaceLength > 0) {
					buf.append(textAfterBegin.trim());
				}
			}
		}
		String newline = System.getProperty("line.separator");
		buf.append(newline);
		buf.append(extraWhitespace);
		// The closing word follows the opener's case: "IF" gives "ENDIF", "If" gives "Endif", and
		// anything else stays lower case.
		if (actualReserved.toUpperCase().equals(actualReserved)) {
			buf.append(reserved[1].toUpperCase());
		} else {
			String firstChar = actualReserved.substring (0,1);
			if (firstChar.toUpperCase().equals(firstChar)) {
				buf.append (reserved[1].substring (0,1).toUpperCase());
				buf.append (reserved[1].substring (1));
			} else {
				buf.append (reserved[1]);
			}	
		}
		return replaceLength;
	}

	/**
	 * Indents after a newline, if the previous line is a pure comment or an IDL
	 * statement a $ or begin/of start.
	 * Returns true and amends text if if the previous line is a comment line or
	 *          begin/of 
	 * 
	 * @param document         Document of a file
	 * @param command          Amend the text and caret position of the last command
	 * 
	 * @return - true if handled, false if not		 	
	 */
	private boolean indentAfterNewLine(IDocument document, DocumentCommand command) {

		// Check if ESC pressed etc
		int offset = command.offset;
		if (offset == -1 || document.getLength() == 0) {
			return false;
		}

		try {
			// Get the line above the new line
			int p = offset;
			IRegion lineAboveRegion = document.getLineInformationOfOffset(p);
			int newLineLength = p - lineAboveRegion.getOffset();
			String lineAbove =  document.get (lineAboveRegion.getOffset(), newLineLength).trim();
			// A caret before the line end means Enter is splitting the line.
			boolean splittingTheLine = newLineLength < lineAboveRegion.getLength();

			// Get the line below the new line
			int lineNum = document.getLineOfOffset(command.offset);
			// On the last line of the document there is no line below.
			IRegion lineBelowRegion = lineNum + 1 < document.getNumberOfLines() ? document.getLineInformation(lineNum + 1) : new Region(0, 0);
			String lineBelow = document.get(lineBelowRegion.getOffset(), lineBelowRegion.getLength()).trim();
			boolean nextLineIsComment = lineBelow.length() > 0 && lineBelow.charAt(0) == ';';

			// Handle the common case where we are continuing a comment by pressing enter
			// in a comment line that is followed by another comment line, or in the
			// middle of a comment line.
			if (isPureCommentLine(lineAbove) && (nextLineIsComment || splittingTheLine)) {
				IRegion prefix = findPrefixRange(document, lineAboveRegion);
				String indentation = document.get(prefix.getOffset(), prefix.getLength());
				StringBuffer buf = new StringBuffer(command.text);
				// Only the part of the prefix before the caret is copied. With prefix "  ; "
				// (length 4) and the caret at column 2, "  " is added and the caret moves 2
				// further.
				int lengthToAdd = Math.min(offset - prefix.getOffset(), prefix.getLength());
				buf.append(indentation.substring(0, lengthToAdd));
				if (lengthToAdd < prefix.getLength()) {
					command.caretOffset = offset + prefix.getLength() - lengthToAdd;
				}
				command.text = buf.toString();
				return true;
			}
			
			// Indent the new line to same indentation as previous line had
			int start = lineAboveRegion.getOffset();
			int end = findEndOfWhiteSpace(document, start, command.offset);
			StringBuffer buf = new StringBuffer(command.text);
			String extraWhitespace = document.get(start, end-start);
			buf.append(extraWhitespace);
			command.text = buf.toString();
			
			// $ start of block, see if we are using $$ style
			if (lineIsStartOfBlock (lineAbove, "$")) {
				// Increase the indentation if not already increased
				IRegion lineTwoAboveRegion = document.getLineInformation(lineNum - 1);
				String lineTwoAbove = document.get(lineTwoAboveRegion.getOffset(), lineTwoAboveRegion.getLength());
				// Consecutive "$" lines keep the indentation already gained, so they don't indent
				// again.
				if (!lineIsStartOfBlock (lineTwoAbove,"$")) {
					insertWhitespace (buf, end-start);
				}
				command.text = buf.toString();
				
			// begin / of start of block, indent & auto close if preferences desire
			} else if (lineIsStartOfBlock (lineAbove.toLowerCase(Locale.ROOT), "begin") || lineIsStartOfBlock (lineAbove.toLowerCase(Locale.ROOT), "of")) {
				// Indentation
				insertWhitespace (buf, end-start);
				command.text = buf.toString();
				
				// Put in "end" command
				if (m_editorPrefStore.getBoolean("autoCloseCodeBlocks")) {
					int currBufLength = buf.length();
					int replaceLength = appendIDLBlockStatement (document, buf, lineAbove, extraWhitespace, lineNum);
					if (replaceLength >= 0) {
						// The document is edited directly and command.text is set to null. The
						// caret lands after the new indentation, before the closing statement.
						int replaceOffset = replaceLength > 0 ? lineAboveRegion.getOffset() + lineAboveRegion.getLength() - replaceLength : command.offset;
						document.replace (replaceOffset, replaceLength, buf.toString());
						command.caretOffset = (replaceOffset + currBufLength);
						command.text = null;		// Auto closed block
					}
				}
			}

		} catch (BadLocationException excp) {
			return false;
		}
		return true;
	}
		
	/**
	 * Returns whether or not the given text is a comment line.
	 * 
	 * @param prefix the line text
	 * @return <code>true</code> if <code>prefix</code> starts with a comment character, <code>false</code> otherwise
	 */
	protected boolean isPureCommentLine (String prefix) {
		return prefix.trim().startsWith(";");
	}

	/**
	 * Return the indentation at the given offset
	 * 
	 * @param document   Document to work on
	 * @param offset     Offset to work from
	 * 
	 * @return           indentation string
	 */
	private String getIndentation (IDocument document, int offset) {
		try {
			// Find line this offset is on
			int start = document.getLineOfOffset (offset);

			// Extract to first non white space char
			start = document.getLineOffset (start);
			int end = start;
			// If the whitespace runs to the document end, getChar throws and "" is returned.
			char c = document.getChar (end);
			while ('\t' == c || ' ' == c) {
				++end;
				c = document.getChar (end); 
			}
			return document.get (start, end - start);
		} catch (BadLocationException e) {
			return "";
		}
	}
	
	/**
	 * Everything about the new text that the user is requesting to change
	 * 
	 * @see org.eclipse.jface.text.IAutoEditStrategy#customizeDocumentCommand(IDocument, DocumentCommand)
	 */
	@Override
	public void customizeDocumentCommand (IDocument document, DocumentCommand command) {
		if (!isSmartMode()) {
			super.customizeDocumentCommand(document, command);
			return;
		}
		
		boolean bHandledIt = false;
		
		// Grab preferences first time used
        if (m_editorPrefStore == null) {
 	        m_editorPrefStore = new ProEditor().getPrefStore();
        }
        
        // Only pure insertions are handled; replacements go straight to the default strategy.
        if (command.text != null && (command.length == 0)) {
        	String[] lineDelimiters= document.getLegalLineDelimiters();
 			// Element [1] is the index of the delimiter found in the text, or -1 when the text
 			// holds none.
 			int index= TextUtilities.indexOf(lineDelimiters, command.text, 0)[1];
 	        if (index >= 0) {
		        // Text that is exactly a delimiter is Enter. Other text containing a delimiter is
		        // a paste, which is reformatted when the preference is on.
		        if (lineDelimiters[index].equals(command.text)) {
		            bHandledIt = indentAfterNewLine(document, command);
		        }  else if (m_editorPrefStore.getBoolean("autoPasteFormat")) {
		        	try {
						int line = document.getLineOfOffset(command.offset);
						int start = document.getLineOffset(line);
						boolean isLineStart = start == command.offset;
						
						String indentation = getIndentation (document, command.offset);
				        ProWordFormattingStrategy formatter = new ProWordFormattingStrategy();
						formatter.formatterStarts("");
						command.text = formatter.format(command.text, isLineStart, indentation, null);
						bHandledIt = true;
					} catch (BadLocationException e) {}
		        }
 	        }
        }

        if (!bHandledIt) {
            super.customizeDocumentCommand(document, command);
        }
    }

}
