/*
 * Runs a RuleBasedScanner over one line of IDL and lists the tokens that each rule produces. The
 * list shows how comments, strings, numbers, method calls, struct fields, keywords and system
 * variables are told apart.
 */
package com.cyroro.idldt.proeditor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.junit.jupiter.api.Test;

/**
 * Scans one line with the editor's rules, in the order ProCodeScanner uses them.
 */
class ProRulesTest
{
	/**
	 * The scanner also returns this token by default, and scan leaves it out, so results show only
	 * what a specific rule matched.
	 */
	IToken other = new Token("other");
	IToken comment = new Token("comment");
	IToken string = new Token("string");
	IToken number = new Token("number");
	IToken proc = new Token("proc");
	IToken func = new Token("func");
	IToken keyword = new Token("keyword");
	IToken sysvar = new Token("sysvar");
	IToken field = new Token("field");

	/**
	 * The scanner tries rules in list order and keeps the first match, so moving a rule can change
	 * which token a piece of text gets.
	 */
	List<String> scan(String text)
	{
		List<IRule> rules = new ArrayList<IRule>();
		rules.add(new EndOfLineRule(";", comment));
		rules.add(new ProStringRule(string, number));
		// Each PatternFlagRule goes in just before the rule that is given it. The tests show text
		// after " $" becoming a comment and a word after "->" or "." becoming a method or field.
		PatternFlagRule flag = new PatternFlagRule(" $", other);
		rules.add(flag);
		rules.add(new ProContinuationCommentRule(comment, flag));
		rules.add(new WhitespaceRule(new ProWhiteSpaceDetector()));
		rules.add(new ProNumberRule(number));
		flag = new PatternFlagRule("->", other);
		rules.add(flag);
		rules.add(new ProMethodRule(new ProWordDetector(), proc, func, flag));
		flag = new PatternFlagRule(".", other);
		rules.add(flag);
		rules.add(new ProStructFieldRule(new ProWordDetector(), field, func, proc, flag));
		rules.add(new ProKeywordRule(keyword));
		rules.add(new IDLVariableRule(new ProWordDetector(), other, sysvar));
		rules.add(new ProEquationRule(other));

		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setRules(rules.toArray(new IRule[0]));
		scanner.setDefaultReturnToken(other);
		Document doc = new Document(text);
		scanner.setRange(doc, 0, text.length());
		List<String> result = new ArrayList<String>();
		for (IToken t = scanner.nextToken(); !t.isEOF(); t = scanner.nextToken())
		{
			// Compares by identity, which works because every default token is this same instance;
			// whitespace tokens are skipped too.
			if (t != other && !t.isWhitespace())
				result.add(t.getData() + ":" + text.substring(scanner.getTokenOffset(), scanner.getTokenOffset() + scanner.getTokenLength()));
		}
		return result;
	}

	@Test
	void scansKeywordsStringsCommentsAndSystemVariables()
	{
		// Keyword tokens include the comma and space before the name. "=" and "2" are scanned
		// separately, so COLOR and its value give two entries.
		assertEquals(List.of("sysvar:!pi", "proc:draw", "string:'a'", "keyword:, COLOR", "number:2",
				"keyword:, /NODATA", "comment: rest ; note"),
			scan("x = !pi & obj->draw, 'a', COLOR=2, /NODATA $ rest ; note"));
	}

	@Test
	void methodCallWithParenthesisIsFunctionAndComparisonIsNoKeyword()
	{
		// A method name followed by "(" is a function, not a procedure. The "a==1" inside gives no
		// keyword token.
		assertEquals(List.of("func:f", "number:1", "comment:; c"), scan("y = o->f(a==1) ; c"));
	}

	@Test
	void aFieldBeforeAColonEndsItsToken()
	{
		// The colon ends each field name, so "i" and "j" are separate field tokens.
		assertEquals(List.of("field:i", "field:j"), scan("a = arr[s.i:s.j]"));
	}
}
