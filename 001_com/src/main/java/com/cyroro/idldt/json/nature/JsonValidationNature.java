package com.cyroro.idldt.json.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Marks a project whose .json files (such as task and extension descriptions) are to be
 * validated as JSON. The nature adds no builder, so configuring it changes nothing else.
 */
public class JsonValidationNature implements IProjectNature
{
	public static final String NATURE_ID = "com.cyroro.idldt.core.JsonValidationNature"; //$NON-NLS-1$

	private IProject m_project;

	/**
	 * Adds this nature to the project, unless it has it already.
	 */
	public static void addNature(IProject project) throws CoreException
	{
		if (project.hasNature(NATURE_ID))
			return;
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = NATURE_ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, null);
	}

	@Override
	public void configure() throws CoreException
	{
		// no builder to install
	}

	@Override
	public void deconfigure() throws CoreException
	{
		// no builder to remove
	}

	@Override
	public IProject getProject()
	{
		return m_project;
	}

	@Override
	public void setProject(IProject project)
	{
		m_project = project;
	}
}
