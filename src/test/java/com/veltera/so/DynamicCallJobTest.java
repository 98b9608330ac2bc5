/*
 * Checks DynamicCall, which calls native routines by name. It covers C library routines given
 * numbers and items, an unknown routine, a rejected argument type, and a routine in a library
 * named by veltera.shared_library_list. Cases that need JVM-wide options run in a separate JVM
 * through child(). That method launches Child with the given -D options and returns the single
 * line Child prints.
 */
package com.veltera.so;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.types.PicX;

/**
 * CALLs of native routines through DynamicCall and its library libdyncall (built by the project's
 * build and found through java.library.path).
 */
class DynamicCallJobTest {
	/** A run in a JVM of its own: calls routine args[0] with 2 and 3 and prints what came back. */
	public static class Child {
		/**
		 * Prints exactly one line: the result, the runtime error number, or the error number
		 * carried by an ExceptionInInitializerError whose cause is a VelteraRuntimeException.
		 */
		public static void main(String[] args) {
			try {
				Object r = new DynamicCall(args[0], DynamicCall.STDC_CALL_CONV).call(new Object[] { 2, 3 });
				System.out.println("result " + ((ICobolVar) r).tolong());
			} catch (VelteraRuntimeException e) {
				System.out.println("error " + e.getErrNum());
			} catch (ExceptionInInitializerError e) {
				System.out.println("init error " + ((VelteraRuntimeException) e.getCause()).getErrNum());
			}
		}
	}

	/**
	 * Uses the java binary and class path of the running JVM. The jvmArgs go before -cp, so they
	 * act as JVM options rather than program arguments.
	 */
	static String child(String routine, String... jvmArgs) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Child.class.getName(), routine));
		// Standard error is merged into standard output, so the failure message of a non-zero exit
		// shows everything the child wrote.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void callsCRoutinesWithNumbersAndItems() {
		// abs(-5) returns 5, wrapped as an ICobolVar.
		Object r = new DynamicCall("abs", DynamicCall.STDC_CALL_CONV).call(new Object[] { -5 });
		assertEquals(5, ((ICobolVar) r).tolong());
		// an item goes by reference: the routine's writes land in the item, inside its record
		PicX rec = Factory.getVarAlphanum((byte[]) null, 0, 12, false, null, null, null, "WS-REC", false, false);
		PicX name = Factory.getVarAlphanum(rec, 3, 5, false, null, null, null, "WS-NAME", false, false);
		rec.set("............");
		// memcpy copies 5 bytes into WS-NAME's memory. Only bytes 3 to 7 of the record change.
		new DynamicCall("memcpy", DynamicCall.STDC_CALL_CONV).call(new Object[] { name, "HELLO", 5 });
		assertEquals("...HELLO....", rec.toString());
		assertEquals(5, DynamicCall.call("strlen", DynamicCall.STDC_CALL_CONV, new Object[] { name }));
	}

	@Test
	void unknownRoutineIsCallNotFound() {
		// Both a one-argument array and a null argument array give error 2.
		for (Object[] args : new Object[][] { { 1 }, null }) {
			VelteraRuntimeException e = assertThrows(VelteraRuntimeException.class,
					() -> new DynamicCall("no_such_routine_42", DynamicCall.STDC_CALL_CONV).call(args));
			assertEquals(2, e.getErrNum());
		}
		assertThrows(IllegalArgumentException.class,
				() -> new DynamicCall("abs", DynamicCall.STDC_CALL_CONV).call(new Object[] { 1.5 }));
	}

	@Test
	void libraryListAndMissingNativeLibrary(@TempDir Path dir) throws Exception {
		Path src = dir.resolve("demo.c");
		Files.writeString(src, "int veltera_demo_add2(int a, int b) { return a + b; }\n");
		Path lib = dir.resolve("libdemo.so");
		// Builds a shared library in the temporary directory, so this case needs gcc on the path.
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.toString(), src.toString())
				.inheritIO().start();
		assertEquals(0, gcc.waitFor());
		String libPath = "-Djava.library.path=" + System.getProperty("java.library.path");
		// With the library in the list, the routine is found and returns 2 + 3 = 5.
		assertEquals("result 5", child("veltera_demo_add2", libPath, "-Dveltera.shared_library_list=" + lib));
		assertEquals("error 2", child("veltera_demo_add2", libPath), "not in the list: not found");

		// without libdyncall a CALL finds nothing, unless missing libraries are errors
		String noLib = "-Djava.library.path=" + dir;
		assertEquals("error 2", child("abs", noLib));
		// With ignore_errors set to false, the failed load raises error 32 while a class
		// initializes.
		assertEquals("init error 32", child("abs", noLib, "-Dveltera.runtime.native.ignore_errors=false"));
	}
}
