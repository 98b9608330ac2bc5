package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading and calling program classes the way a CALL does: a class implementing VelteraCall,
 * found through the code prefix (a folder, a jar, a folder of jars), kept while its file is
 * unchanged and loaded anew when it changes.
 */
class CoreCallLoaderTest {
	/** Compiles program PROGC, whose call returns text, into dir. */
	static Path compile(Path dir, String text) throws Exception {
		Path src = dir.resolve("src");
		Files.createDirectories(src);
		Path java = src.resolve("PROGC.java");
		// The text goes into a Java string literal as it is, so it must hold no quote or
		// backslash.
		Files.writeString(java, "public class PROGC implements com.veltera.rts.VelteraCall {\n"
				+ "\tpublic Object call(Object[] argv) { return \"" + text + "\"; }\n}\n");
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// Compiled against the test class path so VelteraCall resolves; 0 means javac succeeded.
		assertEquals(0, javac.run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", dir.toString(), java.toString()));
		return dir.resolve("PROGC.class");
	}

	static Object call(Class c) throws Exception {
		// The generated call ignores its arguments, so null is passed.
		return ((VelteraCall) c.getDeclaredConstructor().newInstance()).call(null);
	}

	@Test
	void loadsFromFolderAndReloadsWhenChanged(@TempDir Path dir) throws Exception {
		Path cls = compile(dir, "v1");
		// The missing first folder is passed over, and the class is found in the second.
		CallLoader loader = CallLoader.getInstance("/no/such/dir" + File.pathSeparator + dir);
		Class c1 = loader.loadClass("PROGC");
		assertEquals("v1", call(c1));
		assertSame(c1, loader.loadClass("PROGC"), "unchanged file: the cached class");

		long before = Files.getLastModifiedTime(cls).toMillis();
		compile(dir, "v2");
		// Moved 2 seconds ahead so the new file's time surely differs even when both compiles fall
		// in the same second.
		cls.toFile().setLastModified(before + 2000);
		Class c2 = CallLoader.getInstance(dir.toString()).loadClass("PROGC");
		assertNotSame(c1, c2);
		assertEquals("v2", call(c2));

		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("NOPROG"));
	}

	@Test
	void loadsFromJarsOfAFolder(@TempDir Path dir) throws Exception {
		Path cls = compile(dir.resolve("build"), "from jar");
		Path jars = dir.resolve("jars");
		Files.createDirectories(jars);
		try (OutputStream o = Files.newOutputStream(jars.resolve("p.jar")); JarOutputStream jar = new JarOutputStream(o)) {
			jar.putNextEntry(new JarEntry("PROGC.class"));
			jar.write(Files.readAllBytes(cls));
			jar.closeEntry();
		}
		// A folder followed by * takes every jar in it.
		CallLoader loader = CallLoader.getInstance(jars + File.separator + "*");
		assertEquals("from jar", call(loader.loadClass("PROGC")));
	}

	@Test
	void loaderWithoutPathLoadsByFileName(@TempDir Path dir) throws Exception {
		// CallLoader.main builds its loader with no path and names the class files itself
		compile(dir, "by name");
		// The constructor is not public; its String[] path is reached by reflection.
		Constructor<CallLoader> ctor = CallLoader.class.getDeclaredConstructor(String[].class);
		ctor.setAccessible(true);
		// The cast to Object passes null as the one argument rather than as the whole varargs
		// array.
		CallLoader loader = ctor.newInstance((Object) null);
		assertEquals("by name", call(loader.loadClass(dir.resolve("PROGC").toString())));
	}

	@Test
	void mainCallsCall1FromTmpAndUsrTmp(@TempDir Path dir) throws Exception {
		// main names its classes by fixed paths: it runs only where both folders take a Call1.class
		Path[] targets = { Path.of("/tmp/Call1.class"), Path.of("/usr/tmp/Call1.class") };
		// where /usr/tmp is missing and /usr is writable, the test makes it and removes it after
		boolean made = !Files.exists(targets[1].getParent()) && Files.isWritable(Path.of("/usr"))
				&& Files.createDirectory(targets[1].getParent()) != null;
		// Skips rather than fails where a folder cannot take the class, and never overwrites an
		// existing Call1.class.
		for (Path t : targets) {
			assumeTrue(Files.isDirectory(t.getParent()) && Files.isWritable(t.getParent())
					&& !Files.exists(t), t.getParent() + " cannot take Call1.class");
		}
		Path src = Files.createDirectories(dir.resolve("src"));
		Path java = src.resolve("Call1.java");
		Files.writeString(java, "public class Call1 implements com.veltera.rts.VelteraCall {\n"
				+ "\tpublic Object call(Object[] argv) {\n"
				+ "\t\tSystem.out.println(getClass().getProtectionDomain().getCodeSource()"
				+ ".getLocation().getPath());\n"
				+ "\t\treturn null;\n\t}\n}\n");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", src.toString(), java.toString()));
		try {
			for (Path t : targets) {
				Files.copy(src.resolve("Call1.class"), t);
			}
			// run from a folder below /tmp, so its relative names "../../../../../../tmp/Call1" reach /tmp
			Process p = new ProcessBuilder(
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), CallLoader.class.getName())
					.directory(Files.createDirectories(dir.resolve("run")).toFile())
					.redirectErrorStream(true).start();
			// Output is read before waitFor, so a full pipe cannot stall the child process.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.waitFor(), out);
			// Real paths, so a linked /tmp matches the location the class reports.
			String tmp = targets[0].getParent().toRealPath() + File.separator;
			String usrTmp = targets[1].getParent().toRealPath() + File.separator;
			assertEquals(List.of(tmp, usrTmp, tmp, usrTmp, usrTmp), out.lines().toList());
		} finally {
			// The copies are removed even when the run or an assertion fails.
			for (Path t : targets) {
				Files.deleteIfExists(t);
			}
			if (made) {
				Files.delete(targets[1].getParent());
			}
		}
	}
}
