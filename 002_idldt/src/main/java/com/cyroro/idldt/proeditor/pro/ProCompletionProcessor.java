/*
 * Builds the content-assist proposal list for IDL source, both in the source editor and in the IDL
 * command-line console. It does this by looking at the characters typed before the cursor and the
 * state of the current line, which it gets from ProWordPartDetector. A single entry method,
 * computeCompletionProposals, picks one context branch. Each branch uses the add* helpers to query
 * the active IDL DOM manager for routines, keywords, structures, class methods, system and scope
 * variables, IDLdoc tags, templates and words found in the document, and each helper puts what it
 * finds into one shared TreeSet of Proposal. That set is turned into an ICompletionProposal array
 * at the end, and auto-insert is turned on or off on the active editor or console.
 */
package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLProperty;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLScopeVar;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.IIDLSysVar;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLStructure;
import com.cyroro.idldt.core.internal.dom.RestructuredTextDOMTree;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProTemplateCompletionProcessor;
import com.cyroro.idldt.proeditor.ProTemplateProposal;
import com.cyroro.idldt.proeditor.ProTextHover;
import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class ProCompletionProcessor implements IContentAssistProcessor {
	/**
	 * Each row starts with a projection's display name, and the rest of the row holds the keywords
	 * that only that projection accepts. "Geographic" has no extra keywords. Column 0 is used for
	 * projection-name completion, and columns 1 and up are used once a MAP call has settled on
	 * exactly one projection.
	 */
	protected static String[][] MAP_PROJECTIONS =
	{
		{ "Alaska Conformal", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Albers Equal Area", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "STANDARD_PAR1", "STANDARD_PAR2", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Azimuthal Equidistant", "SPHERE_RADIUS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Cylindrical Equal Area", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "CENTER_LONGITUDE", "STANDARD_PARALLEL", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Equidistant Conic", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "STANDARD_PARALLEL", "STANDARD_PAR1", "STANDARD_PAR2", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Equirectangular", "SPHERE_RADIUS", "CENTER_LONGITUDE", "TRUE_SCALE_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Geographic" },
		{ "Gnomonic", "SPHERE_RADIUS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Hammer", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Hotine Oblique Mercator", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "MERCATOR_SCALE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING", "HOM_LONGITUDE1", "HOM_LATITUDE1", "HOM_LONGITUDE2", "HOM_LATITUDE2", "HOM_AZIM_ANGLE", "HOM_AZIM_LONGITUDE" },
		{ "Integerized Sinusoidal", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING", "IS_ZONES", "IS_JUSTIFY" },
		{ "Interrupted Goode", "SPHERE_RADIUS" },
		{ "Interrupted Mollweide", "SPHERE_RADIUS" },
		{ "Lambert Azimuthal", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Lambert Conformal Conic", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "STANDARD_PAR1", "STANDARD_PAR2", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Mercator", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "CENTER_LONGITUDE", "TRUE_SCALE_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Miller Cylindrical", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Mollweide", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Near Side Perspective", "SPHERE_RADIUS", "HEIGHT", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Oblated Equal Area", "SPHERE_RADIUS", "OEA_SHAPEM", "OEA_SHAPEN", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING", "OEA_ANGLE" },
		{ "Orthographic", "SPHERE_RADIUS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Polar Stereographic", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "CENTER_LONGITUDE", "TRUE_SCALE_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Polyconic", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Robinson", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Sinusoidal", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Space Oblique Mercator", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "SOM_INCLINATION", "SOM_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING", "SOM_PERIOD", "SOM_RATIO", "SOM_FLAG", "SOM_LANDSAT_NUMBER", "SOM_LANDSAT_PATH" },
		{ "State Plane", "ZONE" },
		{ "Stereographic", "SPHERE_RADIUS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Transverse Mercator", "SEMIMAJOR_AXIS", "SEMIMINOR_AXIS", "MERCATOR_SCALE", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "UTM", "CENTER_LONGITUDE", "CENTER_LATITUDE", "ZONE" },
		{ "Van der Grinten", "SPHERE_RADIUS", "CENTER_LONGITUDE", "CENTER_LATITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Wagner IV", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },
		{ "Wagner VII", "SPHERE_RADIUS", "CENTER_LONGITUDE", "FALSE_EASTING", "FALSE_NORTHING" },

	};

	/**
	 * Keywords added after the projection-specific ones whenever a MAP call resolves to a single
	 * projection. They are kept upper-case because they are compared against the typed prefix
	 * after it has been upper-cased.
	 */
	protected static String[] MAP_PROJECTIONS_KEYWORDS_COMMON =
	{
		"ELLIPSOID",
		"LIMIT",
		"BOX_ANTIALIAS",
		"BOX_AXES",
		"BOX_COLOR",
		"BOX_THICK",
		"GRID_LONGITUDE",
		"GRID_LATITUDE",
		"LATITUDE_MAX",
		"LATITUDE_MIN",
		"LONGITUDE_MAX",
		"LONGITUDE_MIN",
		"COLOR",
		"FONT_NAME",
		"LINESTYLE",
		"THICK",
		"TRANSPARENCY",
		"ZVALUE",
		"FONT_SIZE",
		"FONT_STYLE",
		"LABEL_COLOR",
		"LABEL_FILL_BACKGROUND",
		"LABEL_FILL_COLOR",
		"LABEL_POSITION",
		"LABEL_SHOW",
		"BACKGROUND_COLOR",
		"BUFFER",
		"CURRENT",
		"DEVICE",
		"DIMENSIONS",
		"FONT_COLOR",
		"HIDE",
		"LAYOUT",
		"LOCATION",
		"MARGIN",
		"NAME",
		"OVERPLOT",
		"POSITION",
		"TITLE",
		"UVALUE",
		"WINDOW",
		"WINDOW_TITLE",
		"XRANGE",
		"YRANGE"
	};
	/**
	 * One validator instance is returned for every context-information request.
	 */
	protected IContextInformationValidator m_validator = new Validator();
	/**
	 * Supplies code templates and IDLdoc templates. The constructor sets it, and it is replaced
	 * when the processor is built for mode 1.
	 */
	protected ProTemplateCompletionProcessor m_templateProcessor = null;
	/**
	 * Exact struct names, in lower case, that are hidden from structure-name completion. See
	 * inStructNameFilters.
	 */
	protected TreeSet<String> filterStructNames = new TreeSet<String>();

	/**
	 * Lower-case name prefixes. Any structure whose name starts with one of these is hidden from
	 * structure-name completion.
	 */
	protected ArrayList<String> filterStructPrefixes = new ArrayList<String>();

	/**
	 * Mode selector. 1 turns on the console behaviour: prompt stripping, executive-command
	 * detection, the debug model, the console auto-insert target, and no document-word proposals.
	 * Any other value takes the editor path, and only 0 switches auto-insert on the active
	 * ProEditor.
	 */
	protected int m_workingFor = 0;
	/**
	 * Reset at the start of each computeCompletionProposals call. It is then read later in the
	 * same call by addGlobalProcedureProposals and turnProposalVectorIntoAdaptedArray, so it is
	 * only valid during that call.
	 */
	protected boolean m_isExecutiveCommand = false;
	/**
	 * Passed unchanged to RestructuredTextDOMTree.findIDLdocTags. Callers can change it with
	 * setIDLdocFindFlags.
	 */
	protected int m_IDLdocFindFlags = 3;

	/**
	 * Registers the built-in struct-name filters. Because of the toLowerCase calls, the prefix
	 * list holds lower-case strings, which is the form inStructNameFilters compares against.
	 */
	public ProCompletionProcessor() {
		super();
		m_templateProcessor = new ProTemplateCompletionProcessor(false);
		this.filterStructNames.add("ann_fake_event");
		this.filterStructNames.add("ann_state");
		this.filterStructPrefixes.add("!"); 
		this.filterStructPrefixes.add("IDLAnonymousStruct".toLowerCase());
		this.filterStructPrefixes.add("_IDLit".toLowerCase());
	}

	/**
	 * Runs the default constructor first, so the filters are in place. For mode 1 it then replaces
	 * the template processor with one built with true.
	 */
	public ProCompletionProcessor(int workingFor) {
		this();

		m_workingFor = workingFor;

		if (m_workingFor == 1) {
			m_templateProcessor = new ProTemplateCompletionProcessor(true);
		}
	}

	/**
	 * Branches on the activation characters before the cursor. "." completes structure fields and
	 * class methods. "->" and a trailing "::" complete class methods. Comment lines complete
	 * IDLdoc. Everything else goes to the list-detection flags of the word detector. Each branch
	 * only records what to add, and templates, global routines and document words are added once
	 * after the branches. Returns null for a bare ">" and for ":" that is not part of a
	 * line-ending "::".
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		TreeSet<Proposal> proposalTree = new TreeSet<Proposal>();
		ICompletionProposal[] templateProposals = (ICompletionProposal[]) null;

		// Executive commands, which are routine names starting with ".", are only offered in
		// console mode.
		boolean bIncludeExecutiveCommands =
			m_workingFor == 1;

		boolean bAddGlobalProcedureProposals = false;
		boolean bAddWordsInDocument = false;
		boolean bAddProCodeTemplates = false;
		boolean bCanUseDebugModel = false;

		if (m_workingFor == 1) {
			bCanUseDebugModel = true;
		}


		// The detector holds the current word, line and offset, and every helper below reads from
		// it.
		ProWordPartDetector wordPart = new ProWordPartDetector(viewer, offset, bCanUseDebugModel);

		// Must be reset on each call, because the same processor instance serves repeated
		// requests.
		m_isExecutiveCommand = false;

		// A console line such as "IDL> .compile" counts as an executive command once the prompt is
		// removed and the trimmed text starts with ".".
		if (m_workingFor == 1) {
			String line = removeIDLPrompt(viewer, wordPart.getCurrentLine());

			if (line.trim().startsWith(".")) {
				m_isExecutiveCommand = true;
			}
		}

		String activationChars = wordPart.getActivationPrefixChars();
		boolean isLineStartsWithCommentChar = wordPart.isLineStartsWithCommentChar();

		// A single ">" without the "-" of an arrow gives no proposals at all.
		if (activationChars.equals(">")) {
			return (ICompletionProposal[]) null;
		} else if (activationChars.equals(".") && !isLineStartsWithCommentChar) {
			// A structure found for the text before the dot gives field proposals. If none is
			// found in console executive mode, the dot is instead treated as the start of an
			// executive command, and global routines are allowed.
			IIDLStructure idl_struct = wordPart.associateDotWithIDLStructure();

			if (idl_struct != null) {
				addStructureFieldProposals(wordPart, idl_struct, proposalTree, false);
			} else {
				if (m_workingFor == 1) {
					bAddGlobalProcedureProposals = m_isExecutiveCommand;
				}
			}

			// The offset minus 2 steps back over the dot, to look for an object reference in front
			// of it. The arrow branch below uses minus 3 for the two characters of "->".
			String className = wordPart.associatePointerWithClassName(wordPart.getOffset() - 2);
			if (className != null) {
				addClassMethodProposals(wordPart, className, false, proposalTree);

				if (idl_struct == null) {
					// Class properties are offered as if they were fields, but only when no real
					// structure matched the dot. This keeps the two field sources from mixing.
					IIDLStructure tags_struct = getClassTagNamesStructure(className);
					if (tags_struct != null) {
						addStructureFieldProposals(wordPart, tags_struct, proposalTree, false);
					}
				}
			}
		} else if (activationChars.equals("->") && !isLineStartsWithCommentChar) {
			String className = wordPart.associatePointerWithClassName(wordPart.getOffset() - 3);
			if (className != null) {
				addClassMethodProposals(wordPart, className, false, proposalTree);
			}
		} else if (activationChars.equals(":") && !isLineStartsWithCommentChar) {
			// The class name is the text between the last ">" (or, if there is none, the last ".")
			// and the trailing "::". For example, "obj->MyClass::" gives "MyClass". A line without
			// either character yields nothing.
			String line = wordPart.getCurrentLine();
			if (!line.endsWith("::")) {
				return (ICompletionProposal[]) null;
			}
			int start = line.lastIndexOf('>');
			if (start < 0) {
				start = line.lastIndexOf('.');
			}
			if (start < 0) {
				return (ICompletionProposal[]) null;
			}
			String className = line.substring(start + 1, line.length() - 2);
			if (className != null) {
				addClassMethodProposals(wordPart, className, false, proposalTree);
			}
		}
		else if (isLineStartsWithCommentChar)
		{
			// IDLdoc proposals only appear when nothing but the comment character has been typed
			// so far on the line, and the activation is blank, ":" or "$".
			if ( ( activationChars.trim().equals( "" ) ||
				   activationChars.equals( ":" ) ||
				   activationChars.equals( "$" )
				 ) &&
				 wordPart.isLineEmptySoFar() )
			{
				// Template proposals are all tagged 40, the same value used for code templates
				// further down.
				templateProposals = m_templateProcessor.computeIDLdocCompletionProposals( viewer, offset, wordPart.getString() );
				for ( int i = 0; i < templateProposals.length; i++ )
					proposalTree.add( new Proposal( templateProposals[ i ], 40 ) );

				addIDLdocProposals( wordPart, proposalTree );
			}
		}
		else
		{
			// These three flags are always set and cleared together, so each list-specific branch
			// below suppresses templates, global routines, scope variables and document words as a
			// group.
			boolean bCheckKeyword = true;
			boolean bCheckScopeVar = true;
			boolean bCheckWordsInDocument = true;

			// Only the first matching list type is used: system variables, then class names, then
			// map projections, then structure names. The keyword list is checked last.
			if ( wordPart.isShowSystemVariableList() )
			{
				addSystemVariableProposals( wordPart, proposalTree );
				bCheckKeyword = false;
				bCheckScopeVar = false;
				bCheckWordsInDocument = false;
			}
			else if ( wordPart.isShowClassNameList() )
			{
				addClassNameProposals( wordPart, proposalTree, 20 );
				bCheckKeyword = false;
				bCheckScopeVar = false;
				bCheckWordsInDocument = false;
			}
			else if( wordPart.isShowMapProjectionList() ) {
				addMapProjectionProposals(wordPart, proposalTree,  21);
				bCheckKeyword = false;
				bCheckScopeVar = false;
				bCheckWordsInDocument = false;
			}
			else if ( wordPart.isShowStructureNameList() )
			{
				addStructureNameProposals( wordPart, proposalTree );
				bCheckKeyword = false;
				bCheckScopeVar = false;
				bCheckWordsInDocument = false;
			}
			else if ( wordPart.isShowKeywordList() )
			{
				// Routine keywords are always added. The general proposals are only suppressed
				// when no prefix has been typed yet, or when the prefix follows a slash, as in
				// "/KEY". A partly typed word after a comma also gets routines and variables.
				addKeywordsForFunctOrProc(wordPart, proposalTree, activationChars);
				if ( wordPart.getString().equals( "" ) ||
					 wordPart.isSlashBeforePrefix() )
				{
					bCheckKeyword = false;
					bCheckScopeVar = false;
					bCheckWordsInDocument = false;
				}
			}

			// In this branch, templates and global routine proposals are switched on only here.
			if ( bCheckKeyword )
			{
				bAddProCodeTemplates = true;
				bAddGlobalProcedureProposals = true;
			}

			// Scope variables are added right away. Templates and document words are only flagged,
			// and are added after the branches.
			if ( bCheckWordsInDocument || bCheckScopeVar )
			{
				bAddWordsInDocument = true;
				bAddProCodeTemplates = true;
				addScopeVariableProposals( wordPart, proposalTree );
			}
		}

		// This can run after the comment branch has already added IDLdoc templates, but only when
		// a non-comment branch set the flag.
		if ( bAddProCodeTemplates )
		{
			templateProposals = m_templateProcessor.computeProCodeCompletionProposals( viewer, offset, wordPart.getString() );
			for ( int i = 0; i < templateProposals.length; i++ )
				proposalTree.add( new Proposal( templateProposals[ i ], 40 ) );
		}

		if ( bAddGlobalProcedureProposals )
			addGlobalProcedureProposals( wordPart, proposalTree, bIncludeExecutiveCommands );

		// Words gathered from the document are never offered in console mode.
		if ( bAddWordsInDocument && m_workingFor != 1 )
			addWordsInDocument( wordPart, proposalTree );

		// The array order follows the TreeSet, so it is decided by Proposal's ordering and not by
		// the order in which the helpers added entries.
		ICompletionProposal[] finalProposalArray = turnProposalVectorIntoAdaptedArray( wordPart, proposalTree );
		boolean bAutoInsert = true;

		// The exact class is compared, not instanceof, so only a plain ProTemplateProposal that is
		// the single proposal can turn auto-insert off through its template. Every other case
		// keeps auto-insert on.
		if ( finalProposalArray.length == 1 &&
			 finalProposalArray[ 0 ].getClass() == ProTemplateProposal.class )
		{
			ProTemplateProposal prop = (ProTemplateProposal) finalProposalArray[ 0 ];
			bAutoInsert = prop.getProposalsTemplate().isAutoInsertable();
		}

		// Mode 0 switches auto-insert on the active ProEditor. Any other mode switches it on the
		// console viewer singleton, if one exists.
		if ( m_workingFor == 0 )
		{
			ProEditor editor = getActiveEditor();
			if ( editor != null )
				editor.enableContentAssistAutoInsert( bAutoInsert );
		}
		else
		{
			IDLConsoleViewer cl = IDLConsoleViewer.get();
			if ( cl != null )
				cl.enableContentAssistAutoInsert( bAutoInsert );
		}

		return finalProposalArray;
	}

	/**
	 * Only for console viewers. If the line starts with the console prompt, the prompt is removed
	 * and the rest is trimmed. For example, "IDL> .run" becomes ".run". Other viewers get the line
	 * back unchanged.
	 */
	private String removeIDLPrompt(ITextViewer viewer, String currentLine) {
		if (viewer instanceof IDLConsoleViewer) {
			String promptString = ((IDLConsoleViewer) viewer).getPromptString();
			if (promptString != null && currentLine.startsWith(promptString)) {
				currentLine = currentLine.substring(promptString.length()).trim();
			}
		}
		return currentLine;
	}

	/**
	 * Returns null when there is no active page, or when the active editor is not a ProEditor.
	 */
	protected ProEditor getActiveEditor() {
		ProEditor result = null;
		IWorkbenchPage p = UIPlugin.getActivePage();
		if ( p != null )
		{
			IEditorPart activeEditor = p.getActiveEditor();

			if ( activeEditor instanceof ProEditor )
				result = (ProEditor) activeEditor;
		}

		return result;
	}

	/**
	 * Decides whether a comment line reads like a parameter or keyword doc entry. That is the case
	 * when the first word ends with ":" but does not start with one, as in "; x: the value", or
	 * when the second word starts with ":", as in "; x :in". A tag line such as "; :Params:"
	 * returns false.
	 */
	protected boolean looksLikeKeywordOrParamDocLine( ProWordPartDetector wordPart )
	{
		String line = wordPart.getCurrentLine().trim();

		// Drops the first character of the trimmed line, which is taken to be the comment marker,
		// before the line is split on runs of spaces.
		line = line.substring( 1 ).trim();
		String tokens[] = line.split( " +" );

		if ( tokens.length == 0 )
			return false;

		// A first token that both starts and ends with ":" is a tag such as ":Returns:", not a
		// named entry.
		if ( tokens[ 0 ].endsWith( ":" ) )
		{
			if ( tokens[ 0 ].startsWith( ":" ) )
				return false;
			return true;
		}

		if ( tokens.length == 1 )
			return false;
		if ( tokens[ 1 ].startsWith( ":" ) )
			return true;
		return false;
	}

	/**
	 * Sets the value later passed to findIDLdocTags by addIDLdocProposals.
	 */
	public void setIDLdocFindFlags( int flags )
	{
		m_IDLdocFindFlags = flags;
	}

	/**
	 * On a line with nothing typed yet after the comment marker, it offers IDLdoc tags. On a line
	 * that looks like a parameter or keyword entry, it offers attributes instead. Any other line
	 * adds nothing.
	 */
	protected void addIDLdocProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree )
	{
		String token = wordPart.getString().toLowerCase().trim();
		String doctags[] = new String[ 0 ];
		// The token is lower-cased and trimmed before either lookup.
		if ( wordPart.isLineEmptySoFar() )
			doctags = RestructuredTextDOMTree.findIDLdocTags( token, m_IDLdocFindFlags );
		else
		{
			if ( looksLikeKeywordOrParamDocLine( wordPart ) )
				doctags = RestructuredTextDOMTree.findIDLdocAttributes( token );
		}
		for ( int i = 0; i < doctags.length; i++ )
		{
			Proposal p;
			// A result that starts with ":" is labelled as a tag, and anything else as an
			// attribute. Both use proposal value 110.
			if ( doctags[ i ].startsWith( ":" ) )
				p = new Proposal( doctags[ i ], 110, Messages.ProCompletionProcessor_IDLdocTag );
			else
				p = new Proposal( doctags[ i ], 110, Messages.ProCompletionProcessor_IDLdocAttribute );
			proposalTree.add( p );
		}
	}

	/**
	 * Looks up system variables with the upper-cased token. It returns without adding anything
	 * when there is no active DOM manager.
	 */
	protected void addSystemVariableProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		int flags = 48;
		String token = wordPart.getString().toUpperCase().trim();

		// A non-empty token adds 0x200 to the base flags of 48, and an empty one adds 0x800. So
		// typing "!D" searches with 48|0x200, and an empty prefix searches with 48|0x800.
		if ( token != null && token.length() != 0 )
			flags |= 0x200;
		else
			flags |= 0x800;

		IIDLSysVar sysvars[] = dm.findSystemVariables( token, flags );
		for ( int i = 0; i < sysvars.length; i++ )
		{
			Proposal p = new Proposal( sysvars[ i ].getElementName(), 50, Messages.ProCompletionProcessor_SystemVariable );
			proposalTree.add( p );
		}
	}

	/**
	 * Uses the same empty and non-empty flag choice as the system-variable lookup, but with base
	 * flags 32.
	 */
	protected void addScopeVariableProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		int flags = 32;
		String token = wordPart.getString().toUpperCase().trim();

		if ( token != null && token.length() != 0 )
			flags |= 0x200;
		else
			flags |= 0x800;

		IIDLScopeVar scopeVars[] = dm.findScopeVariables( token, flags );
		for ( int i = 0; i < scopeVars.length; i++ )
		{
			// Scope variable names are offered in lower case, with value 5.
			Proposal p = new Proposal( scopeVars[ i ].getElementName().toLowerCase(),
						                 5, Messages.ProCompletionProcessor_ScopeVariable );
			proposalTree.add( p );
		}
	}

	// Within a run of same-named routines, drops the earlier entries once one without a file (catalog entry) is seen.
	private void filterCatalogHits( IIDLRoutine[] routines )
	{
		// Relies on routines with the same name, compared case-insensitively, sitting next to each
		// other after the caller's sort. Example: for [a(file), a(file), a(no file)], both earlier
		// entries become null at index 2. For [a(no file), a(file)], nothing is nulled, because
		// only entries before the one without a file are cleared.
		String previous = "";
		int idupstart = 0;
		int icatalog = -1;
		for ( int i = 0; i < routines.length; i++ )
		{
			String rname = routines[ i ].getRoutineName().toLowerCase();
			String path = routines[ i ].getFilename();
			if ( ! rname.equals( previous ) )
			{
				idupstart = i;
				icatalog = -1;
			}
			// If more than one entry in a run has no file, the latest one becomes the survivor,
			// and the earlier ones are nulled on the next pass.
			if ( path == null )
				icatalog = i;
			if ( icatalog != -1 )
			{
				for ( int j = idupstart; j < i; j++ )
						if ( j != icatalog )
							routines[ j ] = null;
			}
			previous = rname;
		}
	}

	/**
	 * Finds routines that match the typed word. It sorts them and removes duplicates through
	 * filterCatalogHits, then adds each remaining routine with its documentation. Class names are
	 * added after the routines.
	 */
	protected void addGlobalProcedureProposals( ProWordPartDetector wordPart,
		TreeSet<Proposal> proposalTree, boolean includeExecutiveCommands )
	{
		boolean bJustFunctions = false;

		// On the right side of "=", or inside a keyword list, only functions are looked for,
		// because flag bit 1 is then left out.
		if ( wordPart.isRightSideOfEquals() || wordPart.isShowKeywordList() )
			bJustFunctions = true;

		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		int flags = 1542;

		flags |= 0x70;
		if ( ! bJustFunctions )
			flags |= 1;

		String token = wordPart.getString();
		// In console mode, a "." activation prefix is put back in front of the token, so that
		// executive commands such as ".compile" can match.
		if ( includeExecutiveCommands )
		{
			String prefix = wordPart.getActivationPrefixChars();
			if ( prefix.equals( "." ) )
				token = "." + token;
		}
		if ( token.length() == 0 )
			flags |= 0x800;

		IIDLRoutine routines[] = dm.findRoutines( token, flags );
		// Sorting must happen before filterCatalogHits, which only compares neighbouring entries.
		Arrays.sort( routines );

		// The filter leaves null slots in the array, and the loop below skips them.
		filterCatalogHits( routines );

		StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < routines.length; i++ )
		{
			// Entries are skipped if they were removed by the filter, if they are executive
			// commands outside console mode, if they contain "...", or if their name is empty.
			if ( routines[ i ] == null )
				continue;
			String rname = routines[ i ].getRoutineName();
			if ( ( ! includeExecutiveCommands ) && rname.startsWith( "." ) )
				continue;
			if ( rname.indexOf( "..." ) > -1 )
				continue;
			if ( rname.length() == 0 )
				continue;

			String doc = null;
			// Documentation is only fetched for the first 100 indexes of the sorted array. The
			// nulled slots count toward those 100.
			if ( i < 100 )
			{
				doc = routines[ i ].getDocString( ProEditor.isFullHTMLSupported() );
				if ( ProEditor.isFullHTMLSupported() )
				{
					// The buffer is reused for every routine, so it is cleared before each page
					// prolog and epilog is wrapped around the doc string.
					if (buffer.length() > 0) buffer.delete(0, buffer.length());
					HTMLPrinter.insertPageProlog( buffer, 0, ProTextHover.getStyleSheetURL() );
					buffer.append( doc );
					HTMLPrinter.addPageEpilog( buffer );
					doc = buffer.toString();
				}
			}

			Proposal p;
			// Functions get value 71 and a flag telling whether they take any keyword or
			// parameter. Reserved words get 100, and procedures get 70.
			if ( routines[ i ].isFunction() )
			{
				p = new Proposal( rname, 71, doc );
				boolean bHasArgs = routines[ i ].getNumberOfKeywords() + routines[ i ].getNumberOfParameters() != 0;
				p.setFunctionHasArgs( bHasArgs );
			}
			else if ( routines[ i ].isReservedWord() )
			{
				p = new Proposal( rname, 100, doc );
			}
			else
				p = new Proposal( rname, 70, doc );

			proposalTree.add( p );
		}

		// Class names are offered with value 72 after the routines, except for executive commands.
		if ( ! m_isExecutiveCommand )
			addClassNameProposals( wordPart, proposalTree, 72 );
	}

	/**
	 * The same 0/1 values as m_workingFor, editor and console.
	 */
	public static final int KEYWORD_NORMAL_IDL_EDITOR = 0;
	public static final int KEYWORD_IDL_COMMAND_LINE = 1;

	/**
	 * Adds the keyword names of the routine whose argument list is being typed. It first resolves
	 * the routine name, then its class, then a superclass or an OBJ_NEW fallback. MAP calls get
	 * special projection handling. It recurses through secondary word detectors for OBJ_NEW, which
	 * pulls in the class's init keywords, and for init methods that accept _EXTRA, which pulls in
	 * the SetProperty keywords.
	 */
	protected void addKeywordsForFunctOrProc( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree, String activationChars ) {
		boolean doMapFunctionDefaults = false;

		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null) {
			return;
		}


		int flags = 2;

		boolean bJustFunctions = wordPart.isFunctionKeywordsNeeded();
		String functionName;
		// When only functions are needed, the name comes from the function call. Otherwise
		// procedures are allowed as well, through flag bit 1, and the name comes from the
		// procedure call.
		if (!bJustFunctions) {
			flags |= 1;
			functionName = wordPart.getKeywordProcName();
		} 
		else {
			functionName = wordPart.getKeywordFunctionName();
		}

		// Without a resolved routine name, there is no keyword list to offer.
		if (functionName == null || functionName.length() == 0) {
			return;
		}

		flags |= 0x30;

		String idlClassName = null;

		// An explicit "Cls::method" overrides the class taken from the detector. For example,
		// "Cls::Draw" gives the class "Cls" and the method "Draw".
		int idx_double_colon = functionName.indexOf( "::" ) ;
		if ( idx_double_colon >= 0 )
		{
			idlClassName = functionName.substring( 0, idx_double_colon );
			functionName = functionName.substring( idx_double_colon + 2 );
		}
		else
			idlClassName = wordPart.getIDLClassName();

		if ( idlClassName != null )
		{
			// Removes the 5-character "self:" marker added by the detector, so that "self:Cls"
			// becomes "Cls".
			if ( idlClassName.startsWith("self:") )
				idlClassName = idlClassName.substring( 5 );

			flags |= 8;

			functionName = idlClassName + "::" + functionName;
		}
		else
			flags |= 4;

		// Class methods are searched with flag bit 8 under "Cls::method", and plain routines with
		// bit 4.
		IIDLRoutine routines[] = dm.findRoutines( functionName, flags );

		// If no routine matched, a structure with that name means the text is a class name. Its
		// OBJ_NEW keywords are used instead, and the class init is merged in further down. If it
		// is not a structure, the method is looked up in each direct superclass in turn.
		if ( routines.length == 0 ) {
			IIDLStructure structures[] = dm.findStructures( functionName, 0 );
			if ( structures.length > 0 ) {
				idlClassName = functionName;
				functionName = "OBJ_NEW";
				routines = dm.findRoutines( functionName, flags );
			} else if ( idlClassName != null ) {
				// A null result means the class structure itself was not found, so there is
				// nothing left to try.
				String[] superClassNames = getSuperClassNames( idlClassName );
				if ( superClassNames == null )
					return;

				for ( int i = 0; i < superClassNames.length; i++ ) {
					// Swaps the class part each time. For example, "Child::draw" with superclasses
					// [A, B] tries "A::draw" and then "B::draw", and stops at the first one that
					// matches.
					int nBegIdx = functionName.indexOf("::");
					functionName = functionName.substring(nBegIdx + 2);
					functionName = superClassNames[i] + "::" + functionName;
					routines = dm.findRoutines(functionName, flags);

					if ( routines.length > 0 )
						break;
				}
			}
		}

		if ( routines.length == 0 )
			return;

		IIDLRoutine routine = null;

		// When more than one routine matches, a procedure is preferred after "," or "/" when
		// procedures are allowed. Otherwise the first one without a file is chosen. If neither
		// rule applies, routines[0] is used.
		if ( routines.length > 1 )
		{

			for ( int i = 0; i < routines.length; i++ )
			{
				IIDLRoutine r = routines[ i ];
				if ( ! bJustFunctions &&
					 ( "," .equals( activationChars.trim() ) ||
					   "/" .equals( activationChars.trim() ) ) &&
					 ! r.isFunction() )
				{
					routine = r;
					break;
				}
			}

			if ( routine == null )
			{
				for ( int i = 0; i < routines.length; i++ )
				{
					IIDLRoutine r = routines[ i ];
					if ( r.getFilename() == null )
					{
						routine = r;
						break;
					}
				}
			}
		}

		if ( routine == null )
			routine = routines[ 0 ];

		String keywordPrefix = wordPart.getString().toUpperCase();

		// For MAP, the projection named on the line decides the keywords. "Merc" matches only
		// "Mercator", so Mercator's keywords and the common list are used. "Lambert" matches two
		// rows, so the loop stops and the routine's own keywords are used instead.
		if ( functionName.toUpperCase().equals( "MAP" ) )
		{
			String mapProjectionName = wordPart.getMapProjectionFromMapLine();
			int projIndex = -1;

			if ( mapProjectionName != null )
			{
				for ( int count = 0; count < MAP_PROJECTIONS.length; count++ )
				{
					// The comparison is a case-insensitive prefix match on the display names in
					// column 0. A second match sets the fallback flag and ends the search.
					if ( MAP_PROJECTIONS[ count ][ 0 ].toUpperCase().startsWith( mapProjectionName.toUpperCase() ) )
					{
						if ( projIndex >= 0 )
						{
							doMapFunctionDefaults = true;
							break;
						}
						projIndex = count;
					}
				}

				// A name that matches no projection also falls back to the routine's own keyword
				// list.
				if ( projIndex < 0 )
					doMapFunctionDefaults = true;

				if ( doMapFunctionDefaults == false )
				{

					// Starts at column 1 to skip the display name. An empty prefix accepts every
					// keyword.
					for ( int count2 = 1; count2 < MAP_PROJECTIONS[ projIndex ].length; count2++ )
					{
						if ( keywordPrefix.length() <= 0 || MAP_PROJECTIONS[ projIndex ][ count2 ].startsWith( keywordPrefix ) )
						{
							Proposal p = new Proposal( MAP_PROJECTIONS[ projIndex ][ count2 ], 10, (String) null );
							proposalTree.add( p );
						}
					}
					for ( int count2 = 0; count2 < MAP_PROJECTIONS_KEYWORDS_COMMON.length; count2++ )
					{
						if ( keywordPrefix.length() <= 0 || MAP_PROJECTIONS_KEYWORDS_COMMON[ count2 ].startsWith( keywordPrefix ) )
						{
							Proposal p = new Proposal( MAP_PROJECTIONS_KEYWORDS_COMMON[ count2 ], 10, (String) null );
							proposalTree.add( p );
						}
					}

				}

			}
			else
				doMapFunctionDefaults = true;
		}

		// Runs for every routine except MAP, and for MAP only when no single projection was
		// resolved.
		if ( ! functionName.toUpperCase().equals( "MAP" ) || doMapFunctionDefaults == true )
		{
			IIDLKeyword keywords[] = routine.getKeywords();

			for ( int i = 0; i < keywords.length; i++ )
			{
				String keyword = keywords[ i ].getElementName().toUpperCase();

				// A class method that accepts _EXTRA or _REF_EXTRA passes keywords on to its
				// superclass, so the superclass keywords are added instead of the _EXTRA entry
				// itself.
				if ( idlClassName != null && ( keyword.equals("_REF_EXTRA") || keyword.equals("_EXTRA") ) )
				{
					addInheritingClassMethodKeywords( bJustFunctions, functionName, wordPart, idlClassName, routine, proposalTree );

					// For a "::init" method defined in a file, the class's SetProperty keywords
					// are also added, through a detector set up for procedure "setproperty".
					if ( routine.isClassMethod() &&
						 routine.getFilename() != null &&
						 functionName.toLowerCase().endsWith( "::init" ) )
					{
						ProWordPartDetector secondaryWordPart = new ProWordPartDetector( wordPart.getViewer(), wordPart.getOffset(), wordPart.canUseDebugModel() );
						secondaryWordPart.setFunctionName( null );
						secondaryWordPart.setProcedureName( "setproperty" );
						secondaryWordPart.setClassName( idlClassName );
						secondaryWordPart.setString( wordPart.getString() );
						addKeywordsForFunctOrProc( secondaryWordPart, proposalTree, activationChars );
					}
				}
				else if ( keywordPrefix.length() <= 0 || keyword.startsWith( keywordPrefix ) )
				{

					Proposal p = new Proposal( keyword, 10, (String) null );
					proposalTree.add( p );
				}
			}
		}

		// OBJ_NEW also offers the init keywords of the class being created. The class name comes
		// from the "Cls::" split or, failing that, from the OBJ_NEW line itself.
		if ( functionName.toUpperCase().equals( "OBJ_NEW" ) )
		{
			if ( idlClassName == null || idlClassName.length() == 0 )
				idlClassName = wordPart.getClassNameFromObjNewLine();

			ProWordPartDetector secondaryWordPart = new ProWordPartDetector( wordPart.getViewer(), wordPart.getOffset(), wordPart.canUseDebugModel() );
			secondaryWordPart.setFunctionName( "init" );
			secondaryWordPart.setClassName( idlClassName );
			secondaryWordPart.setString( wordPart.getString() );
			addKeywordsForFunctOrProc( secondaryWordPart, proposalTree, activationChars );
		}
	}

	/**
	 * Returns the distinct inherited structure names of a class, leaving out "_" followed by the
	 * class's own name. It returns null when no class structure has that name, and an empty array
	 * when the class inherits nothing.
	 */
	public static String[] getSuperClassNames( String idlClassName )
	{
		ArrayList<String> list = new ArrayList<String>();
		IIDLStructure idl_struct = findNamedStructure( idlClassName, true );
		if ( idl_struct == null )
			return null;

		IIDLField[] fields = idl_struct.getFields();
		for ( int i = 0; i < fields.length; i++ )
		{
			if ( fields[ i ].isInherit() )
			{
				String superClassName = fields[ i ].getInheritedStructure();
				// The duplicate check uses list.contains and is case-sensitive, while the
				// self-name check ignores case.
				if ( !superClassName.equalsIgnoreCase( "_" + idlClassName ) && !list.contains( superClassName ) )
				{
					list.add( superClassName );
				}
			}
		}

		String[] names = new String[ list.size() ];
		return list.toArray( names );
	}

	/**
	 * Adds keywords from the same method in the first superclass of idlClassName, tagged 11 with
	 * an "inherited from" description. When that superclass method also has _EXTRA, it recurses
	 * one level further up the chain. Nothing is added for routines that are not class methods.
	 */
	protected void addInheritingClassMethodKeywords( boolean bJustFunctions, String theFunctionName, ProWordPartDetector wordPart, String idlClassName,
		IIDLRoutine routine, TreeSet<Proposal> proposalTree )
	{
		String functionName = theFunctionName;
		String superClassName = "";

		if ( ! routine.isClassMethod() )
			return;

		IIDLStructure idl_struct = findNamedStructure( idlClassName, true );
		if ( idl_struct == null )
			return;

		IIDLField fields[] = idl_struct.getFields();
		// Only the first inherit field is followed, so a class with several superclasses
		// contributes keywords from just one of them here.
		for ( int i = 0; i < fields.length; i++ )
		{
			if ( fields[ i ].isInherit() )
			{
				superClassName = fields[ i ].getInheritedStructure();
				break;
			}
		}

		if ( superClassName.length() == 0 )
			return;

		// "Child::init" becomes "Parent::init" when the first superclass is Parent.
		int idx = functionName.indexOf( "::" );
		String methodName = functionName.substring( idx + 2 );
		functionName = superClassName + "::" + methodName;

		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		// The lookup searches for the same kind of routine as the original, function (2) or
		// procedure (1), plus 0x38.
		int flags = 0;
		if ( routine.isFunction() )
			flags |= 2;
		else
			flags |= 1;

		flags |= 0x38;

		IIDLRoutine routines[] = dm.findRoutines( functionName, flags );
		if ( routines == null || routines.length < 1 )
			return;

		IIDLRoutine superClassRoutine = null;
		superClassRoutine = routines[ 0 ];

		String keywordPrefix = wordPart.getString().toUpperCase();

		IIDLKeyword keywords[] = superClassRoutine.getKeywords();

		for ( int i = 0; i < keywords.length; i++ )
		{
			String keyword = keywords[ i ].getElementName().toUpperCase();
			if ( keyword.equals( "_REF_EXTRA" ) || keyword.equals( "_EXTRA" ) )
			{
				// The recursion passes the original routine, so the isClassMethod check at the top
				// still tests the subclass method, not the superclass one.
				addInheritingClassMethodKeywords( bJustFunctions, functionName, wordPart, superClassName, routine, proposalTree );
			}
			else if ( keywordPrefix.length() <= 0 || keyword.startsWith( keywordPrefix ) )
			{
				String description = Messages.ProCompletionProcessor_InheritedFrom + functionName;
				Proposal p = new Proposal( keyword, 11, description );
				// The contains check uses Proposal's ordering, so a keyword already present with
				// an ordering-equal entry is not added again.
				if ( ! proposalTree.contains( p ) )
					proposalTree.add( p );
			}
		}
	}

	/**
	 * Adds fields whose names start with the typed prefix, ignoring case. Inherited structures are
	 * expanded recursively, and their fields get value 31 instead of 30. Anonymous fields are
	 * always included.
	 */
	protected void addStructureFieldProposals( ProWordPartDetector wordPart, IIDLStructure idl_struct, TreeSet<Proposal> proposalTree, boolean bInherited )
	{
		if ( idl_struct == null )
			return;

		IIDLField fields[] = idl_struct.getFields();
		String s = wordPart.getString().toLowerCase();
		int proposal_type =
			( bInherited ? 31
				: 30 );
		for ( int i = 0; i < fields.length; i++ )
		{
			String fieldName = fields[ i ].getElementName();
			if ( fieldName.toLowerCase().startsWith( "idlanonymousfield" ) ||
				 fieldName.toLowerCase().startsWith( s ) )
			{
				// An inherit field is only followed when its own element name passes the prefix
				// filter above. It is then replaced by the fields of the inherited structure,
				// which does not have to be a class.
				if ( fields[ i ].isInherit() )
				{
					String inherited_struct_name = fields[ i ].getInheritedStructure();
					IIDLStructure inherited_struct = findNamedStructure( inherited_struct_name, false );
					addStructureFieldProposals( wordPart, inherited_struct, proposalTree, true );
				}
				else
				{
					Proposal p = new Proposal(
						fields[ i ].getElementName(), proposal_type, (String) null );
					proposalTree.add( p );
				}
			}
		}
	}

	/**
	 * Looks up a structure by name with flags 127. With bMustBeAClass it returns the first match
	 * that is a class, or null if none is. Otherwise it returns the first match. It returns null
	 * when there is no DOM manager or no match.
	 */
	public static IIDLStructure findNamedStructure( String struct_name, boolean bMustBeAClass )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return null;

		int flags = 127;

		IIDLStructure structures[] = dm.findStructures( struct_name, flags );
		if ( structures == null || structures.length == 0 )
			return null;

		// Ambiguous names are only traced. The choice below still takes the first suitable match.
		if ( structures.length > 1 )
		{
			Tracer.trace( Tracer.IS_DEBUGGING, "**While searching for a structure" );
			Tracer.trace( Tracer.IS_DEBUGGING, "**more than one structure was found" );
			Tracer.trace( Tracer.IS_DEBUGGING, "**with the name: " + struct_name );
		}

		if ( bMustBeAClass )
		{
			for ( int i = 0; i < structures.length; i++ )
			{
				if ( structures[ i ].isClass() )
					return structures[ i ];
			}

			return null;
		}

		return structures[ 0 ];
	}

	/**
	 * Adds the methods of a class whose names start with "Cls::" plus the typed prefix, leaving
	 * out init and executive entries. It then recurses into every inherited class with
	 * bIsSuperClass set, so superclass methods are added after the methods the subclass defines. A
	 * "self:" prefix is carried through the recursion.
	 */
	protected void addClassMethodProposals( ProWordPartDetector wordPart, String theClassName, boolean bIsSuperClass, TreeSet<Proposal> proposalVector )
	{
		String className = theClassName;
		StringBuffer buffer = new StringBuffer();

		if ( className == null || className.length() == 0 )
			return;

		boolean bAccessThroughSelfKeyword = false;

		// Access through self is remembered, so that superclass methods with the same name stay
		// reachable under a qualified name.
		if ( className.startsWith( "self:" ) )
		{
			bAccessThroughSelfKeyword = true;
			className = className.substring( 5 );
		}

		IIDLStructure cs = findNamedStructure( className, true );
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		boolean bJustFunctions;
		int flags = 522;


		flags |= 0x10;
		// A class known without a file adds 0x20. A class with a file, or an unknown class, adds
		// 0x40.
		if ( cs != null && cs.getFilename() == null )
			flags |= 0x20;
		else
			flags |= 0x40;

		bJustFunctions = wordPart.isRightSideOfEquals() || wordPart.isShowKeywordList();
		if ( ! bJustFunctions )
			flags |= 1;

		// For example, class "Cls" with typed text "dr" searches for "Cls::dr".
		String matchStart = className + "::";
		String s = wordPart.getString();
		if ( s.length() > 0 )
			matchStart = matchStart + s;
		IIDLRoutine routines[] = dm.findRoutines( matchStart, flags );

		for ( int i = 0; i < routines.length; i++ )
		{
			String rname = routines[ i ].getRoutineName();
			// Names compare without the class prefix, which is why a direct check for "init"
			// excludes the constructor.
			if ( rname.startsWith( "." ) || rname.equalsIgnoreCase( "init" ) )
				continue;

			String routineName = routines[ i ].getRoutineName();
			// Through self, a superclass method whose name is already proposed is renamed
			// "Parent::draw", so that it can still be called explicitly. Without self, the
			// duplicate is dropped by the check below.
			if ( bAccessThroughSelfKeyword && bIsSuperClass &&
				 proposalTreeContainsProposal( proposalVector, routineName ) )
			{
				routineName = className + "::" + routineName;
			}

			if ( proposalTreeContainsProposal( proposalVector, routineName ) )
				continue;

			// The doc is wrapped in an HTML page with the hover style sheet only when full HTML is
			// supported.
			String doc = routines[ i ].getDocString( ProEditor.isFullHTMLSupported() );
			if ( ProEditor.isFullHTMLSupported() )
			{
					if (buffer.length() > 0) buffer.delete(0, buffer.length());
					HTMLPrinter.insertPageProlog( buffer, 0, ProTextHover.getStyleSheetURL() );
					buffer.append( doc );
					HTMLPrinter.addPageEpilog( buffer );
					doc = buffer.toString();
			}

			Proposal p;
			if ( routines[ i ].isFunction() )
			{
				// Own-class functions and procedures get 81 and 80, and superclass ones get 83 and
				// 82.
				p = new Proposal( routineName, bIsSuperClass ? 83 : 81, doc );
				boolean bHasArgs =
				( routines[ i ].getNumberOfKeywords() + routines[ i ].getNumberOfParameters() ) != 0;
				p.setFunctionHasArgs( bHasArgs );
			}
			else
				p = new Proposal( routineName, bIsSuperClass ? 82 : 80, doc );

			proposalVector.add( p );
		}

		// Despite its name, this helper returns the classes the given class inherits from, so the
		// recursion walks up the inheritance chain.
		ArrayList<String> derivedClassNameList = getDerivedClassNames( className );
		if ( derivedClassNameList != null )
		{
			Iterator<String> iterator = derivedClassNameList.iterator();
			while ( iterator.hasNext() )
			{
				String derivedClassName = iterator.next();

				// An inherited name of "None", in any case, is not followed.
				if ( ! derivedClassName.equalsIgnoreCase( "None" ) )
				{
					derivedClassName = bAccessThroughSelfKeyword ? "self:" + derivedClassName : derivedClassName;
					addClassMethodProposals( wordPart, derivedClassName, true, proposalVector );
				}
			}
		}
	}

	/**
	 * Collects the inherited structure names from the first structure that matches with flags 120.
	 * It returns null when there is no manager, no match, or no inherit field.
	 */
	protected ArrayList<String> getDerivedClassNames( String className )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return null;

		ArrayList<String> inheritedList = new ArrayList<String>();
		int flags = 120;

		IIDLStructure structures[] = dm.findStructures( className, flags );
		if ( structures != null && structures.length > 0 )
		{
			IIDLStructure s = structures[ 0 ];
			IIDLField[] fields = s.getFields();
			for ( int i = 0; i < fields.length; i++ )
			{
				if ( fields[ i ].isInherit() )
				{
					String inherited_struct_name =
						fields[ i ].getInheritedStructure();
					inheritedList.add( inherited_struct_name );
				}
			}
		}

		if ( inheritedList.size() == 0 )
			return null;

		return inheritedList;
	}

	/**
	 * Collects the properties marked for content assist from the first structure that matches with
	 * flags 40. It returns null when that structure is not a class or when no property qualifies.
	 */
	protected ArrayList<IIDLCUMember> getClassTagNames( String className )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return null;

		ArrayList<IIDLCUMember> tagNamesList = new ArrayList<IIDLCUMember>();

		int flags = 40;

		IIDLStructure structures[] = dm.findStructures( className, flags );
		if ( structures != null && structures.length > 0 )
		{
			IIDLStructure s = structures[ 0 ];
			// Only the first match is checked. If it is not a class, the result is null even when
			// a later match is a class.
			if ( ! s.isClass() )
				return null;

			IIDLProperty[] props = s.getProperties();

			for ( int i = 0; i < props.length; i++ )
			{
				if ( props[ i ].useInContentAssist() )
					tagNamesList.add( props[ i ] );
			}
		}

		if ( tagNamesList.size() == 0 )
			return null;

		return tagNamesList;
	}

	/**
	 * Adds structure names that match the typed prefix, with value 90, leaving out names caught by
	 * the filters.
	 */
	protected void addStructureNameProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree )
	{
		// The TreeSet of strings collapses case-sensitive duplicates returned by the lookup and
		// sorts the names before filtering.
		TreeSet<String> tset = new TreeSet<String>();

		String prefix = wordPart.getString();
		int flags = 124;

		if ( prefix != null && prefix.length() != 0 )
			flags |= 0x200;
		else
			flags |= 0x800;

		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		IIDLStructure structures[] = dm.findStructures( prefix, flags );

		if ( structures == null || structures.length <= 0 )
			return;

		for ( int i = 0; i < structures.length; i++ )
		{
			IIDLStructure s = structures[ i ];
			tset.add( s.getElementName() );
		}

		Iterator<String> it = tset.iterator();

		while ( it.hasNext() )
		{
			String structName = it.next();

			// For example, "!D" lower-cases to "!d" and is hidden by the "!" prefix filter.
			if ( ! inStructNameFilters( structName ) )
			{
				Proposal p = new Proposal( structName, 90, (String) null );
				proposalTree.add( p );
			}
		}
	}

	/**
	 * Lower-cases and trims the name, then checks it against the exact-name set and after that the
	 * prefix list.
	 */
	protected boolean inStructNameFilters( String theStructName )
	{
		String structName = theStructName.toLowerCase().trim();

		if ( this.filterStructNames.contains( structName ) )
			return true;

		for ( int i = 0; i < this.filterStructPrefixes.size(); i++ ) {
			String str_prefix = this.filterStructPrefixes.get( i );
			if ( structName.startsWith( str_prefix ) )
				return true;
		}

		return false;
	}

	/**
	 * Adds words found in the document with value 60, unless a proposal with the same text,
	 * ignoring case, is already present.
	 */
	protected void addWordsInDocument( ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree )
	{
		TreeSet<String> words = wordPart.getMatchingWordsFromDoc();
		for ( Iterator<String> i = words.iterator(); i.hasNext(); )
		{
			String word = i.next();
			if ( ! proposalTreeContainsProposal( proposalTree, word ) )
			{
				Proposal p = new Proposal( word, 60, (String) null );
				proposalTree.add( p );
			}
		}
	}

	/**
	 * Adds every class name when nothing has been typed. Otherwise it adds names that start with
	 * the prefix, ignoring case. The caller chooses the value: 20 from the class-list branch, 72
	 * after global routines.
	 */
	protected void addClassNameProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalVector, int type )
	{
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if ( dm == null )
			return;

		String classNamesArray[] = dm.getClassNames();

		String s = wordPart.getString().toLowerCase();
		if ( s.length() <= 0 )
		{
			for ( int i = 0; i < classNamesArray.length; i++ )
			{
				Proposal p = new Proposal( classNamesArray[i], type, (String) null );
				proposalVector.add( p );
			}
		}
		else
		{
			for ( int i = 0; i < classNamesArray.length; i++ )
			{
				if ( classNamesArray[i].toLowerCase().startsWith( s ) )
				{
					Proposal p = new Proposal( classNamesArray[i], type, (String) null );
					proposalVector.add( p );
				}
			}
		}
	}

	/**
	 * Completes projection display names from column 0 of MAP_PROJECTIONS, using a
	 * case-insensitive prefix match.
	 */
	protected void addMapProjectionProposals( ProWordPartDetector wordPart, TreeSet<Proposal> proposalVector, int type )
	{

		String s = wordPart.getString().toLowerCase();
		if ( s.length() <= 0 )
		{
			for ( int i = 0; i < MAP_PROJECTIONS.length; i++ )
			{
				Proposal p = new Proposal( MAP_PROJECTIONS[i][0], type, (String) null );
				proposalVector.add( p );
			}
		}
		else
		{
			for ( int i = 0; i < MAP_PROJECTIONS.length; i++ )
			{
				if ( MAP_PROJECTIONS[i][0].toLowerCase().startsWith( s ) )
				{
					Proposal p = new Proposal( MAP_PROJECTIONS[i][0], type, (String) null );
					proposalVector.add( p );
				}
			}
		}
	}

	/**
	 * Wraps a class's content-assist properties in a temporary IDLStructure with one field per
	 * property, so that addStructureFieldProposals can offer them like structure fields. It
	 * returns null when the class has no such properties.
	 */
	protected IIDLStructure getClassTagNamesStructure( String className )
	{
		IIDLStructure result = null;

		ArrayList<IIDLCUMember> fields = getClassTagNames( className );
		if ( fields != null && fields.size() > 0 )
		{
			// The structure has no parent and zero positions, because it only exists to carry
			// field names into the proposal code.
			result = new IDLStructure( null, className, 0, 0, 0, 0 );

			Iterator<IIDLCUMember> iter = fields.iterator();
			while ( iter.hasNext() )
			{
				IIDLCUMember current = iter.next();
				result.createField( current.getElementName(), null, false, className, 0, 0, 0, 0 );
			}
		}
		return result;
	}

	/**
	 * Converts each Proposal, in TreeSet order, into an ICompletionProposal. It passes the console
	 * flag and the executive-command flag from the current call.
	 */
	protected ICompletionProposal[] turnProposalVectorIntoAdaptedArray( ProWordPartDetector word, TreeSet<Proposal> proposals )
	{
		final ICompletionProposal[] result = new ICompletionProposal[ proposals.size() ];
		int index = 0;

		for ( Iterator<Proposal> i = proposals.iterator(); i.hasNext(); )
		{
			final Proposal p = i.next();

			result[ index ] = p.getCompletionProposal( word, m_workingFor == 1,  m_isExecutiveCommand );

			index++;
		}

		return result;
	}

	public IContextInformation[] computeContextInformation( ITextViewer viewer, int documentOffset )
	{
		IContextInformation[] result = new IContextInformation[ 2 ];
		result[ 0 ] = new ContextInformation( "contextDisplayString", "informationDisplayString" );
		result[ 1 ] = new ContextInformation( "contextDisplayString2", "informationDisplayString2" );

		return result;
	}

	/**
	 * These characters trigger the arrow, dot and "::" branches of computeCompletionProposals. The
	 * detector decides whether a ">" belongs to "->".
	 */
	public char[] getCompletionProposalAutoActivationCharacters()
	{
		return new char[] { '>', '.', ':' };
	}

	public char[] getContextInformationAutoActivationCharacters()
	{
		return null;
	}

	public String getErrorMessage()
	{
		return null;
	}

	public IContextInformationValidator getContextInformationValidator()
	{
		return m_validator;
	}

	/**
	 * Uses a linear scan with case-insensitive matching on the proposal text. This differs from
	 * TreeSet.contains, which depends on Proposal's ordering.
	 */
	public boolean proposalTreeContainsProposal( TreeSet<Proposal> ptree, String propString )
	{
		Iterator<Proposal> iterator = ptree.iterator();
		while ( iterator.hasNext() )
		{
			Proposal prop = iterator.next();
			if ( prop.getProposalString().equalsIgnoreCase( propString ) )
				return true;
		}
		return false;
	}

	/**
	 * Treats context information as valid near the offset where it was installed. It never changes
	 * the text presentation.
	 */
	protected static class Validator implements IContextInformationValidator, IContextInformationPresenter
	{
		protected int m_installOffset;

		/**
		 * Valid while the cursor is fewer than 5 characters from the install offset. For an
		 * install at 100, offsets 96 to 104 are valid, and 105 is not.
		 */
		public boolean isContextInformationValid( int offset )
		{
			if ( Math.abs( m_installOffset - offset ) < 5 )
				return true;
			else
				return false;
		}

		public void install( IContextInformation info, ITextViewer viewer, int offset )
		{
			m_installOffset = offset;
		}

		public boolean updatePresentation( int documentPosition, TextPresentation presentation )
		{
			return false;
		}
	}
}
