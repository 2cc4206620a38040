package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IPS;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The IDLBuilder
 */
public class IDLProjectBuilder extends IncrementalProjectBuilder
{
	//-- member constants --//////////////////////////////////////////////////

    public static final String BUILDER_ID = IDLDTCorePlugin.ID_PLUGIN + ".IDLBuilder";                 //$NON-NLS-1$
	
	/** Name of the variable used in saving/restoring current directory */
    protected final static String SAVE_DIR_VAR_NAME = "_IDLDT$_BUILD$_CURRENT_DIR";                   //$NON-NLS-1$

    /** the name of the property that determines if a folder should be excluded */
    public static final String EXCLUDE_FROM_BUILD_PROPERTY = "EXCLUDE_FROM_BUILD"; //$NON-NLS-1$
    
    /** the name of the property that stores the compile order of files in the folder (stored as a string) */
    public static final String COMPILE_ORDER_PROPERTY = "IDL_COMPILE_ORDER"; //$NON-NLS-1$
    
	//-- member properties --////////////////////////////////////////////////
    
    /** flag indicating whether to forget about the last time the project was
     * built or not
     */
    protected static boolean m_forgetLastBuiltState = false;
    
    protected boolean m_projProp_RunInOPS = false;
    
    protected boolean m_projProp_BeginWithReset = false;
        
	/** flag indicating whether a build is already happening */
	protected static boolean m_buildIsInProgress = false;
	
	/** the time when this build was started */    
    protected long m_t0;

    /** the total number of files to compile */
    protected int m_totalNumFilesToCompile = 0;
    
    protected int m_numFilesCompiled = 0;
    
	
	//-- member methods --///////////////////////////////////////////////////

	/** provide a way to externally change if the build should forget its last built state or not */
	public static void setForgetLastBuiltState(final boolean value)
	{
		m_forgetLastBuiltState = value;
	}

	/** used to determine if a build is already running or not */
	public static boolean isBuildInProgress() { return m_buildIsInProgress; }
	
	/** Returns whether the workspace builds automatically */
	protected boolean isBuildAutomaticallyTurnedOn()
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		boolean isAutoBuilding = workspace.isAutoBuilding();
		return isAutoBuilding;
	}
	
	/**  
	 * Full 'Build' on an IDL Project.  Nothing is built while the workspace
	 * builds automatically.
     */
	@Override
	@SuppressWarnings("rawtypes")
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException
	{
		// With auto-build on, nothing is built, so a build runs only when explicitly requested.
		// The built state is forgotten so that the next explicit build is not skipped for want of
		// changes. Returning null requests no deltas from other projects.
		if (isBuildAutomaticallyTurnedOn()) {
			forgetLastBuiltState();
			return null;
		}

		// reset for each build
		forgetLastBuiltState();
		m_numFilesCompiled = 0;

		// Let the Proxy know to tell the users of proxy we are building:
		IPS.proxy().setBuildIsInProgress(true);
		m_buildIsInProgress = true;
		try {
			fullBuild(monitor);
		} finally {
			IPS.proxy().setBuildIsInProgress(false);
			m_buildIsInProgress = false;
		}
		
		return null;
	}
	
    /** Returns true if the project properties tell us the build should be done in OPS */
    protected boolean getBuildInOPS(final IProject project) 
    {
        boolean result = false;
        try {
            IDLProjectNature nature = (IDLProjectNature)project.getNature(IDLDTCorePlugin.ID_PLUGIN + ".IDLNature");
            // A CoreException leaves the result false, meaning the build stays in the current
            // session.
            result = nature.getIDLProjectProperties().isBuildInSeparateSession();
        } catch (CoreException e) {   
            
        }
        return result;
    }

	/** Checks to see if the monitor has cancelled and throws properly if needed */
	protected void checkCancel(final IProgressMonitor monitor) throws OperationCanceledException 
	{
		// A null monitor can never cancel.
		if (monitor != null && monitor.isCanceled()) {            
			throw new OperationCanceledException();
        }
	}

    /** Returns the number of .pro files in the folder */
    protected int getNumberOfProFiles(final IFolder project)
    {
        int icount=0;
        try {     
            IResource[] resources = project.members(); 
            for(int i=0;i<resources.length; ++i) {
                // Extension match ignores case and subfolders are counted recursively. A
                // CoreException returns the count reached so far for that folder.
                if(resources[i] instanceof IFile && resources[i].getName().toLowerCase().endsWith(".pro"))
                    ++icount;
                else if(resources[i] instanceof IFolder)
                    icount += getNumberOfProFiles( (IFolder)resources[i] );
            } 
        } catch (CoreException e) {
        }
        return icount;
    } 

    /** Returns the number of .pro files in the project */
    protected int getNumberOfProFiles(final IProject project)
    {
        int icount=0;
        try {     
            IResource[] resources = project.members(); 
            for(int i=0;i<resources.length; ++i) {
                if(resources[i] instanceof IFile && resources[i].getName().toLowerCase().endsWith(".pro"))
                    ++icount;
                else if(resources[i] instanceof IFolder)
                    icount += getNumberOfProFiles( (IFolder)resources[i] );
            } 
        } catch (CoreException e) {
        }
        return icount;
    } 
	
	/** Build of the project */
    protected boolean fullBuild(final IProgressMonitor monitor) 
	{
		//============== Generate the build commands for the project
		IDLProjectBuildCommandsGenerator buildCommands = new IDLProjectBuildCommandsGenerator(getProject());
		// Every command is generated before any runs, so a property error surfaces before the
		// worker starts.
		buildCommands.generateCommandsFullBuild();
	
		//============== Execute the build
		IDLProjectBuilderWorker worker = new IDLProjectBuilderWorker(monitor, buildCommands);
		// The worker's result is returned here, but build() does not use it.
		return worker.executeBuild();
    }
}
