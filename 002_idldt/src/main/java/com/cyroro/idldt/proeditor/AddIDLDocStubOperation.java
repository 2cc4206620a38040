package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLParameter;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.preferences.IDLdocPrefPage;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Workspace runnable that builds an IDLdoc comment from the preference templates, fills in its
 * ${...} variables and inserts it into the active ProEditor. The constructor sets exactly one of
 * m_routine and m_compilationUnit.
 */
public class AddIDLDocStubOperation implements IWorkspaceRunnable {
	private IIDLRoutine m_routine;
	private IIDLCompilationUnit m_compilationUnit;
	/**
	 * Inserted after the '$' of unknown variables so the "${" search skips them, then removed
	 * everywhere with replaceAll. The value is used as a regular expression, so any replacement
	 * must contain no regex metacharacters.
	 */
	private static final String PLACEHOLDER_MARKER = "_9q`Y_"; //$NON-NLS-1$

	/*
	 * Convenience class used to store the location 
	 * and contents of a template variable as well as
	 * information to locate the next template variable.
	 */
	class TemplateVar {
		/**
		 * m_offset is the index of the '$'. m_length runs up to but not including the '}', so the
		 * brace is at m_offset + m_length. For "a${date}b" that gives offset 1, length 6 and name
		 * "date".
		 */
		int m_offset;
		int m_length;
		String m_value;
		TemplateVar(int offset, int length, String value) {
			m_offset = offset;
			m_length = length;
			m_value = value;
		}
		public String getName() {
			return m_value;
		}
		public int getOffset() {
			return m_offset;
		}
		public int getLength() {
			return m_length;
		}
	}

	/**
	 * A constructor.
	 * 
	 * @param node - the routine that will have a doc comment added. If <code>node</code>
	 * is a compilation unit then a file comment is added instead.
	 */
	public AddIDLDocStubOperation(IDOMNode node) {
		// Element type 1 is a compilation unit
		if (node.getElementType() == IDOMNode.IDL_COMPILATION_UNIT) {
			m_compilationUnit = (IIDLCompilationUnit)node;
		}
		else {
			m_routine = (IIDLRoutine)node;
		}
	}


	/**
	 * 	The method that locates substitution variables in
	 *  a given String (the <code>template</code>).
	 *  
	 *  @see <code>evaluateTemplateVariables</code> method
	 */
	protected TemplateVar locateTemplateVariable(String template) {
		// 0 means no closing brace was found. A real '}' cannot be at index 0 because the search
		// starts at ioffset + 2.
		int iend = 0;

		// Locate the start of the template variable
		int ioffset = template.indexOf("${"); //$NON-NLS-1$
		// Only the first variable is located; evaluateTemplateVariables loops until none is left.
		if (ioffset == -1) 
			return null;

		// Locate the end of the template variable
		for(int i = ioffset + 2; i < template.length(); i++) {
			if (template.charAt(i) == '}') {
				iend = i;
				break;
			}
		}

		// If we are here, we have ${xxxxxxxxxx without a closing }
		if (iend == 0) return null;
		// "${}" yields an empty name, which is handled by the unknown-variable branch.
		String value = template.substring(ioffset + 2, iend);
		TemplateVar var = new TemplateVar(ioffset, iend - ioffset, value);
		return var;
	}


	/**
	 * Replaces the variable from '$' through '}' inclusive. For "a${date}b" (offset 1, length 6),
	 * iend is 7, and the result is "a" + value + "b".
	 */
	protected String substituteValue(TemplateVar var, String theTemplate, String value) {
		// Form: template  =  beginning-part  +  value  +  ending-part
		int istart = var.getOffset();
		int iend   = istart + var.getLength();
		String template = new StringBuilder(theTemplate.substring(0, istart)).append(value).append(theTemplate.substring(iend + 1)).toString();
		return template;
	}


	/**
	 * Creates a string that lists the parameters for the current routine
	 * @param routine the IIDLRoutine from which to obtain the parameters
	 * @param lineDelimiter the string placed before each parameter line. The preferred
	 *              one for the current document is usually provided
	 *  @return String  the string that contains the parameters that look like this:<br>
	 *          <code>:Params:(lineDelimiter);    xxxx
	 *                        (lineDelimiter);    zzzz
	 *   </code>
	 */
	private String getRoutineParameters(IIDLRoutine routine, String lineDelimiter) {
		IIDLParameter[] parameters = routine.getParameters();
		String nl = lineDelimiter;
		StringBuffer sb = new StringBuffer();
		// With no parameters the result is empty, so the ${parameters} text disappears completely.
		if ((parameters != null) && (parameters.length > 0)) {
			sb.append(":Params:");  //$NON-NLS-1$
			// The delimiter goes before each name, so the text has no trailing line break.
			// Parameters a and b with "\n" give ":Params:\n;    a\n;    b".
			for(int i = 0; i < parameters.length; i++) {
				sb.append(nl)
				.append(";    ") //$NON-NLS-1$
				.append(parameters[i].getElementName());
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as getRoutineParameters, using the ":Keywords:" heading.
	 */
	private String getRoutineKeywords(IIDLRoutine routine, String lineDelimiter) {
		IIDLKeyword[] keywords = routine.getKeywords();
		String nl = lineDelimiter;
		StringBuffer sb = new StringBuffer();
		if ((keywords != null) && (keywords.length > 0)) {
			sb.append(":Keywords:"); //$NON-NLS-1$
			for(int i = 0; i < keywords.length; i++) {
				sb.append(nl)
				.append(";    ")    //$NON-NLS-1$
				.append(keywords[i].getElementName());
			}
		}
		return sb.toString();
	}

	/*
	 * evaluateVariable evaluates the given substitute variable
	 * and returns the template with the variable replaced by 
	 * the result of evaluating/substituting the variable
	 *
	 * @param var - template variable name. E.g., file, date, user,
	 * @param theTemplate - the template that contains the variable
	 */
	private String evaluateVariable(TemplateVar var, String theTemplate, String lineDelimiter) {

		// Every branch must remove or alter the "${" at var's offset. Otherwise
		// evaluateTemplateVariables would find the same variable again and never stop.
		String varName = var.getName();
		String template = theTemplate;

		if (varName.equals("file")) { //$NON-NLS-1$
			IIDLCompilationUnit cu;
			if (m_routine != null) {
				// Assumes a routine's parent is always a compilation unit.
				cu = (IIDLCompilationUnit)m_routine.getParent();
			}
			else {
				cu = m_compilationUnit;
			}
			template = substituteValue(var, template, cu.getDOMFile().getCanonicalPath());
		} 
		else if (varName.equals("date")) { //$NON-NLS-1$
			Date date = new Date();
			// Date and time use the default locale's format at the moment of evaluation.
			String strDate = DateFormat.getDateInstance().format(date);
			template = substituteValue(var, template, strDate);
		} 
		else if (varName.equals("time")) { //$NON-NLS-1$
			Date date = new Date();
			String strDate = DateFormat.getTimeInstance().format(date);
			template = substituteValue(var, template, strDate);
		}
		else if (varName.equals("year")) { //$NON-NLS-1$
			Calendar calendar = Calendar.getInstance();
			String strDate = Integer.toString(calendar.get(Calendar.YEAR));
			template = substituteValue(var, template, strDate);
		}
		else if (varName.equals("user")) { //$NON-NLS-1$
			String strUser = System.getProperty("user.name"); //$NON-NLS-1$
			template = substituteValue(var, template, strUser);
		}
		else if (varName.equals("routine_name")) { //$NON-NLS-1$
			String rname;
			if (m_routine != null) {
				rname = m_routine.getRoutineName();
			}
			else {
				// A file comment has no routine, so a single space is substituted. The parameters
				// and keywords branches do the same.
				rname = " "; //$NON-NLS-1$
			}
			template = substituteValue(var, template, rname);
		}
		else if (varName.equals("parameters")) { //$NON-NLS-1$
			String value;
			if (m_routine != null) {
				value = getRoutineParameters(m_routine, lineDelimiter);
			}
			else {
				value = " ";  //$NON-NLS-1$
			}
			template = substituteValue(var, template, value);
		}
		else if (varName.equals("keywords")) { //$NON-NLS-1$
			String value;
			if (m_routine != null) {
				value = getRoutineKeywords(m_routine, lineDelimiter);
			}
			else {
				value = " ";  //$NON-NLS-1$
			}
			template = substituteValue(var, template, value);
		}
		else { // Unknown variable - don't replace it but make sure we don't find it again
			// by making a simple change in it that can be removed
			String value = template.substring(var.getOffset(), var.getOffset() + var.getLength() + 1);
			// Putting the marker between '$' and '{' leaves no "${" in this text, so the loop
			// moves on to the next variable.
			value = new StringBuilder(value.substring(0,1)).append(PLACEHOLDER_MARKER).append(value.substring(1)).toString();
			template = substituteValue(var,template,value);
		}
		return template;
	}

	/**
	 * Takes a template string and substitutes all of the 
	 * embedded template variables with the actual values.
	 * 
	 *   @param theTemplate - the template to be evaluated
	 *   @param lineDelimiter  - the string that delimits the lines
	 *   @return the template with template variables replaced 
	 *   by valid values.
	 */
	private String evaluateTemplateVariables(String theTemplate, String lineDelimiter) {
		// Each pass searches from the start again, so text produced by an earlier substitution is
		// scanned as well.
		String template = theTemplate;
		TemplateVar var = locateTemplateVariable(template);
		while (var != null) {
			template = evaluateVariable(var, template, lineDelimiter);
			var = locateTemplateVariable(template);
		}
		// Remove the place holder marker
		template = template.replaceAll(PLACEHOLDER_MARKER, ""); //$NON-NLS-1$
		return template;
	}


	/**
	 * Returns the active editor or null if there isn't one.
	 */
	private IEditorPart getActiveEditor() {
		// Returns null when there is no active window or page.
		IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
		if (wbw == null) {
			return null;
		}
		IWorkbenchPage activePage = wbw.getActivePage();
		if (activePage == null) {
			return null;
		}
		return activePage.getActiveEditor();

	}

	/**
	 * Returns the active document or null if there isn't one.
	 */
	protected IDocument getActiveDocument() {
		IEditorPart activeEditor = getActiveEditor();
		IDocument document = null;
		// Only ProEditor documents are returned. For any other editor the result is null, and
		// addIDLdocComments then does nothing.
		if (activeEditor instanceof ProEditor) {
			ProEditor proEditor = (ProEditor)activeEditor;
			IEditorInput input= proEditor.getEditorInput();
			IDocumentProvider docProvider= proEditor.getDocumentProvider();
			document= docProvider.getDocument(input);	
		}

		return document;
	}


	/**
	 * Returns one tab, or tabWidth spaces when IDLDT_SPACES_FOR_TABS is set. If the active editor
	 * is not a ProEditor, the width is 4.
	 */
	protected String getIndentationString() {
		IEditorPart activeEditor = getActiveEditor();
		// Get the current tab width and use it to set the indentation widt
		int tabWidth = 4;
		if (activeEditor instanceof ProEditor) {
			tabWidth = ((ProEditor)activeEditor).getTabWidth();
		}
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore(); 
		boolean useSpaces= ps.getBoolean("IDLDT_SPACES_FOR_TABS"); //$NON-NLS-1$

		if (useSpaces) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < tabWidth; i++) {
				sb.append(" "); //$NON-NLS-1$
			}
			return sb.toString();
		}
		else {
			return "\t"; //$NON-NLS-1$
		}
	}

	/**
	 * Indents the given string by a single tab or X num of spaces
	 * Note: at this point we indent the string by one tab or number 
	 * of spaces (depending on user preferences).
	 */
	protected String indentTemplate(String template) {
		// Indentation goes at the start and after every '\n', so both "\n" and "\r\n" lines get
		// it. "a\nb\n" with a tab becomes "\ta\n\tb\n\t".
		String is = getIndentationString();

		StringBuffer sb = new StringBuffer();
		sb.append(is);

		for(int i = 0; i < template.length(); i++) {
			char ch = template.charAt(i);
			if (ch == '\n') {
				sb.append(ch);
				sb.append(is);
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 *  Creates the routine block comment from the routine template
	 *  in the preferences, indented unless it goes above the routine.
	 */
	private String createRoutineComment(String lineDelimiter) {

		// Create the whole comment here.
		String template = IDLdocPrefPage.getRoutineTemplate();
		template = evaluateTemplateVariables(template, lineDelimiter);
		// Any position other than "above" puts the comment inside the routine, so it gets
		// indented.
		if (!IDLdocPrefPage.getRoutineCommentInsertionPosition().equals("above")) { //$NON-NLS-1$
			template = indentTemplate(template);
		}
		return template;
	}

	/**
	 *  Creates the file block comment from the file template
	 *  in the preferences.
	 */
	private String createFileComment(String lineDelimiter) {
		// Create the whole comment here.
		String template = IDLdocPrefPage.getFileTemplate();
		return evaluateTemplateVariables(template, lineDelimiter);
	}


	/**
	 * Uses the whole workspace root as the scheduling rule.
	 */
	public ISchedulingRule getScheduleRule() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}


	public void run(IProgressMonitor theMonitor) throws CoreException,OperationCanceledException { 
		IProgressMonitor monitor = theMonitor;
		if (theMonitor == null) {
			monitor = new NullProgressMonitor();
		}
		if ((m_routine == null) && (m_compilationUnit == null)) return;
		try {
			monitor.beginTask(Messages.AddIDLDocStubOperation_AddIDLDocComments, 1);
			addIDLdocComments(monitor);
		}
		finally{
			monitor.done();
		}
	}

	/**
	 * Utility method to return the text on the given line number of the given document
	 * @param doc
	 * @param lineNum
	 * @return String
	 * @throws BadLocationException
	 */
	private String   getLineStringFromDocument(IDocument doc,int lineNum) throws BadLocationException {
		IRegion line_info = doc.getLineInformation(lineNum);
		// Trimmed so the '$' and ';' tests below ignore surrounding whitespace.
		String line = doc.get(line_info.getOffset(), line_info.getLength()).trim();
		return line;
	}

	/**
	 * A file comment goes at offset 0. A routine comment goes either at the routine start
	 * ("above") or at the start of the line after its declaration. A declaration continues while
	 * lines end in '$', and comment (';') or blank lines between continuations are skipped.
	 */
	private int computeOffsetForCommentInsertion(IDocument doc, String lineDelim) {
		int offsetForCommentInsertion;
		if (m_routine != null) {
			/* get document offset location for where comment should be added */

			// Default is at the start of the routine
			offsetForCommentInsertion = m_routine.getSourceRange().getOffset();

			if (!IDLdocPrefPage.getRoutineCommentInsertionPosition().equals("above")) { //$NON-NLS-1$
				// Look for the line below the routine declaration.
				try {
					// Any BadLocationException outside the inner scan keeps the routine start as
					// the insertion offset.
					int startLine = doc.getLineOfOffset(m_routine.getSourceRange().getOffset());
					int endLine = doc.getLineOfOffset(m_routine.getSourceRange().getOffset() + m_routine.getSourceRange().getLength());
					int lineNum = startLine;
					boolean done = false;
					try {
						String lineStr = getLineStringFromDocument(doc, lineNum);
						// Check if the declaration continues on the next line
						if (lineStr.endsWith("$")) { //$NON-NLS-1$
							//Move past the continuation line to either the next line (which
							// might include another continuation line) or past a semicolon comment (or a blank line).
							for( done = false, lineNum++; ((lineNum <= endLine) && !done) ; ) {    
								lineStr = getLineStringFromDocument(doc, lineNum);
								if ( (!lineStr.endsWith("$")) &&  //$NON-NLS-1$
										(!lineStr.startsWith(";")) && //$NON-NLS-1$
										(lineStr.length() != 0) ) {
									done = true;
								}	
								else lineNum++;
							}     
						}
					}
					catch (BadLocationException e) {
						// Steps back to the last line that was read successfully.
						lineNum--;
					}
					// Make sure we are not beyond last line of routine
					if (lineNum > endLine) {
						lineNum = endLine;
					}

					IRegion line_info = doc.getLineInformation(lineNum);
					offsetForCommentInsertion = line_info.getOffset()+line_info.getLength();
					// Moves past the line delimiter. For "pro foo, a, $" followed by "  b", the
					// comment starts on the line after "  b".
					offsetForCommentInsertion += lineDelim.length();
				}
				catch (BadLocationException e) {}
			}
		}
		else {
			offsetForCommentInsertion = 0;
		}
		return offsetForCommentInsertion;
	}

	private void addIDLdocComments(IProgressMonitor monitor) 
	throws CoreException {

		IDocument document = getActiveDocument();
		if (document == null) return;

		String lineDelim = TextUtilities.getDefaultLineDelimiter(document);
		/*
		 * First we create the comment text object
		 * that will be entered into the document.
		 */
		String comment = null;
		if (m_routine != null) {
			comment = createRoutineComment(lineDelim);
		}
		else {
			comment = createFileComment(lineDelim);
		}

		// Fallback is a minimal ";+", "; ", ";-" block.
		if (comment == null) {
			StringBuffer buf = new StringBuffer();
			buf.append(";+").append(lineDelim);  //$NON-NLS-1$
			buf.append("; ").append(lineDelim);  //$NON-NLS-1$
			buf.append(";-").append(lineDelim);  //$NON-NLS-1$
			comment = buf.toString();
		}

		// A trailing delimiter makes the code after the insertion point start on its own line.
		if (!comment.endsWith(lineDelim)) {
			comment = new StringBuilder(comment).append(lineDelim).toString();
		}
		
		// Now apply the template to the document at the current position
		IEditorPart editor = getActiveEditor();
		if (editor instanceof ProEditor) {
			ProEditor pro_editor = (ProEditor)editor;
			int offset = computeOffsetForCommentInsertion(document,lineDelim);
			TemplateContextType type = new ProContextType();
			ProDocumentTemplateContext context = new ProDocumentTemplateContext(type, document, offset, 0);
			// The comment becomes the template pattern, so any ${...} text left unknown above is
			// processed by the template engine.
			Template template = new Template("idldoc", //$NON-NLS-1$
					"idldoc description",    //$NON-NLS-1$
					"com.cyroro.idldt.ui.proeditor.idldoc_context", //$NON-NLS-1$
					comment,
					true);
			// A zero-length region inserts at the offset without replacing any text.
			Region region = new Region(offset, 0);
			TemplateProposal p = new TemplateProposal(template,context,region, null, 90);
			p.apply(pro_editor.getViewer(), '\0', 0, offset); 
			
			// Highlights the start of the selection the proposal leaves after applying.
			Point selection = p.getSelection(document);
			pro_editor.setHighlightRange(selection.x,0,true);
		}
		monitor.worked(1);
	}
}
