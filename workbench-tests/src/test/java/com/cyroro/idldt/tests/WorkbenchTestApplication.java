package com.cyroro.idldt.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Starts the IDE workbench application and, once the workbench is up, runs the JUnit tests of
 * this bundle on it through the workbench's test harness. Prints "N passed, N failed" and returns
 * a non-zero exit code when a test failed.
 */
public class WorkbenchTestApplication implements IApplication, ITestHarness {

	private TestableObject m_testable;
	private TestExecutionSummary m_summary;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		IConfigurationElement run = Platform.getExtensionRegistry()
				.getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0];
		IApplication workbench = (IApplication) run.createExecutableExtension("class");
		m_testable = PlatformUI.getTestableObject();
		m_testable.setTestHarness(this);
		workbench.start(context);
		boolean ok = m_summary != null && m_summary.getTotalFailureCount() == 0 && m_summary.getTestsSucceededCount() > 0;
		return ok ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	/** Called by the workbench on a thread of its own once the workbench is running. */
	@Override
	public void runTests() {
		m_testable.testingStarting();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			// the test classes of this bundle, *Test.class
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			List<ClassSelector> tests = new ArrayList<ClassSelector>();
			Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				tests.add(selectClass(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
			}
			// by name, so that every machine runs them in one order: the jar's order follows its file system
			tests.sort(Comparator.comparing(ClassSelector::getClassName));
			Launcher launcher = LauncherFactory.create();
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request()
					.selectors(tests).build(), listener);
			m_summary = listener.getSummary();
			m_summary.printFailuresTo(new PrintWriter(System.out), 30);
			System.out.println(m_summary.getTestsSucceededCount() + " passed, "
					+ m_summary.getTotalFailureCount() + " failed");
			// one line a failure, which CI prints last, after the build's own output
			try (PrintWriter failed = new PrintWriter("failed-tests.txt")) {
				for (TestExecutionSummary.Failure f : m_summary.getFailures())
					failed.println(f.getTestIdentifier().getUniqueId() + ": " + f.getException().toString().lines().findFirst().orElse(""));
			}
			System.out.flush();
		} catch (ClassNotFoundException | FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
			m_testable.testingFinished();
		}
	}
}
