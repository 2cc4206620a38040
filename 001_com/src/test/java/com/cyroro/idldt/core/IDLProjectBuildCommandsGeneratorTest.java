/*
 * Checks the script of a full build against a fake workspace. Proxies fake the project and files,
 * and the project's accept call feeds the files to the visitor in the order listed. The whole
 * script is compared, so any change in command text, quoting or order fails the test.
 */
package com.cyroro.idldt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.Test;

/**
 * The full build of an IDL project: files in compile order (ordered ones first, then by name),
 * excluded files and the project's own save file left out, .sav files restored in place, then
 * RESOLVE_ALL and SAVE. The workspace is faked with in-memory projects and files.
 */
class IDLProjectBuildCommandsGeneratorTest
{
	private static final IPath LOC = IPath.fromOSString("/ws/demo");

	/* a workspace file with in-memory persistent properties */
	private static IFile file(String name, String... props)
	{
		// The extra arguments are name/value pairs, so an odd count would throw at props[i + 1].
		Map<QualifiedName, String> values = new HashMap<QualifiedName, String>();
		for (int i = 0; i < props.length; i += 2)
			values.put(new QualifiedName("", props[i]), props[i + 1]);
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(p, m, a) -> switch (m.getName()) {
					case "getName" -> name;
					case "getLocation" -> LOC.append(name);
					case "getPersistentProperty" -> values.get(a[0]);
					case "hashCode" -> System.identityHashCode(p);
					case "equals" -> p == a[0];
					default -> null;
				});
	}

	private static IProject project(IFile... files)
	{
		// The nature is made first so the proxy can return it from getNature; it gets the project
		// afterwards, once the proxy exists.
		IDLProjectNature nature = new IDLProjectNature();
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(p, m, a) -> switch (m.getName()) {
					case "getName" -> "Demo";
					case "getLocation" -> LOC;
					case "getNature" -> nature;
					case "getReferencedProjects" -> new IProject[0];
					// Visits each file once, in argument order, and ignores the visitor's answer.
					case "accept" -> {
						for (IFile f : files)
							((IResourceVisitor) a[0]).visit(f);
						yield null;
					}
					case "hashCode" -> System.identityHashCode(p);
					case "equals" -> p == a[0];
					default -> null;
				});
		nature.setProject(project);
		return project;
	}

	@Test
	void fullBuildCompilesInOrderRestoresSaveFilesThenResolvesAndSaves()
	{
		// b.pro is listed before a.pro, so their order in the script can only come from sorting by
		// name.
		IProject project = project(
				file("b.pro"),
				file("a.pro"),
				file("demo.sav"),
				file("skip.pro", "EXCLUDE_FROM_BUILD", "true"),
				file("lib.sav", "IDL_COMPILE_ORDER", "2"),
				file("first.pro", "IDL_COMPILE_ORDER", "1"));
		IDLProjectBuildCommandsGenerator gen = new IDLProjectBuildCommandsGenerator(project);
		gen.generateCommandsFullBuild();

		String obj = "_IDLDT$_BUILD$_TEMP_SAVEFILE";
		String cond = "IF (TOTAL(" + obj + "->Names(/PROCEDURE) EQ '') EQ 0 || TOTAL(" + obj
				+ "->Names(/FUNCTION) EQ '') EQ 0) THEN ";
		// Trace: first.pro (order 1), then lib.sav (order 2), restored only when none of its
		// procedure or function names is empty, then a.pro and b.pro by name. skip.pro is
		// excluded, and demo.sav, named after project Demo, is only the SAVE target.
		assertEquals(".COMPILE '/ws/demo/first.pro'\n"
				+ obj + "=OBJ_NEW('IDL_Savefile', '/ws/demo/lib.sav')\n"
				+ cond + "RESTORE, '/ws/demo/lib.sav'\n"
				+ "OBJ_DESTROY, " + obj + "\n"
				+ "DELVAR, " + obj + "\n"
				+ ".COMPILE '/ws/demo/a.pro'\n"
				+ ".COMPILE '/ws/demo/b.pro'\n"
				+ "RESOLVE_ALL, /CONTINUE_ON_ERROR, SKIP_ROUTINES='envi'\n"
				+ "SAVE, /ROUTINES, FILENAME='/ws/demo/demo.sav', /VERBOSE\n",
				gen.getViewableScript());
		// Counts first.pro, a.pro and b.pro; the restored .sav file is not counted.
		assertEquals(3, gen.getNumberOfFilesToCompile());
	}
}
