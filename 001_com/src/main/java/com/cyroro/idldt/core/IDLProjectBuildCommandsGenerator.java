package com.cyroro.idldt.core;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Builds an IDL build script as four parallel lists (echo, IDL command, directive, silent flag).
 * Index i in each list describes the same step, and the getters return arrays in that order.
 */
public class IDLProjectBuildCommandsGenerator {

    /** Constants used in Compile Commands: */

    /**
     * IDL command that is left out of the viewable script
     */
    public static int HIDDEN_COMMAND = 0;
    /**
     * Console echo/messages are displayed in Console window AND IDL commands
     * are executed
     */
    public static int COMMAND = 1;
    /**
     * Console echo/messages are generated when the compile commands are built
     */
    public static int BUILD_ECHO = 2;
    /**
     * Console echo/messages are generated when the compile commands are built
     * AND IDL commands (i.e. .comp) is executed
     */
    public static int COMPILE_COMMAND = 3;
    /** Used to mark the time the compile commands start */
    public static int COMPILE_START_TIME = 4;
    /** Used to mark the time the compile commands end */
    public static int COMPILE_END_TIME = 5;
    /** Used to mark the time the build begins */
    public static int BUILD_START_TIME = 6;
    /** Used to mark the time the build ends */
    public static int BUILD_END_TIME = 7;

    /**
     * Entries with this directive exist only when addComments is on, and they appear in
     * getViewableScript.
     */
    public static int COMMENT = 8;

    /** Project used to generate the commands */
    private IProject project;

    private IDLProjectProperties props;

    /** Name of the variable used in saving/restoring current directory */
    protected final static String SAVE_DIR_VAR_NAME = "_IDLDT$_BUILD$_CURRENT_DIR";
    /**
     * Temporary IDL variable holding the IDL_Savefile object while a .sav is checked and restored;
     * it is deleted afterwards.
     */
    protected final static String SAVEFILE_OBJ_VAR_NAME = "_IDLDT$_BUILD$_TEMP_SAVEFILE";

    /** The command to echo to the console */
    private Vector<String> consoleEcho = new Vector<String>();
    /** The command to execute in IDL */
    private Vector<String> idlCommands = new Vector<String>();
    /** A flag indicating if the command is silent or not */
    private Vector<Boolean> isSilentCommand = new Vector<Boolean>();
    /** A code identifying the directive to executed for this command */
    private Vector<Integer> directives = new Vector<Integer>();

    /*
     * Option to add comments around each programmatic command.
     */
    private boolean addComments = false;

    /** This is the number of files to compile... only the .pro files */
    private int numFilesToCompile = 0;

    //-- static CONSTANTS --//////////////////////////////////////////////////
    
    public final static String PREFIX = "*** ";
    
    /** retall command */
    private final static String RETALL = "RETALL";

    /**
     * Constructor that sets the project property
     * 
     * @param project
     *            Project to generate the commands for
     */
    public IDLProjectBuildCommandsGenerator(final IProject project) {
        this(project, false);
    }

    /**
     * Constructor that sets the project property
     * 
     * @param project
     *            the Project to generate the commands for
     * @param addComments
     *            Should ; Comments be added to the generated IDL.
     */
    public IDLProjectBuildCommandsGenerator(final IProject project, final boolean addComments) {
        this.project = project;
        // Null when the project lacks the IDL nature, and generateCommandsFullBuild dereferences
        // it, so the project must carry that nature.
        this.props = getProperties(this.project);
        this.addComments = addComments;
    }

    /** Generates the commands for this Object and store them up */
    public void generateCommandsFullBuild() {
        // The first command should be inform the start of the build
        addBeginBuildCommand();

        // determine if the start should be a reset
        if (this.props.isBuildBeginsWithReset() && !this.props.isBuildInSeparateSession()) {
            // A separate build session gets no reset. The reset must come before the CD below,
            // because resetting the session would discard the variable holding the saved
            // directory.
            addResetCommand();
        }
        
        // add a retall command
        addCommand(null, RETALL, HIDDEN_COMMAND, true);

        // change current directory to the project location
        changeDirToProjectLoc();

        // Referenced save files are restored before this project's files are compiled and
        // resolved.
        if (this.props.getRestoreReferencedProjects()) {
            restoreReferencedProjSaveFiles();
        }

        // determine if there is a pre compile command
        if (this.props.hasPreCompileCommand()) {
            addPreCompileCommand();
        }

        // now compile the files if they are wanted compiled
        if (this.props.getCompileProjectFiles()) {
            addCompileAndRestoreCommands();
        }

        if (this.props.getResolveDependencies()) {
            // Runs after compilation so that it sees the newly compiled routines.
            addResolveCommand();
        }

        // determine if there is a post compile command
        if (this.props.hasPostCompileCommand()) {
            addPostCompileCommand();
        }

        // see if a project save is wanted
        if (this.props.isCreateSaveFile()) {
            // Comes after compile and resolve so the save captures those routines.
            addCreateSaveFileCommand();
        }

        // change the directory back to the 'current' directory
        changeDirToOrigLoc();

        // add in the end build command
        addEndBuildCommand();
    }

    public void setAddComments(final boolean value) {
        this.addComments = value;
    }

    public boolean isAddComments() {
        return this.addComments;
    }

    /** adds a command to let the user know that the build command has begin */
    private void addBeginBuildCommand() {
        // Echo-only entry with no IDL command; the directive marks when the build starts.
        String beginBuildMessage = "\n" + PREFIX + Messages.IDLProjectBuilder_BuildingIDLProject + " '" + this.project.getName()
                + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        addCommand(beginBuildMessage, null, BUILD_START_TIME, false);
    }

    /** adds a command to let the user know that the build command has ended */
    private void addEndBuildCommand() {
        addCommand(
                PREFIX + Messages.IDLProjectBuilder_BuildComplete + " " + Messages.IDLProjectBuilder_ExecutionTime + " = ", null, BUILD_END_TIME, false); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** adds a comment and the reset command */
    private void addResetCommand() {
        addComment("; RESET IDL Session"); //$NON-NLS-1$
        addCommand(PREFIX + Messages.IDLProjectBuilder_RunningDotReset, ".RESET_SESSION", COMMAND, true); //$NON-NLS-1$
        addComment(""); //$NON-NLS-1$
    }

    /** Adds a command to change the current directory to the project directory */
    private void changeDirToProjectLoc() {
        // change to the project directory, saving the current directory in
        // the variable named by SAVE_DIR_VAR_NAME

        String projectDir = this.project.getLocation().toOSString();

        // IDL string literals double embedded quotes, e.g. /a/b'c becomes '/a/b''c'.
        projectDir = projectDir.replaceAll("'", "''"); //$NON-NLS-1$//$NON-NLS-2$

        // CURRENT= stores the previous directory in SAVE_DIR_VAR_NAME for changeDirToOrigLoc.
        String command = "CD, '" + projectDir + "', CURRENT=" + SAVE_DIR_VAR_NAME;
        addCommand(null, command, HIDDEN_COMMAND, true);
    }

    /** Adds a command to change the current directory back to the original directory */
    private void changeDirToOrigLoc() {
        // Unquoted, because this refers to the variable set by the earlier CD.
        String command = "CD, " + SAVE_DIR_VAR_NAME;
        addCommand(null, command, HIDDEN_COMMAND, true);

        // since we no longer need it, delete the variable
        command = "DELVAR," + SAVE_DIR_VAR_NAME;
        // Deleting the variable leaves no build variable behind in the user's session.
        addCommand(null, command, HIDDEN_COMMAND, true);
    }

    /**
     * Adds a command for restoring all referenced projects' save files to the
     * build queue. Projects without a save file are skipped.
     */
    private void restoreReferencedProjSaveFiles() {
        try {
            String restoreCommand = null;

            IProject[] ref_prjs = this.project.getReferencedProjects();

            if (ref_prjs.length > 0) {
                addComment("; Restore save files from referenced projects"); //$NON-NLS-1$

                if (ref_prjs.length > 0) {
                    for (int i = 0; i < ref_prjs.length; i++) {
                        // add a restore command
                        String save_file = getProjectSaveFilename(ref_prjs[i]);
                        // Referenced projects without IDL properties yield null and get no
                        // restore.
                        if(save_file != null)
                        {
	                        restoreCommand = "RESTORE, '" + save_file.replaceAll("'", "''") + "'";
	                        // The command doubles as its echo, so the user sees the exact RESTORE
	                        // that runs.
	                        addCommand(restoreCommand, restoreCommand, COMMAND, true);
                        }
                    }
                }
                addComment("");
            }
        } catch (CoreException e) {
            // referenced projects could not be determined, add nothing
            return;
        }
    }

    /** Generates all of the pre compile commands */
    private void addPreCompileCommand() {
        String preCompileCommand = this.props.getPreCompileCommand();

        if (!preCompileCommand.equals("")) { //$NON-NLS-1$
            addComment("; Execute the pre-compile command"); //$NON-NLS-1$
        }
        addCommand(
                "*** " + Messages.IDLProjectBuilder_RunningBuildCommand + " " + preCompileCommand, preCompileCommand, COMMAND, true); //$NON-NLS-1$ //$NON-NLS-2$
        addComment(""); //$NON-NLS-1$
    }

    /** Generates the command to resolve all */
    private void addResolveCommand() {
        String resolveCommand = "RESOLVE_ALL, /CONTINUE_ON_ERROR, SKIP_ROUTINES='envi'"; //$NON-NLS-1$
        addComment("; Resolve all routines (skip built-in ENVI routines)"); //$NON-NLS-1$
        addCommand(PREFIX + //$NON-NLS-1$
                Messages.IDLProjectBuilder_RunningBuildCommand + " " + resolveCommand, //$NON-NLS-1$
                resolveCommand, COMMAND, true);
        addComment(""); //$NON-NLS-1$
    }

    /** Generates all of the post compile commands */
    private void addPostCompileCommand() {
        String postCompileCommand = this.props.getPostCompileCommand();

        if (!postCompileCommand.equals("")) { //$NON-NLS-1$
            addComment("; Execute the post-compile command"); //$NON-NLS-1$
        }
        addCommand(
                "*** " + Messages.IDLProjectBuilder_RunningBuildCommand + " " + postCompileCommand, postCompileCommand, COMMAND, true); //$NON-NLS-1$ //$NON-NLS-2$
        addComment(""); //$NON-NLS-1$
    }

    /** Generates all of the compile and restore save file commands */
    private void addCompileAndRestoreCommands() {
        String compileCommand = null;

        // Generate the command(s) used to compile
        Vector<IFile> files = IDLProjectCompileProperties.getAllIncludedFilesInOrder(this.project);
        // Starts at the count of all included files and drops by one for each .sav met below; for
        // example, four files with one .sav give 3.
        this.numFilesToCompile = files.size();

        if (files.size() > 0) {
            // create a bucket to put the files in
            CompileRunBucket bucket = new CompileRunBucket();
            bucket.setProject(this.project);

            addComment("; Compile project files"); //$NON-NLS-1$

            // mark the start of the compilation
            addCommand(PREFIX + Messages.IDLProjectBuilder_CompilingFiles,
                    null, COMPILE_START_TIME, false);

            // add all of the files to be compiled to the bucket
            Iterator<IFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                IFile file = iterator.next();

                // Files are taken in compile order. .pro paths are batched into the bucket, which
                // is compiled whenever it fills.
                if (file.getName().toLowerCase().endsWith(".pro")) //$NON-NLS-1$
                {
                    // append to the bucket
                    bucket.append(file.getLocation().toOSString());

                    if (bucket.isBucketFull()) {
                        // a bucket is full so compile the bucket
                        compileCommand = bucket.getContentsOfBucket();
                        addCommand(PREFIX + compileCommand, compileCommand, COMPILE_COMMAND, true);
                    }
                } else if (file.getName().toLowerCase().endsWith(".sav")) //$NON-NLS-1$
                { // A restore file was encountered.
                    // compile whatever is in the bucket
                    compileCommand = bucket.getContentsOfBucket();
                    // An empty string means the bucket holds nothing, so no compile step is added.
                    if (!compileCommand.equals("")) {
                        addCommand(PREFIX + compileCommand, compileCommand, COMPILE_COMMAND, true);
                    }

                    // add the restore command for the save file
                    addRestoreSaveFileCommand(file.getLocation().toOSString());
                    this.numFilesToCompile--;
                }
            }

            // compile whatever is in the bucket
            compileCommand = bucket.getContentsOfBucket();
            // Compiles whatever is left after the last file.
            if (!compileCommand.equals("")) //$NON-NLS-1$
            {
                addCommand(PREFIX + compileCommand, compileCommand, COMPILE_COMMAND, true);
            }

            String compileComplete = PREFIX + Messages.IDLProjectBuilder_CompilingComplete + " " + Messages.IDLProjectBuilder_ExecutionTime + " = "; //$NON-NLS-1$ //$NON-NLS-2$
            addCommand(compileComplete, null, COMPILE_END_TIME, false);

            IFile file = files.lastElement();
            // A trailing .sav already ended with a blank comment from addRestoreSaveFileCommand,
            // so one is added only after a .pro.
            if (file.getName().endsWith(".pro")) //$NON-NLS-1$
            {
                addComment(""); //$NON-NLS-1$
            }
        }
    }

    /** Generates the restore command to add to the build queue */
    private void addRestoreSaveFileCommand(final String filePath) {
        // quotes inside IDL string literals must be doubled
        String quotedPath = filePath.replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$

        // Echo text inside the PRINT literal; it uses the quote-doubled path so that literal stays
        // valid.
        String echo = "RESTORE, " + quotedPath; //$NON-NLS-1$

        String objCreateCmd = SAVEFILE_OBJ_VAR_NAME + "=OBJ_NEW('IDL_Savefile', '" + quotedPath //$NON-NLS-1$
                + "')"; //$NON-NLS-1$

        // The print and the restore share this condition: they run only when the procedure names
        // or the function names of the file include no empty string.
        String objCondExpCmd = "IF (TOTAL(" + SAVEFILE_OBJ_VAR_NAME + "->Names(/PROCEDURE) EQ '') EQ 0 || " + //$NON-NLS-1$ //$NON-NLS-2$
                "TOTAL(" + SAVEFILE_OBJ_VAR_NAME + "->Names(/FUNCTION) EQ '') EQ 0) THEN "; //$NON-NLS-1$ //$NON-NLS-2$

        String rstrCmd = "RESTORE, '" + quotedPath + "'"; //$NON-NLS-1$ //$NON-NLS-2$

        String rstrMsgCmd = "PRINT, '" + PREFIX + echo + "'"; //$NON-NLS-1$ //$NON-NLS-2$

        // The object is destroyed and its variable deleted so that no temporary remains after each
        // restore.
        String objDtryCmd = "OBJ_DESTROY, " + SAVEFILE_OBJ_VAR_NAME; //$NON-NLS-1$

        String objDelVarCmd = "DELVAR, " + SAVEFILE_OBJ_VAR_NAME; //$NON-NLS-1$

        addComment("");
        addComment("; Restore file " + filePath);
        // Save file object creation command
        addCommand(null, objCreateCmd, COMMAND, true);

        // 'Restoring file ...' print statement
        addCommand(null, objCondExpCmd + rstrMsgCmd, HIDDEN_COMMAND, true);

        // Restore command
        addCommand(null, objCondExpCmd + rstrCmd, COMMAND, true);

        // Save file object destruction command
        addCommand(null, objDtryCmd, COMMAND, true);

        // Save file object variable deletion command
        addCommand(null, objDelVarCmd, COMMAND, true);
        addComment("");
    }

    /** Add the command to create the save file */
    private void addCreateSaveFileCommand() {
        String saveFilename = getProjectSaveFilename(this.project);

        saveFilename = saveFilename.replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
        String cmd = "SAVE, /ROUTINES, " //$NON-NLS-1$
                + "FILENAME='" + saveFilename + "'" + ", /VERBOSE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        if (this.props.isCreateLicensedSaveFile()) {
            // /EMBEDDED is appended only for licensed save files.
            cmd += ", /EMBEDDED"; //$NON-NLS-1$
        }

        addComment("; Create the project save file");
        addCommand(PREFIX + Messages.IDLProjectBuilder_RunningSaveCommand, cmd, COMMAND, true); //$NON-NLS-1$
        addComment("");
        StringBuffer sb = new StringBuffer();
        sb.append(PREFIX);
        sb.append(this.props.isCreateLicensedSaveFile() ? Messages.IDLProjectBuilder_LicensedSaveFile
                : Messages.IDLProjectBuilder_SaveFile);
        sb.append("  At: ");
        // Unescaped path, because this text is only shown to the user.
        sb.append(getProjectSaveFilename(this.project));
        addCommand(sb.toString(), null, BUILD_ECHO, false);
    }

    /** Returns the save file output path of the given project, or null if it has no IDL properties */
    private String getProjectSaveFilename(final IProject proj) {
        IDLProjectProperties properties = getProperties(proj);

        return (properties != null) ? properties.getSaveFileOutputPath() : null;
    }

    /** Appends a command to the set of commands to be executed */
    public void addCommand(final String echo, final String idlCommand, final Integer directive, final boolean isSilent) {
        // All four lists must grow together or indexes stop lining up. The echo or the command may
        // be null.
        this.consoleEcho.add(echo);
        this.idlCommands.add(idlCommand);
        this.directives.add(directive);
        this.isSilentCommand.add(Boolean.valueOf(isSilent));
    }

    /** Appends a comment to the set of commands to be executed */
    public void addComment(final String comment) {
        // With comments off nothing is added, so step indexes differ between the two modes.
        if (isAddComments()) {
            addCommand(null, comment, COMMENT, false);
        }
    }

    public String[] getEchoCommands() {
        String[] value = new String[this.consoleEcho.size()];
        for (int index = 0; index < this.consoleEcho.size(); index++) {
            value[index] = this.consoleEcho.get(index);
        }

        return value;
    }

    public String[] getIDLCommands() {
        String[] value = new String[this.idlCommands.size()];
        for (int index = 0; index < this.idlCommands.size(); index++) {
            value[index] = this.idlCommands.get(index);
        }

        return value;
    }

    public int[] getDirectives() {
        int[] value = new int[this.directives.size()];
        for (int index = 0; index < this.directives.size(); index++) {
            // Never null, because every entry comes from an int constant boxed in addCommand.
            value[index] = this.directives.get(index).intValue();
        }

        return value;
    }

    public boolean[] getIsCommandSilent() {
        boolean[] value = new boolean[this.isSilentCommand.size()];
        for (int index = 0; index < this.isSilentCommand.size(); index++) {
            value[index] = this.isSilentCommand.get(index).booleanValue();
        }

        return value;
    }

    /** Returns the number of files that are compiled */
    public int getNumberOfFilesToCompile() {
        return this.numFilesToCompile;
    }

    /**
     * Method used to build up a viewable script of all the commands that are
     * part of the script
     * 
     * @return Commands to show the user
     */
    public String getViewableScript() {
        String script = "";

        int[] direc = getDirectives();
        String[] cmds = getIDLCommands();

        for (int index = 0; index < cmds.length; index++) {
            // These case values must equal COMMAND, COMPILE_COMMAND and COMMENT. Hidden and
            // echo-only steps are left out of the script.
            switch (direc[index]) {
            case 1: // COMMAND
            case 3: // COMPILE_COMMAND
            case 8: // COMMENT
                script += cmds[index] + "\n";
                break;
            }
        }

        return script;
    }

    public boolean isBuildInSeparateSession() {
        return this.props.isBuildInSeparateSession();
    }

    // Utility method to get Property Page information:
    private IDLProjectProperties getProperties(final IProject proj) {
        IDLProjectNature nature = null;
        IDLProjectProperties properties;
        try {
            nature = (IDLProjectNature) proj.getNature(IDLDTCorePlugin.ID_PLUGIN + ".IDLNature"); //$NON-NLS-1$
            properties = nature.getIDLProjectProperties();
        } catch (CoreException e) {
            // ignore the error and just return null
            properties = null;
        } catch (Exception e) {
            // runtime exceptions also yield null
            properties = null;
        }
        return properties;
    }

}
