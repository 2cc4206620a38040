package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.DOMRoutineList;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLRoutine;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLValue;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.keys.IBindingService;
import org.osgi.framework.Bundle;

@SuppressWarnings("deprecation")

/**
 * IDL text hover used to get Hover Helper information within the IDL editor.
 */
public class ProTextHover implements ITextHover, ITextHoverExtension, IInformationProviderExtension2
{	
	private class HoverRoutine implements Comparable<HoverRoutine>
	{
		IIDLRoutine m_r;
		String m_filename, m_comments;
		
		public HoverRoutine(IIDLRoutine r)
		{
			m_r = r;
			m_filename = cleanFilename(r.getFilename());
		}

		/**
		 * Compare the Java versions of the filename and return 
		 * less than 0, 0, >0 appropriately.
		 */
		public int compareTo(HoverRoutine o)
		{
			// Null filenames sort after all others. Two routines with equal cleaned filenames
			// compare as 0, so the TreeSet in filterFoundRoutines keeps only one of them.
			int res;
			
			// do null checks.
			if (m_filename == null && o.m_filename == null)
				return 0;
			if (m_filename == null && o.m_filename != null)
				return 1;
			if (m_filename != null && o.m_filename == null)
				return -1;
			
			res = m_filename.compareTo(o.m_filename);
			
			return res;
		}
		
		public void goGetComments()
		{
			// This must run before getDocString, which otherwise returns null.
			m_comments = m_r.getDocString(m_bFullHTMLSupport);
		}
		
		public String getDocString()
		{
			return m_comments;
		}
		
		public boolean hasIDLDoc()
		{
			// Every routine passed in must be an IDLRoutine, or this cast throws
			// ClassCastException.
			IDLRoutine r = (IDLRoutine)m_r;
			return r.hasIDLDOC();
		}
		
		public String getFilename()
		{
			return m_filename;
		}
		
		protected String cleanFilename(String filename)
		{
			if (filename == null)
				return null;
			
			String clean = filename.trim();
		
			// On Windows, separators become backslashes, one leading backslash is dropped and the
			// result is lowercased, so paths differing only in case or separator style compare
			// equal. For example, "/C:/Lib/x.pro" becomes "c:\lib\x.pro".
			if(PlatformSupport.isWindows())
			{
				clean = clean.replaceAll("/", "\\\\");
				
				// now get rid of leading slash if we got it.
				if (clean.length() > 0 && clean.charAt(0) == '\\')
					clean = clean.substring(1);

				clean = clean.toLowerCase();
			}
						
			return clean;
		}
	}

	private static int MAX_RECURSE_LEVEL = 10;
	private static int MAX_HOVERHELP_LINE_COUNT = 20;
	private int m_newLineCount = 0;
	private static int WIDTH_RECURSE_LEVEL_INDENTATION = 4;
	private IEditorPart m_editor;
	/**
	 * Set from the debug view selection. While empty, the top stack frame name is used instead.
	 */
	String m_selStackFrame = "";
	// min support for full HTML
	boolean m_bFullHTMLSupport = false;
	private IBindingService m_bindingService =
        PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		
	public ProTextHover(IEditorPart editor)
	{
		m_editor = editor;
		// get any selection from the call stack; the editor's own selection service drops the
		// listener when the editor closes
		(editor.getSite() != null ? editor.getSite().getService(ISelectionService.class)
				: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService())
		.addSelectionListener("org.eclipse.debug.ui.DebugView", new ISelectionListener() {

		    // Keeps the text from just after the first '[' at index 1 or later up to the first
		    // "]]". For example, "[Frame[MYPRO]]" gives "MYPRO". A selection without "]]" throws
		    // inside the try and leaves the previous frame name in place.
		    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		        // asking for a selection is the responsibility of the requester!!
		        // so check for null if using the selection !
		        if ((selection != null) && !selection.isEmpty()) {
		           // each event we get an updated selection...
		           String selStackFrame = selection.toString();
		          
		           if (selStackFrame.length() == 0)
		           		return;
		           
		           int offStart = 0, offEnd = 0;
		           try
		           {
			           offStart = selStackFrame.indexOf('[', 1);
			           offStart++;
			           offEnd = selStackFrame.indexOf("]]");
			           m_selStackFrame = selStackFrame.substring(offStart, offEnd);
		           	}
		           	catch(IndexOutOfBoundsException e)
		           	{
		           		return;
		           	}
		           
		           return;
		        }
		    }                               
		});

	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator()
	{
				
		return new IInformationControlCreator()
		{
			public IInformationControl createInformationControl(Shell parent)
			{
				IInformationControl ic;
				
				ic = new DefaultInformationControl(parent, getHoverAffordanceString(), new HTMLTextPresenter(false));
				
				return ic;
			}
		};
	}
	
	/*
	 * Get the default affordance string to display to end users.
	 * Used to let the users know the Hover keystroke F2.
	 * 
	 * NOTE: If the show text hover affordance preference is false return NULL
	 *       If there is no activeBinding, just return the deafult string.
	 */
	String getHoverAffordanceString()
	{
		// Null here means the hover shows no affordance text at all.
		if (!EditorsUI.getPreferenceStore().getBoolean("showTextHoverAffordance"))
			return null;
		
		String defaultTemplate = Messages.ProTextHover_Template;
		if (m_bindingService == null)
			return defaultTemplate;
		String keySequence = m_bindingService.getBestActiveBindingFormattedFor("com.cyroro.idldt.ui.commands.Help.HoverHelpAffordance");
		if (keySequence == null)
			return defaultTemplate;
		
		// Every "F2" in the template is replaced by the currently bound key sequence.
		return defaultTemplate.replaceAll("F2", keySequence);
	}
	

	/*
	 * Find the region of the token around the given offset within the line.
	 */
	public static IRegion extractTokenRegion(String line, int theOffset)
	{
		int offset = theOffset;

		// support hover help info on annotations in the IDL editor.
		if (line.trim().startsWith("@")) // unscientific way to find annotation
		{
			// find beginning of annotation
			int i=0;
			while(i < line.length())
			{
				if (line.charAt(i) == '@')
					break;
				i++;
			}
			offset = i;
			
			i = offset;
			while(i < line.length())
			{
				if (line.charAt(i) == ';')
					break;
				i++;
			}
			i--; // back off the trailing ';'
			
			// end of annotation
			return new Region(offset, (i - offset) + 1);		
		}
		
		// first back up to the first non-IDL char.
		int i;
		for(i=(offset - 1); i >= 0; i--)
		{
			char ch = line.charAt(i);
			if (!ProWordDetector.isIDLIdentifierCharacter(ch))
			{
				if (':' != ch)
					break;
			}
			offset--;
		}
		
		if (offset < 0)
			offset = 0;
		
		// now move forward to the end of the token.
		for(i=offset; i< line.length(); i++)
		{
			char ch = line.charAt(i);
			if (!ProWordDetector.isIDLIdentifierCharacter(ch))
			{
				if (':' != ch)
					break;
			}
		}
		
		i--; // back off the trailing non IDL char
		String currentToken = line.substring(offset, i+1);
		// The bounds check keeps substring from reaching before the start of the line.
		if ((currentToken.indexOf("::") == -1) && (offset-6) >= 0)
		{
			String testString = line.substring(offset-6, offset).toLowerCase();
			if (testString.equals("self->"))
			{
				// include the self->
				offset = offset - 6;
			}
		}
		if ((currentToken.indexOf("::") == -1) && (offset-5) >= 0)
		{
			String testString = line.substring(offset-5, offset).toLowerCase();
			if (testString.equals("self."))
			{
				// include the self.
				offset = offset - 5;
			}
		}
		return new Region(offset, (i - offset) + 1);
	}
	
	/**
	 * Search for a region.
	 * @param document
	 * @param docOffset
	 * @return
	 */
	public static IRegion findTokenRegion(IDocument document, int docOffset)
	{
		int offset = docOffset;
		
		try
		{
			int line_num = document.getLineOfOffset(offset);
			IRegion line_info;
			
			line_info = document.getLineInformation(line_num);
			String line = document.get(line_info.getOffset(), line_info.getLength());
			int offsetInLine = offset - line_info.getOffset();
			
			IRegion tokenRegion = extractTokenRegion(line, offsetInLine);
			int len = tokenRegion.getLength();
		
			IRegion urlRegion = new Region(
					line_info.getOffset() +
					tokenRegion.getOffset(), len);
			
			return urlRegion;
		}
		catch (BadLocationException e)
		{
			return null;
		}
	}
	
	/**
	 * The DOM node is only checked for existence. The help itself is looked up from the token and
	 * the trimmed line.
	 */
	private String getEditHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		String hoverInfo = "";
		
		// we'll do hover help for the current token
		int offset = hoverRegion.getOffset();
		int len = hoverRegion.getLength();
		
		try
		{
			String token = textViewer.getDocument().get(offset, len);
			String line = getCurrentLine(textViewer, offset);

			if (m_editor == null)
				return hoverInfo;
	
			// get the DOM node for the token offset
	        IEditorInput ei = m_editor.getEditorInput();
	        if (ei == null)
	        	return hoverInfo;
	        IDOMNode node = IDLEditorUtilities.getEditorsNode(ei, offset);
	        if (node == null)
	        	return hoverInfo;
	        
	        return getDomNodeHoverInfo(token, line);
		}
		catch (BadLocationException e)
		{
			return hoverInfo;
		}
	}
	
	/**
	 * Prefers the frame chosen in the debug view, then the top frame's name. Returns "" when
	 * neither exists.
	 */
	private String getNameOfSelectedFrame()
	{
		String nameSelFrame = "";
		
		// if set, use the selection...
		if (m_selStackFrame.length() > 0)
			return m_selStackFrame;
		
		// get current selected stack frame
	    IDLStackFrame idlStackFrame = IPS.proxy().getDebugTarget().getThread()
	    		.getTopIDLStackFrame();
	    if (idlStackFrame == null)
	    	return "";
	    nameSelFrame = idlStackFrame.getName();
		
		return nameSelFrame;
	}
	
	
	/**
	 * This will tell us if the hover location is within the current selected
	 * stackframe method callsite.
	 */
	private boolean isHoverInCurrSelectedStackFrame(int hoverOffset)
	{
		if(m_editor == null)	
			return false;
		
		IEditorInput ei = m_editor.getEditorInput();
		if(ei == null)	
			return false;

		IDOMNode member = IDLEditorUtilities.getEditorsNode(ei, hoverOffset);
		if (member == null)
			return false;
		
		// a little tricky here because we may be looking at a main around a pro block
		if (member.getElementType() == IDOMNode.IDL_STRUCTURE)
			return true;
		
		if (member.getElementType() == IDOMNode.IDL_PARAMETER)
			member = member.getParent();
		if (member.getElementType() == IDOMNode.IDL_KEYWORD)
			member = member.getParent();
		
			
		String DOMMethName = member.getElementName();
		String nameSelFrame = getNameOfSelectedFrame();

		// Matching ignores case, and an empty name on either side counts as a match.
		if((nameSelFrame.length() > 0) && (DOMMethName.length() > 0))
			if(nameSelFrame.compareToIgnoreCase(DOMMethName) != 0)
				return false;
		
		return true;		
	}
	
	private String getDebugHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		String hoverInfo = "";
		
		// we are in debug mode, so we'll do variable hover help for the current token
		int offset = hoverRegion.getOffset();
		int len = hoverRegion.getLength();
		
		boolean bSysVar = false;
		char chPrefix = 0;
		try
		{
			// At document start offset-1 is -1. The exception leaves the prefix as 0, so the token
			// is treated as an ordinary variable.
			chPrefix = textViewer.getDocument().getChar(offset-1);
		}
		catch (BadLocationException e)
		{
			// either the offset is out of range, 
			//or the document is in the process of being loaded.
		}
		
		String token  = "";
		try
		{
			token = textViewer.getDocument().get(offset, len);
			if (token.length() == 0)
				return hoverInfo;
		}
		catch (BadLocationException e)
		{
			return hoverInfo;
		}
		
	    IIPSProxy idl = IPS.proxy();
	    if (idl == null)
	    	return hoverInfo;
	    
	    
		// get current stack frame (if any) // 
	    IDLStackFrame idlStackFrame = null;
	    String nameSelFrame = "";
	    // A '!' prefix marks a system variable. It is looked up in the main frame and skips the
	    // scope check below.
	    if(chPrefix == '!')
	    {
	    	// show system variable values (e.g. !obj) from the main frame
	    	idlStackFrame = idl.getDebugTarget().getThread().getMainIDLStackFrame();
	    	token = '!' + token;
	    	bSysVar = true;
	    }
	    else
	    {
		    nameSelFrame = getNameOfSelectedFrame();
		    
		    if (nameSelFrame.length() == 0)
		    	return hoverInfo;
		    
		    // get the stack frame for the selected method name
		    idlStackFrame = idl.getDebugTarget().getThread().getIDLStackFrame(nameSelFrame);		    
	    }
	    
	    if (idlStackFrame == null)
	    	return hoverInfo;
	    
	    // now get the variable for the current token
		IDLVariable var = idlStackFrame.getIDLVariable(token);
		// When no variable matches, a token that parses as an integer is echoed back. For example,
		// "42" shows "42".
		if (var == null)
		{
    		try
    		{
    			return String.valueOf(Integer.parseInt(token.trim()));
    		}
    		catch (NumberFormatException e)
    		{
    			// ignore and fall through...
    		}
			return hoverInfo;
		}
		// only allow the variable value if we are in its current execution scope
		// allow tooltip if we are pinned and variable is in pinned frame.
		if (!bSysVar && !isHoverInCurrSelectedStackFrame(offset))
			return hoverInfo;		
		
		// open up the trace tooltip lhs = variable token.
		String lhsToken = token.trim();
		if(var.isCommonBlock())
		{
			// if fully qualified CommonBlock.VariableName then show the Common block name.
			String commonName = var.getCommonBlockName().trim();
			if(commonName.length() > 0)
				lhsToken = new StringBuilder(lhsToken).append(" (").append(commonName).append(")").toString();
		}
		
		String rhsText = getVarHoverText(var, 0); 
				
		// <pre> keeps the newlines and indentation built by getVarHoverText in the HTML presenter.
		hoverInfo = "<pre>" + lhsToken + " = " + rhsText + "</pre>";
		
		return hoverInfo;
	
	}
	
	/**
	 * Builds the value text for a variable, recursing into structure tags and pointer or object
	 * targets. Each level is indented 4 spaces more, so level 0 children get 4 spaces and level 1
	 * children get 8. Nesting stops at 10 levels with "...", which breaks pointer cycles.
	 */
	private String getVarHoverText(IDLVariable var, int recurseLevel)
	{
		// Stop an infinite loop...A * ->B. B * ->A...
		if(recurseLevel == MAX_RECURSE_LEVEL)
			return "...";
		
		String hoverText = "";
		String tokenVal = "";
		
	    IIPSProxy idl = IPS.proxy();
	    if (idl == null)
	    	return hoverText;
	    
	    
		IDLValue val = (IDLValue)var.getValue();
		if (val == null)
			return hoverText;
		
		tokenVal = val.getValueString().trim();
		if (tokenVal.length() == 0)
			return hoverText;
		
		// some values have < or > and we must protect them in the hover...
		tokenVal = tokenVal.replaceAll("<", "&lt;");
		tokenVal = tokenVal.replaceAll(">", "&gt;");
	
		hoverText = tokenVal;

		// Used for indenting sub items...
		int cSpaces = WIDTH_RECURSE_LEVEL_INDENTATION * (recurseLevel + 1);
		StringBuffer bufIndentation = new StringBuffer(cSpaces);
		for(int i=0; i<cSpaces; i++)
			bufIndentation.append(" ");		
        String indent = bufIndentation.toString();
		
		// now we have the value, we need to determine what
		// kind of information it is...

		if (var.isArray())
		{
			// Under a pointer only the value line is returned, without the array detail.
			if(var.getParent() != null) 
				if(var.getParent().isPointer())
					// then the inner array values are shown in the treeview, so we return
					// just the outer value pointer information..
					return hoverText;
			
			hoverText += "\n";

			IDLValue v = (IDLValue)var.getValue();
			String arrVal = v.getDetailPaneString();
			
			if (arrVal == null)
				Tracer.trace(Tracer.IS_DEBUGGING, "getArrayValue() returned NULL");
			else
			{
				// some values have < or > and we must protect them in the hover...
				arrVal = arrVal.replaceAll("<", "&lt;");
				arrVal = arrVal.replaceAll(">", "&gt;");

				hoverText += arrVal;
			}
		}
		else
		if (var.isStructure() || var.isPointer() || var.isObjref())
		{
			IDLVariable[] tags = val.getIDLVariables();
			
			// get struct string
			for (int i=0; i< tags.length; i++)
			{
				IDLVariable tag = tags[i];
				if (tag != null)
				{
					String tagName = tag.getName();
					// some tag names have < or > and we must protect them in the hover...
					tagName = tagName.replaceAll("<", "&lt;");
					tagName = tagName.replaceAll(">", "&gt;");
					
					String tagValue = getVarHoverText(tag,recurseLevel+1);
					
					String tagElem = "\n";
					if (var.isStructure())
						tagElem += indent + "." + tagName + " = " + tagValue;
					else
						tagElem += indent + "-&gt; " + tagValue;
	
					hoverText += tagElem;

					// If we're over the max number of lines to display, get out of going deeper...
					m_newLineCount++;
					// The line budget is shared across the whole recursion and reset only in
					// getHoverInfo. Only the call that reaches exactly 20 appends "..."; enclosing
					// calls push the count past 20 and return without adding a second marker.
					if(m_newLineCount >= MAX_HOVERHELP_LINE_COUNT)
					{
						if(m_newLineCount == MAX_HOVERHELP_LINE_COUNT)
							hoverText += "\n" + indent + "...";
						return hoverText;
					}
				}				
			}
		}
		
		return hoverText;
	}

	/**
	 * Generate a IDL syntax sensitive hover info string.
	 */
	@Deprecated
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		// The line count is instance state and must start at zero for every hover.
		m_newLineCount = 0; // always start new hover count
		
		String hoverInfo = "";
		
		// During debugging, the variable value is tried first. Doc-comment help is the fallback
		// when there is no value.
		if (IPS.proxy().isDebugging())
		{
			hoverInfo = getDebugHoverInfo(textViewer, hoverRegion);
			if (hoverInfo == null || hoverInfo.length() == 0)
				hoverInfo = getEditHoverInfo(textViewer, hoverRegion);
		}
		else
		{
			// we are not in debug mode, so we'll return IDLdoc hover help for the token
			hoverInfo = getEditHoverInfo(textViewer, hoverRegion);
		}
		
		// Null rather than an empty string is returned, so no hover is shown when there is nothing
		// to say.
		if(hoverInfo != null && hoverInfo.length() > 0)
		{
			StringBuffer buffer= new StringBuffer();
			if (m_bFullHTMLSupport)
			{
				HTMLPrinter.insertPageProlog(buffer, 0, getStyleSheetURL());
				buffer.append(hoverInfo);
				HTMLPrinter.addPageEpilog(buffer);
			}
			else
				buffer.append(hoverInfo);
						
			String retStr = buffer.toString();
			return retStr;
		}
		else
			return null;
	}
	
    private static URL fStyleSheetURL;
    /**
     * Might return <code>null</code> if no stylesheet can be found.
     * @return the CSS stylesheet or <code>null</code>
     */
    public static URL getStyleSheetURL() {
        // The URL is cached only once found. A missing entry leaves it null, and the lookup
        // repeats on the next call. If conversion to a file URL fails, the bundle entry URL is
        // kept.
        if (fStyleSheetURL == null) {
            Bundle bundle= Platform.getBundle("com.cyroro.idldt.ui"); //$NON-NLS-1$
            fStyleSheetURL= bundle.getEntry("/IDLdocHoverStyleSheet.css"); //$NON-NLS-1$
            if (fStyleSheetURL != null) {
                try {
                    fStyleSheetURL = FileLocator.toFileURL(fStyleSheetURL);
                } catch (IOException ex) {
                    System.out.println(ex);
                }
            }
        }
        return fStyleSheetURL;        
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextHover#getHoverRegion(org.eclipse.jface.text.ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
	{
		IRegion region = ProWordFinder.findWord(
				textViewer.getDocument(), 
				offset,
				true);
		return region;
	}
	
	protected HoverRoutine [] filterFoundRoutines(IIDLRoutine[] routines)
	{
		ArrayList<HoverRoutine> hoverRoutines = new ArrayList<HoverRoutine>();
		
		// Go through and create hover routines from IIDLRoutines.
		// This way we can go through and sort them, etc.
		for (int i = 0; i < routines.length; i++)
		{
			IIDLRoutine routine = routines[i];
			hoverRoutines.add(new HoverRoutine(routine));
		}
		
		// This sorts the objects that make up the tree
		// If the compare() method is propertly implemented (and it is), this will sort
		// the list.
		TreeSet<HoverRoutine> tree = new TreeSet<HoverRoutine>();
		for (int i = 0; i < hoverRoutines.size(); i++)
		{
			HoverRoutine r = hoverRoutines.get(i);
			tree.add(r);
		}

		// Now we go through the sorted tree and remove any items from
		// the IDL_LIB directory so we mostly just have the $MAIN$
		// item and those from the user's directory(s)
		HoverRoutine idlLibDirHit = null;
		HoverRoutine idlCatalogHit = null;
		String idlLibDir = DOMRoutineList.getIDLLibDir();
		Iterator<HoverRoutine> iterator = tree.iterator();
		while (iterator.hasNext())
		{
			HoverRoutine r = iterator.next();
			String rname = r.getFilename();
			if (rname == null)
			{
				idlCatalogHit = r;
				continue;
			}
			if (PlatformSupport.isWindows())
				rname = rname.toLowerCase();
			
			// The loop overwrites this on every match, so afterwards it holds the last matching
			// routine in sorted order. Only that one can be removed below.
			if (rname.startsWith(idlLibDir))
			{
				// Hold on to the first one we see.
				// NOTE: Even if $IDL_LIB is somewhere in a filter path on our
				// window's file system, this will still be the only one
				// that IDL will ever find which is why we do this.
				idlLibDirHit = r;
			}
		}
		
		// Remove the item from the IDL_LIB directory from the tree
		// ONLY if we also have a item that IDL found in a .CAT file
		if (idlCatalogHit != null && idlLibDirHit != null)
			tree.remove(idlLibDirHit);
		
		// Finally, now that we know which items we will be
		// using, go get their comments.
		Iterator<HoverRoutine> commentIterator = tree.iterator();
		while (commentIterator.hasNext())
		{
			HoverRoutine r = commentIterator.next();
			r.goGetComments();
		}
		
		return tree.toArray(new HoverRoutine[tree.size()]);
	}
	
	/**
	 * Return IDLDoc comments.
	 * This method builds an adequetsly formatted string from the documentation string.
	 * @param token
	 * @param line
	 * @return
	 */
	protected String getDomNodeHoverInfo(String token, String line)
	{
		String hoverInfo = "";
        
	    // walk the list of declared routines and get hover help!
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		int flags = setupDOMSearchFlags(token, line);
		IIDLRoutine [] routines = dm.findRoutines(token, flags);
		HoverRoutine [] filteredRoutines = filterFoundRoutines(routines);
		
	    // No matches gives an empty string. One match shows its doc string alone. More than one
	    // shows a count, then at most 5 entries in filename order, then a "..." marker. For
	    // example, 7 matches show 5 entries plus the marker.
	    if (filteredRoutines.length == 1)
	    {	
		    hoverInfo = filteredRoutines[0].getDocString();
	    }
	    else
	    if (filteredRoutines.length > 1)
	    {
	    	// We still got more than 1 item in our TreeSet, so this
	    	// list includes routines from IDL and the user dir(s).

	    	// display how many matches were found
	    	hoverInfo = Messages.ProTextHover_NumberOfMatchesFound + Integer.toString(filteredRoutines.length);
	    
	    	// iterate through the matches and show the start of the discriptions
	    	int MAX_NUM_MATCHES_TO_SHOW = 5;
	    	int matches_to_show = (MAX_NUM_MATCHES_TO_SHOW < filteredRoutines.length) ? MAX_NUM_MATCHES_TO_SHOW : filteredRoutines.length;
	    	for(int i=0; i< matches_to_show; i++)
	    	{
	    		String matchedFilename = filteredRoutines[i].getFilename();
	    		
	    		// A routine without a filename is labelled as a system routine.
	    		if (matchedFilename == null)
	    			matchedFilename = Messages.ProTextHover_System;
	    		
	    		matchedFilename = "  " + matchedFilename;
	    		
	    		hoverInfo += "<br>";
	    		hoverInfo += "_____________________________________________<br>";
	    		hoverInfo += "<b>" + Messages.ProTextHover_FileHeader + ' ' + Integer.toString(i+1) + "</b>" + "<br>";
	    		hoverInfo += "<pre>" + matchedFilename + "</pre><br>";
	    		hoverInfo += filteredRoutines[i].getDocString();
	    	}
	    	// indicate that there are more
	    	if(filteredRoutines.length > MAX_NUM_MATCHES_TO_SHOW)
	    	{
	    		hoverInfo += "<br>";
	    		hoverInfo += "_____________________________________________<br>";
	    		hoverInfo += "...";
	    	}
	    		
	    }
	    
		return hoverInfo;
	}
	

	/*
	 * helper method to setup the search flags for finding DOM nodes.
	 */
	private int setupDOMSearchFlags(String token, String line)
	{
		// base search mask; the other flags are ORed in below.
		int flags = 114;
		
        // now we check the line the token was found on to see if we can
        // determine better what kind of hover help to give...
		
		// determine position of the token in the line
		int ioff = line.indexOf(token);
		
		// search to the right looking for either a space 
		// followed by a '(' or just an open paren
		boolean bjustFunctions = false;
		for (int i=ioff + token.length(); i < line.length();i++)
		{
			char c = line.charAt(i);
			if (c == ' ')
				continue;
			if(c == '(')
				bjustFunctions = true;
			break;
		}
		if (!bjustFunctions)
			flags = flags | 1;
		
		// now search to the left looking for an IDL class operator
		ioff = line.indexOf(token);
		boolean bClassItems = false;
		// Only the first non-space character before the token decides: "->" or '.' marks a method
		// call. For example, "obj -> draw" counts, but "obj->(draw" does not.
		for (int i=ioff - 1; i >= 0; i--)
		{
			char c = line.charAt(i);
			if(c == ' ')
				continue;
			if(c == '>')
			{
				if (i-1 >= 0)
				{
					if (line.charAt(i-1) == '-')
						bClassItems = true;
				}
			}
			else
				if(c == '.')
					bClassItems = true;
			break;
		}
		
		// check to see ig we have a class operator prior to the
		// current token position in the line. If so, we know whey
		// we found the token and know the class name provided there is one.		
		int idx_double_colon = token.indexOf("::");
		// A "::" in the token names the class, so flag 0x400 is not added. Only a bare "->" or '.'
		// adds that hint.
		if (idx_double_colon > -1)
		{
			// we found a '::' so the scope is told to us
			// just search for methods in that class
			// do nothing here...we'll eventually drop through to the logic below.
			bClassItems = true;
		}
		else
		if (bClassItems)
		{
			// The developer is talking about a method whose class
			// is not known yet. (e.g.: self->UserFunction())
			// So, just search for methods in whichever class the
			// current code is found.
			
			// indicate we have a hint regarding the class context
			flags = flags | 0x400;
			// If the method is found, begin adding hits where context hint not indicated.
			// If no context hint, we continue to look on backgound thread for a match.
			// If there is a context hint and a routine is not found, just display no matches.
		}
		
		if (bClassItems)
			flags = flags | 8;
		else
			flags = flags | 4;

		return flags;
	}
	/**
	 * Returns the trimmed line, or "" when the offset lies outside the document.
	 */
	private static String getCurrentLine(ITextViewer viewer, int offset)
    {
	    IDocument doc = viewer.getDocument();
	    String line;
	    
	    try 
	    {
	        int line_num  = doc.getLineOfOffset(offset);
	        IRegion line_info = doc.getLineInformation(line_num);
	        
	        line = doc.get(line_info.getOffset(), line_info.getLength());
	    }
	    catch (BadLocationException e)
	    {
	        line = "";
	    }
	    
	    return line.trim();
    }

	/**
	 * This control is used when the hover is enlarged to a resizable window.
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() 
	{
		return new IInformationControlCreator() 
		{
			public IInformationControl createInformationControl(Shell parent)
			{
				return new DefaultInformationControl(parent, true);
			}
		};
	}
	
}
