package com.cyroro.idldt.console;

/**
 * Creates the style of each kind of text shown in the IDL console, for the given text placed at
 * the given document offset.
 */
public interface IConsoleStyleProvider {
	ScriptStyleRange createPromptStyle(String prompt, int offset);

	ScriptStyleRange createUserInputStyle(String content, int offset);

	ScriptStyleRange createInterpreterOutputStyle(String content, int offset);

	ScriptStyleRange createInterpreterErrorStyle(String content, int offset);

	ScriptStyleRange createCommandEchoStyle(String content, int offset);
}
