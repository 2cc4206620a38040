package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProWordFormattingStrategy;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateTranslator;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Template context covering a document and a position within it.
 * 
 */
public class ProDocumentTemplateContext extends DocumentTemplateContext {

	//The column inside the line where the caret lies on.  
	int m_caretOffsetInLine = 0;
	//Used to check whether first line indention is needed when word formatting
	boolean m_isFirstLineIndentionNeeded = true;
	//Editor preferences
	boolean m_useSpaces = false;
	/**
	 * This default is used unless the active editor is a ProEditor.
	 */
	int m_tabWidth = 4;
	
	/**
	 * Creates a document template context.
	 * 
	 * @param type the context type
	 * @param document the document
	 * @param completionOffset the completion offset
	 * @param completionLength the completion length
	 */
	public ProDocumentTemplateContext(TemplateContextType type, IDocument document, int completionOffset, int completionLength) {
		super(type, document, new Position(completionOffset, completionLength));
	}
	
	/**
	 * Returns the leading whitespace of the current line at the cursor offset.
	 * Also picks up the tab settings of the active editor.
	 * 
	 * @return the indentation
	 */
	private String getIndentationString() {
		int start = getStart();
		IDocument document = getDocument();
		String lineContent = "";
		
		IEditorPart activeEditor = getActiveEditor();
	
		if (activeEditor instanceof ProEditor) {
			ProEditor editor = (ProEditor)activeEditor;
			m_tabWidth = editor.getTabWidth();
			m_useSpaces = UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_SPACES_FOR_TABS");
		}
		
		try {
			IRegion region = document.getLineInformationOfOffset(start);
			lineContent = document.get(region.getOffset(), region.getLength());
		} catch (BadLocationException e) {
			// no indentation if document confused
		}
		//The first line is never indented
		m_isFirstLineIndentionNeeded = false;
		return getAllLeadingWhiteSpaceInCurrentLine(lineContent);
	}

	/*
	 * @see TemplateContext#evaluate(Template)
	 */
	@Override
	public TemplateBuffer evaluate(Template template) throws BadLocationException, TemplateException {
		String s = null;
		if (!canEvaluate(template)) {
			return null;
		}
		// Read-only contexts show the raw pattern without variables or formatting.
		if (isReadOnly()) {
			s = "<pre>" + template.getPattern() + "</pre>";
			return new TemplateBuffer(s, new TemplateVariable[0]);
		}

		String sep = System.getProperty("line.separator");
		
		String pattern = template.getPattern();
		// Line endings are first reduced to "\n" and then widened to "\r\n" where that is the
		// separator. This way no "\r\r\n" pairs appear.
		pattern = pattern.replaceAll("\r\n", "\n");
		if ("\r\n".equals(sep)) {
			pattern = pattern.replaceAll("\n", "\r\n");
		}
		template = new Template(template.getName(), template.getDescription(), template.getContextTypeId(), pattern, template.isAutoInsertable());
		TemplateTranslator translator = new TemplateTranslator();
		TemplateBuffer buffer = translator.translate(template);
		getContextType().resolve(buffer, this);
		
		s = buffer.getString();
		int origLength = s.length();
		
		int [] lineOffsetOrig = computeLineOffsets(s);
		
		ProWordFormattingStrategy formatter = new ProWordFormattingStrategy();
		TemplateVariable[] vars = buffer.getVariables();
		
		//According to template context type, pop behavior can be different
		if (!template.getContextTypeId().equals("com.cyroro.idldt.ui.proeditor.idldoc_context")) {
			//Format the template string before inserting it to the document
			//1. Re-indention
			String currentIndentation = getIndentationString();
			formatter.formatterStarts(currentIndentation);
			String indentChars = getConfiguredIndentation();
			s = formatter.format(s, m_isFirstLineIndentionNeeded, indentChars, null);
			
			//2. Recalculate the variable offsets
			int[] lineOffsetNew = computeLineOffsets(s);
			
			for(int i = 0; i < vars.length; i++) {
				int[] vos = vars[i].getOffsets();
				for(int j = 0; j < vos.length; j++) {
					//vos[j] is in old template, needs to be re-mapped to new template
					//lineOffsetOrig[k] is the first character of line k
					//An offset on the last line shifts by the total change in length
					if (vos[j] >= lineOffsetOrig[lineOffsetOrig.length - 1]) {
						vos[j] += s.length() - origLength;
						continue;
					}
					for(int k = lineOffsetOrig.length - 2; k >= 0; k--) {
						// This finds the line holding the offset and shifts by how far the start
						// of the following line moved. With line starts 0,10,20 becoming 0,12,26,
						// offset 14 becomes 20. It relies on the formatted text having at least as
						// many lines as the original.
						if (vos[j] >= lineOffsetOrig[k]) {
							//Shift by how much the start of the following line moved
							vos[j] += lineOffsetNew[k + 1] - lineOffsetOrig[k + 1];
							break;
						}
					}
				}
				vars[i].setOffsets(vos);
			}
		} else {
			// Called only to pick up the editor settings and reset the first line flag
			getIndentationString();
			s = formatter.formatIDLdocTemplates(s, m_isFirstLineIndentionNeeded, vars);
		}
		buffer.setContent(s, vars);
		return buffer;
	}
	
	private String getConfiguredIndentation() {
		if (m_useSpaces) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < m_tabWidth; i++) {
				sb.append(" ");
			}
			return sb.toString();
		}
		
		return "\t";
	}
	
	//Go through all the character contents in a string
	//helper function to compute index info since the indentation may be changed
	private int[] computeLineOffsets(String string) {
		// Need to calculate the offset for first character of each line
		int lf = 0;
		for(int i = 0; i < string.length(); i++) {
			if(string.charAt(i) == '\n') {
				lf++;
			}
		}
		lf++;
		
		// A one-line string still gets two entries, so the loop above sees the total length change
		// as the shift.
		if (lf == 1) {
			//one line - offset[0] -> the first character of the 0 line 
			//offset[1] -> the length of the string
			int[] offsets = new int[2];
			offsets[0] = 0;
			offsets[1] = string.length();
			return offsets;
		} else {
			//multiple lines - offset[0] -> the first character of the 0 line 
			//offset[k] -> the first character of the k line
			int[] offsets = new int[lf];
			
			offsets[0] = 0;
			lf = 1;
			for(int i = 0; i < string.length(); i++) {
				if(string.charAt(i) == '\n') {
					offsets[lf] = i + 1;
					lf++;
				}
			}
			return offsets;
		}
	}

	private IEditorPart getActiveEditor() {
        IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
        if (wbw == null){
            return null;
		}
        IWorkbenchPage activePage = wbw.getActivePage();
        if(activePage == null){
        	return null;
        }
        return activePage.getActiveEditor();
	}
	
	private String getAllLeadingWhiteSpaceInCurrentLine(String lineContent) {
		String result = "";
		for(int i = 0 ; i < lineContent.length(); i++) {
			char ch = lineContent.charAt(i);
			// '\r' and '\n' are excluded so a line delimiter is never taken as indentation.
			if(Character.isWhitespace(ch) && (ch != '\r') && (ch != '\n')) {
				result += ch;
			} else {
				break;
			}
		}
		return result;
	}
}
