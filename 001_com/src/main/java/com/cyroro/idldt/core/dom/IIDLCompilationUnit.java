/*
 * Declares a parsed IDL source unit as a DOM node that creates and looks up its routines,
 * structures, system and scope variables. It also finds routines by source position, holds its DOM
 * file, and records whether a main program is present along with that program's source range.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLCompilationUnit extends IDOMNode, ISourceCodeReference,
		ISourceManipulation, ICodeAssist {

	public IIDLRoutine createRoutine(String routineName, boolean isFunction,
			int start, int length, int nameOffset, int nameLength);

	public IDOMFile getDOMFile();

	public IIDLRoutine getRoutine(String routineName);

	public IIDLRoutine[] getRoutines();

	public boolean hasRoutine();

	public void setDOMFile(IDOMFile domfile);

	public IIDLRoutine getRoutineAt(int position);

	public IIDLRoutine getRoutineClosestTo(int position);

	public IIDLSysVar createSystemVariable(String varName);
	
	public IIDLScopeVar createScopeVariable(String varName);
	
	public void clearScopeVariables();
	
	public IIDLStructure createStructure(String typeName, int start, int end, int nameOffset, int nameLength);

	public IIDLStructure getStructure(String name);

	public IIDLStructure[] getStructures();

	public void setHasMainProg(boolean b);
	
	public boolean hasMainProg();

	public ISourceCodeRange getMainProgSourceRange();
}
