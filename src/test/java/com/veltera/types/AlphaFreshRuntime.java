package com.veltera.types;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/**
 * Runs a case in a fresh copy of the runtime classes, so that the settings the runtime reads once
 * when its classes load (veltera.encoding, veltera.array_check, veltera.utf16le, ...) take the
 * given values. The case is a class with a no-argument constructor that implements
 * Callable&lt;String&gt;; what it writes to the standard error comes after its result, following
 * "|err:".
 */
final class AlphaFreshRuntime {

	private AlphaFreshRuntime() {
	}

	static String run(Class<? extends Callable<String>> caseClass, String... settings)
			throws Exception {
		// The parent is the platform loader, not the application loader. The runtime and case
		// classes therefore load anew and read the settings again.
		URL[] urls = {
				CobolVar.class.getProtectionDomain().getCodeSource().getLocation(),
				caseClass.getProtectionDomain().getCodeSource().getLocation()};
		// Settings are name/value pairs. An odd last entry is ignored.
		String[] saved = new String[settings.length / 2];
		for (int i = 0; i < saved.length; i++) {
			// The old value is kept so it can be restored in finally. null means it was unset and
			// is cleared again.
			saved[i] = System.getProperty(settings[2 * i]);
			System.setProperty(settings[2 * i], settings[2 * i + 1]);
		}
		PrintStream err = System.err;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			// Standard error is captured while the case runs, with autoflush, so nothing is lost
			// before it is read.
			System.setErr(new PrintStream(errBytes, true, "UTF-8"));
			Constructor<?> c = loader.loadClass(caseClass.getName()).getDeclaredConstructor();
			// Case classes are nested and not public, so their constructor needs setAccessible.
			c.setAccessible(true);
			String result = (String) ((Callable<?>) c.newInstance()).call();
			String logged = errBytes.toString("UTF-8").trim();
			// Without logging the result comes alone. Otherwise the captured standard error
			// follows "|err:".
			return logged.isEmpty() ? result : result + "|err:" + logged;
		} finally {
			System.setErr(err);
			for (int i = 0; i < saved.length; i++) {
				if (saved[i] == null)
					System.clearProperty(settings[2 * i]);
				else
					System.setProperty(settings[2 * i], saved[i]);
			}
		}
	}

	/**
	 * The bytes as hexadecimal digits.
	 */
	static String hex(byte[] mem, int offs, int len) {
		StringBuilder sb = new StringBuilder();
		// & 0xFF keeps negative bytes to two digits: (byte) 0x82 gives "82", not "ffffff82".
		for (int i = offs; i < offs + len; i++)
			sb.append(String.format("%02x", mem[i] & 0xFF));
		return sb.toString();
	}
}
