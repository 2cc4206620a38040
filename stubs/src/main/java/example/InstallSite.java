// Example, not a stand-in: does the retired update manager's part for an update site written by
// File > Export > IDL > IDL Project as Plug-in, and no more. Each plug-in of each feature of the
// site becomes a folder in the runtime's plugins folder; then the feature's install handler, loaded
// from the library its feature.xml names, is initialized with the feature and called as the update
// manager called it (pluginsDownloaded, configureCompleted(true)). Run in the start command's
// runtime, which loads the installed plug-ins at its next start (README):
//   IDLDT_APPLICATION=org.eclipse.update.core.installSite ./start.sh <workspace> <update site folder>
package example;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstallSite implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		File site = new File(((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))[0]);
		File plugins = FileLocator.getBundleFile(FrameworkUtil.getBundle(getClass())).getParentFile();
		NodeList features = xml(Files.newInputStream(new File(site, "site.xml").toPath())).getElementsByTagName("feature");
		for (int f = 0; f < features.getLength(); f++)
			try (JarFile jar = new JarFile(new File(site, ((Element) features.item(f)).getAttribute("url")))) {
				Element feature = xml(jar.getInputStream(jar.getEntry("feature.xml")));
				NodeList list = feature.getElementsByTagName("plugin");
				IPluginEntry[] entries = new IPluginEntry[list.getLength()];
				for (int p = 0; p < entries.length; p++) {
					VersionedIdentifier id = new VersionedIdentifier(((Element) list.item(p)).getAttribute("id"),
							((Element) list.item(p)).getAttribute("version"));
					entries[p] = () -> id;
					unpack(new File(site, "plugins/" + id + ".jar"), new File(plugins, id.toString()));
				}
				Element entry = (Element) feature.getElementsByTagName("install-handler").item(0);
				Path library = Files.createTempFile("installhandler", ".jar");
				Files.copy(jar.getInputStream(jar.getEntry(entry.getAttribute("library"))), library, StandardCopyOption.REPLACE_EXISTING);
				try (URLClassLoader loader = new URLClassLoader(new URL[] { library.toUri().toURL() }, getClass().getClassLoader())) {
					BaseInstallHandler handler = (BaseInstallHandler) loader.loadClass(entry.getAttribute("handler"))
							.getDeclaredConstructor().newInstance();
					handler.initialize(() -> entries);
					handler.pluginsDownloaded(entries);
					// The handler writes to the tool palette's data area, which a bundle has once it is
					// started. In the workbench the tool palette starts with it; without the workbench it
					// is started here by its lazy activation policy (its activator runs when first used).
					Platform.getBundle("com.cyroro.idldt.toolpalette").start(Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY);
					handler.configureCompleted(true);
				} finally {
					Files.delete(library);
				}
			}
		return EXIT_OK;
	}

	public void stop() {
		// start returns once the site is installed; there is nothing to stop before that
	}

	private static Element xml(InputStream in) throws Exception {
		try (in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}

	/** Lays the plug-in jar out as a folder, as the update manager installed plug-ins. */
	private static void unpack(File jarFile, File folder) throws Exception {
		try (JarFile jar = new JarFile(jarFile)) {
			for (JarEntry e : Collections.list(jar.entries())) {
				File file = new File(folder, e.getName());
				file.getParentFile().mkdirs();
				if (!e.isDirectory())
					Files.copy(jar.getInputStream(e), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
