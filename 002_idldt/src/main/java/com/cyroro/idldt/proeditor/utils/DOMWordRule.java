package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Colors the names of known routines. The routine names are read from the DOM once, when the rule
 * is built; the scanner builds a new rule whenever the DOM changes. A name followed by '(' is
 * looked up as a function, any other as a procedure; routines from files are user routines and
 * the others (the catalog) system routines, a user routine winning over a system one. Other words
 * get the default token.
 */
public class DOMWordRule implements IRule
{
	/** Procedures and functions, not class methods, from files and from IDL itself. */
	static final int ROUTINE_FLAGS = IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_FUNCTIONS
		| IIDLDOMManager.FIND_NORMAL_ITEMS | IIDLDOMManager.SEARCH_ALL | IIDLDOMManager.MATCH_ALL_NAMES;

	IWordDetector fDetector;
	IToken fSystemProcedureToken;
	IToken fSystemFunctionToken;
	IToken fUserProcedureToken;
	IToken fUserFunctionToken;
	IToken fDefaultToken;
	/** Upper-case names. */
	Set<String> fSystemProcedures = new HashSet<String>();
	Set<String> fSystemFunctions = new HashSet<String>();
	Set<String> fUserProcedures = new HashSet<String>();
	Set<String> fUserFunctions = new HashSet<String>();
	StringBuffer fBuffer = new StringBuffer();

	public DOMWordRule(IWordDetector detector, IToken systemProcedureToken, IToken systemFunctionToken,
		IToken userProcedureToken, IToken userFunctionToken, IToken defaultToken)
	{
		fDetector = detector;
		fSystemProcedureToken = systemProcedureToken;
		fSystemFunctionToken = systemFunctionToken;
		fUserProcedureToken = userProcedureToken;
		fUserFunctionToken = userFunctionToken;
		fDefaultToken = defaultToken;

		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm != null)
			addRoutines(dm.findRoutines("", ROUTINE_FLAGS));
	}

	/**
	 * Adds routines to the name sets; a routine without a file is a system routine.
	 */
	public void addRoutines(IIDLRoutine[] routines)
	{
		for (int i = 0; i < routines.length; i++)
		{
			IIDLRoutine r = routines[i];
			String name = r.getRoutineName().toUpperCase();
			boolean isSystem = r.getFilename() == null;
			if (r.isFunction())
				(isSystem ? fSystemFunctions : fUserFunctions).add(name);
			else
				(isSystem ? fSystemProcedures : fUserProcedures).add(name);
		}
	}

	public IToken evaluate(ICharacterScanner scanner)
	{
		int c = scanner.read();
		if (c == ICharacterScanner.EOF || !fDetector.isWordStart((char)c))
		{
			scanner.unread();
			return Token.UNDEFINED;
		}
		fBuffer.setLength(0);
		do {
			fBuffer.append((char)c);
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && fDetector.isWordPart((char)c));
		scanner.unread();

		// Looks past blanks for '('
		c = ProMethodRule.peekPastBlanks(scanner);

		String name = fBuffer.toString().toUpperCase();
		if (c == '(')
		{
			if (fUserFunctions.contains(name))
				return fUserFunctionToken;
			if (fSystemFunctions.contains(name))
				return fSystemFunctionToken;
		}
		else
		{
			if (fUserProcedures.contains(name))
				return fUserProcedureToken;
			if (fSystemProcedures.contains(name))
				return fSystemProcedureToken;
		}
		return fDefaultToken;
	}
}
