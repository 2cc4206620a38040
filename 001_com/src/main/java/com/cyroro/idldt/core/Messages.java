/*
 * Holds the core plug-in's user-visible strings as public static fields. NLS fills these fields
 * once, when the class is first loaded, from the bundle named below. Callers then read the fields
 * directly.
 */
package com.cyroro.idldt.core;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings of the core plug-in. Each field is filled from the key of the same name in
 * messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * Dotted base name of the properties file, without the ".properties" extension. NLS also looks
	 * up locale-specific variants of it, so renaming or moving the file means changing this value.
	 */
	private static final String BUNDLE_NAME = "com.cyroro.idldt.core.messages"; //$NON-NLS-1$

	/**
	 * Each field's name must match a key in the bundle exactly. Renaming a field but not its key
	 * leaves the field without its text.
	 */
	public static String DefaultProjectName;

	public static String FileLocations_Hint1;

	public static String IDLDOMManager_ProgressDescription;

	public static String IDLProcessGoneText;

	public static String IDLProcessGoneTitle;

	public static String IDLProcessManager_ErrorStatus1;

	public static String IDLProcessManager_ErrorStatus3;

	public static String IDLProcessManager_ErrorStatus4;

	public static String IDLProjectBuilder_BuildComplete;

	public static String IDLProjectBuilder_BuildingIDLProject;

	public static String IDLProjectBuilder_CompilingComplete;

	public static String IDLProjectBuilder_CompilingFiles;

	public static String IDLProjectBuilder_ExecutionTime;

	public static String IDLProjectBuilder_LicensedSaveFile;

	public static String IDLProjectBuilder_ObjNewIDLBridge;

	public static String IDLProjectBuilder_RunningBuildCommand;

	public static String IDLProjectBuilder_RunningDotReset;

	public static String IDLProjectBuilder_RunningSaveCommand;

	public static String IDLProjectBuilder_SaveFile;

	public static String IDLProjectPluginProperties_DefaultCopyright;

	public static String IDLProjectPluginProperties_DefaultDescription;

	public static String IDLProjectPluginProperties_DefaultLicense;

	public static String IDLRunner_ProcessLabel;

	public static String IDLRunner_TargetLabel;

	public static String IDLStackFrame_DebugTarget;

	public static String IDLValue_ArrayPrintDimsErr;

	public static String InitialPrompt;

	public static String NewProjectName;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}
