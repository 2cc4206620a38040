package com.cyroro.idldt.featurewizard;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;
import com.cyroro.idldt.ui.ArchiveUtils;
import com.cyroro.idldt.ui.DOMWriter;
import com.cyroro.idldt.ui.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an Eclipse update site. The layout for the update site looks like the
 * following:<br/>
 * [-Output Dir-] <br/>
 * \site.xml<br/>
 * .... \plugins<br/>
 * ........ \version 1<br/>
 * ........ \version 2<br/>
 * ........ \version 3<br/>
 * .... \features<br/>
 * ........ \version 1<br/>
 * ........ \version 2<br/>
 * ........ \version 3<br/>
 */

public class UpdateSiteBuilder {
	private String outputDir;
	private IProject mainProject;
	private IDLProjectPluginProperties mainProjectProps;
	String outputFolderName;
	private boolean isObjectValid;
	/* This is the name of the jar file that contains the install handler */
	private static String INSTALL_HANDLER_JAR_NAME = "com.cyroro.idldt.idl.plugin.install.handler.jar"; //$NON-NLS-1$
	/*
	 * This is the class path to the install handler class that we are using
	 */
	private static String INSTALL_HANDLER_CLASSPATH = "com.cyroro.idldt.plugin.install.handler.IDLPluginInstallHandler"; //$NON-NLS-1$

	private Exception exception = null;
	/**
	 * This collects the names of non-IDL referenced projects found while building feature.xml;
	 * getNonIDLProjectList reports them.
	 */
	private Vector<String> nonIDLProjRefs = new Vector<String>();
	/*
	 * This class is designed to work with an IDL feature project. It builds an
	 * update site and places it into the output directory listed in the feature
	 * wizard page 1
	 */

	/**
	 * Builds a site.xml file, the /features directory structure, and the
	 * /plugins directory structure for the project
	 */

	public UpdateSiteBuilder(final IProject project) {
		isObjectValid = true; /* assume valid until found otherwise */

		/* Save the main project */
		mainProject = project;
		/* Save the main project properties */
		mainProjectProps = getFeatureProperties(mainProject);
		// Without feature properties, every later step would dereference null, so the object is
		// marked invalid and createUpdateSite does nothing.
		if (mainProjectProps == null) {
			isObjectValid = false;
		}
		try {
			/*
			 * Build the canonical path to the add the update site output
			 * directory
			 */
			if (isValid() == true) {
				// The canonical path plus a trailing separator lets the folder names below be
				// joined by plain concatenation. Example: location "C:\out" with feature ID
				// "com.x" gives "C:\out\com.x_updatesite\".
				final File outputDirFile = new File(mainProjectProps.getFeatureOutputLocation());
				outputDir = outputDirFile.getCanonicalPath();
				if (outputDir.endsWith(File.separator) == false) {
					outputDir = outputDir + File.separator;
				}
				/*
				 * Build the name of the update site output. Typically
				 * <featureID>_updatesite
				 */
				outputFolderName = mainProjectProps.getFeatureID() + "_updatesite"; //$NON-NLS-1$
				/*
				 * Build the complete path to the update site output location
				 */
				outputDir = outputDir + outputFolderName + File.separator;
			}
		} catch (final IOException e) {
			/* crap, we can't get the canonical path to the output dir */
			outputDir = ""; //$NON-NLS-1$
			// outputDir is cleared here, so an invalid object never points at a partial path.
			isObjectValid = false;
		}
	}

	/**
	 * Tells if this object is valid. If not, none of the methods should be
	 * called.
	 * 
	 * @return
	 */
	public boolean isValid() {
		return isObjectValid;
	}

	/**
	 * Determines if the given project is an IDL project
	 * 
	 * @param project
	 *            The project to check for the nature
	 * @return True if the project is an IDL project
	 */
	private boolean isIDLProject(final IProject project) {
		// Any failure to read the nature, including a closed or missing project, counts as "not an
		// IDL project".
		IDLProjectNature nature = null;
		try {
			/* Get the IDL project nature for this project */
			nature = (IDLProjectNature) project.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
		} catch (final CoreException e) {
		} catch (final Exception e) {
			nature = null;
		}

		/* If the nature is null then return a false */
		if (nature != null) {
			return true;
		} else { /* We found a valid nature for the project */
			return false;
		}
	}

	/**
	 * Gets the feature properties of a given project
	 * 
	 * @param proj
	 *            The project to get the properties for
	 * @return The properties for the project or null if no properties were found
	 *         which would indicate the project was NOT an IDL project
	 */
	private IDLProjectPluginProperties getFeatureProperties(final IProject proj) {
		IDLProjectNature nature = null;
		IDLProjectPluginProperties props = null;
		// A project without the IDL nature makes getNature return null, so the following call
		// throws and is caught below as a null result.
		try {
			/* Get the IDL project nature for this project */
			nature = (IDLProjectNature) proj.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
			/* Now get the feature properties for this IDL project */
			props = nature.getIDLProjectFeatureProperties();
		} catch (final CoreException e) {
			/* We had a problem getting the project data */
			props = null;
		} catch (final Exception e) {
			/*
			 * This is most likely a NullPointerException in which case we
			 * should just return null
			 */
			props = null;
		}
		/* Return the properties or null. Null means the project is not an IDL
		 * project
		 */
		return props;
	}

	/**
	 * Build the name of the folder that the features are placed in. Use the
	 * update site location
	 * 
	 * @param props
	 * @param siteOutputDir
	 * @return the folder name for the feature
	 */
	public String buildFeatureFolderName(final IDLProjectPluginProperties props,
			final String siteOutputDir) {
		/*
		 * Add 'features' to the path and '.feature_' along with the version to
		 * the folder name
		 */
		return siteOutputDir + (siteOutputDir.endsWith(File.separator) ? "" : File.separator) + //$NON-NLS-1$
		"features" + File.separator + //$NON-NLS-1$
		props.getFeatureID() + ".feature_" + props.getFeatureVersion(); //$NON-NLS-1$
	}

	/**
	 * Build the name of the folder that the plugins are placed in. Use the
	 * output location given in the feature wizard
	 * 
	 * @param workingProject
	 * @param siteOutputDir
	 * @return the folder name for the plugin
	 */
	public String buildPluginFolderName(final IProject workingProject, final String siteOutputDir) {
		/* Add 'plugins' and the version to the folder name */
		return siteOutputDir + "plugins" + File.separator + //$NON-NLS-1$
		getFeatureProperties(workingProject).getFeatureID() + "_" + //$NON-NLS-1$
		getFeatureProperties(workingProject).getFeatureVersion();
	}

	/**
	 * Builds the entire update site
	 */
	public void createUpdateSite(final IProgressMonitor monitor, final IProject project) {
		try {
			if (isValid() == false) {
				return;
			}
			// Three work units, one each for the feature, the plugins and site.xml.
			monitor.beginTask(Messages.UpdateSiteBuilder_CreateSiteLabel, 3);
			checkCancel(monitor);

			/* Create the feature. This includes the feature.xml and jar file */
			createFeature(project, outputDir);
			monitor.worked(1);
			checkCancel(monitor);

			/*
			 * create all the plugins that are referenced by this feature. This
			 * will include the main project as well as all IDL referenced
			 * projects
			 */
			createAllPlugins(project, outputDir, monitor);
			monitor.worked(1);
			checkCancel(monitor);

			/* Create the site.xml file */
			createSiteXML(project, outputDir);
			monitor.worked(1);
		} catch (final OperationCanceledException e) {
			/*
			 * There is no exception to set so just return and let the caller
			 * handle the status message
			 */
		} catch (final Exception e) {
			// The exception is kept for success() and getException(). A cancel takes the branch
			// above and leaves it null, so success() alone cannot tell a cancel from a finished
			// build.
			IStatus status = new Status(IStatus.ERROR,
					"com.cyroro.idldt.core", IStatus.OK, e.getMessage(), e); //$NON-NLS-1$
			IDLDTCorePlugin.getDefault().getLog().log(status);
			exception = e;
		} finally {
			// done() runs on every path, including the early return for an invalid object.
			monitor.done();
		}
	}

	/**
	 * Tells the caller if the method finished successfully.
	 * 
	 * @return True if the method was successful and an exception hasn't occured
	 */
	public boolean success() {
		if (exception == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the exception that occurred. If none occurred the return value
	 * will be null
	 * 
	 * @return The exception or null if there was none
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Add a non IDL project name to the list
	 * 
	 * @param projectName
	 */
	private void addNonIDLProjectToList(final String projectName) {
		nonIDLProjRefs.add(projectName);
	}

	/**
	 * Gets the list of non-IDL projects that were found when building the
	 * feature. (Only the main project and it's referenced projects are checked)
	 * 
	 * @return An empty string if there were no non-IDL projects found, otherwise
	 *         the project names, each preceded by a newline
	 */
	public String getNonIDLProjectList() {
		String returnValue = ""; //$NON-NLS-1$
		Iterator iterator = nonIDLProjRefs.iterator();
		while (iterator.hasNext()) {
			// Each name is preceded by a newline, so a non-empty result starts with "\n". The
			// result is empty when no names were recorded.
			returnValue += "\n" + iterator.next(); //$NON-NLS-1$
		}
		return returnValue;
	}

	/**
	 * Creates the folder structure for the new feature update site. It uses the
	 * base output folder from the passed in IDL feature properties. Builds the
	 * update site structure within this folder. The structure looks like the
	 * following:
	 * 
	 * <p>
	 * [features props.UpdateSiteOutputLocation]<br />
	 * ....\features<br />
	 * ........\[Version_[*]].feature<br />
	 * 
	 * @threw FileNotFoundException Can't write files
	 */
	public void createFeature(final IProject project, final String siteOutputDir)
			throws FileNotFoundException, IllegalArgumentException, CoreException, Exception {
		/* Get the feature properties for the main project */
		final IDLProjectPluginProperties props = getFeatureProperties(project);
		/* Get the feature folder name */
		final String featureFolder = buildFeatureFolderName(props, siteOutputDir);
		/*
		 * Create the folder for the feature. We already know that the props are
		 * valid
		 */
		final File featuresFolder = new File(featureFolder);
		if (!featuresFolder.exists()) {
			featuresFolder.mkdirs();
		}

		/* Write out the feature file */
		createFeatureXML(project, siteOutputDir);
		/*
		 * Create the install handler for this feature and all the IDL projects
		 * included with this feature
		 */
		createInstallHandlerJAR(project, siteOutputDir);

		/* Now take the entire directory and zip it into a jar file */
		ArchiveUtils.createJarFromDirectory(featureFolder + File.separator, featureFolder + ".jar"); //$NON-NLS-1$

		/* Now remove the expanded directories */
		deleteDirTree(new File(featureFolder), true, true);
	}

	/*
	 * Creates the feature.xml file for the update site
	 */

	public void createFeatureXML(final IProject project, final String siteOutputDir)
			throws ParserConfigurationException,
			TransformerException,
			CoreException,
			IOException {
		/* Get the properties for the main project */
		final IDLProjectPluginProperties props = getFeatureProperties(project);
		/*
		 * Get the update site URL(s).
		 */
		final String updateURL = props.getFeatureUpdateURL();
		final String siteName = props.getFeatureUpdateSiteName();

		/*
		 * Create the XML document for the feature. This will be saved out to
		 * disk later
		 */
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		final Document document = documentBuilder.newDocument();

		/* Create the Root of the document which is the 'feature' tag */
		final Element featureElement = document.createElement("feature"); //$NON-NLS-1$
		/* add the attribute 'id' to the feature element */
		featureElement.setAttribute("id", props.getFeatureID() + ".feature"); //$NON-NLS-1$ //$NON-NLS-2$
		/* add the attribute 'label' to the feature element */
		featureElement.setAttribute("label", props.getFeatureName()); //$NON-NLS-1$
		/*
		 * add the attribute 'version' to the feature element
		 */
		featureElement.setAttribute("version", props.getFeatureVersion()); //$NON-NLS-1$
		/*
		 * add the attribute 'provider-name' to the feature element. Has to have
		 * at least one character or we don't add it. Ok even if it's just a
		 * single blank character
		 */
		final String providerName = props.getFeatureProvider();
		if (!providerName.equals("")) { //$NON-NLS-1$
			featureElement.setAttribute("provider-name", props.getFeatureProvider()); //$NON-NLS-1$
		}

		/* add the created element to the main document */
		document.appendChild(featureElement);

		/*
		 * Add the install-handler element to the feature element
		 */
		final Element installHandlerElement = document.createElement("install-handler"); //$NON-NLS-1$
		// The library name must match the jar that createInstallHandlerJAR writes into the feature
		// folder. That jar is packed into the feature jar together with feature.xml.
		installHandlerElement.setAttribute("library", INSTALL_HANDLER_JAR_NAME); //$NON-NLS-1$
		installHandlerElement.setAttribute("handler", INSTALL_HANDLER_CLASSPATH); //$NON-NLS-1$
		featureElement.appendChild(installHandlerElement);

		/* append the description element to the feature element */
		final Element descriptionElement = document.createElement("description"); //$NON-NLS-1$
		descriptionElement
				.appendChild(document.createTextNode(props.getFeatureDescription()));
		/*
		 * add the 'url' attribute to the description element. If no URL is
		 * specified don't set the attribute
		 */
		if (!updateURL.equals("")) { //$NON-NLS-1$
			descriptionElement.setAttribute("url", props.getFeatureUpdateURL()); //$NON-NLS-1$
		}
		featureElement.appendChild(descriptionElement);

		/* Set the copyright string */
		final Element copyrightElement = document.createElement("copyright"); //$NON-NLS-1$
		copyrightElement.appendChild(document.createTextNode(props.getFeatureCopyright()));
		featureElement.appendChild(copyrightElement);

		/* set the license string */
		final Element licenseElement = document.createElement("license"); //$NON-NLS-1$
		licenseElement.appendChild(document.createTextNode(props.getFeatureLicense()));
		featureElement.appendChild(licenseElement);

		/* Add the optional update site URL */
		if (!updateURL.equals("")) { //$NON-NLS-1$
			/*
			 * Doesn't have to be a complete URL, can be a relative path to the
			 * site
			 */
			/* append the url element to the feature element */
			final Element urlElement = document.createElement("url"); //$NON-NLS-1$
			/* if URL was given add the 'update' element to the url element */
			final Element updateElement = document.createElement("update"); //$NON-NLS-1$
			/* add the 'url' attribute to the update element */
			updateElement.setAttribute("url", updateURL); //$NON-NLS-1$
			/*
			 * add the optional 'label' to the update element if a site name
			 * was given
			 */
			if (!siteName.equals("")) { //$NON-NLS-1$
				updateElement.setAttribute("label", siteName); //$NON-NLS-1$
			}
			urlElement.appendChild(updateElement);
			/* append the url element to the feature element */
			featureElement.appendChild(urlElement);
		}

		/*
		 * add the plugin files to the feature element. Add the main project
		 * first
		 */
		featureElement.appendChild(createPluginElement(document, project));

		/* Now add the plugins included from any referenced projects */
		/* Get a list of referenced projects for the main project */
		final IProject[] references = project.getReferencedProjects();
		// Non-IDL references are left out of feature.xml and recorded for getNonIDLProjectList.
		// createAllPlugins skips the same projects, so each listed plugin has a jar built. The
		// list is never cleared, so repeated calls add names again.
		for (int count = 0; count < references.length; count++) {
			/* Check to make sure project is an IDL project */
			if (isIDLProject(references[count])) {
				featureElement.appendChild(createPluginElement(document, references[count]));
			} else {
				/*
				 * This project is no good. Let's add it to the vector of non IDL
				 * projects.
				 */
				addNonIDLProjectToList(references[count].getName());
			}
		}

		/* normalize the document */
		document.getDocumentElement().normalize();

		/*
		 * The transformer is configured but the file is written with the
		 * DOMWriter below
		 */
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3"); //$NON-NLS-1$ //$NON-NLS-2$
		/* Write the document to the feature.xml file under the feature folder */
		writeXMLElementToFile(featureElement,
				buildFeatureFolderName(props, siteOutputDir) + File.separator + "feature.xml"); //$NON-NLS-1$
	}

	/**
	 * Creates the entry for a plugin jar file.
	 * 
	 * @param document
	 * @param project
	 * @return
	 */
	private Element createPluginElement(final Document document, final IProject project) {
		final Element pluginElement = document.createElement("plugin"); //$NON-NLS-1$
		final IDLProjectPluginProperties mainProps = getFeatureProperties(project);
		// The id and version must match Bundle-SymbolicName and Bundle-Version in the manifest and
		// the "<id>_<version>.jar" plugin name, so all three read the same two properties.
		pluginElement.setAttribute("id", mainProps.getFeatureID()); //$NON-NLS-1$
		pluginElement.setAttribute("version", mainProps.getFeatureVersion()); //$NON-NLS-1$
		return pluginElement;
	}

	/**
	 * Create all the plugins needed for building the feature. It will create a
	 * plugins for the main project and all referenced projects
	 * 
	 * @param siteOutputDir
	 * @param project
	 */
	public void createAllPlugins(final IProject project,
			final String siteOutputDir,
			final IProgressMonitor monitor) throws CoreException, Exception {
		createSinglePlugin(project, project, siteOutputDir, monitor);
		/* Get a list of referenced projects for the main project */
		final IProject[] references = project.getReferencedProjects();
		// This uses the same isIDLProject filter as createFeatureXML, so the plugins built match
		// the plugin entries in feature.xml.
		for (int count = 0; count < references.length; count++) {
			/* Check to make sure project is an IDL project */
			if (isIDLProject(references[count])) {
				createSinglePlugin(references[count], project, siteOutputDir, monitor);
			}
		}
	}

	/**
	 * This will create the plugin jar file for the given project and place it
	 * in the plugins folder
	 * 
	 * @param workingProject
	 *            The project to create the plugin from
	 * @param mainProject
	 *            The main project for the feature
	 * @param siteOutputDir
	 *            The update site directory
	 * @throws Exception
	 */
	public void createSinglePlugin(final IProject workingProject,
			final IProject mainProject,
			final String siteOutputDir,
			final IProgressMonitor monitor)
			throws Exception {

		final String pluginFolderName = buildPluginFolderName(workingProject, siteOutputDir);

		// Cancel is checked once per plugin here, and again per resource while visiting and while
		// copying.
		checkCancel(monitor);
		/* Create the folder to place files that will go into the plugin JAR */
		/* Add the path to the META-INF folder */
		final File pluginFolder = new File(pluginFolderName + File.separator + "META-INF"); //$NON-NLS-1$
		if (!pluginFolder.exists()) {
			pluginFolder.mkdirs();
		}
		/*
		 * Create the MANIFEST.MF for the project
		 */
		createPluginManifestFile(workingProject, mainProject, siteOutputDir);

		/* Create the jar file for the plugin */
		final JarOutputStream jos = new JarOutputStream(new FileOutputStream(
				pluginFolderName + ".jar")); //$NON-NLS-1$
		try {
		/* Add the MANIFEST.MF file that was just created */
		final File manifest = new File(pluginFolderName + File.separator + "META-INF" //$NON-NLS-1$
				+ File.separator
				+ "MANIFEST.MF"); //$NON-NLS-1$
		// Jar entry names always use '/', whatever File.separator is on this platform. The
		// manifest file must already exist here, since createPluginManifestFile writes it just
		// above.
		ArchiveUtils.addFileEntry(jos, "META-INF/MANIFEST.MF", manifest.lastModified()); //$NON-NLS-1$
		ArchiveUtils.addFileToArchive(jos, manifest);
		jos.closeEntry();

		/* Now remove the expanded directories */
		deleteDirTree(new File(pluginFolderName), true, true);

		// The plugin jar stays open while the expanded folder is deleted: the manifest bytes are
		// already in the archive, so only the jar file itself is needed from here on.
		Vector<IResource> filesToCopy = getPluginCopyList(workingProject, siteOutputDir, monitor);
		/* Copy the plugin files into the plugin jar */
		copyProjectFilesToPluginJar(filesToCopy, jos, monitor);
		/* Close the jar output stream for the plugin */
		} finally {
		jos.close();
		}
	}

	/**
	 * @param workingProject
	 * @param siteOutputDir
	 * @param monitor
	 * @return
	 * @throws CoreException
	 * @throws IOException
	 */
	private Vector<IResource> getPluginCopyList(final IProject workingProject,
			final String siteOutputDir,
			final IProgressMonitor monitor) throws CoreException, IOException {

		/* An intermediate storage for the locations */
		final Vector<IResource> list = new Vector<IResource>();
		/* The project dir we are currently working on */
		final String workingProjectDir = new File(workingProject.getLocation()
				.toOSString()).getCanonicalPath() + File.separator;
		// Returning false from visit stops the visitor from descending into that folder. Only
		// files are added; folders only decide whether their contents are visited.
		workingProject.accept(new IResourceVisitor() {
			public boolean visit(final IResource resource) throws CoreException {
				boolean continueVisit = true;
				/*
				 * Skip the update site output folder if present
				 */
				checkCancel(monitor);
				if (resource.getType() == IResource.FOLDER) {
					continueVisit = visitDirectory(resource);
				}
				if (resource.getType() == IResource.FILE) {
					if (okToAddFile(resource)) {
						list.add(resource);
					}
				}
				return continueVisit;
			}

			private boolean okToAddFile(IResource resource) {
				// Excluded files.
				if (resource.getName().equals(".project")) { //$NON-NLS-1$
					return false;
				}

				return true;
			}

			// Both sides of the comparison are canonical and end in a separator, so a string match
			// means the same directory. If the canonical path cannot be resolved, the folder is
			// visited.
			private boolean visitDirectory(final IResource resource) {

				final String name = resource.getName();
				try {
					/*
					 * Get the current directory from the resource
					 */
					final String dir = new File(resource.getLocation().toOSString())
							.getCanonicalPath()
							+ File.separator;

					/*
					 * Check if the project directory is the same as the site
					 * output directory.
					 */
					if (isOutputDirSameAsProject()) {
						/*
						 * If the name of the folder is the same as the output
						 * folder name then return false. Otherwise return true
						 */
						if (name.equals(outputFolderName)) {
							// When the project directory is the site's parent, the output folder
							// is skipped by name. Otherwise the update site being built would be
							// copied into its own plugin.
							return false;
						}
					}
					/*
					 * If the dir is the same as the site output directory then
					 * there is a recursion problem. So we return false when the
					 * directory is the same. Otherwise we'll have a infinite
					 * loop
					 */
					if (dir.equals(siteOutputDir)) {
						return false;
					} else {
						return true;
					}

				} catch (final IOException e) {
				}
				return true;
			}

			// workingProjectDir and siteOutputDir both end with File.separator, which makes plain
			// string equality work here.
			private boolean isOutputDirSameAsProject() {
				return siteOutputDir.equals(workingProjectDir);
			}
		});
		return list;

	}

	/**
	 * Creates the MANIFEST.MF file needed for this plug in for eclipse plugin
	 * integration.
	 * 
	 * @param workingProject
	 *            The working project
	 * @param mainProject
	 *            The main feature project that the plugin is apart of
	 * @param siteOutputDir
	 *            The path to the location where the update site will be placed
	 * @throws IOException
	 * @throws Exception
	 */
	public void createPluginManifestFile(final IProject workingProject,
			final IProject mainProject,
			final String siteOutputDir)
			throws IOException, Exception {

		final String pluginFolderName = buildPluginFolderName(workingProject, siteOutputDir);
		final IDLProjectPluginProperties props = getFeatureProperties(workingProject);
		/*
		 * Build the MANIFEST.MF file
		 */
		Vector<String> lines = new Vector<String>();
		lines.add("Manifest-Version: 1.0"); //$NON-NLS-1$
		lines.add("Bundle-ManifestVersion: 2"); //$NON-NLS-1$
		lines.add("Bundle-Name: " + props.getFeatureName()); //$NON-NLS-1$
		lines.add("Bundle-SymbolicName: " + props.getFeatureID()); //$NON-NLS-1$
		lines.add("Bundle-Version: " + props.getFeatureVersion()); //$NON-NLS-1$
		lines.add("Bundle-Vendor: " + props.getFeatureProvider()); //$NON-NLS-1$
		/*
		 * Now write out this to a MANIFEST.MF file
		 */
		File pluginManifest;

		pluginManifest = new File(pluginFolderName + File.separator + "META-INF" //$NON-NLS-1$
				+ File.separator
				+ "MANIFEST.MF"); //$NON-NLS-1$
		writeStringCollectionToFile(pluginManifest, lines, "UTF8"); //$NON-NLS-1$
	}

	/**
	 * Delete the entire directory tree of the given directory. Files are always
	 * deleted; control of directory deletion is given by the flags
	 * 
	 * @param dir
	 *            The directory to delete
	 * @param delete_dir
	 *            If set to true the emptied directories are deleted as well
	 * @param delete_root
	 *            If set to true (together with delete_dir) the given directory
	 *            itself is deleted too
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 */
	public void deleteDirTree(final File dir,
			final boolean delete_dir,
			final boolean delete_root)
			throws FileNotFoundException,
			IllegalArgumentException {
		// listFiles returns null when dir is missing or is not a directory; then only the root
		// deletion below is attempted.
		File[] filelist = dir.listFiles();
		File tmpFile = null;
		int count = 0;
		/*
		 * Check to see if there were any files in the list
		 */
		if (filelist != null) {
			for (count = 0; count < filelist.length; count++) {
				tmpFile = filelist[count];
				if (tmpFile.isDirectory()) {
					/*
					 * Now call this method back again for the subdirectory
					 */
					deleteDirTree(tmpFile, delete_dir, true);
				} else if (tmpFile.isFile()) {
					tmpFile.delete();
				}
			}
		}
		// The root is removed only when both flags are set. With delete_dir alone, the root and
		// its subfolders stay; only files are removed.
		if (delete_dir == true && delete_root == true) {
			/*
			 * At this point we should have an empty directory. I hope
			 */
			dir.delete();
		}
	}

	/**
	 * Write out a list of strings from a collection to a file
	 * 
	 * @param file
	 *            The file to write out the list to
	 * @param collection
	 *            The list of string to write out
	 * @param charsetName
	 *            Name of the character set to use
	 * @throws IOException
	 *             File writing errors are thrown out
	 * @throws Exception
	 */
	public void writeStringCollectionToFile(final File file,
			final AbstractCollection<String> collection,
			final String charsetName)
			throws IOException, Exception {
		/*
		 * Get the iterator from the list and iterate through it writing out each
		 * line of text
		 */
		Iterator iterator = collection.iterator();
		// println ends each manifest line with the platform line separator. The charset name is
		// passed straight to OutputStreamWriter.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), charsetName));
		PrintWriter pw = new PrintWriter(bw);
		while (iterator.hasNext()) {
			pw.println(iterator.next());
		}
		pw.close();
	}

	/**
	 * Copy the list of files over to the given JAR file.
	 * 
	 * @param fileList
	 * @param jos
	 * @param monitor
	 * @throws IOException
	 */
	public void copyProjectFilesToPluginJar(final Vector<IResource> fileList,
			final JarOutputStream jos,
			final IProgressMonitor monitor)
			throws IOException {
		final Iterator iterator = fileList.iterator();
		File file = null;
		Object obj = null;
		if (fileList.size() == 0) {
			return;
		}
		/* Create the jar file from all the files under this directory */
		while (iterator.hasNext()) {
			obj = iterator.next();
			// Entry names come from the project-relative path, which IPath renders with '/'. This
			// keeps the project's folder layout inside the jar.
			if (obj instanceof IResource) {
				checkCancel(monitor);
				IResource current = (IResource) obj;
				if (current.getType() == IResource.FILE) {
					file = new File(current.getLocation().toOSString());
					ArchiveUtils.addFileEntry(jos,
							current.getProjectRelativePath().toString(), file
									.lastModified());
					ArchiveUtils.addFileToArchive(jos, file);
					jos.closeEntry();
				}
			}

		}
		// This closes the jar passed in by the caller. An empty list returns above without
		// closing, so createSinglePlugin closes the stream itself after this call.
		jos.close();
	}

	/**
	 * Copy all files and directories to a destination directory. The source
	 * directory will be copied into the destination directory so that the hiearchy is
	 * maintained.
	 * 
	 * @param source
	 *            the directory to start copying from
	 * @param destination
	 *            the destination to start copying to.
	 * @param excludeDir
	 *            Pass in the directory 'root' of the destination for the copy.
	 *        This prevents an infinite loop from occuring when copying
	 *        directories. This directory will not be copied to the destination.
	 * @throws IOException
	 */
	public void copyDirectory(final File source, final File destination, final File excludeDir)
			throws IOException {
		/* Items will hold a list of all files and dirs within the given dir */
		final File[] list = source.listFiles();
		File newDir, sourceFile, destFile;
		/*
		 * ignore the .project file in the source, otherwise we will have a duplicate in
		 * the plugin dir
		 */
		for (int count = 0; count < list.length; count++) {
			// "features" and "plugins" folders are skipped in any letter case. excludeDir is
			// compared by canonical path, so a destination inside the source is not copied into
			// itself.
			if (list[count].isDirectory()
					&& !list[count].getCanonicalPath().equals(excludeDir.getCanonicalPath())
					&& !list[count].getName().toLowerCase().equals("features") //$NON-NLS-1$
					&& !list[count].getName().toLowerCase().equals("plugins")) { //$NON-NLS-1$
				newDir = new File(destination.getCanonicalPath() + File.separator
						+ list[count].getName());
				newDir.mkdirs();
				copyDirectory(list[count], newDir, excludeDir);
			} else if (!list[count].isDirectory() && !list[count].getName().equals(".project")
					&& !list[count].getName().toLowerCase().equals("site.xml")) { //$NON-NLS-1$
				/* No sub-directory so append the path to the file and copy it */
				sourceFile = new File(list[count].getCanonicalPath());
				destFile = new File(destination.getCanonicalPath() + File.separator
						+ sourceFile.getName());
				copyFile(sourceFile, destFile);
			}
		}
	}

	/**
	 * Copy a file from a source to a destination
	 * 
	 * @param source
	 *            the file to copy
	 * @param destination
	 *            the name of file to save copy
	 * @throws IOException
	 */
	public void copyFile(final File source, final File destination) throws IOException {
		final FileOutputStream fos = new FileOutputStream(destination);
		final FileInputStream fis = new FileInputStream(source);
		final byte[] buffer = new byte[8196];
		int n_read = 0;
		// read returns -1 at end of file. It returns 0 only for a zero-length request, which
		// cannot happen with this buffer.
		while ((n_read = fis.read(buffer, 0, (buffer.length))) > 0) {
			fos.write(buffer, 0, n_read);
		}
		fis.close();
		fos.close();
	}

	/**
	 * Checks to see if an operation was cancelled by a monitor object
	 * 
	 * @param monitor
	 *            the monitor to check for the canceled
	 * @throws OperationCanceledException
	 */
	protected void checkCancel(final IProgressMonitor monitor)
			throws OperationCanceledException {
		// A null monitor is allowed and never cancels.
		if (monitor != null && monitor.isCanceled())
			throw new OperationCanceledException();
	}

	/**
	 * Creates the site.xml file for the feature
	 * 
	 * @param project
	 * @param siteOutputDir
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void createSiteXML(final IProject project, final String siteOutputDir)
			throws ParserConfigurationException, IOException {
		/* Get the properties for the main project */
		final IDLProjectPluginProperties props = getFeatureProperties(project);
		/*
		 * Create the XML document for the feature. This will be saved out to
		 * disk later
		 */
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		final Document document = documentBuilder.newDocument();
		/* Build the root element of the document. Which is the site tag */
		Element rootElement = document.createElement("site"); //$NON-NLS-1$
		/* add the root element to the document */
		document.appendChild(rootElement);

		/* Create the descrption element */
		final Element descriptionElement = document.createElement("description"); //$NON-NLS-1$
		/* set the value of the element to the value of the description property */
		descriptionElement
				.appendChild(document.createTextNode(props.getFeatureDescription()));
		/*
		 * set the url attribute for the description element if any was given in
		 * the properties
		 */
		if (!props.getFeatureUpdateURL().equals("")) { //$NON-NLS-1$
			descriptionElement.setAttribute("url", props.getFeatureUpdateURL()); //$NON-NLS-1$
		}

		/* Create the feature element */
		final Element featureElement = document.createElement("feature"); //$NON-NLS-1$
		/* add the feature attributes */
		featureElement.setAttribute("url", "features/" + props.getFeatureID() + ".feature_" + props.getFeatureVersion() + //$NON-NLS-1$ //$NON-NLS-2$
				".jar"); //$NON-NLS-1$
		// The ".feature" suffix must match the id attribute written into feature.xml, or the site
		// entry will not resolve to that feature.
		featureElement.setAttribute("id", props.getFeatureID() + ".feature"); //$NON-NLS-1$//$NON-NLS-2$
		featureElement.setAttribute("version", props.getFeatureVersion()); //$NON-NLS-1$

		/*
		 * Add the category element to the feature element for grouping the
		 * plugins installed by IDLDT
		 */
		final Element categoryElement = document.createElement("category"); //$NON-NLS-1$
		categoryElement.setAttribute("name", "IDLWorkbenchPlugins"); //$NON-NLS-1$ //$NON-NLS-2$
		/*
		 * Add the category definition element. There will only be one of these
		 * per site.xml file.
		 */
		final Element catDefElement = document.createElement("category-def"); //$NON-NLS-1$
		catDefElement.setAttribute("name", "IDLWorkbenchPlugins"); //$NON-NLS-1$ //$NON-NLS-2$
		catDefElement.setAttribute("label", "IDL Workbench Plugins"); //$NON-NLS-1$ //$NON-NLS-2$

		/* add the sub elements to the root element for the document */
		rootElement.appendChild(descriptionElement);
		rootElement.appendChild(featureElement);
		/* append the category element to the feature */
		featureElement.appendChild(categoryElement);
		/* append the category definition element */
		rootElement.appendChild(catDefElement);

		/* normalize the document */
		document.getDocumentElement().normalize();

		/* Write the document to the site.xml file on disk */

		writeXMLElementToFile(rootElement,
				siteOutputDir + File.separator + "site.xml"); //$NON-NLS-1$
	}

	/**
	 * Writes out a given XML element and it's children to a file with the given
	 * name in UTF8 format.
	 * 
	 * @param element
	 * @param filename
	 * @throws IOException
	 */
	private void writeXMLElementToFile(final Element element, final String filename)
			throws IOException {
		/*
		 * Force all XML documents to be saved in UTF8 format. This should help
		 * with internationalization of text on the installers.
		 */
		OutputStreamWriter osw = null;
		DOMWriter domWriter = null;
		try {
			// Every XML file is written as UTF-8, whatever the platform default encoding is.
			osw = new OutputStreamWriter(new FileOutputStream(filename), "UTF8"); //$NON-NLS-1$
			domWriter = new DOMWriter(osw);
			domWriter.print(element);
			// Flushing before the closes below pushes buffered text out before the streams are
			// released.
			osw.flush();
		} finally {
			if (domWriter != null) {
				domWriter.close();
			}
			if (osw != null) {
				osw.close();
			}
		}
	}

	/**
	 * Creates a JAR intall handler to add to the feature.
	 * 
	 * @param project
	 * @param siteOutputDir
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void createInstallHandlerJAR(final IProject project,
			final String siteOutputDir) throws FileNotFoundException,
			IOException {

		// These names serve both as paths inside the bundle and, without the prefix, as entry
		// names in the handler jar, so they use '/'.
		final String[] identifiers = {
				"com/cyroro/idldt/plugin/install/handler/IDLPluginInstallHandler.class", //$NON-NLS-1$
				"com/cyroro/idldt/plugin/install/handler/IDLPluginInstallHandlerFileFilter.class",}; //$NON-NLS-1$ 

		// Determine if UI is using jar or bin directory of class of this class
		String prefix = ""; //$NON-NLS-1$
		final String featureFolderName = buildFeatureFolderName(getFeatureProperties(project),
				siteOutputDir);
		final JarOutputStream jos = new JarOutputStream(new FileOutputStream(
				featureFolderName
						+
						File.separator
						+
						INSTALL_HANDLER_JAR_NAME));
		try {
		final Bundle bundle = Platform.getBundle("com.cyroro.idldt.ui"); //$NON-NLS-1$
		// When the bundle is a folder rather than a jar, the compiled classes sit under bin/. The
		// prefix only affects the lookup, not the entry name.
		if (FileLocator.getBundleFile(bundle).getName().endsWith(".jar") == false) //$NON-NLS-1$
			prefix = "bin/"; //$NON-NLS-1$

		for (int index = 0; index < identifiers.length; index++) {
			final IPath path = new Path(prefix + identifiers[index]);
			final URL fileURL = FileLocator.find(bundle, path, null);
			// A class that cannot be found is left out without an error, so the handler jar can
			// hold fewer entries than listed.
			if (fileURL != null) {
				// Entries are stamped with the current time, since the source is a URL stream with
				// no file date.
				final Date date = new Date();
				InputStream is = fileURL.openStream();
				ArchiveUtils.addFileEntry(jos, identifiers[index], date.getTime());
				ArchiveUtils.addFileToArchive(jos, is);
				jos.closeEntry();
			}
		}
		} finally {
		jos.close();
		}
	}
}
