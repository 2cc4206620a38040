/*
 * Eclipse project nature for IDL projects: configure and deconfigure create or remove the
 * project's property objects and add or remove the IDL builder in the build spec. Static helpers
 * create a new IDL project, attach the nature to an existing open project, and look the nature up.
 * Eclipse calls configure when the nature ID is added through setDescription. createIDLProject
 * therefore stores the addToPath choice in a static field before that call, so configure can read
 * it. Creation failures are reported by returning null, and the message is kept in a static field
 * for getProjectCreationErrorMessage.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.json.nature.JsonValidationNature;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public class IDLProjectNature implements IProjectNature {

	protected IProject m_project;
	/**
	 * Created lazily by getIDLProjectProperties or replaced by configure.
	 */
	private IDLProjectProperties m_projectProps;
	private IDLProjectPluginProperties projectFeatureProperties;
	public static final String IDL_NATURE_ID = "com.cyroro.idldt.core.IDLNature";  //$NON-NLS-1$
	/**
	 * Shared by all instances; holds the last creation failure and is reset at the start of each
	 * createIDLProject call.
	 */
	protected static String m_createErrorMsg = ""; //$NON-NLS-1$

	public void setProject(IProject project) {
		m_project = project;
	}
		
	public IProject getProject() {
		return m_project;
	}
	
	
	public IDLProjectProperties getIDLProjectProperties() {
		if (m_projectProps == null) {
			m_projectProps = new IDLProjectProperties(m_project);
		}
		return m_projectProps;
	}
	
	public IDLProjectPluginProperties getIDLProjectFeatureProperties() {
		if (projectFeatureProperties == null) {
			projectFeatureProperties = new IDLProjectPluginProperties(m_project);
		}
		return projectFeatureProperties;
	}
	
	/**
	 * Idempotent: if the builder is already in the spec, nothing is written. Otherwise it is
	 * appended last, e.g. [A, B] becomes [A, B, IDL].
	 */
	protected static void addIDLBuilderToProject(IProject project) throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (int i = 0; i < commands.length; ++i)
		{
			if (commands[i].getBuilderName().equals(IDLProjectBuilder.BUILDER_ID))
			{
				return;
			}
		}
		
		//	add builder to project
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		ICommand command = desc.newCommand();
		command.setBuilderName(IDLProjectBuilder.BUILDER_ID);
		newCommands[newCommands.length - 1] = command;
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
	}

	public void configure() throws CoreException {
		// Fresh property objects are created and initialised here, replacing any lazily created
		// ones.
		m_projectProps = new IDLProjectProperties(m_project);
		m_projectProps.setInitialProperties();
		projectFeatureProperties = new IDLProjectPluginProperties(m_project);
		projectFeatureProperties.setInitialProperties();
		// Reads the static value last set by createIDLProject, so a nature added through
		// setIDLNature gets whatever value is still there, false if none was ever set.
		m_projectProps.setProjectPathManagement(m_addToPath);
		addIDLBuilderToProject(m_project);
	}
  
  public void deconfigure() throws CoreException {
	// The getters create the objects when they are null, so these checks always pass; their effect
	// is to ensure an object exists before its properties are removed.
	if (getIDLProjectProperties() != null) {
		m_projectProps.removeAllProperties();
	}
	if(getIDLProjectFeatureProperties() !=null) {
		projectFeatureProperties.removeAllProperties();
	}
	IProjectDescription description = getProject().getDescription();
	ICommand[] commands = description.getBuildSpec();
	// Only the first matching builder entry is removed. For [A, IDL, B] with i = 1, A is copied
	// and then B is shifted left, giving [A, B].
	for (int i = 0; i < commands.length; ++i) {
		if (commands[i].getBuilderName().equals(IDLProjectBuilder.BUILDER_ID)) {
			ICommand[] newCommands = new ICommand[commands.length - 1];
			System.arraycopy(commands, 0, newCommands, 0, i);
			System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
			description.setBuildSpec(newCommands);
			getProject().setDescription(description, null);
			return;
		}
	}
  }
    
	private static void removeIDLProjectNature(IProject project) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		if (natures.length == 0) {
			return;
		}
		else if ((natures.length == 1) && (natures[0].equals (IDL_NATURE_ID))) {
			String[] newNatures = new String[0];
			description.setNatureIds(newNatures);
			project.setDescription(description, null);
		}
		else {
			ArrayList<String> naturesList = new ArrayList<String>(Arrays.asList(natures));
			// Removes every occurrence of the ID, not just the first; the description is written
			// only if something was removed.
			while (naturesList.contains(IDL_NATURE_ID)) {
				naturesList.remove(IDL_NATURE_ID);
			}
			if (naturesList.size() < natures.length) {
				Object[] temp = naturesList.toArray();
				String[] newNatures = new String[temp.length];
				for (int i = 0; i < temp.length; i++){
					newNatures[i] = (String) temp[i];
				}
				description.setNatureIds(newNatures);
				project.setDescription(description, null);
			}
		}
	}

  /**
   * Passes the addToPath choice from createIDLProject to configure.
   */
  private static boolean m_addToPath;
  public static IProject createIDLProject(String name, IPath location, boolean addToPath)
  {
	  // An existing name returns null without setting an error message.
	  if (doesProjectExist(name)) { return null;	  }
	  IProject project = null;
	  m_createErrorMsg = ""; //$NON-NLS-1$
	  boolean bErrorOccurredDuringProjectCreate = false;
	  try {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProjectDescription description = workspace.newProjectDescription(name);
		// A null location puts the project in the default workspace location.
		description.setLocation(location);
		project = root.getProject(name);
		
	    project.create (description, null);
	    project.open (null);
	      
	    // add IDL nature to simple project
	    removeIDLProjectNature(project);
	    // Natures are read from the local description built above, not from the one
	    // removeIDLProjectNature may have rewritten.
	    String[] natures = description.getNatureIds();
	    String[] newNatures = new String[natures.length + 1];
	    System.arraycopy(natures, 0, newNatures, 0, natures.length);
	    newNatures[natures.length] = IDL_NATURE_ID;
	    description.setNatureIds(newNatures);
	      
	    // Must be set before setDescription below, because that call triggers configure, which
	    // reads this field.
	    m_addToPath = addToPath;

		project.setDescription(description, null);
		// If no proxy is available, the project-manager touch is simply skipped.
		IIPSProxy idl = IPS.proxy();
		if(idl != null)
			idl.getProjectManager().touch(project);
		// configure has normally added the builder already, in which case this call writes
		// nothing.
		addIDLBuilderToProject(project);

		// Associate the JSON Validation nature
		JsonValidationNature.addNature(project);
		
	  } catch (CoreException e) {
		  e.printStackTrace();
		  m_createErrorMsg = e.getStatus().getMessage();
		  // The last child status's message, if there are children, replaces the top-level message
		  // as the reported error.
		  IStatus[] status_kids = e.getStatus().getChildren();
		  if (status_kids.length > 0) {
			  int last = status_kids.length - 1;
			  m_createErrorMsg = status_kids[last].getMessage();
		  }
		  bErrorOccurredDuringProjectCreate = true;
	  }
	  
	  // On failure the project is force-deleted from the workspace while its files on disk are
	  // kept, and null is returned.
	  if (bErrorOccurredDuringProjectCreate && (project != null)) {
		  try {
			  boolean bDeleteContent = false;
			  boolean bForce = true;
			  project.delete(bDeleteContent, bForce, null);
		  } catch (CoreException e) {
		  }
		  project = null;
	  }
	  return project;
  }

	public static String getProjectCreationErrorMessage() {
		return m_createErrorMsg;
	}

 	
  /**
   * Returns null when the project lacks the nature or the lookup throws, for example on a closed
   * project.
   */
  public static IDLProjectNature getIDLNature(IProject p) {    
  	try {
    	if (!p.hasNature(IDL_NATURE_ID)) { return null; }
  		return (IDLProjectNature) p.getNature(IDL_NATURE_ID);
  	} catch (CoreException e) { }
  	
    return null;
  }

  /**
   * Acts only on open projects that lack the nature. It appends the ID, and setDescription then
   * triggers configure; failures are only printed.
   */
  public static void setIDLNature(IProject project) {
	  try {
		  if(project.isOpen()) { //Check to make sure we are dealing with an open project.
			  
			  if(getIDLNature(project)==null) { //Check to make sure we don't have the nature already.
				  
				  // add IDL nature to simple project
				  IProjectDescription description = project.getDescription();
				  String[] natures = description.getNatureIds();
				  String[] newNatures = new String[natures.length + 1];
				  System.arraycopy(natures, 0, newNatures, 0, natures.length);
				  newNatures[natures.length] = IDL_NATURE_ID;
				  description.setNatureIds(newNatures);
				  project.setDescription(description, null);
			  }
		  }
	} catch (CoreException e) {
		e.printStackTrace();
	}
  }
  
  public static boolean doesProjectExist(String name) {
	  IProject project = null;
	  IWorkspace wk = 	ResourcesPlugin.getWorkspace();
	  IWorkspaceRoot root = wk.getRoot();
	  project = root.getProject(name);
	  return project.exists();
  }
  
  public static String getDefaultProjectName() {
	  return Messages.DefaultProjectName;
  }
  
  public static String getNewProjectName() {
	  return Messages.NewProjectName;
  }
  

  /* 
   * Create a new default IDL project if no other projects exist and return it.  If any projects
   * already exist, null is returned.
   */
  public static IProject createDefaultProjectIfNecessary() {
	  IProject project = null;
	  IWorkspace wk = 	ResourcesPlugin.getWorkspace();
	  IWorkspaceRoot root 		= wk.getRoot();
	  IProject[] projects 		= root.getProjects();
	  
	  //	If no projects exist, make a default one now.
	  if (projects.length == 0) {
		  //	The default project is always added to the path
		  boolean addedToPath = true;
		  
		  project = IDLProjectNature.createIDLProject(getDefaultProjectName(),
				  null,addedToPath);
	  }
	  return project;
  }

}
