/*
 * Represents a parsed routine, either a function or a procedure, as a DOM node whose children are
 * its parameters, keywords and an optional doc node, and builds hover-help text for it.
 * getDocString rereads the source file from disk. It first gathers the comment lines just below
 * the declaration and, only if that yields nothing, the comment lines just above it. From those it
 * keeps the lines between ';+' and ';-' markers or, when the static include-all flag is set, every
 * adjacent comment line. Two inner line readers walk a char buffer downward and upward, and the
 * syntax section comes from the doc node if one exists, otherwise from the parameter list.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDoc;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLParameter;
import com.cyroro.idldt.core.dom.IIDLRoutine;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Routine
 */
public class IDLRoutine extends IDLCUMember implements IIDLRoutine
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it applies to every routine; when true, both disk readers treat the markers as
	 * already seen and copy every gathered comment line.
	 */
	private static boolean m_bIncludeAllCommentsAdjacentToProcedure = false;
	
	/* This is true for functions, false for procedures. */
	protected boolean m_isFunction;
	
	private boolean   m_isReservedWord = false;
	
	/**
	 * Set to true by either disk reader when it copies a line; nothing in this class sets it back
	 * to false, so it stays true for later getDocString calls on this routine.
	 */
	protected boolean m_bRetrievedIDLDoc = false;		// true if IDLDoc was retrieved
	/**
	 * Used only when getDocString is asked for full HTML support.
	 */
	protected Text2HTML m_text2HTMLConverter = new Text2HTML(this);
	
    /**
     * Shared by all instances and filled once, by the first constructor call that finds it null.
     */
    protected static HashSet<String> m_idlDocTagHashSet = null;
    
    /**
     * Create a new IDLRoutine
     * @param parent
     * 		The parent of this IDLRoutine.
     * @param name
     * 		The name of the routine.  If this is the main routine, then
     * 		name is null.
     * @param isFunction
     * 		true if this is a Function.
     */
    public IDLRoutine(IDOMNode parent, String name, boolean isFunction, 
    		int offset,	int length, int nameOffset, int nameLength)
    throws IllegalArgumentException {
        super(parent, name, offset, length, nameOffset, nameLength);
        this.m_isFunction = isFunction;
        
        // build HashSet containing all IDLDoc @tags, if we haven't done so already
    	if (m_idlDocTagHashSet == null) {
    		buildIDLDocTagHashSet();
    	}
    }
    
    /**
     * Stores the argument directly as the include-all-adjacent-comments flag, so true makes every
     * later doc lookup on any routine copy all adjacent comment lines.
     */
    public static void setOnlyIDLDocInHoverHelp(boolean bOnlyIDLDocInHoverHelp) {
    	m_bIncludeAllCommentsAdjacentToProcedure = bOnlyIDLDocInHoverHelp;
    }
    
    public boolean hasIDLDOC() {
    	return m_bRetrievedIDLDoc;
    }
    
	@Override
	public int compareTo(final IIDLRoutine other) {
		// Compares names with any 'Class::' prefix removed and ignoring case, so 'a::Foo' and
		// 'b::foo' compare equal.
		return getRoutineName().compareToIgnoreCase(other.getRoutineName());
	}

	@Override
	public String getRoutineName() {
		String name = this.getElementName();
		// Example: 'myobj::init' gives index 5 and the result 'init'; a name without '::' is
		// returned unchanged.
		int x = name.indexOf("::");
		if (x != -1)
			name = name.substring(x + 2);
		return name;
	}
	
	@Override
	public boolean isFunction() {return this.m_isFunction;}

	@Override
	public boolean isClassMethod() 
	{
		if(this.getElementName().indexOf("::") != -1)
			return true;
		return false;
	}

	@Override
	public boolean isInit()
	{
		// Lowercasing first makes 'MyObj::Init' match, while a plain routine named 'init' without
		// '::' does not.
		return this.getElementName().toLowerCase().endsWith("::init");
	}

	@Override
	public boolean isMainRoutine() {
		// The constructor takes a null name for the main routine, which this test detects.
		return this.getElementName() == null;
	}
	
	//Parameter functions
	@Override
	public IIDLParameter createParameter(String name, int offset, int length, int nameOffset, int nameLen) {
		// The parameter becomes a child of this routine, which is how getParameters and
		// getParameter find it later.
		IIDLParameter param = new IDLParameter(this,name,offset,length,nameOffset,nameLen);
		this.addChild(param);
		return param;
	}

	@Override
	public int getNumberOfParameters() {
		return this.getParameters().length;
	}

	@Override
	public IIDLParameter[] getParameters() {
		// Filters children by element type 6; toArray into an IIDLParameter array throws
		// ArrayStoreException if any such child is not a parameter.
		ArrayList<IDOMNode> list = this.getChildrenOfType(6);
		IIDLParameter[] array = new IIDLParameter[list.size()];
		list.toArray(array);
		return array;
	}

	@Override
	public IIDLParameter getParameter(String name) {
		// Matches on both type and name, so a keyword child with the same name is not returned.
		return (IIDLParameter)this.getChildOfTypeAndName(6, name);
	}
	
	//Keyword functions
	@Override
	public IIDLKeyword createKeyword(String name, String varName, int offset, int length, int nameOffset, int nameLen) {
		IIDLKeyword keyword = new IDLKeyword(this,name,varName,offset,length,nameOffset,nameLen);
		this.addChild(keyword);
		return keyword;
	}
	
	@Override
	public int getNumberOfKeywords() {
		return this.getKeywords().length;
	}

	@Override
	public IIDLKeyword[] getKeywords()
	{
		// Same filtering as getParameters, using element type 7 and the keyword array.
		ArrayList<IDOMNode> list = this.getChildrenOfType(7);
		IIDLKeyword[] array = new IIDLKeyword[list.size()];
		list.toArray(array);
		return array;
	}

	@Override
	public IIDLKeyword getKeyword(String name)
	{
		return (IIDLKeyword)this.getChildOfTypeAndName(7, name);
	}
	
	//Doc functions
	@Override
	public IIDLDoc createDoc() {
		// Each call adds another doc child, but getDoc returns only the first one.
		IDLDoc doc = new IDLDoc(this);
		this.addChild(doc);
		return doc;
	}

	@Override
	public IIDLDoc getDoc() {
		// A null result makes the syntax builder fall back to the parameter list.
		ArrayList<IDOMNode> list = this.getChildrenOfType(8);
		IIDLDoc[] array = new IIDLDoc[list.size()];
		list.toArray(array);
		return (array.length>0)?array[0]:null;		// we expect there will be only one DOCParent
	}
	
	/**
	 * Reads the file text before this routine's start offset and gathers the comment block ending
	 * just above the declaration. It returns the copied lines, each prefixed by two spaces and
	 * ended by the platform line separator, or an empty buffer when there is no filename, no
	 * matching block or a read error.
	 */
	private StringBuffer readRoutineCommentBlockAboveRoutineFromDisk() {
		BufferedReader reader = null;
		StringBuffer idlDocComments = new StringBuffer();

		try {
			String fname = getFilename();
			if (fname != null) {
				int target_offset = this.m_sourceRange.getOffset();
				reader = new BufferedReader(new FileReader(fname));
				// The extra slot stays '\0'; the gatherer's constructor discards the partial line
				// after the last newline, which holds this slot and any text on the declaration's
				// line before the routine start.
				char[] bytes = new char[target_offset + 1];
				
				reader.read(bytes, 0, target_offset);
				reader.close();
					
				boolean bHaveBeginTag = false;
				boolean bHaveEndTag   = false;
		            
	            // With the include-all flag both markers count as already seen, so any non-empty
	            // run of comment lines is accepted, and the first ';+' met still stops the scan.
	            if (m_bIncludeAllCommentsAdjacentToProcedure == true) {
	            	bHaveBeginTag = true;
	            	bHaveEndTag = true;
	            }

	            ArrayList<String> headerLineList = new ArrayList<String>();
	            boolean bDone = false;

	            CommentGathererBottomToTop cg = new CommentGathererBottomToTop(bytes);
	            while (bDone == false) {
	            	// Lines come upward from the routine, so a block's closing ';-' is seen before
	            	// its opening ';+'.
	            	String line = cg.getNextLine();
	            	
	            	if (line.startsWith(";")) {				    							    							
	            		if (line.startsWith(";-")) {
	            			bHaveEndTag = true;
	            		}
	            		
	            		// ';+' stops the scan only after a ';-' has been seen; a ';+' met earlier
	            		// is stored as an ordinary line.
	            		if (bHaveEndTag == true && line.startsWith(";+")) {
	            			bHaveBeginTag = true;
	            			bDone = true;
	            		}

	            		// The leading ';' is dropped, so marker lines are stored as '+' or '-'.
	            		String aline = line.substring(1);
	    				headerLineList.add(aline);
	            	}
	            	else if (line.equals("done")) {
	                	bDone = true;
	            	}
	            	else if (line.length() > 0 && !line.startsWith(";")) {
	                	bDone = true;
	            	}
            	}
	            
	            String newline = System.getProperty("line.separator");
	            if (headerLineList.size() > 0 && (bHaveBeginTag == true && bHaveEndTag == true)) {
	            	boolean bInsideIDLDoc = false;
            		// The list is in bottom-up order, so walking it backward restores file order.
            		// Example: ';+', '; Does X', ';-' above the routine are stored as '-', ' Does
            		// X', '+'; this loop skips '+', copies '   Does X' and drops '-', because the
            		// inside flag is cleared before the copy test.
            		for (int i=headerLineList.size()-1; i>=0; i--) {
                		String line = headerLineList.get(i);                

                		if (line.startsWith("+")) {
                			bInsideIDLDoc = true;
                		}
                		
                		if (line.startsWith("-")) {
                			bInsideIDLDoc = false;
                		}                		
                		
                		// copy the lines inside the IDLDoc block, skipping the opening '+' line,
                		// or every line when all adjacent comments are included
                		if (m_bIncludeAllCommentsAdjacentToProcedure == true 
                				|| (bInsideIDLDoc && !line.startsWith("+"))) {
	                		m_bRetrievedIDLDoc = true;
	                		idlDocComments.append("  ");
	                		idlDocComments.append(line);
	                		idlDocComments.append(newline);
                		}
                	}                    	
	            }
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return idlDocComments;
	}

	/**
	 * Reads the routine's own source range from disk and gathers the comment lines right after its
	 * declaration, returning the same two-space, line-separator format as the upward reader, or an
	 * empty buffer on no filename, no block or a read error.
	 */
	private StringBuffer readRoutineCommentBlockBelowRoutineFromDisk() {
		BufferedReader reader = null;
		StringBuffer idlDocComments = new StringBuffer();
		
		try {
			String fname = getFilename();
			if (fname == null)
				return idlDocComments;
			
			int target_offset = this.m_sourceRange.getOffset();
			int target_length = this.m_sourceRange.getLength();
			
			// A routine with an empty source range never gets a comment block below it.
			if ((target_length > 0) && (target_offset >= 0)) {
	
				reader = new BufferedReader(new FileReader(fname));
						
				// The extra final slot stays '\0'; if the last line is reached, trim removes it.
				char[] bytes = new char[target_length + 1];
				
				// Skipping then reading targets exactly the routine's range; for example, offset
				// 120 and length 40 read characters 120 through 159.
				reader.skip(target_offset);
				reader.read(bytes, 0, target_length);
				reader.close();
	
				boolean bHaveBeginTag = false;
				boolean bHaveEndTag   = false;
	            
	            if (m_bIncludeAllCommentsAdjacentToProcedure == true) {
	            	bHaveBeginTag = true;
	            	bHaveEndTag = true;
	            }
	
	            ArrayList<String> headerLineList = new ArrayList<String>();
	            boolean bDone = false;

	            // Its constructor already consumes the declaration line and any '$' continuation
	            // lines, so the first line returned here follows the declaration.
	            CommentGathererTopToBottom cg = new CommentGathererTopToBottom(bytes);
	            while (bDone == false) {
	            	String line = cg.getNextLine();
	            	
	            	if (line.startsWith(";")) {				    							    							
	            	
	            		// Unlike the upward scan, markers do not stop the loop: every comment line
	            		// up to the first code line is stored, and ';-' counts only after a ';+'.
	            		if (line.startsWith(";+")) {
	            			bHaveBeginTag = true;
	            		}
	            		
	            		if (bHaveBeginTag == true && line.startsWith(";-")) {
	            			bHaveEndTag = true;
	            		}

	            		String aline = line.substring(1);
	    				headerLineList.add(aline);
	            	}
	            	else if (line.equals("done")) {
	        		bDone = true;
	            	}
	            	else if (line.length() > 0 && !line.startsWith(";")) {
	        		bDone = true;
	            	}
            	}
	            
	            String newline = System.getProperty("line.separator");
	            if (headerLineList.size() > 0 && 
	            	(bHaveBeginTag == true && bHaveEndTag == true))
	            {
	            	boolean bInsideIDLDoc = false;
	            	// The list is already in file order; the '+' line is skipped and the '-' line
	            	// dropped just as in the upward reader.
	            	for (int i=0; i<headerLineList.size(); i++) {
	                    	String line = headerLineList.get(i);                
	
	                    	if (line.startsWith("+")) {
	                			bInsideIDLDoc = true;
	                		}
	                		
	                		if (line.startsWith("-")) {
	                			bInsideIDLDoc = false;
	                		}
	                		
	                    	// copy the lines inside the IDLDoc block, skipping the opening '+' line,
	                    	// or every line when all adjacent comments are included
	                    	if (m_bIncludeAllCommentsAdjacentToProcedure == true 
	                    		|| (bInsideIDLDoc && !line.startsWith("+"))) {
	                    		m_bRetrievedIDLDoc = true;
	                    		idlDocComments.append("  ");
	                    		idlDocComments.append(line);
	                    		idlDocComments.append(newline);
	                    	}
	                }
	            }
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return idlDocComments;
	}

	/**
	 * Builds the Syntax heading and body, then an optional Keywords section; with full HTML it
	 * uses h1 and p elements, otherwise bold labels followed by breakSpace, a paragraph break plus
	 * non-breaking spaces used as indentation.
	 */
	private String buildSyntaxPortionOfDocString(boolean bFullHTMLSupport,
											     boolean bIncludeKeywords) {
		StringBuffer description = new StringBuffer();
		String breakSpace = "<p>&#160; &#160;";

	    if (bFullHTMLSupport) {
	    	description.append("<h1>Syntax</h1><p>");
	    }
	    else {
	    	description.append("<b>Syntax</b>");
	    	description.append(breakSpace);
	    }
    	
	    IIDLDoc doc = this.getDoc();
    	if (doc == null) {
        	IIDLParameter[] parameters = this.getParameters();
    		if (this.isFunction()) {
    			// Example: function foo with parameters x and y gives 'Result = foo(x, y)',
    			// procedure bar with the same parameters gives 'bar, x, y', and a function with no
    			// parameters gives 'Result = foo( )'.
    			description.append("Result = ").append(this.getElementName()).append("(");
    		}
    		else {
    			description.append(this.getElementName());
    			if (parameters.length>0) {
    				description.append(", ");
    			}
    		}
    		for (int i = 0; i < parameters.length; i++) {
    			if (i>0) {
    				description.append(", ");
    			}
    			description.append(parameters[i].getElementName());
    		}
    		if(this.isFunction()) {
    			if(parameters.length == 0) {
    				description.append(' ');
    			}
    			description.append(')');
    		}
    	} else {
    		// Newlines in the doc's syntax become line breaks, so multi-line syntax keeps its
    		// layout once rendered.
    		String syntax = doc.getSyntax();
    		if (bFullHTMLSupport) {
    			syntax = syntax.replaceAll("\n", "<br>");
    		}
    		else {
    			syntax = syntax.replaceAll("\n", breakSpace);
    		}
    		description.append(syntax);
    	}
    	if (bFullHTMLSupport) {
    		description.append("</p>");
    	}
    	else {
    		description.append("<br>");
    	}
    	
    	/* if we are not showing the IDLDoc, then we want to show the keywords section */
    	if (bIncludeKeywords) {
	   		IIDLKeyword[] keywords = this.getKeywords();
	    	if (keywords.length>0) {
	    		if (bFullHTMLSupport) {
	        		description.append("<h1>Keywords</h1><p>");
	    		}
	    		else {
	        		description.append("<br><b>Keywords</b>");
	        		description.append(breakSpace);
	    		}
	    		for (int i = 0; i < keywords.length; i++) {
	    			if (i>0) {
	    				if (bFullHTMLSupport) {
	        				description.append("<br>");
	    				}
	    				else {
	    					description.append(breakSpace);
	    				}
	    			}
	    			// Each keyword shows its name, then ' = ' and its variable name when that is
	    			// not null, for example 'TITLE = title'.
	    			description.append(keywords[i].getElementName());
	    			String varName = keywords[i].getVariableName();
	    			if (varName != null) {
	    				description.append(" = ").append(varName);
	    			}
	    		}
	    		if (bFullHTMLSupport) {
	        		description.append("</p>");
	    		}
	    		else {
	    	    	description.append("<br>");
	    		}
	    	}
    	}
    	return description.toString();
	}
    

    /**
     * A block below the declaration wins, since the disk is read above only when the lower read
     * gives no text. The result is the syntax part followed by the documentation part when one was
     * retrieved, and the keywords section is left out once documentation was retrieved.
     */
    @Override
    public String getDocString(boolean bFullHTMLSupport) {
    	String idlDocString = null;

        // load up the IDLDoc string (if any) that is explicitly inserted into the comment
    	// block immediately below the procedure definition StatementText, for this object
    	StringBuffer idlDocComments = this.readRoutineCommentBlockBelowRoutineFromDisk();

    	// if we do not have any IDLDoc stuff below the routine, then try above
    	if (idlDocComments.length() == 0) {
    		idlDocComments = this.readRoutineCommentBlockAboveRoutineFromDisk();
    	}

        if (m_bRetrievedIDLDoc) {
	    	if (bFullHTMLSupport) {		// if we support full HTML
	    		// convert the IDLDoc to HTML for improved viewing
	    		idlDocString = m_text2HTMLConverter.getHTML(idlDocComments.toString());
	    	}
	    	else {					// otherwise just put the text of the comment block in the doc string
		    	// Plain-text mode keeps the comment's line layout by wrapping it in a pre element
		    	// under a bold heading.
		    	idlDocComments.insert(0, "<br><b>Documentation</b><br/><pre>");
		    	idlDocComments.append("</pre>");
				idlDocString = idlDocComments.toString();
	    	}
    	}
    	
    	// now form up the syntax description
    	String docString = this.buildSyntaxPortionOfDocString(bFullHTMLSupport, 
    			                                              !m_bRetrievedIDLDoc);
    	if(idlDocString != null) {
    		docString += idlDocString;
    	}
		return docString;
    }
    
    /**
     * Replaces the shared static set with documentation tags grouped as routine and file tags,
     * file-only tags and directory tags.
     */
    protected void buildIDLDocTagHashSet() {
		m_idlDocTagHashSet = new HashSet<String>();
    	
    	// file and routine comments
    	m_idlDocTagHashSet.add("@abstract");
    	m_idlDocTagHashSet.add("@author");
    	m_idlDocTagHashSet.add("@bugs");
    	m_idlDocTagHashSet.add("@categories");
    	m_idlDocTagHashSet.add("@copyright");
    	m_idlDocTagHashSet.add("@customer_id");
    	m_idlDocTagHashSet.add("@examples");
    	m_idlDocTagHashSet.add("@field");
    	m_idlDocTagHashSet.add("@hidden");
    	m_idlDocTagHashSet.add("@history");
    	m_idlDocTagHashSet.add("@inherits");
    	m_idlDocTagHashSet.add("@keyword");
    	m_idlDocTagHashSet.add("@obsolete");
    	m_idlDocTagHashSet.add("@param");
    	m_idlDocTagHashSet.add("@pre");
    	m_idlDocTagHashSet.add("@post");
    	m_idlDocTagHashSet.add("@private");
    	m_idlDocTagHashSet.add("@requires");
    	m_idlDocTagHashSet.add("@restrictions");
    	m_idlDocTagHashSet.add("@returns");
    	m_idlDocTagHashSet.add("@todo");
    	m_idlDocTagHashSet.add("@uses");
    	m_idlDocTagHashSet.add("@version");
    	
    	// file-only comments
    	m_idlDocTagHashSet.add("@file_comments");
    	m_idlDocTagHashSet.add("@hidden_file");
    	m_idlDocTagHashSet.add("@private_file");

    	// directory-only comments
    	m_idlDocTagHashSet.add("@dir");
    }
    
    /**
     * Finds the file that contains this routine.
	 * @return Returns the canonical path of the file, or null if the compilation unit has no DOM file.
	 */
    @Override
    public String getFilename() {
    	String filename = null;
		IIDLCompilationUnit cu = this.getCompilationUnit();

		// A null DOM file gives a null filename, which makes both disk readers return an empty
		// buffer.
		IDOMFile domFile = cu.getDOMFile();
		if (domFile != null) {
    		filename = domFile.getCanonicalPath();
		}
		return filename;
	}

    @Override
    public int getElementType() {
    	return 5;
    }

    @Override
    public String getElementDebugName() {
        return "Meth:" + this.getElementName();
    }
    
    @Override
    public String toString() {
        // Uses m_name directly, so the main routine prints with the text 'null' as its name.
        return "Routine [" + (this.m_isFunction?"function":"procedure") + " '" + this.m_name + "']";
    }
    
    // builds the comment block bottom to top, starting at the end of the buffer
    // supports "\n", "\r" or "\r\n" crlf styles
    protected class CommentGathererBottomToTop {
    	/**
    	 * Index of the last character of the next line to return; 0 marks the buffer as exhausted.
    	 */
    	private int m_offset;
    	private char[] m_bytes;

    	public CommentGathererBottomToTop(char[] bytes) {
    		// Starts at the last character, walks back to the nearest '\n' and stops just before
    		// it, discarding the partial line at the end; with no newline at all the offset
    		// becomes 0 and the first getNextLine returns 'done'.
    		this.m_offset  = (bytes.length <= 0) ? 0 : bytes.length - 1;
    		this.m_bytes = bytes;
    		int i;
    		for(i=this.m_offset; i>=0; i--) {
				if (m_bytes[i] == '\n') {
					i = (i - 1 >= 0) ? i - 1 : i;
					break;
				}
			}
    		this.m_offset = (i<0)?0:i;
    	}
    
    	public String getNextLine() {
    		StringBuffer sb = new StringBuffer();
    		// After the constructor stops before a '\r\n', the offset rests on the '\r'; stepping
    		// over it keeps it out of the line text.
    		if (this.m_bytes[this.m_offset]=='\r') {
    			this.m_offset--;
                this.m_offset = (this.m_offset<0)?0:this.m_offset;				
    		}
    		// Offset 0 doubles as the end marker, so reaching the buffer's first character ends
    		// the gathering.
    		if (this.m_offset == 0) {
    			return "done";
    		}
    		
    		int i;
    		// Collects characters backward until '\n', then sets the next offset past that newline
    		// and any '\r' before it. Example: in 'a;x\r\n;y', reading from 'y' returns ';y', and
    		// the next call starts at 'x' and returns 'a;x'.
    		for(i=this.m_offset; i>=0; i--) {
				if (this.m_bytes[i] != '\n') {
					sb.append(this.m_bytes[i]);
				}
				else {
					i = ((i-1 >= 0) && (this.m_bytes[i-1]=='\r')) ? i - 1 : i;
					this.m_offset = i-1;
					this.m_offset = (this.m_offset<0)?0:this.m_offset;
					break;
				}
			}
			// Running off the front means this was the first line in the buffer, so the next call
			// returns 'done'.
			if (i == -1)
				this.m_offset = 0;

			// Characters were appended in reverse, so reversing restores their order; trim strips
			// indentation and trailing spaces.
			sb.reverse();
			String finalLine = sb.toString().trim();
    		return finalLine;
    	}
    }
    
    // builds the comment block top to bottom, starting at the beginning of the buffer
    // supports "\n", "\r" or "\r\n" crlf styles
    protected class CommentGathererTopToBottom {
    	/**
    	 * Index of the first character of the next line; it equals the buffer length once the
    	 * buffer is exhausted.
    	 */
    	private int m_offset = 0;
    	private char[] m_bytes;
    	
    	public CommentGathererTopToBottom(char[] bytes) {
    		this.m_bytes = bytes;
    		
    		// Consumes the declaration line so that callers start reading after it.
    		String lineStr = this.getNextLine();
    		
    		// skip the rest of a declaration continued with '$', along with comment and blank lines in it
    		if (lineStr.endsWith("$")) {
    			lineStr = this.getNextLine();
            	
    	   	// Example: 'pro p, a, $' followed by 'b' reads 'b' here as the last continuation line
    	   	// and ends the loop, while 'b, $' or a ';' or blank line between continuation lines
    	   	// keeps it reading.
    	   	while ( (lineStr.equals("done") == false) 
    	   		    && 
    	   			(lineStr.endsWith("$") || lineStr.startsWith(";")	|| (lineStr.length() == 0))) 
    	       	{
   	   			lineStr = this.getNextLine();
  	        }
    	}
    	}
    	
    	public String getNextLine()
    	{
			StringBuffer sb = new StringBuffer();

			// 'done' is returned only after the last line has been consumed.
			if (m_offset == m_bytes.length)
				return "done";
			
			int start = m_offset;
			// Defaults to the end so that a final line without a terminator exhausts the buffer.
			m_offset = m_bytes.length;
			for (int i = start; i < m_bytes.length; i++) {
				if (m_bytes[i] == '\n') {
					m_offset = i + 1;
					break;
				}
				else if (m_bytes[i] == '\r' && i<(m_bytes.length - 1) && m_bytes[i+1] == '\n') {
					m_offset = i + 2;
					break;
				}
				else if (m_bytes[i] == '\r') {
					m_offset = i + 1;
					break;
				}
				else
					sb.append(m_bytes[i]);
			}

			// trim removes surrounding whitespace and also the '\0' padding slot at the buffer's
			// end.
			String finalLine = sb.toString().trim();

			return finalLine;
    	}
    }
    
	/**
	 * @returns Returns the IsReservedWord value.
	 */
	@Override
	public boolean isReservedWord() {
		return m_isReservedWord;
	}
	
	/**
	 * @param b The isReservedWord to set.
	 */
	@Override
	public void setReservedWord(boolean b) {
		// The flag starts false, and only this setter changes it.
		m_isReservedWord = b;
	}
}
