package com.cyroro.idldt.toolpalette.internal.ui;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.toolpalette.IDLVisTool;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Wraps a Text field with a content assist popup and a focus-only decoration showing the trigger
 * key. The one-argument constructor proposes procedure names; the three-argument one proposes
 * keywords, macro variables and positional-argument macros.
 */
public class FieldWithAssist {

	protected static final String CTRL_PLUS_SPACE = "Ctrl+Space";
	
    protected Text m_text;
    protected ControlDecoration m_controlDecoration;
    protected FieldDecoration m_fieldDecoration;
    protected ContentAssistType m_proposalType;

    private enum ContentAssistType
    {
        PROCEDURE_NAME,
        KEYWORDS
    }
    
    protected Text m_procNameText = null;
    protected Text m_positionalArgText = null;
    
    // The range within which a proposal is made
    int m_proposalRangeEnd;
    int m_proposalRangeStart;
    
    // get the formatted content assist key sequence selected by the user to show in the description of the decoration
    private String m_contentAssistKeySeq;

    public FieldWithAssist(Text text )
    {
        m_text = text;
        m_proposalType = ContentAssistType.PROCEDURE_NAME;
        installContentProposalAdapter(new TextContentAdapter());
    }
    
    /**
     * procNameText and positionalArgText must not be null, because the keyword provider calls
     * getText on both.
     */
    public FieldWithAssist(Text text, Text procNameText, Text positionalArgText)
    {
        m_text = text;
        m_proposalType = ContentAssistType.KEYWORDS;
        m_procNameText = procNameText;
        m_positionalArgText = positionalArgText;
        installContentProposalAdapter(new TextContentAdapter());
    }

    /**
     * Prefers the command-line content assist binding, then the generic text content assist
     * binding. Returns "" when neither is bound, which leaves empty parentheses in the decoration
     * text.
     */
    protected String getContentAssistKeySequence()
    {
    	IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
    	String seq = bindingService.getBestActiveBindingFormattedFor("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist");
    	if(seq == null)
    		seq = bindingService.getBestActiveBindingFormattedFor("org.eclipse.ui.edit.text.contentAssist.proposals");
    	if(seq == null || seq.equals("(null)"))
    		seq = "";
    	
    	return seq;
    }

    /* Installs the content proposal adapter and the content assist decoration on the text field */
    void installContentProposalAdapter(IControlContentAdapter contentAdapter) 
    {
    	KeyStroke keyStroke;
    	// If the bound sequence cannot be parsed into a KeyStroke, fall back to Ctrl+Space.
    	// m_contentAssistKeySeq is reformatted from the stroke so the decoration text matches the
    	// key that actually works.
    	try {
    		m_contentAssistKeySeq = getContentAssistKeySequence();
    		keyStroke = KeyStroke.getInstance(m_contentAssistKeySeq);
    	}
    	catch(Exception ex) {
    		try {
    			keyStroke = KeyStroke.getInstance(CTRL_PLUS_SPACE);
    			m_contentAssistKeySeq = keyStroke.format();
    		}
    		catch(Exception ex2) {
    			// If all else fails, try with the code
    			keyStroke = KeyStroke.getInstance(16777235);
    			m_contentAssistKeySeq = keyStroke.format();
    		}
    	}
    	
        // No auto-activation characters, so the popup opens only on the key stroke.
        char[] autoActivationCharacters = (char[])null;
        ContentProposalAdapter adapter = new ContentProposalAdapter(m_text,
                contentAdapter, getContentProposalProvider(), 
                keyStroke, autoActivationCharacters);
        
        adapter.setAutoActivationDelay(500);
        // this is the code that keeps this pop-up up if they hit backspace or any other non filter char
        adapter.setPropagateKeys(true);
        adapter.setFilterStyle(1);
        adapter.setPopupSize(new Point(200, 300));

        // Procedure names replace the field contents when accepted.
        // For keywords the adapter itself ignores the accepted proposal;
        // the listener below inserts it instead.
        if(m_proposalType == ContentAssistType.PROCEDURE_NAME)
        	adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        else
        {
        	adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
         
            // we want it to insert the new proposal at the cursor and replace the current
            // keyword so use the content proposal listener to make that happen
            IContentProposalListener iCPListener = new IContentProposalListener()
            {
                public void proposalAccepted(IContentProposal proposal)
                {
                    try {

	                	// special handling for keywords and sub macros
	            		String textInWidget = m_text.getText();
	            		String proposalText = proposal.getContent();
	            		
	            		if(textInWidget == null || textInWidget.length() == 0)
	            		{
	            			m_text.setText(proposalText);
	            			int offset = proposalText.length();
	            			m_text.setSelection(offset, offset);      // move cursor ahead of inserted proposal
	            		}
	            		else
	            		{
	                        // wipe out the keyword the user was typing and insert the new one
	            			// and put the cursor down at the end of the new chars
	                        // NOTE: the proposal range is computed in getKeywordPrefix
		            		StringBuilder finalText = new StringBuilder();
		                    // Worked example: text "X KE" with the cursor at 4 gives start 2 and
		                    // end 3, so "KEYWORD" yields "X KEYWORD" with the cursor at 9. This
		                    // relies on getKeywordPrefix having run against the current text,
		                    // since the range fields are not recomputed here.
		                    char[] chars = textInWidget.toCharArray();
	                        for(int i=0; i< m_proposalRangeStart; ++i)
	                            finalText.append(chars[i]);
	                        finalText.append(proposalText);
	                        int cursorOffset = finalText.length();
	                        
	                        // End is the character just before the cursor, so everything from the
	                        // cursor onward is kept.
	                        for(int i=m_proposalRangeEnd+1; i<chars.length; ++i)
	                            finalText.append(chars[i]);
	                        
		            		m_text.setText(finalText.toString());
		            		m_text.setSelection(cursorOffset, cursorOffset);
	            		}
                    }
                    catch (Exception e)
                    {}
                }
            };

            adapter.addContentProposalListener(iCPListener);
        }

        initContentAssistDecoration();
    }

    protected void initContentAssistDecoration()
    {
        m_controlDecoration = new ControlDecoration(m_text, SWT.TOP | SWT.LEFT);

        m_controlDecoration.setShowOnlyOnFocus(true);
        
        // get the decorator's image
        FieldDecorationRegistry reg = FieldDecorationRegistry.getDefault();
        // The description is set on both the registry decoration and the control decoration, e.g.
        // "<message> (Ctrl+Space)".
        m_fieldDecoration = reg.getFieldDecoration("DEC_CONTENT_PROPOSAL");
        m_controlDecoration.setImage(m_fieldDecoration.getImage());
        setContentAssistDecorationDescription();
    }
    
    private void setContentAssistDecorationDescription()
    {
    	String desc = Messages.FieldWithAssist_ContentAssistAvailable + " (" + m_contentAssistKeySeq + ")";
    	m_fieldDecoration.setDescription(desc);
        m_controlDecoration.setDescriptionText(desc);
    }

    
    protected IContentProposalProvider getContentProposalProvider()
    {
    	if(m_proposalType == ContentAssistType.PROCEDURE_NAME)
    		return new ProcedureNameProposalProvider();
    	else
    		return new KeywordAndMacroProposalProvider();
    }

    // return list of IDL Procedure names for the content assist popup
    protected class ProcedureNameProposalProvider implements IContentProposalProvider 
    {
        /**
         * Only the text before the cursor is matched. The flag value 0x800 is added when nothing
         * has been typed.
         */
        public IContentProposal[] getProposals(String contents, int position) 
        {
            // The TreeSet uses Proposal.compareTo, so names that differ only in case collapse into
            // one entry and come out in case-insensitive order.
            TreeSet<IContentProposal> proposalTree = new TreeSet<IContentProposal>();
            String token = contents.substring(0, position);
            
            // get the active DOM manager so we can query for routines
            IIDLDOMManager dm = IDLDOMManager.getActiveManager();

            if(dm == null)
            {
                return new IContentProposal[0];
            }
            
            int flags = 565;
            
            // extra search flag when there is no token to match
            if(token.length() == 0)
                flags |= 0x800;
            
            IIDLRoutine[] routines = dm.findRoutines(token, flags );
            Arrays.sort(routines);
                    
            for (int i = 0; i < routines.length; i++) 
            {
                String rname = routines[i].getRoutineName();
                
                // skip internal routines
                if(rname.startsWith(".") || rname.indexOf("...") > -1 || rname.length() == 0)
                    continue;

                IContentProposal p = new Proposal(rname.toUpperCase(), null);
                proposalTree.add (p);
            }
            
            // turn the tree into an array
            IContentProposal[] finalProposalArray = turnProposalTreeIntoProposalArray(proposalTree);

            return finalProposalArray;
        }
    }
    
    protected class KeywordAndMacroProposalProvider implements IContentProposalProvider 
    {
        /**
         * Keywords are added before macros. When a macro and a keyword are equal ignoring case,
         * the keyword entry stays, because TreeSet.add keeps the existing element.
         */
        public IContentProposal[] getProposals(String contents, int position) 
        {
        	String newline = System.getProperty("line.separator");
        	String actionMacro = Messages.FieldWithAssist_ActionMacro + newline + "  ";
        	
            TreeSet<IContentProposal> proposalTree = new TreeSet<IContentProposal>();
            
            // get the active DOM manager so we can query for routines
            IIDLDOMManager dm = IDLDOMManager.getActiveManager();

            if(dm == null)
            {
                return new IContentProposal[0];
            }
            
            // get the partial keyword
            String keywordPrefix = getKeywordPrefix(contents, position);
            
            // get the proc name to try finding keywords
            IIDLRoutine routine = findRoutineInDOM(m_procNameText.getText().trim());
            if(routine != null)
            	addRoutineKeywordsToProposals(proposalTree, routine, keywordPrefix);
            
            // add macro variables
            String[] macros = IDLVisTool.MACRO_VARIABLES;
            String[] descriptions = IDLVisTool.MACRO_DESCRIPTIONS;
            
            for(int i=0; i<macros.length; ++i)
            {
            	// The prefix from getKeywordPrefix is upper case, so macros are upper-cased before
            	// the startsWith test. The descriptions array is indexed in parallel with the
            	// macros.
            	String macro = macros[i].toUpperCase();

            	// if the user has typed a prefix, only return items that start with it
            	if(keywordPrefix != null && keywordPrefix.length() > 0  && !macro.startsWith(keywordPrefix))
            		continue;
            	
            	IContentProposal p = new Proposal(macro, actionMacro + descriptions[i]);
            	proposalTree.add(p);
            }
            
            // add any positional arguments that are in the positional arg text box
            String posArgs = m_positionalArgText.getText();
            if(posArgs != null && posArgs.trim().length() > 0)
            {
	            // Each comma-separated piece yields %1, %2, … by position. For "a,b," split drops
	            // the trailing empty piece, giving %1 and %2.
	            String[] args = posArgs.split(",");
	            for(int i=0; i<args.length; ++i)
	            {
	            	String macro =  "%" + Integer.toString(i+1);

	            	// if the user has typed a prefix, only return items that start with it
	            	if(keywordPrefix != null && keywordPrefix.length() > 0 && !macro.startsWith(keywordPrefix))
	            		continue;
	            	
	            	String description = Messages.FieldWithAssist_SubstitutePositionalArgument + " " + Integer.toString(i+1);
	            	
	            	IContentProposal p = new Proposal(macro, actionMacro + description);
	            	proposalTree.add(p);
	            }
            }
            
            // turn the tree into an array
            IContentProposal[] finalProposalArray = turnProposalTreeIntoProposalArray(proposalTree);

            return finalProposalArray;
        }

        /**
         * A prefix starting with '%' can only be a macro, so no keywords are added in that case.
         * _EXTRA and _REF_EXTRA are always left out.
         */
        private void addRoutineKeywordsToProposals(TreeSet<IContentProposal> proposalTree, IIDLRoutine routine, String keywordPrefix)
        {

        	String newline = System.getProperty("line.separator");
            IIDLKeyword[] keywords = routine.getKeywords();
            
            // prepare the documentation
            String keywordDesc = routine.getElementName() + " " + Messages.FieldWithAssist_Keyword + newline + "  ";
            
            // don't add keywords in this case
        	if(keywordPrefix != null && keywordPrefix.startsWith("%"))
        		return;
        	
            for (int i = 0; i < keywords.length; i++) 
            {
            	String keyword = keywords[i].getElementName().toUpperCase();
            	
            	// skip _REF_EXTRA and _EXTRA
            	if(keyword.equalsIgnoreCase("_REF_EXTRA") || keyword.equalsIgnoreCase("_EXTRA"))
            		continue;

            	// if the user has typed a partial keyword, don't add this if it doesn't start with the same chars
            	if(keywordPrefix != null && keywordPrefix.length() > 0  && !keyword.startsWith(keywordPrefix))
            		continue;
            	
                IContentProposal p = new Proposal(keyword, keywordDesc);
                proposalTree.add(p);
            }
        }

		protected IIDLRoutine findRoutineInDOM(String procName)
        {
            if(procName == null || procName.length() == 0)
                return null;
           
            IIDLDOMManager dm = IDLDOMManager.getActiveManager();

            if(dm == null)
            	return null;
            
            int flags = 117;
            IIDLRoutine[] routines = dm.findRoutines(procName, flags);
            
            if(routines == null || routines.length == 0)
            	return null;
            
            // if more than one routine is found, prefer one without a filename;
            // otherwise use the first one found.
            IIDLRoutine routine = null;
            // With several matches, the first routine whose filename is null wins. With a single
            // match, or none without a filename, routines[0] is used.
            if(routines.length > 1)
            	for(int i=0; i<routines.length; ++i)
            	{
            		IIDLRoutine r = routines[i];
            		if(r.getFilename() == null)
            		{
            			routine = r;
            			break;
            		}
            	}
            
            if(routine == null)
            	routine = routines[0];
            
            return routine;
        }
    
    }



    /**
     * Represents a content assist proposal
     */
    protected class Proposal implements IContentProposal, Comparable<Object>
    {
        protected String m_value;
        protected String m_doc;
        public Proposal(String value, String doc)
        {
            m_value = value;
            m_doc = doc;
        }
        
        /**
         * Objects are equal if obj is a Proposal whose content
         * matches this one's, ignoring case.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof Proposal))
            	return false;
            
            if(obj instanceof Proposal)
            {
                Proposal p = (Proposal)obj;
                if(p.getContent().equalsIgnoreCase(getContent()))
                    return true;
            }

            return false;
        }
        
        /**
         * Compare two proposals by their content, ignoring case.
         */
        public int compareTo(Object obj)
        {
            if(!(obj instanceof Proposal))
            	return -1;

            Proposal p = (Proposal)obj;
            return getContent().compareToIgnoreCase(p.getContent());
        }
        
        /**
         * Return the content that the receiver represents. This is the
         * String that will be inserted into the field when the proposal
         * is accepted. 
         */
        public String getContent()
        {
            return m_value;
        }

        /**
         * Return the zero-relative index representing the logical
         * insertion point of the proposal when it is inserted
         * into the associated field. 
         */
        public int getCursorPosition()
        {
            // Places the cursor after the inserted text.
            return m_value.length();
        }

        /**
         * Return additional information about the proposal. This method
         * will be called whenever a particular proposal becomes 
         * the current selection, and the String that is returned 
         * will be shown in some form of pop-up window.
         */
        public String getDescription()
        {
            return m_doc;
        }

        /**
         * Return the string to be displayed in a list of proposals. This
         * will only be called if this proposal is
         * to be displayed in some form of list.
         */
        public String getLabel()
        {
            return m_value;
        }
        
    }

	/**
	 * Copies in the tree's iteration order, i.e. case-insensitive ascending.
	 */
	public IContentProposal[] turnProposalTreeIntoProposalArray(TreeSet<IContentProposal> proposalTree)
    {
        final int PROPOSALCOUNT = proposalTree.size();
        IContentProposal[] result = new IContentProposal[PROPOSALCOUNT];
        Iterator<IContentProposal> iterator = proposalTree.iterator();
        
        int index=0;
        IContentProposal o;
        while(iterator.hasNext())
        {
            o = iterator.next();
            result[index] = o;
            index++;
        }

        return result;
    }

    /*
     * Comments are not in scope for IDL, so we don't need to worry about them here.
     * A keyword is essentially a continuous sequence  of identifier characters
     * or '?' characters, optionally preceded by a '%'. If we're interested in the
     * token that the cursor is directly behind (i.e., the one we'd offer up as
     * content assist), then we just need to grab the previous identifier characters
     * ahead of the current cursor position. If there is no content, we return null.
     */
    protected String getKeywordPrefix(String theContents, int position)
    {
        // Returns the run of '?' and identifier characters ending just before position,
        // upper-cased. A leading '%' is included in the run. As a side effect it sets the proposal
        // range. If no delimiter is found, start stays 0 and the whole text up to position is the
        // prefix.
        if(theContents == null || theContents.length() == 0)
            return null;

        String contents = theContents;
        try
        {
            contents = contents.substring(0, position);
            
            char[] ca = contents.toCharArray();
            
            // walk backwards until we fall off the "grid" or encounter
            // a char that isn't part of the language
            int length = ca.length;
            m_proposalRangeEnd = length-1;
            m_proposalRangeStart = 0;

            for(int i=length-1; i>-1; --i)
            {
                if(ca[i] == '?' || ProWordDetector.isIDLIdentifierCharacter(ca[i]))
                {
                    continue;
                }
                else if(ca[i] == '%')
                {
                	// The '%' belongs to macro names, so it is part of the prefix and of the range
                	// that gets replaced.
                	m_proposalRangeStart = i;
                	break;
                }
                else
                {
                	m_proposalRangeStart = i+1;
                	break;
                }
            }
            
            String keyword = contents.substring(m_proposalRangeStart);
            return keyword.toUpperCase();
        }
        catch (Exception e)
        {}

        return null;
    }
}
