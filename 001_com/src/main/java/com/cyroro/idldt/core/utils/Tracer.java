/*
 * Reads Eclipse platform debug options once, at class load, into static flags that gate console
 * trace output. Each boolean sub-flag is true only when the master debug option is on and its own
 * option reads "true", ignoring case. The numeric JDML level is parsed in a static block that runs
 * after the field initializers above it. Callers pass a flag to trace, or call warning to print a
 * message followed by part of the caller's stack.
 */
package com.cyroro.idldt.core.utils;

import org.eclipse.core.runtime.Platform;

public class Tracer {
	private static final String TRACE_ID = "com.cyroro.idldt.core/debug";
	private static final String TRACE_MOCKIDL_ID = "com.cyroro.idldt.core/debug/mockidl";
	private static final String TRACE_DML_ID = "com.cyroro.idldt.core/debug/dml";
	private static final String TRACE_JDML_ID = "com.cyroro.idldt.core/debug/jdml";
	private static final String TRACE_MODEL_IDENTIFIERS_ID = "com.cyroro.idldt.core/debug/model/identifiers";
	private static final String TRACE_MODEL_DEBUG_ID = "com.cyroro.idldt.core/debug/model/debug";
	private static final String TRACE_RESOURCE_CHANGES_ID = "com.cyroro.idldt.core/debug/resourceChanges";
	private static final String TRACE_DEBUG_SUBSYSTEM = "com.cyroro.idldt.core/debug/debugger";
	private static final String TRACE_DEBUG_ADAPTERS = "com.cyroro.idldt.core/debug/debugger/adapters";
	private static final String TRUE = "true";

	/**
	 * The "true" default applies only when Platform.getDebugOption throws; if the option is simply
	 * unset, the lookup returns null and equalsIgnoreCase(null) makes this false.
	 */
	public static final boolean IS_DEBUGGING = TRUE
			.equalsIgnoreCase(getPlatformDebugOption(TRACE_ID, TRUE));
	public static final boolean TRACE_MOCKIDL = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_MOCKIDL_ID,
					TRUE));
	public static final boolean TRACE_DML = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_DML_ID, TRUE));

	// trace the JDML layer.
	// 0 means do not trace, any other number means do trace
	public  static int TRACE_JDML;
	/**
	 * These flags default to "false", so they stay off when the lookup throws, even if master
	 * debugging is on.
	 */
	public  static final boolean TRACE_IDENTIFIERS_MODEL = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(
					TRACE_MODEL_IDENTIFIERS_ID, "false"));

	public static final boolean TRACE_DEBUG_MODEL = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_MODEL_DEBUG_ID, "false"));
	
	public static final boolean TRACE_RESOURCE_CHANGES = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_RESOURCE_CHANGES_ID, "false"));
	
	public static boolean TRACE_DEBUG_MODEL2 = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_DEBUG_SUBSYSTEM, "false"));

	public static final boolean TRACE_DEBUG_MODEL_ADAPTERS = IS_DEBUGGING
			&& TRUE.equalsIgnoreCase(getPlatformDebugOption(TRACE_DEBUG_ADAPTERS, "false"));
	
	static {
		// The "1" default is used only if the lookup throws. A numeric value such as "2" gives
		// level 2, a non-numeric value gives 0, and the level is always 0 when master debugging is
		// off.
		String jdml = getPlatformDebugOption(TRACE_JDML_ID, "1");
		if (IS_DEBUGGING && jdml != null) {
			try {
				TRACE_JDML = Integer.parseInt(jdml);
			} catch (Exception e) {
				TRACE_JDML = 0;
			}
		}
		else {
			TRACE_JDML = 0;
		}
	}

	private static String getPlatformDebugOption(String prop, String default_value)
	{
		// x keeps the default only if getDebugOption throws; otherwise its result is returned,
		// even when that result is null.
		String x = default_value;
		try
		{
			x = Platform.getDebugOption(prop);
		}
		catch (Exception e)
		{
		}
		return x;
	}

	public static void trace(boolean debugFlag, String s) {
		if (debugFlag) {
			System.out.println(s);
		}
	}

	/**
	 * Only the master flag is checked here, not any sub-flag.
	 */
	public static void trace(String s) {
		if (IS_DEBUGGING) {
			trace(true, s);
		}
	}
	public static void warning(String s)
	{
		doWarning(s,1);
	}

	public static void warning(String s, int depth)
	{
		doWarning(s,depth);
	}

	private static void doWarning(String s, int depth)
	{
		// Frame 0 is doWarning and frame 1 is the warning overload, so frames 2 up to 2+depth
		// belong to the callers. With depth 1, only the immediate caller is printed, and end is
		// capped at the stack length.
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		int end = 2 + depth;
		if (end > stack.length)
			end = stack.length;
		System.out.println("Warning: "+s);
		for (int i=2; i < end; ++i)
		{
			System.out.println("  at "+stack[i]);
		}
		System.out.println("\n");
	}
}
