/*
 * Builds one "Core" compilation unit from IDL XML catalog files and registers it with the DOM
 * manager. parseCatalog asks findCatalogFile for up to four candidate paths: the IDL catalog, and
 * catalogs in sibling envi and e3de directories. Each readable file is parsed with entity
 * expansion off, and its top-level ROUTINE, METHOD, CLASS and SYSVAR elements are turned into
 * routines, structures and system variables in m_cu. While a class is processed, its property
 * names are collected in three static lists that addRoutine reads to add keywords to that class's
 * Init, GetProperty and SetProperty methods; the lists are cleared afterwards. Reserved words are
 * marked last, after every file is done.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLDoc;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Tracer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * All state is static, so parses share m_cu and the property lists; addRoutine and processClass
 * synchronize on the class.
 */
public class IDLCatalogParser {

	public static final String	CORE_ICU_NAME		= "Core"; //$NON-NLS-1$

	private static final boolean	DEBUG				= false;
	/**
	 * Unit that every create call writes into; parseCatalog replaces it with a fresh one on each
	 * call.
	 */
	private static IIDLCompilationUnit			m_cu;
	/**
	 * Names of the current class's properties marked init="yes"; filled and emptied within one
	 * processClass call, so they are empty for top-level ROUTINE or METHOD elements.
	 */
	private static ArrayList<String> m_initProperties	= new ArrayList<String>();
	private static ArrayList<String> m_setProperties		= new ArrayList<String>();
	private static ArrayList<String> m_getProperties		= new ArrayList<String>();

	/**
	 * Uppercase language keywords; parseReservedWords flags a routine entry for each one.
	 */
	public static final String[] RESERVED_WORDS = {
		// Statement keywords
		"AND", "BEGIN", "BREAK", "CASE", "COMMON", "COMPILE_OPT", "CONTINUE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"DO", "ELSE", "END", "ENDCASE", "ENDELSE", "ENDFOR", "ENDFOREACH", "ENDIF", "ENDREP", "ENDSWITCH", "ENDWHILE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
		"EQ", "FOR", "FOREACH", "FORWARD_FUNCTION", "FUNCTION", "GE", "GOTO", "GT", "IF", "INHERITS", "LE", "LT", "MOD", "NE", "NOT", "OF", "ON_IOERROR", "OR", "PRO", "REPEAT", "SWITCH", "THEN", "UNTIL", "WHILE", "XOR" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$ //$NON-NLS-18$ //$NON-NLS-19$ //$NON-NLS-20$ //$NON-NLS-21$ //$NON-NLS-22$ //$NON-NLS-23$ //$NON-NLS-24$ //$NON-NLS-25$ //$NON-NLS-26$ 

	};

	public static void parseCatalog(IIDLDOMManager domManager) {
		// findCatalogFile always returns a four-slot array, but any slot may be null.
		File[] f = findCatalogFile();
		if (f == null) {
			return;
		}

		// create the Core compilation unit
		m_cu = new IDLCompilationUnit(CORE_ICU_NAME);

		for (int i = 0; i < f.length; i++) {
			try {
				// Null slots and unreadable files are skipped without logging, so a missing
				// optional catalog is not an error.
				if (f[i] != null && f[i].canRead()) {
					// Create a builder factory
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// do not resolve external entities
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					factory.setXIncludeAware(false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();

					// Create the document
					long t0 = System.currentTimeMillis();
					Document doc = builder.parse(f[i]);
					long t1 = System.currentTimeMillis();

					// Process the document
					processCatalog(doc.getDocumentElement());
					long t2 = System.currentTimeMillis();
					Tracer
							.trace(
									Tracer.IS_DEBUGGING,
									"IDLCatalogParser: " + f[i] + " parse = " + (t1 - t0) / 1000.0 + 's' //$NON-NLS-1$
										+ ", total = " + (t2 - t0) / 1000.0 + 's'); //$NON-NLS-1$
				}
			}
			catch (SAXParseException spe) {
				// This handler comes before Throwable because it is more specific and can report
				// line and column. Errors are handled per file, so one bad catalog does not stop
				// the others.
				spe.printStackTrace();
				IStatus status = new Status(IStatus.ERROR,
						"com.cyroro.idldt.core", 0, "XML Error Parsing File: " + f[i].getName() + " - Line: " + spe.getLineNumber() + ", Column: " + spe.getColumnNumber() + "\n" + spe.toString(), spe); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				IDLDTCorePlugin.getDefault().getLog().log(status);
			}
			catch (java.lang.Throwable thro) {
				thro.printStackTrace();
				IStatus status = new Status(IStatus.ERROR,
						"com.cyroro.idldt.core", 0, "Error With File: " + f[i].getName() + "\n" + thro.toString(), thro); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				IDLDTCorePlugin.getDefault().getLog().log(status);
			}
		}

		// This runs after all catalogs so that keywords already defined as routines are flagged in
		// place rather than duplicated.
		parseReservedWords();

		// add the Core compilation unit to the icu list
		domManager.addCoreCompilationUnit(m_cu);
	}

	/**
	 * Slots are fixed: 0 is the IDL catalog, 1 is ENVI classic/help, 2 is ENVI help, 3 is E3DE
	 * help. If getIdlDir returns null, all four stay null.
	 */
	private static File[] findCatalogFile() {
		File[] f = new File[4];
		String p = IPS.proxy().getIdlDir();
		if (p != null) {
			String fileSep = System.getProperty("file.separator");
			StringBuffer sb = new StringBuffer(p);
			sb.append(fileSep);
			sb.append("help");
			sb.append(fileSep);
			sb.append("idl_catalog.xml");
			f[0] = new File(sb.toString());

			// find the ENVI catalog, if there is one
			sb = new StringBuffer(p);
			sb.append(fileSep);
			// The parent of the IDL directory is searched. With IDL at /opt/x/idl, for example,
			// /opt/x/idl/../envi53 would be found.
			sb.append("../");
			File enviDir = new File(sb.toString());
			if (enviDir.exists()) {
				class Filter implements FilenameFilter {
					public boolean accept(File dir, String name) {
						String filename = name.toLowerCase();
						// The whole lowercased name must match, so "ENVI53" passes but "envi_old"
						// does not.
						return filename.matches("envi[0-9]*"); //$NON-NLS-1$
					}
				}
				// File.list gives names in no guaranteed order, so "first" means whichever name it
				// returns first.
				String[] enviDirs = enviDir.list(new Filter());
				if (enviDirs.length > 0) {
					// if several envi directories are installed,
					// this code will pick the first one.
					StringBuffer sb1 = new StringBuffer(sb.toString());
					sb1.append(fileSep);
					sb1.append(enviDirs[0]);
					sb1.append(fileSep);
					sb1.append("classic"); //$NON-NLS-1$
					sb1.append(fileSep);
					sb1.append("help"); //$NON-NLS-1$
					sb1.append(fileSep);
					sb1.append("envi_catalog.xml"); //$NON-NLS-1$
					f[1] = new File(sb1.toString());

					// envi_catalog.xml directly under the envi directory
					sb.append(fileSep);
					sb.append(enviDirs[0]);
					sb.append(fileSep);
					sb.append("help"); //$NON-NLS-1$
					sb.append(fileSep);
					sb.append("envi_catalog.xml"); //$NON-NLS-1$
					f[2] = new File(sb.toString());
				}
			}

			// find the E3DE catalog, if there is one
			sb = new StringBuffer(p);
			sb.append(fileSep);
			sb.append("../");
			File lidarDir = new File(sb.toString());
			if (lidarDir.exists()) {
				class Filter implements FilenameFilter {
					public boolean accept(File dir, String name) {
						String filename = name.toLowerCase();
						return filename.matches("e3de[0-9]*"); //$NON-NLS-1$
					}
				}
				String[] dirs = lidarDir.list(new Filter());
				if (dirs.length > 0) {
					// if several e3de directories are installed,
					// this code will pick the first one.
					sb.append(fileSep);
					sb.append(dirs[0]);
					sb.append(fileSep);
					sb.append("help"); //$NON-NLS-1$
					sb.append(fileSep);
					sb.append("e3de_catalog.xml"); //$NON-NLS-1$
					f[3] = new File(sb.toString());
				}
			}
		}
		return f;
	}

	/**
	 * Only direct element children of the root are dispatched; deeper elements are reached through
	 * getElementsByTagName in the handlers.
	 */
	private static void processCatalog(Node c) {
		NodeList children = c.getChildNodes();
		int n = children.getLength();
		for (int i = 0; i < n; i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				processElement((Element) child);
			}
		}
	}

	/**
	 * Tags other than these four are ignored. A top-level METHOD never gets the _extra keyword,
	 * because it is passed false.
	 */
	private static void processElement(Element e) {

		// get the tag
		String tagName = e.getTagName();

		// check the tag
		if (tagName.compareTo("ROUTINE") == 0 || tagName.compareTo("METHOD") == 0) //$NON-NLS-1$ //$NON-NLS-2$
		{
			processRoutine(e, false);
		}
		else if (tagName.compareTo("CLASS") == 0) //$NON-NLS-1$
		{
			processClass(e);
		}
		else if (tagName.compareTo("SYSVAR") == 0) //$NON-NLS-1$
		{
			processSysVar(e);
		}
	}

	private static synchronized void addRoutine(
			Element r, String routineName, boolean isFunction, 
			String usage, boolean bAddUnderScoreExtraKeyword)
	{
		// print the routine name
		doPrintln(((isFunction) ? "FUNCTION" : "PROCEDURE") //$NON-NLS-1$ //$NON-NLS-2$
				+ ": " + routineName); //$NON-NLS-1$

		// create the routine
		IIDLRoutine routine = m_cu.createRoutine(routineName, isFunction, -1, -1, -1, -1);
		if (usage != null)
		{
			IIDLDoc doc = routine.createDoc();
			doc.setSyntax(usage);
		}

		// create routine's parameters
		NodeList arguments = r.getElementsByTagName("ARGUMENT"); //$NON-NLS-1$
		int n = arguments.getLength();
		for (int i = 0; i < n; i++) {
			Element arg = (Element) arguments.item(i);
			String argName = arg.getAttribute("name"); //$NON-NLS-1$
			routine.createParameter(argName, -1, -1, -1, -1);
			doPrintln("  ARGUMENT: " + argName); //$NON-NLS-1$
		}

		// create routine's keywords
		NodeList keywords = r.getElementsByTagName("KEYWORD"); //$NON-NLS-1$
		n = keywords.getLength();
		int indexOfSpace = 0;
		for (int i = 0; i < n; i++) {
			Element keyword = (Element) keywords.item(i);
			String keyName = keyword.getAttribute("name").trim(); //$NON-NLS-1$

			// Keywords containing "(Get only)" are dropped. Others are cut at the first " (", so
			// "NAME (Init)" becomes "NAME".
			if (keyName.indexOf("(Get only)") < 0)
			{
				indexOfSpace = keyName.indexOf(" ("); //$NON-NLS-1$
				keyName = keyName.substring(0, (indexOfSpace > -1 ? indexOfSpace : keyName
						.length())).trim();
				routine.createKeyword(keyName, null, -1, -1, -1, -1);
				doPrintln("  KEYWORD: " + keyName); //$NON-NLS-1$
			}
		}


		// This is a case-insensitive substring test, so "IDLgrModel::Init" matches. The lists are
		// non-empty only while processClass is running its METHOD loop.
		if (m_initProperties.size() > 0 && routineName.toLowerCase().indexOf("::init") > -1) //$NON-NLS-1$
		{
			Iterator<String> iter = m_initProperties.iterator();
			while (iter.hasNext())
			{
				String propName = iter.next();
				routine.createKeyword(propName, null, -1, -1, -1, -1);
			}
		}

		if (m_getProperties.size() > 0 && routineName.toLowerCase().indexOf("::getproperty") > -1) //$NON-NLS-1$
		{
			Iterator<String> iter = m_getProperties.iterator();
			while (iter.hasNext())
			{
				String propName = iter.next();
				routine.createKeyword(propName, null, -1, -1, -1, -1);
			}
		}

		if (m_setProperties.size() > 0 && routineName.toLowerCase().indexOf("::setproperty") > -1) //$NON-NLS-1$
		{
			Iterator<String> iter = m_setProperties.iterator();
			while (iter.hasNext())
			{
				String propName = iter.next();
				routine.createKeyword(propName, null, -1, -1, -1, -1);
			}
		}
		
		// The flag is true only when the enclosing class has at least one SUPERCLASS.
		if (bAddUnderScoreExtraKeyword)
			addUnderscoreExtraKeywordToRoutine(routine);
		
	}
		
	private static void processRoutine(Element r, boolean bAddUnderScoreExtraKeyword) {

		// get routine's name
		String routineNames = r.getAttribute("name"); //$NON-NLS-1$

		// Skip routines that have an 'alias_to' attribute
		String aliasto = r.getAttribute("alias_to"); //$NON-NLS-1$

		// DOM getAttribute returns an empty string for a missing attribute, so any non-empty
		// alias_to skips the element.
		if (aliasto.length() > 0)
			return;

		// get routine's usage
		String usage = null;
		
		boolean isFunction = false;
		boolean isProcedure = false;
		// Each SYNTAX with a non-empty name adds one line to usage. A type of "func" marks a
		// function; any other type marks a procedure.
		NodeList syntaxes = r.getElementsByTagName("SYNTAX"); //$NON-NLS-1$
		if (syntaxes.getLength() > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < syntaxes.getLength(); i++)
			{
				Element syntax = (Element) syntaxes.item(i);
				usage = syntax.getAttribute("name"); //$NON-NLS-1$
				if (usage.length() > 0)
				{
					if (syntax.getAttribute("type").equals("func"))
						isFunction = true;
					else
						isProcedure = true;
					
					if (i > 0)
						sb.append('\n');
					sb.append(usage);
				}
			}
			
			// If no SYNTAX had a name, usage keeps the last value read (an empty string), not
			// null, so a doc is still created.
			if (sb.length() > 0)
				usage = sb.toString();
		}
			
		// A routine with any "func" syntax is added only as a function. One with no SYNTAX at all
		// is added as a procedure.
		isProcedure = !isFunction;		
		
		// parse '/'-delimited names

		StringTokenizer st = new StringTokenizer(routineNames, "/"); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String routineName = st.nextToken();
			
			// The classname is read from the routine element itself, and elements whose classname
			// is CROSSHAIR are skipped entirely.
			String className = r.getAttribute("classname"); //$NON-NLS-1$
			if (!className.equals("CROSSHAIR")) //$NON-NLS-1$
			{
				if(isFunction)
				{
					addRoutine(r, routineName, true, usage, bAddUnderScoreExtraKeyword);
				}				
				if (isProcedure)
				{
					addRoutine(r, routineName, false, usage, bAddUnderScoreExtraKeyword);
				}
			}
		}
	}

	private static void addUnderscoreExtraKeywordToRoutine(IIDLRoutine routine) 
	{
		// Only class methods get _extra, even when the flag is set.
		if (!routine.isClassMethod())
			return;
		
		routine.createKeyword("_extra", null, -1, -1, -1, -1); //$NON-NLS-1$
	}

	private static synchronized void processClass(Element c) {

		boolean bAddUnderScoreExtraKeyword = false;
		String className = c.getAttribute("name"); //$NON-NLS-1$
		doPrintln("CLASS: " + className); //$NON-NLS-1$

		IIDLStructure structure = m_cu.createStructure(className, -1, -1, -1, -1);
		structure.setClass(true);
		// Classes marked special="yes" are kept out of the class list, and their property names
		// are handled differently below.
		structure.setExcludedFromClassList(c.getAttribute("special").equals("yes")); //$NON-NLS-1$ //$NON-NLS-2$

		// process the superclasses
		NodeList superClasses = c.getElementsByTagName("SUPERCLASS"); //$NON-NLS-1$
		int n = superClasses.getLength();
		for (int i = 0; i < n; i++) {
			Element superClass = (Element) superClasses.item(i);
			String superName = superClass.getAttribute("name"); //$NON-NLS-1$
			// A superclass is stored as an unnamed field whose inheritance flag is true and whose
			// type is the superclass name.
			structure.createField(null, null, true, superName, -1, -1, -1, -1);
			doPrintln("  SUPERCLASS: " + superName); //$NON-NLS-1$
			bAddUnderScoreExtraKeyword = true;
		}

		// process the fields
		NodeList fields = c.getElementsByTagName("FIELD"); //$NON-NLS-1$
		n = fields.getLength();
		for (int i = 0; i < n; i++) {
			Element field = (Element) fields.item(i);
			String fieldName = field.getAttribute("name"); //$NON-NLS-1$
			structure.createField(fieldName, null, false, null, -1, -1, -1, -1);
		}

		// process the properties
		NodeList properties = c.getElementsByTagName("PROPERTY"); //$NON-NLS-1$
		n = properties.getLength();
		for (int i = 0; i < n; i++) {
			Element property = (Element) properties.item(i);
			String propertyName = property.getAttribute("name"); //$NON-NLS-1$
			boolean isSpecial = c.getAttribute("special").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$
			if (isSpecial) {
				// spaceIndex is the position of '('. It must be above zero, so "COLOR (Get, Set)"
				// becomes "COLOR", while a name starting with '(' is kept whole.
				int spaceIndex = propertyName.indexOf("(");
				// Strip off parenthetical expressions
				
				// handle edge case for the (Init) code
				if (!propertyName.trim().endsWith("(Init)")) //$NON-NLS-1$
				{
					propertyName = (spaceIndex>0) ? propertyName
							.substring(0,spaceIndex).trim(): propertyName.trim();
					structure.createProperty(propertyName, className, -1, -1, -1, -1, true);
				}
			} else {
				structure.createProperty(propertyName, className, -1, -1, -1, -1, false);
			}
			
			// Get, set and init names are queued here and become keywords when the methods are
			// processed below.
			String getProperty = property.getAttribute("get"); //$NON-NLS-1$
			if (getProperty.equalsIgnoreCase("yes")) //$NON-NLS-1$
				m_getProperties.add(propertyName);
			
			String setProperty = property.getAttribute("set"); //$NON-NLS-1$
			if (setProperty.equalsIgnoreCase("yes")) //$NON-NLS-1$
				m_setProperties.add(propertyName);
			
			String initProperty = property.getAttribute("init"); //$NON-NLS-1$
			if (initProperty.equalsIgnoreCase("yes")) //$NON-NLS-1$
				m_initProperties.add(propertyName);
			
			doPrintln("  PROPERTY: " + propertyName); //$NON-NLS-1$
		}

		// process the class methods
		NodeList methods = c.getElementsByTagName("METHOD"); //$NON-NLS-1$
		n = methods.getLength();
		for (int i = 0; i < n; i++) {
			Element m = (Element) methods.item(i);
			processRoutine(m, bAddUnderScoreExtraKeyword);
		}
		// Clearing the lists keeps one class's properties from leaking into the next class's
		// methods.
		m_getProperties.clear();
		m_setProperties.clear();
		m_initProperties.clear();
	}

	private static void processSysVar(Element v) {
		// create system variable
		String sysVarName = v.getAttribute("name"); //$NON-NLS-1$
		doPrintln("SYSVAR: " + sysVarName); //$NON-NLS-1$
		m_cu.createSystemVariable(sysVarName);

		// create fields
		NodeList fields = v.getElementsByTagName("FIELD"); //$NON-NLS-1$
		int n = fields.getLength();
		// A structure with the same name is created only when the system variable has fields.
		if (n > 0) {
			// we need to create a type to which the fields belong
			IIDLStructure structure = m_cu.createStructure(sysVarName, -1, -1, -1, -1);
			structure.setClass(false);
			for (int i = 0; i < n; i++) {
				Element field = (Element) fields.item(i);
				String fieldName = field.getAttribute("name"); //$NON-NLS-1$
				structure.createField(fieldName, null, false, null, -1, -1, -1, -1);
				doPrintln("  FIELD: " + fieldName); //$NON-NLS-1$
			}
		}
	}

	/**
	 * print function
	 */
	private static void doPrintln(String s) {
		// DEBUG is a compile-time false constant, so nothing prints.
		if (DEBUG) {
			System.out.println(s);
		}
	}

	/**
	 * This needs m_cu to be set already, which parseCatalog does before calling it.
	 */
	static void parseReservedWords() {
		
		for (int i = 0; i < RESERVED_WORDS.length; i++)
		{
			String word = RESERVED_WORDS[i];
			// An existing routine with the keyword's name is flagged in place. Otherwise a new
			// procedure with no position is created and flagged.
			IIDLRoutine routine = m_cu.getRoutine(word);
			if (routine == null)
				routine = m_cu.createRoutine(word, false, -1, -1, -1, -1);
			routine.setReservedWord(true);
		}
	}
}
