package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class RestructuredTextDOMTree {
		/**
		 * Bit flags for findIDLdocTags's flags argument; OR them together to search both tag sets.
		 */
		public static final int INCLUDE_FILE_TAGS = 0x0001;
		public static final int INCLUDE_ROUTINE_TAGS = 0x0002;

		// nested class representing nodes in the IDLdoc tree
		class IDLdocTreeNode {
			/**
			 * TREETOP is used only for the root. HEAD is a section heading, P a paragraph, DT a
			 * subheading line, and DD the container holding a subheading's value paragraphs.
			 */
			static final int TREETOP = 0;
			static final int HEAD = 1;
			static final int P = 2;
			static final int DT = 3;
			static final int DD = 4;
			
			protected int m_type;
			protected String m_data;
			protected ArrayList <IDLdocTreeNode> m_kids;
			protected IDLdocTreeNode m_parent = null;
			/**
			 * Column of the first non-whitespace character of the line that made this node.
			 * getCurrentLineType compares new lines against it to choose between a sibling and
			 * nested content.
			 */
			protected int m_indentation;
			protected boolean m_bIsCodeBlock = false;
			
			public IDLdocTreeNode(int type, String data, int indentation ) {
				m_type = type;
				m_data = data;
				m_indentation = indentation;
			}

			/**
			 * Concatenates without a separator, so callers supply their own: a leading space when
			 * continuing a paragraph, or "</ul>" when parse closes a list.
			 */
			public void addData(String data) {
				m_data = m_data + data;
			}
			
			/**
			 * Sets the back-link that parse uses to climb the tree. The child list is created on
			 * first use, so leaf nodes keep null.
			 */
			public void addChild(IDLdocTreeNode node) {
				node.m_parent = this;;
				if ( m_kids == null ) 
					m_kids = new ArrayList<IDLdocTreeNode>();
				 m_kids.add(node);
			}
			
			public IDLdocTreeNode getParent() {
				return m_parent;
			}
			
			/**
			 * A code line that came from a blank line has empty data, so it gets a non-breaking
			 * space and its rendered paragraph is not collapsed.
			 */
			public void setCodeBlockAttrib() {
				m_bIsCodeBlock = true;
				if ( m_data.length() == 0 )
					m_data = "&nbsp;";
			}
			
			public int getType() {
				return m_type;
			}
			
			public int getIndentation() {
				return m_indentation;
			}
			
			/**
			 * Renders children in insertion order; a node without children adds nothing.
			 */
			protected void appendHTMLforKids(StringBuffer html) {
				if ( m_kids == null )
					return;
				
				for ( int i = 0 ; i < m_kids.size() ; i++ ) {
					IDLdocTreeNode node = m_kids.get(i);
					node.appendHTML(html);
				}
			}
			
			// true if pattern occurs at least twice in source
			protected boolean findTwoOccurrences ( String source, String pattern ) {
				// The second search starts one character past the first match, so overlapping
				// matches count: "***" contains "**" at 0 and at 1.
				int firstIndex = source.indexOf(pattern);
				if ( firstIndex > -1 ) {
					int secondIndex = source.indexOf(pattern, firstIndex+1);
					if ( secondIndex > -1 )
						return true;
				}
				return false;
			}
			
				
			/**
			 * pattern is a regular expression, which is why callers escape "*". The first match
			 * gets pat1 and the next remaining match gets pat2, so "a **b** c" becomes "a <b>b</b>
			 * c".
			 */
			protected String replaceSequencePair(String source, String pattern, String pat1, String pat2) {
				String result = source.replaceFirst(pattern, pat1);
				result = result.replaceFirst(pattern, pat2);
				return result;
			}
			
			/**
			 * Returns the directory of the routine's compilation unit including the trailing
			 * separator, e.g. "/src/lib/foo.pro" gives "/src/lib/". It returns "" when there is no
			 * compilation unit, or when the path has no separator (lastIndexOf -1 gives
			 * substring(0,0)).
			 */
			protected String getSourceFolderName () {
				String pathSep = System.getProperty("file.separator");
				String folderName = "";
				IIDLCompilationUnit cu = m_idlRoutine.getCompilationUnit();
				if ( cu == null )
					return folderName;
				
				folderName = cu.getDOMFile().getCanonicalPath();
				int i = folderName.lastIndexOf(pathSep);
				folderName = folderName.substring(0, i+1);
				return folderName;
			}
			
			/**
			 * Matches the directive case-insensitively and rewrites it in place, e.g. ".. image::
			 * pic.png more" becomes <img align="absmiddle" src="DIR/pic.png" alt="DIR/pic.png"/>
			 * followed by " more", where DIR comes from getSourceFolderName. The loop rescans from
			 * the start each time, and every pass removes one ".. image::" match, so the loop
			 * ends.
			 */
			protected String replaceImageReferences(String theData) {
				String data = theData;
				// ".. image:: file.png"
				int index = data.toLowerCase().indexOf(".. image::");
				while ( index > -1 ) {
					// start at index + 10; stop at first non-space
					int file_start = -1;
					int file_end = -1;
					
					// index+10 is the first character after the ten-character ".. image::".
					for ( int i = index+10 ; i < data.length() ; i++ ) {
						if ( data.charAt(i) != ' ' ) {
							file_start = i;
							break;
						}
					}
					if ( file_start > -1 ) {
						for ( int i = file_start ; i < data.length() ; i++ ) {
							char ch = data.charAt(i);
							// The file name stops at whitespace or at '<', so markup added earlier
							// by fixMarkup is not swallowed into the name.
							if ( Character.isWhitespace(ch) || ch =='<' ) {
								break;
							}
							file_end = i;
						}
						if ( file_end > file_start ) {
							String image_filename = data.substring(file_start,file_end+1);
							
							String sourceFolderName = getSourceFolderName ();
							String the_image = sourceFolderName + image_filename;
							data = data.substring(0,index) + "<img align=\"absmiddle\" src=" +
								"\"" + the_image + "\"" +
								" alt=\"" + the_image + "\"" +
								"/>" + data.substring(file_end+1);
						} else {
							// no valid filename found, so replace just this ".. image::"
							// with ".. image ::" to avoid an endless loop
							data = data.substring(0, index) + ".. image ::" + data.substring(index + 10);
						}
					} else {
						// no valid filename found, so replace just this ".. image::"
						// with ".. image ::" to avoid an endless loop
						data = data.substring(0, index) + ".. image ::" + data.substring(index + 10);
					}
					// look for the next image
					index = data.toLowerCase().indexOf(".. image::");				
				}
				
				return data;
			}

			/**
			 * "**" pairs must be replaced before "*" pairs; otherwise each "**" would read as two
			 * italic markers. Trace: "*a* and **b**" becomes "*a* and <b>b</b>", then "<i>a</i>
			 * and <b>b</b>". A lone leftover marker stays as literal text, because replacement
			 * runs only while two remain. Images are handled last.
			 */
			protected String fixMarkup(String theData) {
				String data = theData;
				data = data.trim();
				
				// markup: make ** .. ** bold, * .. * ital
				boolean found = findTwoOccurrences(data,"**");
				while ( found ) {
					data = replaceSequencePair(data, "\\*\\*", "<b>", "</b>");
					found = findTwoOccurrences(data,"**");
				}
				
				found = findTwoOccurrences(data,"*");
				while ( found ) {
					data = replaceSequencePair(data, "\\*", "<i>", "</i>");
					found = findTwoOccurrences(data,"*");
				}
				
				// markup images
				data = replaceImageReferences(data);
				
				return data;
			}
			
			/**
			 * Code-block paragraphs skip fixMarkup, so asterisks and image directives in code are
			 * emitted as written. DD wraps its own children and returns early so they are not
			 * appended twice. TREETOP falls to default.
			 */
			public void appendHTML(StringBuffer html) {
				switch (m_type) {
				case HEAD:
					html.append("\n<h1>" + m_data + "</h1>");
					break;
				case P:
					if ( m_bIsCodeBlock ) {
						html.append("<p class=\"code\">" + m_data + "</p>");
					} else {
						String new_data = fixMarkup (m_data);
						html.append("<p>" + new_data + "</p>");
					}
					break;
				case DT:
					// The first token is the name and the rest become italic attributes, e.g. "x :
					// in, required" renders as x<i> : in, required</i>. Splitting on a single
					// space turns runs of spaces into empty tokens, which come out as extra
					// spaces.
					String line = m_data.replace('\t', ' ').trim();   // "param x : in, int, 0/required" 
					StringBuffer attribs = new StringBuffer();
					String tokens[] = line.split(" ");
					for (int i=1;i<tokens.length;i++) {
						attribs.append(" " + tokens[i]);
					}
					String sattribs = attribs.toString();
					sattribs = sattribs.replaceAll("\\\\", ""); // remove backslashes
					sattribs = sattribs.replaceAll("\"", ""); // remove double quotes 
					// name followed by its attributes in italics
					m_data = tokens[0] + "<i>" + sattribs + "</i>";
					html.append("\n  <p class=\"subhead\">" + m_data + "</p>");
					break;
				case DD:
					html.append("\n    <div class=\"subheadval\">");
					appendHTMLforKids(html);
					html.append("\n    </div>");
					return;
					
				default:
					html.append("\n");
					break;
				}
				appendHTMLforKids(html);				
			}			
		}

		/**
		 * Root of the tree. m_currentNode is where new nodes attach; parse moves it down into new
		 * nodes and back up through getParent.
		 */
		IDLdocTreeNode m_dom = new IDLdocTreeNode(IDLdocTreeNode.TREETOP, null, 0);
		IDLdocTreeNode m_currentNode = m_dom;
		String m_currentLine;
		String m_nextLine;
		/**
		 * Indentations of the current and next line; -1 means a blank line or no next line.
		 */
		int m_currentLineIndentation;
		int m_nextLineIndentation;
		ArrayList<String> m_rawText;
		IDLRoutine m_idlRoutine;
		/**
		 * True from the first bullet of a list until parse closes the paragraph and appends
		 * "</ul>".
		 */
		boolean m_bAlreadyInList = false;
		/**
		 * Set by a paragraph line ending in "::". While it is set, blank lines and lines indented
		 * past m_codeBlockIndentation (the indentation of the "::" line) become code-block
		 * paragraphs.
		 */
		boolean m_bCodeBlock = false;
		int m_codeBlockIndentation = 0;
		
		
		// line types found while parsing
		static final int SECTION = 1;
		static final int SECTION_WITH_VALUE = 2;
		static final int SUBHEADING = 3;
		static final int SUBHEADING_WITH_ATTRIBUTES = 4;
		static final int SUBHEADING_VALUE = 5;
		static final int PARAGRAPH = 6;
		static final int PARAGRAPH_END = 7;
		
		/**
		 * Static and filled by the first constructor call, so all instances share it. Section
		 * names are title-cased before lookup, which is why ":params:" matches "Params".
		 */
		protected static TreeSet<String> m_sectionNamesContainingSubHeadingsTreeSet = null;
		protected String m_currentSectionName = "";
		/**
		 * Built lazily by the build* methods; each stays null until the first get or build call.
		 */
		protected static TreeSet<String> m_rstRoutineTagTreeSet = null;
		protected static TreeSet<String> m_rstFileTagTreeSet = null;
		protected static TreeSet<String> m_rstAttributeTreeSet = null;
		
		/**
		 * Parsing runs inside the constructor, so the tree is complete once construction returns.
		 */
		public RestructuredTextDOMTree(IDLRoutine idlRoutine, ArrayList<String> rawText) {
			if ( m_sectionNamesContainingSubHeadingsTreeSet == null ) {
				m_sectionNamesContainingSubHeadingsTreeSet = new TreeSet<String>();
				m_sectionNamesContainingSubHeadingsTreeSet.add("Properties");
				m_sectionNamesContainingSubHeadingsTreeSet.add("Fields");
				m_sectionNamesContainingSubHeadingsTreeSet.add("Keywords");
				m_sectionNamesContainingSubHeadingsTreeSet.add("Params");
			}
			
			m_rawText = rawText;
			m_idlRoutine = idlRoutine;
			parse();
			
		}
		
		public static TreeSet<String> getRoutineTagTreeSet() {
			if ( m_rstRoutineTagTreeSet == null )
				buildRstDocRoutineTagTreeSet();
			return m_rstRoutineTagTreeSet;
		}
		
		public static TreeSet<String> getFileTagTreeSet() {
			if ( m_rstFileTagTreeSet == null )
				buildRstDocFileTagTreeSet();
			return m_rstFileTagTreeSet;
		}
		
		public static TreeSet<String> getAttributeTreeSet() {
			if ( m_rstAttributeTreeSet == null )
				buildRstAttributeTreeSet();
			return m_rstAttributeTreeSet;
		}
		
		/**
		 * The selected sets are merged into one TreeSet, so a tag present in both appears once and
		 * results come out sorted. Matching is a case-sensitive prefix test, and each hit has its
		 * second character uppercased, e.g. key ":au" yields ":Author:". With flags 0 the result
		 * is an empty array.
		 */
		public static String[] findIDLdocTags(String key, int flags) {
			TreeSet<String> hs = new TreeSet<String>();
			
		    boolean bDoFileTags = (flags & INCLUDE_FILE_TAGS) != 0;
		    boolean bDoRoutineTags = (flags & INCLUDE_ROUTINE_TAGS) != 0;
		    
			if ( bDoFileTags )
				hs.addAll(getFileTagTreeSet());
			if ( bDoRoutineTags )
				hs.addAll(getRoutineTagTreeSet());
			
			Vector<String> v = new Vector<String>();
			Iterator<String> iter = hs.iterator();
			while ( iter.hasNext() ) {
				String tag = iter.next();
				boolean ok = tag.startsWith(key);
				if ( ok ) {
					// make 2nd char uppercase
					StringBuffer sb = new StringBuffer(tag);
					sb.setCharAt(1, Character.toUpperCase(sb.charAt(1)));
					v.add(sb.toString());
				}
			}
			
			return v.toArray(new String[v.size()]);
		}
		

		/**
		 * Same prefix filter over the attribute set, but the first character is uppercased, e.g.
		 * "def" yields "Default=".
		 */
		public static String[] findIDLdocAttributes(String key) {
			TreeSet<String> hs = getAttributeTreeSet();	
			
			Vector<String> v = new Vector<String>();
			Iterator<String> iter = hs.iterator();
			while ( iter.hasNext() ) {
				String tag = iter.next();
				boolean ok = tag.startsWith(key);
				if ( ok ) {
					// make first char uppercase
					StringBuffer sb = new StringBuffer(tag);
					sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
					v.add(sb.toString());
				}
			}
			
			return v.toArray(new String[v.size()]);
		}
		
		/**
		 * Returns at once if the set is already built, so repeated calls are harmless.
		 */
		public static void buildRstAttributeTreeSet() {
			if ( m_rstAttributeTreeSet != null )
				return;
			m_rstAttributeTreeSet = new TreeSet<String>();
			
			m_rstAttributeTreeSet.add("in");
			m_rstAttributeTreeSet.add("out");
			m_rstAttributeTreeSet.add("optional");
			m_rstAttributeTreeSet.add("private");
			m_rstAttributeTreeSet.add("hidden");
			m_rstAttributeTreeSet.add("required");
			m_rstAttributeTreeSet.add("type=");
			m_rstAttributeTreeSet.add("default=");
			
		}
		
		public static void buildRstDocFileTagTreeSet() {
			if ( m_rstFileTagTreeSet != null )
				return;
			m_rstFileTagTreeSet = new TreeSet<String>();
		
			m_rstFileTagTreeSet.add(":author:");	
			m_rstFileTagTreeSet.add(":copyright:");
			m_rstFileTagTreeSet.add(":examples:");
			m_rstFileTagTreeSet.add(":hidden:");
			m_rstFileTagTreeSet.add(":history:");
			m_rstFileTagTreeSet.add(":private:");
			m_rstFileTagTreeSet.add(":properties:");
			m_rstFileTagTreeSet.add(":version:");			
		}
		

		/**
		 * Tags added twice, such as ":examples:", are kept only once by the set.
		 */
		public static void buildRstDocRoutineTagTreeSet() {
			if ( m_rstRoutineTagTreeSet != null )
				return;
			m_rstRoutineTagTreeSet = new TreeSet<String>();
			
			m_rstRoutineTagTreeSet.add(":description:");
			
			m_rstRoutineTagTreeSet.add(":author:");	
			m_rstRoutineTagTreeSet.add(":copyright:");
			m_rstRoutineTagTreeSet.add(":examples:");
			m_rstRoutineTagTreeSet.add(":hidden:");
			m_rstRoutineTagTreeSet.add(":history:");
			m_rstRoutineTagTreeSet.add(":private:");
			m_rstRoutineTagTreeSet.add(":version:");

			// Alphabetical listing from here on.
			m_rstRoutineTagTreeSet.add(":bugs:");
			m_rstRoutineTagTreeSet.add(":categories:");
			m_rstRoutineTagTreeSet.add(":customer_id:");
			m_rstRoutineTagTreeSet.add(":examples:");
			m_rstRoutineTagTreeSet.add(":fields:");
			m_rstRoutineTagTreeSet.add(":file_comments:");
			m_rstRoutineTagTreeSet.add(":hidden:");
			m_rstRoutineTagTreeSet.add(":hidden_file:");
			m_rstRoutineTagTreeSet.add(":history:");
			m_rstRoutineTagTreeSet.add(":inherits:");
			m_rstRoutineTagTreeSet.add(":keywords:");
			m_rstRoutineTagTreeSet.add(":obsolete:");
			m_rstRoutineTagTreeSet.add(":params:");
			m_rstRoutineTagTreeSet.add(":post:");
			m_rstRoutineTagTreeSet.add(":pre:");
			m_rstRoutineTagTreeSet.add(":private:");
			m_rstRoutineTagTreeSet.add(":private_file:");
			m_rstRoutineTagTreeSet.add(":requires:");
			m_rstRoutineTagTreeSet.add(":returns:");
			m_rstRoutineTagTreeSet.add(":todo:");
			m_rstRoutineTagTreeSet.add(":uses:");
			m_rstRoutineTagTreeSet.add(":version:");
		}
		
		public StringBuffer getHTMLStringBuffer() {
			StringBuffer html = new StringBuffer();
			m_dom.appendHTML(html);
			return html;
		}
		
		/**
		 * Index of the first non-whitespace character; -1 for an empty or all-whitespace line,
		 * which the parser treats as blank.
		 */
		protected int getIndentation(String line) {
			for ( int i = 0; i < line.length(); i++ ) {
				if ( !Character.isWhitespace(line.charAt(i))) 
					return i;
			}
			return -1;
		}


		/**
		 * Loads line i and peeks at line i+1, or sets null/-1 past the end. The line is classified
		 * against the node left by the previous line, before parse climbs out of any paragraph.
		 */
		protected int getNextLine(int i, int nlines)  {
			m_currentLine = m_rawText.get(i);
			m_currentLineIndentation = getIndentation(m_currentLine);
			if ( (i+1) < nlines ) {
				m_nextLine = m_rawText.get(i+1);
				m_nextLineIndentation = getIndentation(m_nextLine);
			} else {
				m_nextLine = null;
				m_nextLineIndentation = -1;
			}
			
			return getCurrentLineType();
		}

		/**
		 * True for ":key: value", where the first space-separated token begins and ends with ':',
		 * e.g. ":returns: int".
		 */
		protected boolean lineIsSectionWithValue(String theLine) {
			String line = theLine;
			
			// we're looking for ":key: value"
			line = line.replace('\t', ' ').trim();
			String tokens[] = line.split(" +");
			if ( tokens.length >= 2 && tokens[0].startsWith(":") && tokens[0].endsWith(":") ) {
				return true;
			}	
			return false;
		}
		
		/**
		 * True only for a lone tag token such as ":params:".
		 */
		protected boolean lineIsSection(String theLine) {
			String line = theLine;
			
			// we're looking for ":key:" alone
			line = line.replace('\t', ' ').trim();
			String tokens[] = line.split(" +");
			if ( tokens.length == 1 && tokens[0].startsWith(":") && tokens[0].endsWith(":")) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Accepts both "x: int" (the first token ends with ':') and "x : in, int" (the second
		 * token is ':').
		 */
		protected boolean lineIsSubHeadingWithValue(String theLine) {
			String line = theLine;
			 
			line = line.replace('\t', ' ').trim();
			String tokens[] = line.split(" +");
			if ( tokens.length >= 2 ) {
				if ( tokens[0].endsWith(":") ) // name: integer
						return true;
				if ( tokens[1].equals(":")) // name : something...
						return true;
				return false;
			}
			return false;
		}

		protected boolean justOneWord(String theLine) {
			String line = theLine;
			 
			line = line.replace('\t', ' ').trim();
			String tokens[] = line.split(" +");
			if ( tokens.length == 1 ) {
				return true;
			}
			return false;
		}
		
		/**
		 * Compares against the title-cased name set by the section handlers.
		 */
		protected boolean inASectionThatCanContainSubHeadings() {
			if ( m_sectionNamesContainingSubHeadingsTreeSet.contains(m_currentSectionName) )
				return true;
			return false;
		}
		
		/**
		 * Checks are tried in order: blank, tag with value, bare tag, then rules based on the
		 * current node. Under a DT, equal indentation means a sibling subheading and any other
		 * indentation means its value. Under a P or HEAD, equal indentation continues the text. In
		 * a section with subheadings, a differently indented "name : ..." line or a single word
		 * becomes a subheading. Example: under a "Params" heading at column 0, "  x : in, int"
		 * gives SUBHEADING_WITH_ATTRIBUTES.
		 */
		protected int getCurrentLineType() {
			
			if ( m_currentLineIndentation == -1 )	
				// blank line
				return PARAGRAPH_END; 

			else if ( lineIsSectionWithValue(m_currentLine) )  // starts with ":" & ends with ":" & more
				return SECTION_WITH_VALUE; 

			else if ( lineIsSection(m_currentLine) ) // starts with ":" & ends with ":"
				return SECTION; 
			
			else if ( m_currentNode.getType() == IDLdocTreeNode.DT ) {
				if ( m_currentLineIndentation == m_currentNode.getIndentation()) {
					// another subheading at the same level
					return SUBHEADING; 
				} else {
					// an indented line under a subheading is its value
					return SUBHEADING_VALUE;
				}
			}
			
			else if ( m_currentNode.getType() == IDLdocTreeNode.P ||
					m_currentNode.getType() == IDLdocTreeNode.HEAD ) {
				if ( m_currentLineIndentation == m_currentNode.getIndentation()) 	{
					return PARAGRAPH;
				} else {
					if ( inASectionThatCanContainSubHeadings() ) {

						if ( lineIsSubHeadingWithValue(m_currentLine) ) { // yes if line has "foo : " early
							return SUBHEADING_WITH_ATTRIBUTES;
						}
						
						if ( justOneWord(m_currentLine) ) {
							// interpreted as a SUBHEADING with no attributes
							return SUBHEADING;
						}
					} 
					// otherwise an indented line (code, note, etc.)
					return PARAGRAPH;
				}
			} else
				
					return PARAGRAPH;
		}
		
		/**
		 * ":params:" becomes heading "Params". The heading becomes the current node, so the
		 * following lines are nested under it.
		 */
		protected void addSectionToDOM() {
			String heading = m_currentLine.replace(':', ' ').trim().toUpperCase();
			
			// now Title Case
			if (heading.length() > 1 ) {
				char firstChar = heading.charAt(0);
				heading = firstChar + heading.substring(1).toLowerCase();  
			}   
			
			IDLdocTreeNode node = new IDLdocTreeNode(IDLdocTreeNode.HEAD, heading, m_currentLineIndentation);
			m_currentNode.addChild(node);
			m_currentNode = node;
			m_currentSectionName = heading;
		}
		
		/**
		 * A line stays in the code block if it is indented past the "::" line, or if it is blank.
		 */
		protected boolean currentLineMeetsCodeBlockCriteria() {
			if ( m_currentLineIndentation > m_codeBlockIndentation )
				return true;
			else if ( m_currentLineIndentation == -1 )
				return true;
			else
				return false;
		}
		/**
		 * A "* " or "- " bullet line opens "<ul><li>" the first time and "<li>" afterwards;
		 * substring(1) drops the bullet character. Outside code mode, a line continues the current
		 * P after a space, so list items share one P. Otherwise a new P child becomes current. In
		 * code mode, each line gets its own code P, and a line not indented past the "::" line
		 * ends code mode and renders as normal text.
		 */
		protected void addParagraphToDOM() {
			
			String lineTrim = m_currentLine.trim();
			
			// if we're starting a bullet point, change the data to <ul><li>. 
			// If we've already started bullet points, just use <li>.
			if ( lineTrim.startsWith("* ") || lineTrim.startsWith("- ")) {
				// drop the bullet character
				String decoration;
				if ( m_bAlreadyInList ) {
					decoration = "<li>";
				} else {
					decoration = "<ul><li>"; 
					m_bAlreadyInList = true;
				}
				lineTrim = decoration + lineTrim.substring(1).trim();
			}
			
			if ( ! m_bCodeBlock && m_currentNode.getType() == IDLdocTreeNode.P )
			{
				// continue the current paragraph, separated by a space
				m_currentNode.addData(" " + lineTrim);
			} else {
				// create a new P node as a child of current node
				IDLdocTreeNode node = new IDLdocTreeNode(IDLdocTreeNode.P, lineTrim, m_currentLineIndentation);
				// if we are happy with the code block criteria, create a code block.
				if ( m_bCodeBlock ) {
					if ( currentLineMeetsCodeBlockCriteria() ) {
						node.setCodeBlockAttrib();
					} else {
						m_bCodeBlock = false;
					}
				}
				m_currentNode.addChild(node);
				m_currentNode = node;
			}
			
			
			// a line ending in "::" means an indented code block follows
			if ( lineTrim.endsWith("::")) { 
				m_bCodeBlock = true;
				m_codeBlockIndentation = m_currentLineIndentation;
			}
		}
		
		/**
		 * ":returns: int value" adds a HEAD "Returns" with the child P "int value". The current
		 * node then returns to the heading's parent, so later lines are not nested under this
		 * heading, but the section name still changes.
		 */
		protected void addSectionWithValueToDOM() {
			StringBuffer value = new StringBuffer();
			String line = m_currentLine.replace('\t', ' ').trim(); 
			String tokens[] = line.split(" ");
			for (int i=1;i<tokens.length;i++ ) {
				value.append(" " + tokens[i]);
			}
			
			// heading from the tag name
			String heading = tokens[0].replace(':', ' ').trim().toUpperCase();
			
			// now Title Case
			if (heading.length() > 1 ) {
				char firstChar = heading.charAt(0);
				heading = firstChar + heading.substring(1).toLowerCase();  
			}   
			
			IDLdocTreeNode headingNode = new IDLdocTreeNode(IDLdocTreeNode.HEAD, heading, m_currentLineIndentation);
			
			m_currentNode.addChild(headingNode);
			
			// the heading gets the value as its paragraph
			m_currentNode = headingNode;
			m_currentNode.addChild( new IDLdocTreeNode(IDLdocTreeNode.P,value.toString().trim(), m_currentLineIndentation));
			m_currentNode = headingNode.getParent();

			// set the section name for the rest of the parse
			m_currentSectionName = heading;
		}
		
		/**
		 * Stores the whole trimmed line; appendHTML splits the name from the attributes later.
		 */
		protected void addSubHeadingToDOM() {
			// after a subheading, the parse looks for its value or the end of 
			// this subheading
			IDLdocTreeNode node = new IDLdocTreeNode(IDLdocTreeNode.DT, m_currentLine.trim(), m_currentLineIndentation);
			m_currentNode.addChild(node);
			m_currentNode = node;
		}

		// called for SUBHEADING_VALUE
		protected void addSubHeadingValueToDOM() {
			// The DD becomes current and the line becomes its first paragraph. parse climbs out of
			// the DD on the next line that is not paragraph content.
			IDLdocTreeNode node = new IDLdocTreeNode(IDLdocTreeNode.DD, null, m_currentLineIndentation);
			m_currentNode.addChild(node);
			m_currentNode = node;
			
			// the line itself becomes the first paragraph of the value
			addParagraphToDOM();
		}
		
		protected void parse() {
			int nlines = m_rawText.size();
			for (int i=0; i<nlines; i++) {
				
				int lineType = getNextLine(i, nlines);  // now has stuff in m_nextLine and lineType
				
				// if last node was P and this line is not a paragraph, the paragraph has ended,
				// so move up to its parent
				
				if ( m_currentNode.getType() == IDLdocTreeNode.P && lineType != PARAGRAPH ) {
					if ( m_bAlreadyInList ) {
						m_currentNode.addData("</ul>");
						m_bAlreadyInList = false;
					}
					m_currentNode = m_currentNode.getParent();
				}
				// Runs after the P check, so a paragraph inside a DD and then the DD itself are
				// both left on the same line.
				if ( m_currentNode.getType() == IDLdocTreeNode.DD && lineType != PARAGRAPH ) {
					m_currentNode = m_currentNode.getParent();
				}
			
				// anything other than paragraph content ends a code block
				if ( lineType != PARAGRAPH && lineType != PARAGRAPH_END)
					m_bCodeBlock = false;

				switch ( lineType ) {
				case SECTION:
					addSectionToDOM();
					break;
				case SECTION_WITH_VALUE:
					addSectionWithValueToDOM();
					break;
				case SUBHEADING:
				case SUBHEADING_WITH_ATTRIBUTES:
					addSubHeadingToDOM();
					break;
				case SUBHEADING_VALUE:
					addSubHeadingValueToDOM();
					break;
				case PARAGRAPH:
					addParagraphToDOM();
					break;
				case PARAGRAPH_END:
					if ( m_bCodeBlock ) {
						// blank lines inside a code block are kept
						addParagraphToDOM();
					}
					break;
				}
				
			}
		}
}
