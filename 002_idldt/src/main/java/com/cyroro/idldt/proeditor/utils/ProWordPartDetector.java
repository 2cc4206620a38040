package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLStructure;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class ProWordPartDetector {

    /**
     * Holds the one character before the word, "->" for an arrow, or "" at the document start or
     * after the prompt.
     */
    String m_activationPrefix = ""; //$NON-NLS-1$
    String m_wordPart = ""; //$NON-NLS-1$
    /**
     * After createWord, this is the offset of the first character of the word.
     */
    int m_docOffset;
    
    ITextViewer m_viewer;
    String m_functionName = null;
    String m_procName = null; // might be needed when function
                              // name cannot be derived
    String m_className = null; // unique for each structure name in array
                               // or for a pointer instance
    boolean m_tickBeforePrefix = false;
    boolean m_slashBeforePrefix = false;
    /**
     * Stays null unless a single or double quote precedes the word.
     */
    String m_tickCharacter = null;
    boolean m_bCanUseDebugModel = false;
    HashSet<Character> m_allowedChars = null;
    public static char NL_CHAR = '\n'; // default to unix/mac

    /***
     * Sets NL_CHAR to the last character of the platform line separator.
     */
    public ProWordPartDetector() {
        String nl = System.getProperty("line.separator"); //$NON-NLS-1$
        // NL_CHAR is static, so creating any detector resets it for every instance. With "\r\n" it
        // becomes '\n'. getCurrentLine and the last-line scan in createWord treat this character
        // as the end of a line.
        NL_CHAR = nl.charAt(nl.length()-1);
    }
    
    public ProWordPartDetector(ITextViewer viewer, int documentOffset, boolean bCanUseDebugModel) {
    	this();
    	createWord(viewer, documentOffset, bCanUseDebugModel);
    }
    
	/**
	 * Finds the word that ends at documentOffset, ignoring blanks before it, and records its
	 * start, its text and the character in front of it. A BadLocationException is printed and
	 * leaves the fields as far as they were set.
	 */
	public void createWord(ITextViewer viewer, int documentOffset, boolean bCanUseDebugModel) {
		try {
		    // skip back over white space
            int theOffset = documentOffset;
            while ((theOffset > 0) && (viewer.getDocument().get(theOffset-1, 1).charAt(0) == ' ')) {
                theOffset--;
            }
		    m_docOffset = theOffset - 1; 
		    m_viewer = viewer;
		    m_bCanUseDebugModel = bCanUseDebugModel;
		     
		    // The scan stops at the viewer's first visible offset, so a word that starts above the
		    // visible area is cut to its visible part. Characters added with addAllowedChar count
		    // as word characters here.
		    while (m_docOffset >= viewer.getTopIndexStartOffset()) {
				char ch = viewer.getDocument().getChar(m_docOffset);
				if (!isIDLCharacter(ch) && !isCharAllowedInWord(ch)) {
					break;
				}
				m_docOffset--;
			}
            // The loop leaves m_docOffset one before the first word character, so this step puts
            // it on that character. getOffset returns this word start, not the caret.
            m_docOffset++;  // go back to 1 + offset of first char that is not part
                            // of the word.
		    
		    // the character before the word is the activation prefix; remember
		    //  whether it is a tick, double quote or slash.
            if (m_docOffset > 0) {
            	m_activationPrefix = viewer.getDocument().get(m_docOffset-1,1);

                char tickChar = viewer.getDocument().getChar(m_docOffset-1);
			    if ((tickChar == '\'') || (tickChar == '"')) {
				    m_tickBeforePrefix = true;
				    m_tickCharacter = Character.toString(tickChar);
                }
			    char slashChar = viewer.getDocument().getChar(m_docOffset-1);
                if ((slashChar == '/')) {
                    m_slashBeforePrefix = true;
                }
            } else {
            	m_activationPrefix = ""; //$NON-NLS-1$
            }
            
		    // On a comment line a ':' prefix is taken into the word,
		    //  so move the offset back over it.
            if (isLineStartsWithCommentChar()
                    && m_activationPrefix.equals(":")) { //$NON-NLS-1$
                // Stepping back one character pulls the ':' into m_wordPart, while
                // m_activationPrefix still holds ":".
                m_docOffset--;
            }

		    // theOffset still marks the end of the word, before the blanks that were skipped, so
		    // trailing blanks are not part of m_wordPart.
		    m_wordPart = viewer.getDocument().get(m_docOffset, theOffset - m_docOffset);
		    
		    // test for "->"
		    if (m_activationPrefix.equals(">")) { //$NON-NLS-1$
		        // This needs m_docOffset >= 2. At offset 1, get throws BadLocationException and
		        // the prompt check below is skipped.
		        String nextPrevChar = viewer.getDocument().get(m_docOffset - 2, 1);
		        if (nextPrevChar.equals("-")) { //$NON-NLS-1$
		            m_activationPrefix = "->"; //$NON-NLS-1$
		        }
		    }

		    String prompt = IPS.proxy().getCurrentPrompt();
		    // trick to get last line
		    int docLen = viewer.getDocument().getLength();
		    // This reads the last line of the whole document, not the caret line. The prompt case
		    // applies only when that last line is the bare prompt.
		    theOffset = docLen;
		    while (theOffset > 0
		            && (viewer.getDocument().get(theOffset-1, 1).charAt(0)!=NL_CHAR)) {
		        theOffset--;
		    }
		    String wordBeforeNewLine = viewer.getDocument().get(theOffset, docLen - theOffset).trim();
		    if (wordBeforeNewLine.equals(prompt.trim())) {
		        // auto content assist was invoked after a newline before the PROMPT characters,
		        // adjust so that m_docOffset is at the end of the PROMPT, and the final m_wordPart is empty.
	            m_activationPrefix = ""; //$NON-NLS-1$
		        // This moves the start past the word and then past the prompt's trailing blanks.
		        // For a prompt ending in one space, numSpaces is 1.
		        m_docOffset += m_wordPart.length();
		        m_wordPart = ""; //$NON-NLS-1$
		        int i = prompt.length();
		        int numSpaces = 0;
		        // The prompt must contain a non-blank character. Otherwise i drops below zero, and
		        // the StringIndexOutOfBoundsException is not caught here.
		        while (prompt.charAt(--i)==' ') {
		        	numSpaces++;
		        }
		        m_docOffset += numSpaces;
		    }
		    
		} catch (BadLocationException err) {
		    err.printStackTrace();
		}
	}

    protected boolean isCharAllowedInWord(char ch) {
        if(m_allowedChars==null) {
    		return false;
    	}
        return m_allowedChars.contains(new Character(ch));
    }

    /**
     * This only affects createWord calls made later. The three-argument constructor has already
     * run createWord before any character can be added.
     */
    public void addAllowedChar(char ch) {
        if(m_allowedChars==null) {
            m_allowedChars = new HashSet<Character>();
    	}
        m_allowedChars.add(new Character(ch));
    }

    public boolean canUseDebugModel() {
        return m_bCanUseDebugModel;
    }

    public boolean isTickBeforePrefix() {
        return m_tickBeforePrefix;
    }

    public boolean isSlashBeforePrefix() {
        return m_slashBeforePrefix;
    }
    
    public String getTickCharacter() {
        return m_tickCharacter;
    }

    /***
     * If dot is used to associate a word with a structure,
     * then that structure is returned, otherwise null is returned.
     * @return the associated structure, or null
     */
    public IIDLStructure associateDotWithIDLStructure() {
        IIDLStructure node = null;
        // m_docOffset - 1 holds the dot, so the name being resolved ends at m_docOffset - 2.
        int offset = m_docOffset - 2;
        int len = 0;
        try {
            char ch = m_viewer.getDocument().getChar(offset);
            while ((offset >= m_viewer.getTopIndexStartOffset())
                    &&(Character.isJavaIdentifierPart(ch)||(ch=='!'))) {
                offset--;
                len++;
                // Stops before getChar(-1) when the name starts at the first character of the
                // document.
                if (offset < 0) {
                    break;
                }
                ch = m_viewer.getDocument().getChar(offset);
            }
            offset++;
            String variableName = m_viewer.getDocument().get(offset,len);
            // skip word if it contains decorative characters.
            for(int i=0;i<variableName.length();i++) {
                char c = variableName.charAt(i);
                if ((c != '*') && (c != '(') && (c != ')') && (!isIDLCharacter(c))) {
                    return null;
                }
            }
            variableName = unDecorateVariableName(variableName);
            // Names starting with '!' go to the debug model whether or not m_bCanUseDebugModel is
            // set.
            if(variableName.startsWith("!")) { //$NON-NLS-1$
                node = getIdlStructureDomNodeFromDebugModel(variableName);
            } else if (variableName.equalsIgnoreCase("self")) { //$NON-NLS-1$
                if (m_bCanUseDebugModel) {
                 node = getClassInstanceStructureFromDebugModel();
                } else {
                    node = getClassInstanceStructure();
                }
            } else if (m_bCanUseDebugModel) {
                    node = getIdlStructureDomNodeFromDebugModel(variableName);
            } else { 
                // in editor, w/o debugger...
                offset = locateVariableStructureAssignment(variableName, offset);
                // offset is now just after the '{' of the nearest assignment to this name, or -1
                // if none was found.
                if (offset > -1) {
                	// first check most obvious structure name (i.e. the one assigned to variable).
                    node = getIdlStructureDomNodeForOffset(offset);
                    if (node == null) {
                        // otherwise look up the structure name written after the '{'.
                            String namedStructure = ""; //$NON-NLS-1$
                            // Collects identifier characters and blanks after the '{', up to the
                            // visible bottom. The trimmed result is looked up as a structure name.
                            for(int idx=offset;idx<=m_viewer.getBottomIndexEndOffset();idx++) {
                              char c = m_viewer.getDocument().getChar(idx);
                              if((!isIDLCharacter(c))&&(c!=' ')) {
                                  break;
                              }
                              namedStructure += c; 
                            }
                        // Combined with the 0x30 base in getNamedStructure, this searches with
                        // flags 0x3C.
                        int flags = 12;
                        node = getNamedStructure(namedStructure.trim(), flags);
                    }
                }
            }
        } catch (BadLocationException err) {
            // ignored
        }
        // A BadLocationException anywhere above leaves node as it was when the exception occurred.
        return node;
    }

    /**
     * Resolves a variable of the top stack frame to a structure through the debug session. Returns
     * null when there is no proxy or debug target, when the variable is not a structure, or when
     * reading its value fails.
     */
    protected IIDLStructure getIdlStructureDomNodeFromDebugModel(String variableName) {
        IIDLStructure result = null;
        IIPSProxy idl = IPS.proxy();
        if (idl==null) {
            return null;
        }
        IDLDebugTarget debugTarget = idl.getDebugTarget();
        if (debugTarget==null) {
            return null;
        }
        
        String	valueString;
        String	delimiter = ""; //$NON-NLS-1$
        
        IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
        IDLVariable v = debugTarget.getIDLVariable(frame.getName(), variableName);
        if (v!=null && v.isStructure()) {
            delimiter = "{}"; //$NON-NLS-1$
        } else {
            // early return after trying to locate the variable in debugger.
            return null;
        }
        
        try {
            valueString = v.getValue().getValueString();
        } catch (DebugException e) {
            return null;
        }
        
        // Braces are the delimiters and leading ones are skipped, so a value string "{abc}" gives
        // the token "abc".
        StringTokenizer st = new StringTokenizer(valueString, delimiter);
        String structureName = null;
        if (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if ((tok!=null) && (tok.length()>0)) {
                structureName = tok.trim();
            }
        }
        if ((structureName!=null) && (structureName.length()>0) && v.isStructure()) {
            // Searched with flags 0x34, which is 4 ORed with the 0x30 base.
            result = getNamedStructure(structureName, 4);
            if (result == null) {
                // We may have been given an unnamed anonymous nested structure that
                //  we need to construct from children elements.
                IDLVariable[] vars = v.getIDLVariables();
                if (vars.length>0) {
                    // The synthetic structure has no source position, so every offset and length
                    // is 0. It is built only when the variable has at least one child, and each
                    // child becomes one field.
                    result = new IDLStructure(null, structureName, 0, 0, 0, 0);
                    for(int i=0;i<vars.length;i++) {
                        result.createField(vars[i].getName(), null, false, structureName, 0, 0, 0, 0);
                    }
                }
            }
        }
        return result;
    }

    /***
     * Looks up the first structure with the given name.
     * @param structureName
     * @return the structure, or null if none was found
     */
    protected IIDLStructure getNamedStructure(String structureName, int normal_or_class_flag) {
        if (structureName==null) {
            return null;
        }
        IIDLDOMManager dm = IDLDOMManager.getActiveManager();
        // The 0x30 bits are always set and callers only add bits: 4 gives 0x34, and 120 stays
        // 0x78. When several structures share the name, only the first one is used.
        int flags = 0x30;
        flags |= normal_or_class_flag;
        IIDLStructure [] node = dm.findStructures(structureName, flags);
        if ((node!=null)&& (node.length>0)) {
            return node[0];
        }
        return null;
    }

    /**
     * Parentheses become blanks, and the text is trimmed and lowercased. Then a leading "*p" and
     * one leading "*" are stripped: "(*self)" becomes "self", and "(*pState)" becomes "state". The
     * lowercase result matches the lowercased left sides that callers compare against.
     */
    protected String unDecorateVariableName(String inVar) {
        String outVar = inVar.replaceAll("\\(", " ").replaceAll(//$NON-NLS-1$ //$NON-NLS-2$
                "\\)", " ").trim().toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
        if (outVar.startsWith("*p")) { //$NON-NLS-1$
            outVar = outVar.substring(2);
        }
        if (outVar.startsWith("*")) { //$NON-NLS-1$
            outVar = outVar.substring(1);
        }
        return outVar;
    }

    /**
     * Returns the offset just after the first '{' on the line that assigns a brace expression to
     * variableName, or -1. Lines above the start are searched nearest first. The search then runs
     * forward from the line above the start.
     */
    protected int locateVariableStructureAssignment(String variableName, int start_offset) {
        IDocument doc = m_viewer.getDocument();
        // there is a possible limitation that structure must be on same line, not continued.
        String findString = "\\{"; //$NON-NLS-1$
        boolean forwardSearch = true;
        boolean caseSensitive = false;
        boolean wholeWord = false;
        boolean regExSearch = true;
        boolean bDone = false;
        
        try {
            int start_line_num = doc.getLineOfOffset(start_offset);
            // Find tag that preceeds the place we started cursor
            //  Do a backward search.
            start_line_num = start_line_num - 1;
            forwardSearch = false;
            // On the first line start_line_num is -1 here, so this throws and the result is -1.
            IRegion line_info = doc.getLineInformation(start_line_num);
            int startOffset = line_info.getOffset() + line_info.getLength();
            FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(doc);
            IRegion r = null;
            while(!bDone) {
                r = adapter.find(startOffset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
                while(r!=null) {
                    int line_num = doc.getLineOfOffset(r.getOffset());
                    line_info = doc.getLineInformation(line_num);
                    String line = doc.get(line_info.getOffset(), line_info.getLength());
                    if (!line.trim().startsWith(";")) { //$NON-NLS-1$
                        int eq_idx = line.indexOf("="); //$NON-NLS-1$
                        // eq_idx > 0 rejects both an '=' in column 0 and a line without any '='.
                        if (eq_idx > 0)  {
                            String line_sub = line.substring(0, eq_idx);
                            // strip off sub-structure if the variable we're looking for is a member
                            // of a stem.
                            line_sub = line_sub.trim().toLowerCase();
                            // For "state.info = {" only "info" is compared, so a member of a stem
                            // matches by its last name.
                            line_sub = trimStemmedVariableName(line_sub);
                            if ((line_sub!=null) && (line_sub.equals(variableName))) {
                                // Identify name of structure ...
                                int paren_offset = line.indexOf("{"); //$NON-NLS-1$
                                return line_info.getOffset()+paren_offset+1;
                            }
                            
                        }
                    }
                    // After a rejected line the search resumes on the next line in the current
                    // direction. Stepping above the first line throws BadLocationException, which
                    // ends the whole search with -1.
                    if (forwardSearch) {
                        line_num++;
                    } else {
                        line_num--;
                    }
                    line_info = doc.getLineInformation(line_num);
                    int offset;
                    if (forwardSearch) {
                        offset = line_info.getOffset();
                    } else {
                        offset = line_info.getOffset() + line_info.getLength();
                    }
                    r = adapter.find(offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
                }
                if (forwardSearch == false) {
                    // restart doing a forward search from the tag.
                    forwardSearch = true;
                    line_info = doc.getLineInformation(start_line_num);
                    start_line_num = start_line_num + 1;
                    startOffset = line_info.getOffset();
                } else {
                    bDone = true;
                }
            }
            return -1;
        } catch (BadLocationException err) {
        // shhhh
        } catch (IndexOutOfBoundsException err) {
            err.printStackTrace();
        }
        return -1;
    }

	/**
	 * Returns the distinct words, sorted, that start with the current word part. The search
	 * ignores case and covers the text from the nearest "pro" or "function" line down to the line
	 * above the caret, skipping comment lines. Words that differ only in case are kept as separate
	 * entries.
	 */
	public TreeSet<String> getMatchingWordsFromDoc() {
		// Build set with strings that start with the search substring
        TreeSet<String> wordList = new TreeSet<String>();
		if (m_viewer==null) {
            return wordList;
        }
		
		IDocument doc = m_viewer.getDocument();
		String findString = getString();
		boolean forwardSearch = true;
		boolean caseSensitive = false;
		boolean wholeWord = false;
		boolean regExSearch = true;
		boolean bDone = false;
		// An empty prefix would match every word, so the empty set is returned instead.
		if ((findString == null) || (findString.length()==0)) {
		    return wordList;
		}

		String line = ""; //$NON-NLS-1$
		FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(doc);
		// Restrict searches to the local proc or function
		int range_start = 0;
		try {
		    bDone = false;
		    int line_num = doc.getLineOfOffset(m_docOffset);
		    line_num = line_num - 1;
		    // range_start stays 0 when no "pro " or "function " line is found above, so the search
		    // then covers the text from the top of the document.
		    while (!bDone && (line_num >= 0)) {
		        IRegion line_info = doc.getLineInformation(line_num);
		        line = doc.get(line_info.getOffset(), line_info.getLength());
		        line = line.trim().toLowerCase();
		        if ( (line.startsWith("pro ")) //$NON-NLS-1$
		                || (line.startsWith("function "))) { //$NON-NLS-1$
		            range_start = line_info.getOffset();
		            break; // found the proc or function line
		        }
		        line_num--;
		    }
		} catch (BadLocationException err) {
		        // no nothing
		} catch (NullPointerException err) {
		    err.printStackTrace();
		}

		// match whole words starting with the prefix
		findString="\\b"+Pattern.quote(findString)+"[A-Za-z0-9_$]*"; //$NON-NLS-1$ //$NON-NLS-2$
		// findString now holds the word part quoted inside a regex, so regex metacharacters in
		// the word part match literally.
		try {
		    bDone = false;
			int beginning_line_num = doc.getLineOfOffset(m_docOffset);
			int start_line_num = 0;
			IRegion line_info = doc.getLineInformation(start_line_num);
			int startOffset = line_info.getOffset();
			IRegion r = null;
			while(!bDone) {
				r = adapter.find(startOffset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
				while(r!=null) {
					int line_num = doc.getLineOfOffset(r.getOffset());
	                line_info = doc.getLineInformation(line_num);
	                 line = doc.get(line_info.getOffset(), line_info.getLength());
			        // make sure this word falls between the function or procedure declaration
			        //  and the current location.
					int match_offset = r.getOffset();
			        // Matches on the caret line or below, before range_start, or on comment lines
			        // are not collected.
			        if ((line_num < beginning_line_num) && (range_start <= match_offset) 
			                && (match_offset <= m_docOffset) 
			                && !line.trim().startsWith(";")) { //$NON-NLS-1$
			        	String word = doc.get(r.getOffset(),r.getLength());
			        	wordList.add(word);
				        int offset;
				        if (forwardSearch) {
				        	// Continuing from the end of the match lets several words on one line
				        	// be collected.
				        	offset = r.getOffset() + r.getLength();
				        } else {
				            offset = r.getOffset() - 1;
				        }
				        if (!bDone) {
				            r = adapter.find(offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
				        } else {
				            r = null;
				        }
				        continue;
			        }
			        // Only a match below the caret line ends the search. A rejected match on an
			        // earlier line, or on the caret line, skips to the start of the next line.
			        if (line_num > beginning_line_num) {
			            bDone = true;
			            break;
			        }
			        if (forwardSearch) {
			            line_num++;
			        } else {
			            line_num--;
			        }
                    line_info = doc.getLineInformation(line_num);
                    int offset;
                    if (forwardSearch) {
                        offset = line_info.getOffset();
                    } else {
                        offset = line_info.getOffset() + line_info.getLength();
                    }
                    r = adapter.find(offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
				}
				bDone = true;
			}
		} catch (BadLocationException err) {
		// shhhh
		} catch (IndexOutOfBoundsException err) {
		    err.printStackTrace();
		}
		// After a BadLocationException, the words gathered so far are returned.
		return wordList;
	}

    /***
     * Assumes variable name was not decorated with delimiters, spaces, or tabs.
     * @param varName
     */
    protected String trimStemmedVariableName(String varName) {
        // Returns the text after the last '.' that is not the final character: "a.b.c" gives "c"
        // and "a.b." gives "b.". A name without such a dot, including an empty one, is returned
        // unchanged. The result is never null.
        int varNameLength = varName.length();
        if (varNameLength == 0) {
            return varName;
        }
        
        for(int i = varNameLength-1; i >=0; i--) {
            char c = varName.charAt(i);
            if ((c=='.') && ((i+1)<varNameLength)) {
                // to be safe, we are enforcing character after dot is not end-of-line.
                return varName.substring(i+1);
            }
        }
        // if we didn't find a period in varName, that is separator... return original varName.
        return varName;
    }

    /**
     * Searches the routine text from its start up to start_offset for a line "variableName = ..."
     * that contains obj_new, MAP, WINDOW or a known class name as a whole word. Returns the class
     * name, or "" if none is found.
     */
    protected String locateVariableObjectAssignment(String variableName, int start_offset) {
		IDocument doc = m_viewer.getDocument();
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		// search for "obj_new" and the known class names from the begin of the routine
		String []classNamesArray = dm.getClassNames(false);
		// The order decides the result: all obj_new hits are tried before MAP, WINDOW and the
		// class names. Within one keyword, the earliest line in the routine wins.
		String []findString = new String[classNamesArray.length+3];
		findString[0]="obj_new"; //$NON-NLS-1$
        findString[1]="MAP"; //$NON-NLS-1$
        findString[2]="WINDOW"; //$NON-NLS-1$
        System.arraycopy(classNamesArray, 0, findString, 3, classNamesArray.length);

        classNamesArray = null;
		
		IEditorPart editor = getActiveEditor();
		ISourceCodeRange range = null;
		IIDLCompilationUnit cu = IDLEditorUtilities.getEditorsCompilationUnit(
                editor.getEditorInput());
        // The range is the routine containing start_offset if there is one, else the main program,
        // else the closest routine. If none of these exists, "" is returned.
        IIDLRoutine node = (cu!=null)?cu.getRoutineAt(start_offset):null;
		if (node == null) {
             if ((cu!=null)&&(cu.hasMainProg())) {
             	range = cu.getMainProgSourceRange();
             } else {
                 node = (cu!=null)?cu.getRoutineClosestTo(start_offset):null;
                 if (node==null) return ""; //$NON-NLS-1$
				range = node.getSourceRange();
             }
        } else {
             // ideal situation where we have a currently parsed DOM node, and we can
             // reliably search for variables on lines above.
			range = node.getSourceRange();
        }
		
		int beginRoutine = range.getOffset();
		// A start_offset before the routine start gives a negative length, so get throws and "" is
		// returned.
		int length = start_offset-beginRoutine;
		String textToSearch = ""; //$NON-NLS-1$
		String findStringCurrent = ""; //$NON-NLS-1$
		boolean bDone = false;
        try {
			textToSearch = doc.get(beginRoutine, length);
			textToSearch = textToSearch.toLowerCase();
		} catch (BadLocationException e1) {
			return ""; //$NON-NLS-1$
		}

		for(int i=0;i<findString.length;i++) {
			bDone = false;
			try {
				while(!bDone) {
								// WholeWordIndexFinder matches \bkeyword\b, so only
								//  *whole* word matches are found.
								textToSearch = textToSearch.toLowerCase();
								// The text and the keyword are both lowercased, so matching
								// ignores case. The keyword is used in the pattern without
								// escaping.
								findStringCurrent = findString[i].toLowerCase();
						 WholeWordIndexFinder finder = new WholeWordIndexFinder(textToSearch);
							 List <IndexWrapper>indices = finder.findIndexesForKeyword(findStringCurrent);
							 for (IndexWrapper index: indices) {
								// Match indices are relative to textToSearch, so adding
								// beginRoutine turns them into document offsets.
								int line_num = doc.getLineOfOffset(beginRoutine+index.getStart());
								IRegion line_info = doc.getLineInformation(line_num);
								String line = doc.get(line_info.getOffset(), line_info.getLength());
								if (line.trim().startsWith(";")) continue; //$NON-NLS-1$
								int eq_idx = line.indexOf("="); //$NON-NLS-1$
								if (eq_idx > 0)  {
									String line_sub = line.substring(0, eq_idx);
									// The left side must equal variableName exactly. Unlike the
									// structure search, stem members are not trimmed here.
									if (line_sub.trim().toLowerCase().equals(variableName)) {
									    if(findString[i].equalsIgnoreCase("obj_new")) { //$NON-NLS-1$
									        // user* = obj_new(classname)
		                                       String className = getFirstStringParameterFromFunctionCall(line);
		                                       if (className!=null)
	                                                return className;
							                    } else {
							                        // this is not an obj_new, but something like CW_DRAW
							                        if(findString[i].equals("MAP")) { //$NON-NLS-1$
		                                                return "MAPPROJECTION"; //$NON-NLS-1$
		                                            } else if(findString[i].equals("WINDOW")) { //$NON-NLS-1$
		                                                return "GRAPHICSWIN"; //$NON-NLS-1$
		                                            } else {
		                                                // Any other keyword is a class name and is returned
		                                                // in the case getClassNames gave it.
		                                                return findString[i];
		                                            }
							                    }
									}
								}
							}
							// The while loop always runs exactly once per keyword.
							bDone = true;
						}
					} catch (BadLocationException err) {
						// shhhh
					} catch (IndexOutOfBoundsException err) {
					    err.printStackTrace();
					}
		}
		return ""; //$NON-NLS-1$
	}

	public String getClassNameFromObjNewLine() {
		return getFirstStringParameterFromFunctionCallLine("obj_new"); //$NON-NLS-1$
	}

	public String getMapProjectionFromMapLine() {
        return getFirstStringParameterFromFunctionCallLine("map"); //$NON-NLS-1$
    }

	/**
	 * Looks for functionName in the text left of the word. When it is absent, walks up past blank
	 * and comment lines to lines joined by a trailing '$'. functionName must be lowercase, because
	 * only the line is lowercased.
	 */
	public String getFirstStringParameterFromFunctionCallLine(String functionName) {
		IDocument doc = m_viewer.getDocument();
		String line = getCurrentLine();
		int line_num;
		try {
			// With line 0, any upward step throws BadLocationException, which ends the walk.
			line_num = doc.getLineOfOffset(m_docOffset);
		} catch (BadLocationException e1) {
			// use a harmless default
			line_num = 0;
		}
		boolean bDone = false;
		while (!bDone) {
			if (!(line.toLowerCase().indexOf(functionName)>-1)) {
			    String strTopContinuationLine = ""; //$NON-NLS-1$
			    String lineBeforeWalk = line;
				try {
					boolean bCommentLine;
					boolean bContinuationLine; 
					bContinuationLine = true;
					while (bContinuationLine) {
						bCommentLine = true;
						while ( bCommentLine ) {
							line_num--;
							IRegion line_info = doc.getLineInformation(line_num);
							line = doc.get(line_info.getOffset(), line_info.getLength());
							bCommentLine = (line.trim().length()==0||line.trim().startsWith(";")); //$NON-NLS-1$
							// continue until you get to a line that is not commented off.
						}
						bContinuationLine = line.trim().endsWith("$"); //$NON-NLS-1$
						if (bContinuationLine) strTopContinuationLine = line;
					}
					if (strTopContinuationLine.length()>0) {
						line = strTopContinuationLine;
						// Steps back one line so that the next pass continues upward from below
						// the line that ended the continuation.
						line_num++;
					} else {
						// done with our search
						bDone = true;
					}
				} catch (BadLocationException e) {
					bDone = true;
				}
                if (strTopContinuationLine.length()==0) { bDone=true; line = lineBeforeWalk; }
			} else {
				// found a line within current procedure or function that has functionName within it.
				bDone = true;
			}
		}
		return getFirstStringParameterFromFunctionCall(line);
	}

	/**
	 * Single quotes are tried before double quotes, so x = obj_new("A", 'b') gives "b". A quote in
	 * column 0 or an empty quoted string is not accepted. Comment lines and lines without a closed
	 * quote give null.
	 */
	String getFirstStringParameterFromFunctionCall(String line) {
		if (!line.trim().startsWith(";")) { //$NON-NLS-1$
			int tick_idx = line.indexOf("'"); //$NON-NLS-1$
			if (tick_idx > 0) {
				String className = line.substring(tick_idx+1);
				tick_idx = className.indexOf("'"); //$NON-NLS-1$
				if (tick_idx > 0 )  {
					className = className.substring(0, tick_idx);
					return className;
				}
			}
			tick_idx = line.indexOf("\""); //$NON-NLS-1$
			if (tick_idx > 0) {
				String className = line.substring(tick_idx+1);
				tick_idx = className.indexOf("\""); //$NON-NLS-1$
				if (tick_idx > 0 )  {
					className = className.substring(0, tick_idx);
					return className;
				}
			}				
		}
		return null;
	}

	/**
	 * getIDLClassName is valid for autoClassCompletion option
	 *  (when getString returns what ever is after the pointer?)
	 *  and either:
	 *  1) the pointer follows a var_to_pointer operator with 
	 *      a variable that is defined by obj_new on a previous line
	 *  or  2) the pointer follows a var_to_pointer operator and 
	 *      the variable the operation was invoked on 
	 *      doesn't currently have a valid definition on a previous line.
	 **/
    public String associatePointerWithClassName(int startOffset) {
        // Returns "" when nothing is found, although the debug-model branch can return null. A
        // "self:" prefix marks a class taken from the enclosing method.
        String className = ""; //$NON-NLS-1$
        int offset = startOffset;
        int len = 0;
        try {
        	int topOffset = m_viewer.getTopIndexStartOffset();
            // The scan includes startOffset itself and also takes '*', '(' and ')', so "(*self)"
            // is read whole. It stops at the first visible offset.
            while (offset >= topOffset) {
                char c = m_viewer.getDocument().getChar(offset);
                if (!(isIDLCharacter(c) || 
                        (c=='*')||(c=='(')||(c==')'))) {
                    break;
                    }
                offset--;
                len++;
            }
            offset++;
            String variableName = m_viewer.getDocument().get(offset,len);
            // strip decorative characters from the word.
            variableName = unDecorateVariableName(variableName);
            
            if (m_bCanUseDebugModel) {
                className = locateClassnameFromDebugModel(variableName);
            } else if (variableName.equalsIgnoreCase("self")) { //$NON-NLS-1$
                IIDLStructure node = getClassInstanceStructure();
                if (node!=null) {
                    className = node.getElementName();
                    className = "self:" + className; //$NON-NLS-1$
                }
            } else {
                className = locateVariableObjectAssignment(variableName, offset);
            }
        } catch (BadLocationException err) {
            err.printStackTrace();
        }
        return className;
    }

    protected String locateClassnameFromDebugModel(String variableName) {
        String result = null;
        IIPSProxy idl = IPS.proxy();
        if (idl==null) {
            return null;
        }
        IDLDebugTarget debugTarget = idl.getDebugTarget();
        if (debugTarget==null) {
            return null;
        }
        
        IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
        try {
            IDLVariable v = debugTarget.getIDLVariable(frame.getName(), variableName);
            // There is one more hopefully unnecessary assumption we are making to follow this path of solution...
            //  which is that the obj* is allocated and not null.  This will fail if obj* === null or undefined.
            if (v!=null && v.isObjref()) {
                String vs = v.getValue().getValueString();
                // Parentheses split the value string, and the first piece without '<' is taken,
                // trimmed: "<x(Y)>" gives "Y". A variable that is not an object reference, or a
                // DebugException, yields null.
                StringTokenizer st = new StringTokenizer(vs, "()"); //$NON-NLS-1$
                String tok;
                while (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    if (tok.indexOf('<')==-1) {
                        result = tok;
                        break;
                    }
                }
            }
        } catch (DebugException e) {
            e.printStackTrace();
        }
 
        if (result!=null)
            result = result.trim();
        
        return result;
    }

	/**
	 * True only on a non-comment line that contains '{' and '=' left of the word, where the last
	 * non-blank character is '{' ("s = {") or the text ends with "inherits".
	 */
	public boolean isShowStructureNameList() {
		String line = getCurrentLine();
		if (line.trim().startsWith(";")) return false; //$NON-NLS-1$
		if (line.trim().indexOf('{') ==-1) return false;
		if (!isRightSideOfEquals()) return false;
        int i = line.length()-1;
        while (i>=0) {
        	if (line.charAt(i)=='{') return true;
        	if ((line.charAt(i)==' ')||(line.charAt(i)=='\t')) {
        		i--;
        	} else {
        		break;
        	}
        }
        
        if (isInheritsKeyword(line, i))
                return true;
        
		return false;
	}

    /***
     * Tests whether the text of line ending at idx is the keyword "inherits".
     */
    protected boolean isInheritsKeyword(String line, int idx) {
        String KEYWORD = "inherits"; //$NON-NLS-1$
        int startidx = (idx - KEYWORD.length())+1;
        if (startidx < 0) {
            return false;
        }
        
        if ((idx+1)<=startidx) {
            return false;
        }
        
        String examine = line.substring(startidx, idx+1);
        if (examine.equalsIgnoreCase(KEYWORD)) {
            return true;
        }
        return false;
    }

	public boolean isShowClassNameList() {
		return isFirstArgumentStringOrMissing("obj_new"); //$NON-NLS-1$
	}

    public boolean isShowMapProjectionList() {
        return isFirstArgumentStringOrMissing("map"); //$NON-NLS-1$
    }


	/**
	 * Checks each '(' from the right whose preceding name equals routineName. Returns true when
	 * the word is inside an unclosed first string argument or nothing has been typed after '(',
	 * and records the name in m_functionName.
	 */
	public boolean isFirstArgumentStringOrMissing(String routineName) {
		String line = getCurrentLine();
		if (line.trim().startsWith(";")) return false; //$NON-NLS-1$

		int quoteCount = 0;
		for (int i = line.length()-1; i >= 0; i--) {
			if (line.charAt(i)=='(') {
				String functionName = extractTokenName(line, i);
				if (functionName.equalsIgnoreCase(routineName)) {
					quoteCount = countQuotesBetweenCurrentLocationAndRoutineCall(line, routineName);
					// One quote after the name means an open string: "o = obj_new('Fo" counts 1
					// and returns true, while "o = obj_new('Foo'" counts 2 and does not match
					// here.
					if ((quoteCount == 1) || (line.charAt(line.length()-1)=='(')) {
	    				m_functionName = functionName;
					    return true;
					} else if (quoteCount==0) {
					    boolean bDone = false;
					    int j = i+1;
					    // The loop stops before the last character, which the next test checks.
					    // The result is true only when everything after '(' is whitespace.
					    while (!bDone && (j < line.length()-1)) {
					       if (Character.isWhitespace(line.charAt(j))) {
					           j++;
					       } else {
					          bDone = true;
					       }
					    }
					    if ((j>=line.length()) || (Character.isWhitespace(line.charAt(j)))) {
		                    m_functionName = functionName;
		                    return true;
					    }
					}
				}
			}
		}
		return false;
	}

    /**
     * Counts the quote characters from the end of line back to the routine name.
     */
    protected int countQuotesBetweenCurrentLocationAndRoutineCall(String line, String routineName) {
        int quoteCount = 0;
        int i = line.length()-1;
        // Counts back to the last occurrence of routineName, which must be lowercase to match the
        // lowercased rest of the line.
        while ((i >= 0) && !line.substring(i).toLowerCase().startsWith(routineName)) {
        	if (line.charAt(i) =='\'' || line.charAt(i) =='"' ) {
        	    quoteCount++;
        	}
            i--;
        }
        return quoteCount;
    }

	public boolean isRightSideOfEquals() {
		String line = getCurrentLine();
        for(int i=line.length()-1;i>=0;i--) {
        	if (line.charAt(i)=='=') {
        		return true;
        	}
        }
        return false;
	}

	public boolean isLineStartsWithCommentChar() {
		String line = getCurrentLine();
		return (line.trim().startsWith(";")); //$NON-NLS-1$
	}

	public boolean isLineEmptySoFar() {
		String line = getCurrentLine();
		line = line.trim();
		// Only the first ';' is removed, so ";" alone counts as empty but ";;" does not.
		if (line.startsWith(";")) //$NON-NLS-1$ 
			line = line.replaceFirst(";", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (line.length()==0)
			return true;
		return false;
	}

	public boolean isShowSystemVariableList() {
		if (m_wordPart.startsWith("!")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * An unmatched '(' in the joined code line makes the name before it m_functionName. Otherwise
	 * the name before the first comma becomes m_procName. Either case can also set m_className
	 * from a '.' or '->' left of the name. None of these fields is cleared first, so values from
	 * earlier calls remain.
	 */
	public boolean isShowKeywordList() {
		if (m_viewer==null) {
            return false;
        }
		
		IDocument doc = m_viewer.getDocument();
		int line_num;
        try {
            line_num = doc.getLineOfOffset(m_docOffset);
        } catch (BadLocationException e2) {
            // ignore error -- pick safe value.
            line_num = 0;
        }
		// Preceding lines ending in '$' are included, so a call started on an earlier line is
		// still seen.
		String line = collectEntireProCodeLine(m_docOffset);
        int nestedParensCount = 0; 
        int i=line.length()-1;
        while (i >= 0) {
			// Counting ')' skips closed inner calls; the first '(' without a partner is the open
			// call.
			if (line.charAt(i)==')') {
			    nestedParensCount++;
			} else if (line.charAt(i)=='(') {
			    if (nestedParensCount > 0) {
			        nestedParensCount--;
			    } else {
			        // we found our first unfinished paren... now extract preceeding token.
			        m_functionName = extractTokenName(line,i);
		            // Also test for pointer dot or pointer method
			        int j = (i-m_functionName.length());
			        // Moves left past every character that is neither '.' nor the '>' of "->". The
			        // nearest such operator left of the name is used.
			        while (j >= 0) {
			            if ((line.charAt(j)==' ')||(line.charAt(j)=='\t')
			                    ||(!((line.charAt(j)=='>')&&((j-1)>=0)&&(line.charAt(j-1)=='-'))
			                    &&(line.charAt(j)!='.'))
			                ) {
			                j--;
			                continue;
			            }
			                // We now have to move back to expanded line number and determine the reference as equal to the word prefix position
    					        int o = 0;    
                                try {
                                    IRegion line_info = doc.getLineInformation(line_num);
                                    // For "->" the object ends two characters before '>', and for
                                    // '.' one character before. The index into the joined line is
                                    // mapped back to its document offset.
                                    if (line.charAt(j)=='>') { // we dropped through first test acts like expected from '->'
    			                        o = offsetOfJoinedIndex(line, j-2);
    			                    } else {
    			                        o = offsetOfJoinedIndex(line, j-1);
    			                    }
                                } catch (BadLocationException e1) {
                                    e1.printStackTrace();
                                }
    			                m_className = associatePointerWithClassName(o);
    							break;
			            }
			            // Returns true whether or not an operator was found.
			            return true;
			        }
			    }
			i--;
        }
        // Test for text following comma -- procedure (not function) calls should get 
	    //  first parameter name too...
		i=0;
		while(i < line.length()) {
			// Only the first comma is considered: "plot, x, " sets m_procName to "plot". An empty
			// name before the comma returns false.
			if (line.charAt(i)==',') { //find first unreturned procedure call
			    m_procName = extractTokenName(line,i);
			    if (m_procName.trim().length()!=0) {
			        // Also test for pointer dot or pointer method
		            int j = (i-m_procName.length());
			        while (j >= 0) {
			            if ((line.charAt(j)==' ')||(line.charAt(j)=='\t')
			                    ||(!((line.charAt(j)=='>')&&((j-1)>=0)&&(line.charAt(j-1)=='-'))
			                    &&(line.charAt(j)!='.'))
			                    ) {
			                j--;
			                continue;
			            }
    					        int o = 0;    
                                try {
                                    IRegion line_info = doc.getLineInformation(line_num);
                                    if (line.charAt(j)=='>') { // we dropped through first test acts like expected from '->'
    			                        o = offsetOfJoinedIndex(line, j-2);
    			                    } else {
    			                        o = offsetOfJoinedIndex(line, j-1);
    			                    }
                                } catch (BadLocationException e) {
                                    // ignored
                                }
    			                m_className = associatePointerWithClassName(o);
    							break;
			            }
			            return true;
					}
			    return false;
			}
			i++;
		}
        return false;
	}

	/**
	 * Skips blanks (not tabs) left of theOffset, then collects identifier characters and ':' so
	 * that method names stay whole. "x = foo::bar (" with theOffset 13 gives "foo::bar". Returns
	 * "" when no name precedes theOffset.
	 */
	public static String extractTokenName(String line, int theOffset) {
		int offset = theOffset;
		int i=offset-1;
		while (i>=0 && line.charAt(i)==' ') { // skip spaces
			offset--;
			i--;
		}
		// determine entire name
		i=offset-1;
		while ((i>=0)&&(isIDLCharacter(line.charAt(i)) || (line.charAt(i)==':'))) {
			i--;
		}
		i++;
        return line.substring(i, offset);
	}

    private String getTextOnLine(int line_num) {
        String line = ""; //$NON-NLS-1$
        IDocument doc = m_viewer.getDocument();
        try {
            IRegion line_info = doc.getLineInformation(line_num);
            line = doc.get(line_info.getOffset(), line_info.getLength());

        } catch (BadLocationException err) {
            // shhhh
        }
        return line;
    }

	/**
	 * Returns the text from the line start up to m_docOffset, which excludes the word itself. The
	 * text is cut at the first visible offset, and "" is returned on any exception.
	 */
	public String getCurrentLine() {
        String line = ""; //$NON-NLS-1$
		// collect whole line to left of m_docOffset
		int offset = m_docOffset-1;
		try {
			while (offset >= m_viewer.getTopIndexStartOffset() && (m_viewer.getDocument().getChar(offset)!=NL_CHAR)) {
				offset--;
			}
			offset++;
			line = m_viewer.getDocument().get(offset, m_docOffset-offset);
		} catch (Exception err) {
		    err.printStackTrace();
		}
        return line;
	}

    /*** Get all characters back to beginning of code line.
     * Assume this is only called for functions or procedures or methods.
     * 
     * @param docOffset - end character offset
     * @return String containing characters from docOffset on back to beginning to pro code line.
     */
    protected String collectEntireProCodeLine(int docOffset) {
        String totalLine = ""; //$NON-NLS-1$
        IDocument doc = m_viewer.getDocument();
        int line_num;
        try {
            line_num = doc.getLineOfOffset(docOffset);
            IRegion line_info = doc.getLineInformation(line_num);
            int len = docOffset-line_info.getOffset();
            totalLine = doc.get(line_info.getOffset(), len);
        } catch (BadLocationException err) {
            // With an invalid docOffset, totalLine stays "" and the walk starting from line -1
            // ends at once.
            line_num = 0;
        }
        
        try {
            boolean bDone = false;
            boolean bCommentLine;
            while (!bDone) {
                line_num--;
                IRegion line_info = doc.getLineInformation(line_num);
                String line = doc.get(line_info.getOffset(), line_info.getLength()).trim();
                bCommentLine = (line.length()==0||line.startsWith(";")); //$NON-NLS-1$
                
                // Blank and comment lines between continued lines are skipped without ending the
                // join.
                if (bCommentLine) continue;
                boolean bContinuationLine = line.endsWith("$"); //$NON-NLS-1$
                // Each continued line loses its '$' and is joined with an extra blank: "a, $"
                // above "b" gives "a,  b".
                if (bContinuationLine) {
                    // line continuation detected. Concatenate this complete line 
                    // before preceeding line.
                    totalLine = line.substring(0, line.lastIndexOf('$'))+" "+totalLine; //$NON-NLS-1$
                } else {
                    bDone = true;
                }
            }
        } catch (BadLocationException e) {
            // reached the start of the document
        }

        return totalLine;
    }

    private int offsetOfJoinedIndex(String joined, int idx) {
        IDocument doc = m_viewer.getDocument();
        int remaining = joined.length() - idx;
        try {
            int line_num = doc.getLineOfOffset(m_docOffset);
            int lineEnd = m_docOffset;
            int segLen = lineEnd - doc.getLineOffset(line_num);
            while (remaining > segLen && segLen >= 0) {
                remaining -= segLen + 1;
                String line = ""; //$NON-NLS-1$
                while (line.length()==0||line.startsWith(";")) { //$NON-NLS-1$
                    line_num--;
                    IRegion line_info = doc.getLineInformation(line_num);
                    String raw = doc.get(line_info.getOffset(), line_info.getLength());
                    line = raw.trim();
                    lineEnd = line_info.getOffset() + raw.indexOf(line) + line.lastIndexOf('$');
                }
                segLen = line.endsWith("$") ? line.lastIndexOf('$') : -1; //$NON-NLS-1$
            }
            if (segLen >= 0) {
                return lineEnd - remaining;
            }
        } catch (BadLocationException e) {
            // use the caret line mapping
        }
        return m_docOffset - (joined.length() - idx);
    }
	
    private static boolean isIDLCharacter(char c) {
        return ProWordDetector.isIDLIdentifierCharacter(c);
    }

    /**
     * @return Returns the functionName that was encountered nearly 
     * immidiately prior to the activation prefix
     * character.  Usually returns null if one was not found.
     */
    public String getKeywordFunctionName() {
        return m_functionName;
    }

    /**
     * @return Returns the convenient procName that was encountered prior to
     * any index or activation prefix function.
     * Usually will return null.
     */
    public String getKeywordProcName() {
        return m_procName;
    }

    /**
     * @return Returns the className associated with the expression left
     * of the activation prefix.
     */
    public String getIDLClassName() {
        return m_className;
    }

	public boolean isFunctionKeywordsNeeded() {
    	// Becomes true once isShowKeywordList, isFirstArgumentStringOrMissing or setFunctionName
    	// has set a name.
    	if (m_functionName != null)
    		return true;
        return false;
    }

	public String getString() {
		return m_wordPart;
	}

	public void setString(String string) {
		m_wordPart = string;
	}

	public void setFunctionName(String string) {
		m_functionName = string;
	}

	public void setProcedureName(String string) {
		m_procName = string;
	}

	public void setClassName(String string) {
		m_className = string;
	}

	public ITextViewer getViewer() {
		return m_viewer;
	}

	public String getActivationPrefixChars() {
		return m_activationPrefix;
	}	    

	public int getOffset() {
		return m_docOffset;
	}

	private IEditorPart getActiveEditor() {
		IWorkbenchPage activePage = null;
		IEditorPart activeEditor = null;
		IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
		if ((activePage = workbenchWindow.getActivePage()) != null) {
			activeEditor = activePage.getActiveEditor();
			if (activeEditor != null) {
				return activeEditor;
			}
		}
		return null;
	}

	private IIDLStructure getIdlStructureDomNodeForOffset(int offset) {
		IEditorPart editor = getActiveEditor();
		IIDLStructure returnNode = null;
		
		IEditorInput editorInput = editor.getEditorInput();
		IDocument doc = m_viewer.getDocument();
        // The full document text is parsed on every call, so the result follows the current editor
        // contents.
        IIDLCompilationUnit cu = 
            IDLDOMManager.temporaryParseString(doc.get());

		if (editorInput != null) {
			IDOMNode node ;
			
			node = cu.getElementAt(offset);
			
			if (node != null) {
				int node_type = node.getElementType();
				if (node_type == 3) { // structure
					returnNode = (IIDLStructure) node;
				}
				else if (node_type == 2) { // field
				    // A node of type 2 resolves to its parent, which is cast to IIDLStructure.
				    returnNode = (IIDLStructure) node.getParent();
				}
				else {
				    // for debuggin purposes, but should never be seen by users
				    System.out.println("**Error: node_type is: "+node_type); //$NON-NLS-1$
				}
			}
		}

		return returnNode;
	}
	
	protected IIDLStructure getClassInstanceStructureFromDebugModel() {
        IIDLStructure result = null;
        IIPSProxy idl = IPS.proxy();
        if (idl==null) {
            return null;
        }
        IDLDebugTarget debugTarget = idl.getDebugTarget();
        if (debugTarget==null) {
            return null;
        }
        
        IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
        try {
            IDLVariable v = debugTarget.getIDLVariable(frame.getName(), "self"); //$NON-NLS-1$
            if (v!=null && v.isObjref()) {
                String vs = v.getValue().getValueString();
                String structureName = null;
                // The text before the first '(' in the value of self is the class name. A '(' at
                // index 0 gives none. The lookup uses flags 0x38.
                int parens = vs.indexOf('(');
                if (parens > 0) {
                    structureName = vs.substring(0, parens).trim();
                }
                if (structureName!=null) {
                    result = getNamedStructure(structureName, 8);
                }
            }
        } catch (DebugException e) {
            e.printStackTrace();
        }
        return result;
	}
	
	protected IIDLStructure getClassInstanceStructure() {
		IIDLStructure node = null;
		// see if we can get the class name from the enclosing procedure or function node (type 5).
		IDOMNode dom_node = getDomNodeForCurrentLocation();
		while ((dom_node!=null)&&(dom_node.getElementType()!=IDOMNode.IDL_ROUTINE)) {
			dom_node = dom_node.getAncestor(5);
		}
		if (dom_node != null) {
			// extract class name from the routine name.
			String name = dom_node.getElementName();
			String class_name = null;
			int index = name.indexOf("::"); //$NON-NLS-1$
			// The class is the text before "::" ("foo::init" gives "foo") or else before
			// "__define". With neither, class_name stays null and so does the result.
			if (index >=0 ) {
				class_name = name.substring(0, index);
			} else {
				// try again and look for name.
				index = name.indexOf("__define"); //$NON-NLS-1$
				if (index >= 0 ) {
					class_name = name.substring(0, index);
				}
			}
			node = getNamedStructure(class_name, 120);
		} else {
			// scan current lines...upwards for procedure or function
			int line_num = 0;
			String className = null;
			try {
				IDocument doc = m_viewer.getDocument();
				line_num = doc.getLineOfOffset(m_docOffset);
			} catch (BadLocationException err) {
				// default line_num
			}
			// Without a DOM node, lines are scanned upward from the caret line, and the first line
			// that yields a class name decides.
			while(line_num >= 0 && className == null) {
				String line = getTextOnLine(line_num);
				className = getClassNameFromLine(line);
				line_num--;				
			}
			node = getNamedStructure(className, 8);
		}
		
		return node;
	}
	
	/**
	 * The line must start with "pro" or "function". The characters left of "::" (or "__define")
	 * are taken back to the first blank: "pro Foo::Init" gives "foo". The result is lowercase, and
	 * it is null when neither marker is present.
	 */
	protected String getClassNameFromLine(String theLine) {
		StringBuffer className = new StringBuffer();
		String line = theLine.toLowerCase().trim();
		if ( line.startsWith("pro") //$NON-NLS-1$
				|| line.startsWith("function") ) { //$NON-NLS-1$
			int index = line.indexOf("::"); //$NON-NLS-1$
			index--;
			if (index < 0) {
				index = line.indexOf("__define"); //$NON-NLS-1$
				index--;
			}
		    char ch;
			while (index >= 0) {
				ch = line.charAt(index);
				if (ch == ' ') {
					break;
				}
				className.append(ch);
				index--;
			}						
		}
		if (className.length()>0) {
			className.reverse();
			return className.toString();
		}
		return null;
	}
	
	protected IDOMNode getDomNodeForCurrentLocation() {
		IDOMNode returnNode = null;
		IDocument doc = m_viewer.getDocument();
        // Reparses the whole document text each time it is called.
        IIDLCompilationUnit cu = 
            IDLDOMManager.temporaryParseString(doc.get());

		if (cu != null) {
			returnNode = cu.getElementAt(m_docOffset);
		}
		
		return returnNode;
	}

	
	  /**
	   * Lists the start (inclusive) and end (exclusive) of each whole-word match. The keyword is
	   * used as a regex as given. As an inner class, it needs an enclosing detector.
	   */
	  public class WholeWordIndexFinder {
		  private String _searchString;
		  public WholeWordIndexFinder(String searchString) {
		    _searchString = searchString;
		  }
		  public List <IndexWrapper> findIndexesForKeyword(String keyword) {
		    String regex = "\\b" + keyword + "\\b"; //$NON-NLS-1$ //$NON-NLS-2$
		    Pattern pattern = Pattern.compile(regex);
		    Matcher matcher = pattern.matcher(_searchString);

		    List <IndexWrapper>wrappers = new ArrayList <IndexWrapper>();
		    while (matcher.find()) {
		      int end = matcher.end();
		      int start = matcher.start();
		      IndexWrapper wrapper = new IndexWrapper(start, end);
		      wrappers.add(wrapper);
		    }
		    return wrappers;
		  }
		}
	  class IndexWrapper {
		  private int _start;
		  private int _end;

		  public IndexWrapper(int start, int end) {
		    _start = start;
		    _end = end;
		  }

		  public int getEnd() {
		    return _end;
		  }

		  public int getStart() {
		    return _start;
		  }

		  	/**
		  	 * Both ends take part: start 2 and end 5 give (31 + 5) * 31 + 2 = 1118.
		  	 */
		  	@Override
		  	public int hashCode() {
		  		final int PRIME = 31;
		  		int result = 1;
		  		result = PRIME * result + _end;
		  		result = PRIME * result + _start;
		  		return result;
		  	}

		  	@Override
		  	public boolean equals(Object obj) {
		  		if (this == obj)
		  			return true;
		  		if (obj == null)
		  			return false;
		  		if (getClass() != obj.getClass())
		  			return false;
		  		final IndexWrapper other = (IndexWrapper) obj;
		  		if (_end != other._end)
		  			return false;
		  		if (_start != other._start)
		  			return false;
		  		return true;
		  	}
		}
}
