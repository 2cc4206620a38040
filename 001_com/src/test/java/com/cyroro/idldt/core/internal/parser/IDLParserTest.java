/*
 * Parses IDL source from strings or temporary files and checks the model that is built: routine
 * ranges and docs, parameters and keywords, structures and fields, system and scope variables, and
 * the main program. It also covers recovery after a syntax error and parsing under a Turkish
 * locale.
 */
package com.cyroro.idldt.core.internal.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.internal.dom.IDLCompilationUnit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDLParserTest
{
	/**
	 * The source becomes bytes in the platform's default charset, and compilationUnit fills cu
	 * while it parses.
	 */
	private static IIDLCompilationUnit parse(String source) throws Exception
	{
		IIDLCompilationUnit cu = new IDLCompilationUnit("test");
		IDLParser parser = new IDLParser(new IDLLexer(new ByteArrayInputStream(source.getBytes())), cu);
		parser.setFilename("test.pro");
		parser.compilationUnit();
		return cu;
	}

	private static List<String> names(IIDLCompilationUnit cu, int type)
	{
		List<String> list = new ArrayList<String>();
		for (IDOMNode n : cu.getChildren())
			if (n.getElementType() == type)
				list.add(n.getElementName());
		return list;
	}

	@Test
	void modelsRoutinesStructuresVariablesAndMainProgram() throws Exception
	{
		// hello holds a doubled quote and a semicolon inside a string; neither may end the string
		// or start a comment. It also has a double quote left open at the line's end.
		String hello = "pro hello\n  compile_opt idl2\n  print, 'it''s ; no comment', \"17\nend";
		String src = ";+\n; Says hello.\n;-\n" + hello + "\n\n"
				+ "function add, a, b, SCALE=scale\n  common shared, total\n"
				+ "  sum = (a + b) * scale & sum -= 1\n  return, sum\nend\n"
				+ "pro point__define\n  void = {point, INHERITS base, x: 0.0, $ ; continued\n"
				+ "    y: ptr_new(/alloc)}\nend\n"
				+ "a = !pi * 'FF'x\nif a gt 1 then help, !p.multi\nend\n";
		IIDLCompilationUnit cu = parse(src);

		IIDLRoutine r = cu.getRoutine("hello");
		assertFalse(r.isFunction());
		// The doc block above takes 20 characters, so the routine starts at 20 and its name at 24.
		// A length equal to hello's means the range ends with end, before the newline.
		assertEquals(src.indexOf("pro hello"), r.getSourceRange().getOffset());
		assertEquals(hello.length(), r.getSourceRange().getLength());
		assertEquals(src.indexOf("pro hello") + 4, r.getNameRange().getOffset());
		// Each line between ;+ and ;- loses its semicolon but keeps the space after it.
		assertEquals(" Says hello.\n", r.getDoc().getComment());
		assertEquals("hello", r.getDoc().getSyntax());

		IIDLRoutine add = cu.getRoutine("add");
		assertTrue(add.isFunction());
		assertEquals(2, add.getNumberOfParameters());
		assertEquals("scale", add.getKeyword("SCALE").getVariableName());
		// add has no ;+ block above it, so it has no doc.
		assertEquals(null, add.getDoc());

		IIDLStructure s = cu.getStructure("point");
		// INHERITS makes point a class. The $ before a comment continues the line, so y still
		// belongs to the structure.
		assertTrue(s.isClass());
		IIDLField[] fields = s.getFields();
		assertEquals(3, fields.length);
		assertTrue(fields[0].isInherit());
		assertEquals("base", fields[0].getInheritedStructure());
		assertEquals("0.0", fields[1].getInitialValue());
		assertEquals("ptr_new(/alloc)", s.getField("y").getInitialValue());

		// Only names at unit level, in order of first use; !p.multi gives just !p.
		assertEquals(List.of("!pi", "!p"), names(cu, IDOMNode.IDL_SYSVAR));
		// Each name appears once, in order of first use; the parameters b and scale are not
		// listed.
		assertEquals(List.of("total", "sum", "void", "a"), names(cu, IDOMNode.IDL_SCOPEVAR));
		assertTrue(cu.hasMainProg());
	}

	@Test
	void syntaxErrorLeavesTheNextRoutineModelled() throws Exception
	{
		// broken leaves a begin block and a parenthesis open.
		String src = "pro broken, a\n  if a then begin\n    x = {s, b: (1\nend\n"
				+ "pro next, c\n  y = 1\nend\n";
		IIDLCompilationUnit cu = parse(src);

		IIDLRoutine next = cu.getRoutine("next");
		assertNotNull(next.getParameter("c"));
		assertEquals(src.length() - 1 - next.getSourceRange().getOffset(),
				next.getSourceRange().getLength());
		IIDLRoutine broken = cu.getRoutine("broken");
		// broken's range ends before next begins, so recovery does not swallow the following
		// routine.
		assertTrue(broken.getSourceRange().getOffset() + broken.getSourceRange().getLength()
				< next.getSourceRange().getOffset());
		assertFalse(cu.hasMainProg());
	}

	@Test
	void routineOnTheFirstLineGetsTheDocBelowIt(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("first.pro").toFile();
		Files.writeString(file.toPath(), "pro first\n;+\n; Below the declaration.\n;-\n  x = 1\nend\n");
		IIDLCompilationUnit cu = new IDLCompilationUnit(null, file, "first");
		new IDLParser(new IDLLexer(new FileInputStream(file)), cu).compilationUnit();

		assertEquals(0, cu.getRoutine("first").getSourceRange().getOffset());
		// Nothing is above the declaration at offset 0, so the ;+ block after it becomes the doc.
		assertTrue(cu.getRoutine("first").getDocString(false).contains("Below the declaration."));
	}

	@Test
	void restructuredTextDocStartingWithAPlainParagraphBecomesHtml(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("rst.pro").toFile();
		// The :Params: section marks restructured text that follows a plain first paragraph with a
		// deeper second line.
		Files.writeString(file.toPath(), "pro rst, a\n;+\n; Plain words first,\n;   then a deeper line.\n;\n"
				+ "; :Params:\n;    a : in, required\n;-\nend\n");
		IIDLCompilationUnit cu = new IDLCompilationUnit(null, file, "rst");
		new IDLParser(new IDLLexer(new FileInputStream(file)), cu).compilationUnit();

		String html = cu.getRoutine("rst").getDocString(true);
		assertTrue(html.contains("Plain words first,") && html.contains("Params"), html);
	}

	@Test
	void upperCaseKeywordsParseUnderATurkishLocale() throws Exception
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			IIDLCompilationUnit cu = parse("FUNCTION TWICE, a\n  IF a GT 0 THEN RETURN, 2 * a\n  RETURN, 0\nEND\n");
			assertTrue(cu.getRoutine("twice").isFunction());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}
}
