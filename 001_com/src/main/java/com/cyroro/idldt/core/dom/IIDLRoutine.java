/*
 * Declares an IDL procedure or function node that creates and looks up its parameters, keywords
 * and documentation. It reports whether it is a class method, an init routine, the main routine or
 * a reserved word, and can give its documentation as plain or HTML text. Being Comparable lets
 * routine collections be sorted.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLRoutine extends IIDLCUMember, Comparable<IIDLRoutine> {
	
	public String getElementName();
	
	public String getRoutineName();

	public boolean isFunction();
	
	public boolean isClassMethod();
	
	public boolean isInit();
	
	public boolean isMainRoutine();
	
	public IIDLParameter createParameter(String name, int start, int length, int nameOffset, int nameLength);
	
	public int getNumberOfParameters();
	
	public IIDLParameter[] getParameters();
	
	public IIDLParameter getParameter(String name);
	
	public IIDLKeyword createKeyword(String name, String variableName, int start, int length, int nameOffset, int nameLength);

	public int getNumberOfKeywords();

	public IIDLKeyword[] getKeywords();
	
	public IIDLKeyword getKeyword(String name);

	public IIDLDoc createDoc();
	
	public IIDLDoc getDoc();
	
	public String getDocString(boolean html);
	
	public String getFilename();

	public boolean isReservedWord();

	public void setReservedWord(boolean b);
	
}
