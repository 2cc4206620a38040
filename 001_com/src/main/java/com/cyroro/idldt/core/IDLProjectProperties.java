/*
 * Reads and writes one project's settings for building, running and save-file creation, stored as
 * Eclipse persistent properties under fixed qualified names. Each getter asks the project for the
 * stored string and, when nothing is stored, falls back to the in-memory propDefaults map that
 * setupDefaults fills. Booleans are stored as the text "True" or "False" and parsed back with
 * Boolean.valueOf. The constructor fills the defaults before it migrates older custom build
 * settings, because the migration reads through that same fallback. CoreException from the project
 * is swallowed everywhere, so a failed read yields the default and a failed write is lost without
 * notice.
 */
package com.cyroro.idldt.core;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class IDLProjectProperties {

  /**
   * Holds the fallback value for every key. setupDefaults gives each of the nineteen keys an
   * entry, and getBooleanValue relies on that because it unboxes the entry without a null check.
   */
  protected HashMap<QualifiedName, Object> propDefaults = new HashMap<QualifiedName, Object>();

  /**
   * All keys share the com.cyroro.idldt.core qualifier. The local names are what gets persisted,
   * so renaming one leaves values already stored in existing projects unreadable through the new
   * key.
   */
  public static final QualifiedName KEY_MANAGE_PATH = new QualifiedName("com.cyroro.idldt.core", "manage_path");
  public static final QualifiedName KEY_RUNBUILD_RESET = new QualifiedName("com.cyroro.idldt.core", "runbuild_reset");
  public static final QualifiedName KEY_CREATE_SAVEFILE = new QualifiedName("com.cyroro.idldt.core", "create_savefile");
  public static final QualifiedName KEY_CREATE_LICENSED_SAVEFILE = new QualifiedName("com.cyroro.idldt.core", "create_licensed_savefile");
  public static final QualifiedName KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS = new QualifiedName("com.cyroro.idldt.core", "saveFile_include_referenced");
  public static final QualifiedName KEY_SAVEFILE_INCLUDE_IDL_LIBS = new QualifiedName("com.cyroro.idldt.core", "saveFile_include_idl_libs");
  public static final QualifiedName KEY_SAVEFILE_OUTPUT_PATH = new QualifiedName("com.cyroro.idldt.core", "saveFile_output_path");
  public static final QualifiedName KEY_BUILD_COMMAND = new QualifiedName("com.cyroro.idldt.core", "build_command");
  public static final QualifiedName KEY_BUILD_TYPE = new QualifiedName("com.cyroro.idldt.core", "build_type");
  public static final QualifiedName KEY_BUILD_IN_SEPARATE_SESSION = new QualifiedName("com.cyroro.idldt.core", "build_in_separate_session");
  public static final QualifiedName KEY_BUILD_RESOLVE_DEPENDENCIES = new QualifiedName("com.cyroro.idldt.core", "build_resolve_all_dependencies");
  public static final QualifiedName KEY_BUILD_PRE_COMPILE_COMMAND = new QualifiedName("com.cyroro.idldt.core", "build_pre_compile_command");
  public static final QualifiedName KEY_BUILD_POST_COMPILE_COMMAND = new QualifiedName("com.cyroro.idldt.core", "build_post_compile_command");
  public static final QualifiedName KEY_RESTORE_REFERENCED_PROJECTS = new QualifiedName("com.cyroro.idldt.core", "build_referenced_projects");
  public static final QualifiedName KEY_BUILD_RESET_SESSION = new QualifiedName("com.cyroro.idldt.core", "build_reset_session");
  public static final QualifiedName KEY_BUILD_COMPILE_PROJECT_FILES = new QualifiedName("com.cyroro.idldt.core", "build_compile_project_files");
  public static final QualifiedName KEY_RUN_COMMAND = new QualifiedName("com.cyroro.idldt.core", "run_command");
  public static final QualifiedName KEY_RUN_BEGINS_WITH_BUILD_PROPERTY = new QualifiedName("com.cyroro.idldt.core", "run_begins_with_build_property");
  public static final QualifiedName KEY_RUN_RESET_SESSION = new QualifiedName("com.cyroro.idldt.core", "run_reset_session");

  public static final String SAVEFILE_TYPE_GENERIC_SAVE = "sav";
  public static final String SAVEFILE_TYPE_EMBEDDED = "embedded";
  public static final String SAVEFILE_TYPE_SOURCE = "source";

  /**
   * These are the values of KEY_BUILD_TYPE. In this class BUILD_COMMAND_CUSTOM is checked only by
   * restoreProjectProperties, which rewrites it to BUILD_COMMAND_DEFAULT.
   */
  public static final String BUILD_COMMAND_DEFAULT = "default";
  public static final String BUILD_COMMAND_CUSTOM = "custom";

  private IProject m_project;

  /**
   * The order matters: m_project must be set before setupDefaults derives names from it, and the
   * defaults must exist before restoreProjectProperties reads through them.
   */
  public IDLProjectProperties(IProject project) {
    m_project = project;
    setupDefaults();
    restoreProjectProperties();
  }

  /**
   * Fills only the in-memory map and writes nothing to the project. The project name feeds two of
   * the defaults, so m_project must already be set.
   */
  public void setupDefaults() {
    propDefaults.put(KEY_MANAGE_PATH, new Boolean(true));
    propDefaults.put(KEY_CREATE_SAVEFILE, new Boolean(true));
    propDefaults.put(KEY_CREATE_LICENSED_SAVEFILE, new Boolean(false));
    propDefaults.put(KEY_BUILD_COMMAND, "");
    propDefaults.put(KEY_BUILD_TYPE, BUILD_COMMAND_DEFAULT);
    propDefaults.put(KEY_BUILD_IN_SEPARATE_SESSION, new Boolean(false));
    propDefaults.put(KEY_RUNBUILD_RESET, new Boolean(false));
    propDefaults.put(KEY_RUN_BEGINS_WITH_BUILD_PROPERTY, new Boolean(false));
    propDefaults.put(KEY_SAVEFILE_INCLUDE_IDL_LIBS, new Boolean(true));
    propDefaults.put(KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS, new Boolean(false));

    // Default Values for Output Path

    String projName = getCleanProjName();
    // For a project named "My Project" on a system whose separator is '/', the output path default
    // becomes "./my_project.sav" and the run command becomes "my_project".
    propDefaults.put(KEY_SAVEFILE_OUTPUT_PATH, "." + File.separatorChar + projName + ".sav");

    propDefaults.put(KEY_RUN_COMMAND, projName);

    propDefaults.put(KEY_BUILD_RESOLVE_DEPENDENCIES, new Boolean(true));
    propDefaults.put(KEY_BUILD_PRE_COMPILE_COMMAND, "");
    propDefaults.put(KEY_BUILD_POST_COMPILE_COMMAND, "");
    propDefaults.put(KEY_RUN_RESET_SESSION, new Boolean(false));
    propDefaults.put(KEY_BUILD_RESET_SESSION, new Boolean(true));
    propDefaults.put(KEY_RESTORE_REFERENCED_PROJECTS, new Boolean(true));
    propDefaults.put(KEY_BUILD_COMPILE_PROJECT_FILES, new Boolean(true));

  }

  /**
   * Accepts any Unicode letter, '!' or '_' as the first character. Digits and '$' are accepted
   * only in later positions, through isIDLIdentifierPart, and '!' is not.
   */
  public static boolean isIDLIdentifierStart(char c) {
    if (!Character.isLetter(c)
        && (c != '!') && (c != '_')) return false;

    return true;

  }

  public static boolean isIDLIdentifierPart(char c) {

    if (!Character.isLetter(c)
        && !Character.isDigit(c) &&

    (c != '$') &&

    ((c != '_'))

    ) return false;

    return true;

  }

  /**
   * Turns the project name into an identifier: spaces become '_', the text is lower-cased, and
   * every character failing the start or part test becomes '_'. For example, "3D View-x" becomes
   * "3d_view-x", then "_d_view-x", then "_d_view_x".
   */
  protected String getCleanProjName() {
    String projName = m_project.getName();

    char projchars[];

    projName = projName.replaceAll(" ", "_").toLowerCase();

    // The first character is replaced, not prefixed, so the length never changes. A leading '!'
    // passes the start test and is kept as is.
    if (!isIDLIdentifierStart(projName.charAt(0))) {
      projName = "_" + projName.substring(1);
    }

    projchars = projName.toCharArray();

    // The loop starts at index 1 because the first character was already checked against the
    // stricter start rule.
    for (int i = 1; i < projchars.length; i++) {
      if (!isIDLIdentifierPart(projchars[i])) {
        projchars[i] = '_';
      }
    }

    return new String(projchars);
  }

  /**
   * Writes the default into the project for sixteen of the keys. KEY_BUILD_COMMAND, KEY_BUILD_TYPE
   * and KEY_RUNBUILD_RESET stay unstored, so reads of those keys keep using the map.
   */
  public void setInitialProperties() {
    setProjectPathManagement(isDefaultProjectPathManaged());
    setCreateSaveFile(isDefaultCreateSaveFile());
    setCreateLicensedSaveFile(isDefaultCreateLicensedSaveFile());
    setBuildInSeparateSession(isDefaultBuildInSeparateSession());
    setRunCommand(getDefaultRunCommand());
    setRunBeginsWithBuild((getDefaultRunBeginsWithBuild()));
    setSaveFileIncludesIDLLib(getDefaultSaveFileIncludesIDLLib());
    setSaveFileIncludesReferrencedProject(getDefaultSaveFileIncludesReferrencedProject());
    setSaveFileOutputPath(getDefaultSaveFileOutputPath());
    setResolveDependencies(getDefaultResolveDependencies());
    setPreCompileCommand(getDefaultPreCompileCommand());
    setPostCompileCommand(getDefaultPostCompileCommand());
    // Once both reset keys are stored explicitly, the KEY_RUNBUILD_RESET fallback in
    // getisRunBuildResetProperty no longer applies to this project.
    setRunBeginsWithReset(getDefaultRunExecuteResetSession());
    setBuildBeginsWithReset(getDefaultBuildExecuteResetSession());
    setRestoreReferencedProjects(getDefaultRestoreReferencedProjects());
    setCompileProjectFiles(getDefaultCompileProjectFiles());
  }

  /**
   * Clears every stored key so later reads fall back to propDefaults. All calls share one try
   * block, so a CoreException on any call skips the keys after it.
   */
  public void removeAllProperties() {
    try {
      m_project.setPersistentProperty(KEY_MANAGE_PATH, null);
      m_project.setPersistentProperty(KEY_CREATE_SAVEFILE, null);
      m_project.setPersistentProperty(KEY_CREATE_LICENSED_SAVEFILE, null);
      m_project.setPersistentProperty(KEY_RUN_COMMAND, null);
      m_project.setPersistentProperty(KEY_BUILD_COMMAND, null);
      m_project.setPersistentProperty(KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS, null);
      m_project.setPersistentProperty(KEY_SAVEFILE_INCLUDE_IDL_LIBS, null);
      m_project.setPersistentProperty(KEY_SAVEFILE_OUTPUT_PATH, null);
      m_project.setPersistentProperty(KEY_BUILD_TYPE, null);
      m_project.setPersistentProperty(KEY_BUILD_IN_SEPARATE_SESSION, null);
      m_project.setPersistentProperty(KEY_RUNBUILD_RESET, null);
      m_project.setPersistentProperty(KEY_RUN_BEGINS_WITH_BUILD_PROPERTY, null);
      m_project.setPersistentProperty(KEY_BUILD_RESOLVE_DEPENDENCIES, null);
      m_project.setPersistentProperty(KEY_BUILD_PRE_COMPILE_COMMAND, null);
      m_project.setPersistentProperty(KEY_BUILD_POST_COMPILE_COMMAND, null);
      m_project.setPersistentProperty(KEY_RUN_RESET_SESSION, null);
      m_project.setPersistentProperty(KEY_BUILD_RESET_SESSION, null);
      m_project.setPersistentProperty(KEY_RESTORE_REFERENCED_PROJECTS, null);
      m_project.setPersistentProperty(KEY_BUILD_COMPILE_PROJECT_FILES, null);
    } catch (CoreException e) {
    }
  }

  /**
   * Expands a leading "./" into the project's file-system location. Other relative or absolute
   * paths pass through with only their slashes normalised.
   */
  String replaceBeginningDotWithProjectLocation(String value) {
    String newValue = value;
    char incorrectSlash;
    char correctSlash;

    correctSlash = File.separatorChar;
    incorrectSlash = (correctSlash == '/') ? '\\' : '/';

    // Both kinds of slash are normalised first, so a value typed with either one still matches the
    // "./" test below.
    newValue = newValue.replace(incorrectSlash, correctSlash);

    if (newValue.startsWith("." + correctSlash)) {
      String project_path = m_project.getLocation().toOSString();
      // Here substring(2) drops only the leading "./". On a '/' system with the project at
      // /ws/proj, "./out\p.sav" first becomes "./out/p.sav" and then "/ws/proj/out/p.sav".
      newValue = (project_path + correctSlash) + newValue.substring(2);
    }

    return newValue;
  }

  /**
   * Older project properties could store a custom build command. Such data is converted
   * to the new project form, with the command moved to the pre-compile command.
   */
  void restoreProjectProperties() {
    // Both reads go through the default fallback, so an unset build type reads as "default" and no
    // migration takes place.
    String  build_type = getBuildType();
    String	buildCommand = getBuildCommand();
    
    if (build_type != null && build_type.equals(BUILD_COMMAND_CUSTOM)  &&  buildCommand != null && buildCommand.length() > 0) {
      // Switching the type back to default means this block runs at most once per project, because
      // later constructions fail the custom test.
      setStringValue(KEY_BUILD_TYPE, BUILD_COMMAND_DEFAULT);
      // Passing null actually stores an empty string, because setStringValue replaces null with
      // "".
      setStringValue(KEY_BUILD_COMMAND, null);
      setPreCompileCommand(buildCommand);
      setPostCompileCommand("");
      setRestoreReferencedProjects(false);
      setCompileProjectFiles(false);
      setResolveDependencies(false);
    }
  }

  /**
   * Requires the project to have a file-system location when the stored value starts with "./".
   * getSaveFileOutputPathWithoutDotSubstitution returns the text as stored.
   */
  public String getSaveFileOutputPath() {
    String saveFile = getStringValue(KEY_SAVEFILE_OUTPUT_PATH);

    return replaceBeginningDotWithProjectLocation(saveFile);
  }

  public String getSaveFileOutputPathWithoutDotSubstitution() {
    return getStringValue(KEY_SAVEFILE_OUTPUT_PATH);
  }

  public String getDefaultSaveFileOutputPath() {
    return (String) (propDefaults.get(KEY_SAVEFILE_OUTPUT_PATH));
  }

  public void setSaveFileOutputPath(String s) {
    setStringValue(KEY_SAVEFILE_OUTPUT_PATH, s);
  }

  public String getBuildCommand() {
    return getStringValue(KEY_BUILD_COMMAND);
  }

  public String getDefaultBuildCommand() {
    return (String) (propDefaults.get(KEY_BUILD_COMMAND));
  }

  public String getBuildType() {
    return getStringValue(KEY_BUILD_TYPE);
  }

  public String getDefaultBuildType() {
    return (String) (propDefaults.get(KEY_BUILD_TYPE));
  }

  public void setBuildInSeparateSession(boolean value) {
    setBooleanValue(KEY_BUILD_IN_SEPARATE_SESSION, value);
  }

  public boolean isBuildInSeparateSession() {
    return getBooleanValue(KEY_BUILD_IN_SEPARATE_SESSION);
  }

  public boolean isDefaultBuildInSeparateSession() {
    Boolean value = ((Boolean) propDefaults.get(KEY_BUILD_IN_SEPARATE_SESSION)).booleanValue();
    return value.booleanValue();
  }

  public boolean getDefaultResolveDependencies() {
    return (Boolean) (propDefaults.get(KEY_BUILD_RESOLVE_DEPENDENCIES));
  }

  public boolean getResolveDependencies() {
    return getBooleanValue(KEY_BUILD_RESOLVE_DEPENDENCIES);
  }

  public void setResolveDependencies(boolean value) {
    setBooleanValue(KEY_BUILD_RESOLVE_DEPENDENCIES, value);
  }

  public String getDefaultPreCompileCommand() {
    return (String) (propDefaults.get(KEY_BUILD_PRE_COMPILE_COMMAND));
  }

  public String getPreCompileCommand() {
    return getStringValue(KEY_BUILD_PRE_COMPILE_COMMAND);
  }

  public void setPreCompileCommand(String value) {
    setStringValue(KEY_BUILD_PRE_COMPILE_COMMAND, value);
  }

  public String getDefaultPostCompileCommand() {
    return (String) (propDefaults.get(KEY_BUILD_POST_COMPILE_COMMAND));
  }

  public String getPostCompileCommand() {
    return getStringValue(KEY_BUILD_POST_COMPILE_COMMAND);
  }

  public void setPostCompileCommand(String value) {
    setStringValue(KEY_BUILD_POST_COMPILE_COMMAND, value);
  }

  public void setRunBeginsWithBuild(boolean v) {
    setBooleanValue(KEY_RUN_BEGINS_WITH_BUILD_PROPERTY, v);
  }

  public String getRunCommand() {
    return getStringValue(KEY_RUN_COMMAND);
  }

  public String getDefaultRunCommand() {
    return (String) (propDefaults.get(KEY_RUN_COMMAND));
  }

  public void setRunCommand(String s) {
    setStringValue(KEY_RUN_COMMAND, s);
  }

  public boolean isProjectPathManaged() {
    return getBooleanValue(KEY_MANAGE_PATH);
  }

  public boolean isDefaultProjectPathManaged() {
    Boolean value = ((Boolean) propDefaults.get(KEY_MANAGE_PATH)).booleanValue();
    return value.booleanValue();
  }

  public boolean getRunBeginsWithBuild() {
    return getBooleanValue(KEY_RUN_BEGINS_WITH_BUILD_PROPERTY);
  }

  public boolean getDefaultRunBeginsWithBuild() {
    Boolean value = ((Boolean) propDefaults.get(KEY_RUN_BEGINS_WITH_BUILD_PROPERTY)).booleanValue();
    return value.booleanValue();
  }

  public boolean getDefaultRunExecuteResetSession() {
    Boolean value = (Boolean) propDefaults.get(KEY_RUN_RESET_SESSION);
    return value.booleanValue();
  }

  public void setRunBeginsWithReset(boolean value) {
    setBooleanValue(KEY_RUN_RESET_SESSION, value);
  }

  public boolean isRunBeginsWithReset() {
    return getisRunBuildResetProperty(KEY_RUN_RESET_SESSION);

  }

  public boolean isBuildBeginsWithReset() {
    return getisRunBuildResetProperty(KEY_BUILD_RESET_SESSION);
  }

  /**
   * Reads the per-key value first and falls back to the shared KEY_RUNBUILD_RESET key only when
   * the per-key value was never stored or the read failed.
   */
  private boolean getisRunBuildResetProperty(QualifiedName key) {
    Boolean value = getRawBooleanValue(key);

    if (value == null) {
      // When neither key is stored, the result is the default of KEY_RUNBUILD_RESET, which is
      // false, rather than a per-key default such as KEY_BUILD_RESET_SESSION's true.
      return getBooleanValue(IDLProjectProperties.KEY_RUNBUILD_RESET);
    }

    return value;
  }

  public boolean getDefaultBuildExecuteResetSession() {
    Boolean value = (Boolean) propDefaults.get(KEY_BUILD_RESET_SESSION);
    return value.booleanValue();
  }

  public void setBuildBeginsWithReset(boolean value) {
    setBooleanValue(KEY_BUILD_RESET_SESSION, value);
  }

  public boolean getDefaultRestoreReferencedProjects() {
    Boolean value = (Boolean) propDefaults.get(KEY_RESTORE_REFERENCED_PROJECTS);
    return value.booleanValue();
  }

  public boolean getRestoreReferencedProjects() {
    return getBooleanValue(KEY_RESTORE_REFERENCED_PROJECTS);
  }

  public void setRestoreReferencedProjects(boolean value) {
    setBooleanValue(KEY_RESTORE_REFERENCED_PROJECTS, value);
  }

  public boolean getDefaultCompileProjectFiles() {
    Boolean value = (Boolean) propDefaults.get(KEY_BUILD_COMPILE_PROJECT_FILES);
    return value.booleanValue();
  }

  public boolean getCompileProjectFiles() {
    return getBooleanValue(KEY_BUILD_COMPILE_PROJECT_FILES);
  }

  public void setCompileProjectFiles(boolean value) {
    setBooleanValue(KEY_BUILD_COMPILE_PROJECT_FILES, value);
  }

  /**
   * True only if there is a pre-compile command present.
   * 
   * @return boolean
   */

  public boolean hasPreCompileCommand() {
    String cmd = getPreCompileCommand();
    // Null, an empty string and any value beginning with '[' all count as no command. For example,
    // "[x]" gives false while "make" gives true.
    if (cmd != null && cmd.length() > 0 && !cmd.startsWith("[")) {
      return true;
    }

    return false;
  }

  /**
   * True only if there is a post-compile command present.
   * 
   * @return boolean
   */

  public boolean hasPostCompileCommand() {
    String cmd = getPostCompileCommand();
    // This applies the same bracket rule as hasPreCompileCommand, so a bracketed placeholder
    // stored as the post-compile command is treated as absent.
    if (cmd != null && cmd.length() > 0 && !cmd.startsWith("[")) {
      return true;
    }

    return false;
  }

  public void setProjectPathManagement(boolean b) {
    setBooleanValue(KEY_MANAGE_PATH, b);

  }

  public boolean getSaveFileIncludesIDLLib() {
    return getBooleanValue(KEY_SAVEFILE_INCLUDE_IDL_LIBS);
  }

  public boolean getDefaultSaveFileIncludesIDLLib() {
    Boolean value = (Boolean) propDefaults.get(KEY_SAVEFILE_INCLUDE_IDL_LIBS);
    return value.booleanValue();
  }

  public void setSaveFileIncludesIDLLib(boolean b) {
    setBooleanValue(KEY_SAVEFILE_INCLUDE_IDL_LIBS, b);
  }

  public boolean getSaveFileIncludesReferrencedProject() {
    return getBooleanValue(KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS);
  }

  public boolean getDefaultSaveFileIncludesReferrencedProject() {
    Boolean value = (Boolean) propDefaults.get(KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS);
    return value.booleanValue();
  }

  public boolean isCreateSaveFile() {
    return getBooleanValue(KEY_CREATE_SAVEFILE);
  }

  public boolean isDefaultCreateSaveFile() {
    Boolean value = (Boolean) propDefaults.get(KEY_CREATE_SAVEFILE);
    return value.booleanValue();
  }

  public boolean isCreateLicensedSaveFile() {
    return getBooleanValue(KEY_CREATE_LICENSED_SAVEFILE);
  }

  public boolean isDefaultCreateLicensedSaveFile() {
    Boolean value = (Boolean) propDefaults.get(KEY_CREATE_LICENSED_SAVEFILE);
    return value.booleanValue();
  }

  public void setSaveFileIncludesReferrencedProject(boolean b) {
    setBooleanValue(KEY_SAVEFILE_INCLUDE_REFERENCED_PROJECTS, b);
  }

  public void setCreateSaveFile(boolean b) {
    setBooleanValue(KEY_CREATE_SAVEFILE, b);
  }

  public void setCreateLicensedSaveFile(boolean b) {
    setBooleanValue(KEY_CREATE_LICENSED_SAVEFILE, b);
  }

  /**
   * Only a null stored value falls back to the default. A stored empty string is returned
   * unchanged, so once a key has been set to null through setStringValue its default is no longer
   * used.
   */
  private String getStringValue(QualifiedName key) {
    String value = null;

    try {
      value = m_project.getPersistentProperty(key);
    } catch (CoreException e) {
    }

    if (value == null) {
      value = (String) (propDefaults.get(key));
    }

    return value;
  }

  /**
   * Null is stored as "" rather than passed to setPersistentProperty, where null would remove the
   * key. Only removeAllProperties removes keys.
   */
  private void setStringValue(QualifiedName key, String theValue) {
    String value = theValue;

    if (value == null) {
      value = "";
    }

    try {
      m_project.setPersistentProperty(key, value);
    } catch (CoreException e) {
    }
  }

  /**
   * Falls back to the map only when nothing is stored. A stored value that does not spell "true"
   * reads as false rather than as the default.
   */
  private boolean getBooleanValue(QualifiedName key) {
    Boolean value = getRawBooleanValue(key);

    if (value == null) {
      return ((Boolean) propDefaults.get(key)).booleanValue();      
    }

    return value.booleanValue();
  }

  /**
   * Returns null only when nothing is stored or the read failed. Boolean.valueOf ignores case, so
   * the stored "True" reads as true and any other text reads as false.
   */
  private Boolean getRawBooleanValue(QualifiedName key) {
    String value = null;

    try {
      value = m_project.getPersistentProperty(key);
    } catch (CoreException e) {
    }

    if (value != null) {
      return Boolean.valueOf(value);
    }

    return null;
  }

  /**
   * Stores capitalised "True" or "False". This still round-trips because getRawBooleanValue parses
   * without regard to case.
   */
  private void setBooleanValue(QualifiedName key, boolean value) {
    try {
      m_project.setPersistentProperty(key, ((value) ? "True" : "False"));
    } catch (CoreException e) {
    }
  }

  @Override
  public String toString() {
      
    // The output comes through the public getters, so it shows stored values with defaults filled
    // in, and the output path is already expanded against the project location.
    StringBuilder sb =  
	new StringBuilder("IDLProjectPropertiesr [")
	.append(isProjectPathManaged() ? "is" : "is not ").append(" on !PATH, ")
	.append("file: ").append(getSaveFileOutputPath()).append(", ")
	.append("Resolve Dependencies: ").append(getResolveDependencies()).append(", ")
	.append("Pre Compile: ").append(getPreCompileCommand()).append(", ")
	.append("Post Compile: ").append(getPostCompileCommand()).append(", ")
	.append(getSaveFileIncludesReferrencedProject() ? "include" : "exclude")
	.append(" referred projects, ").append(getSaveFileIncludesIDLLib() ? "include" : "exclude")
	.append(" IDL libraries, ").append("buildCmd: ").append(getBuildCommand()).append(", ")
	.append("runCmd: ").append(getRunCommand()).append("]");
    return sb.toString();
  }

}
