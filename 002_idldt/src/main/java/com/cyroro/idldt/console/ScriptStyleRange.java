package com.cyroro.idldt.console;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * A style range of the IDL console that also records what kind of text it covers.
 */
public class ScriptStyleRange extends StyleRange {
	public static final int PROMPT = 1;
	public static final int USER_INPUT = 2;
	public static final int STDOUT = 3;
	public static final int STDERR = 4;
	public static final int COMMAND_ECHO = 5;

	/** One of the kind constants above. */
	public int scriptType;

	public ScriptStyleRange(int start, int length, Color foreground, Color background, int scriptType) {
		super(start, length, foreground, background);
		this.scriptType = scriptType;
	}
}
