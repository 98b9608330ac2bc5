/*
 * Runs the Version tool in a separate JVM on the test class path and checks its output line by
 * line. It then calls Version.checkVersion directly on objects that report chosen version and
 * required-build numbers.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Version tool, started as a user starts it, and the version check of compiled classes.
 */
class CoreVersionToolTest {
	/** A compiled program as the Version tool sees it. */
	public static class Prog implements VelteraClass {
		public int velteraVersion() {
			return 300;
		}

		public int velteraRequired() {
			return 261;
		}
	}

	static class Obj implements VelteraClass {
		final int version;
		final int required;

		Obj(int version, int required) {
			this.version = version;
			this.required = required;
		}

		public int velteraVersion() {
			return version;
		}

		public int velteraRequired() {
			return required;
		}
	}

	/**
	 * Starts the java launcher of the running JDK with the same class path and merges stderr into
	 * stdout so every printed line is captured. It fails with the output as its message if the
	 * tool exits with a non-zero status.
	 */
	static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "com.veltera.rts.Version"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void versionToolPrintsRuntimeAndClassVersions() throws Exception {
		// Three runtime lines come first, then one line per argument in order. A name ending in
		// .class is reported under the plain class name, and an object that is not a VelteraClass
		// and a missing class each give one line too.
		String[] lines = run(Prog.class.getName() + ".class", "java.lang.Object", "NoSuchProg").split("\\R");
		assertEquals("Runtime " + RuntimeProperties.getFullVersionNumber(), lines[0]);
		assertTrue(lines[1].startsWith("DB JIsam"), lines[1]);
		assertEquals("C/S Version " + Version.getCsVersion(), lines[2]);
		assertEquals(Prog.class.getName() + " version#300 require#261", lines[3]);
		assertEquals("java.lang.Object not Veltera object", lines[4]);
		assertEquals("java.lang.ClassNotFoundException: NoSuchProg", lines[5]);
		assertEquals(6, lines.length);
	}

	@Test
	void checkVersionRefusesOldObjectsAndNewerBuilds() {
		// Version 261 at this runtime's build passes. Version 260, or a required build one above
		// getBuildMainNumber, fails with error 13, and the message names the object's version.
		int build = RuntimeProperties.getBuildMainNumber();
		Version.checkVersion(new Obj(261, build));
		for (Obj o : new Obj[] { new Obj(260, build), new Obj(261, build + 1) }) {
			VelteraRuntimeException e = assertThrows(VelteraRuntimeException.class, () -> Version.checkVersion(o));
			assertEquals(13, e.getErrNum());
			assertTrue(e.getMessage().contains("obj=" + o.version), e.getMessage());
		}
	}
}
