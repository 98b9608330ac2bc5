/*
 * Writes a class file carrying a JSR-45 SMAP in its SourceDebugExtension attribute, then checks
 * SMAPReader on it, read from a file path and from a jar stream. The tool's main must echo the
 * SMAP unchanged, and the reader must map Java lines back to COBOL lines and files.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMAPReader tool and its line mapping, over a class file that carries a text SMAP in its
 * SourceDebugExtension attribute, as a compiled program does.
 */
class CoreSMAPReaderTest {
	static final String SMAP = "SMAP\nProg.java\nvelteRa\n*S velteRa\n*F\n0 PROG.cbl,0\n1 COPY1.cpy,1\n"
			+ "*L\n10#0,3:40\n20#1,2:50\n*E\n";

	/** A minimal class file: class Prog, its source file and the SMAP. */
	static byte[] classWithSmap(String smap) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The writes follow the JVM class file layout: magic, minor and major version, then the
		// constant pool. writeUTF's two-byte length prefix matches a CONSTANT_Utf8 body after its
		// tag 1, and each tag 7 entry points at the Utf8 entry holding a class name.
		o.writeInt(0xCAFEBABE);
		o.writeShort(0);
		o.writeShort(52);
		o.writeShort(8); // constant pool: 7 entries
		o.writeByte(1);
		o.writeUTF("Prog");
		o.writeByte(7);
		o.writeShort(1);
		o.writeByte(1);
		o.writeUTF("java/lang/Object");
		o.writeByte(7);
		o.writeShort(3);
		o.writeByte(1);
		o.writeUTF("SourceFile");
		o.writeByte(1);
		o.writeUTF("PROG.cbl");
		o.writeByte(1);
		o.writeUTF("SourceDebugExtension");
		o.writeShort(0x21); // public super
		// this_class is entry 2 (Prog) and super_class is entry 4 (java/lang/Object).
		o.writeShort(2);
		o.writeShort(4);
		o.writeShort(0); // interfaces
		o.writeShort(0); // fields
		o.writeShort(0); // methods
		o.writeShort(2); // attributes
		// SourceFile attribute: its name is at entry 5, and its two-byte body points at entry 6,
		// PROG.cbl, which getFileName must return.
		o.writeShort(5);
		o.writeInt(2);
		o.writeShort(6);
		byte[] s = smap.getBytes(StandardCharsets.UTF_8);
		// SourceDebugExtension attribute: its name is at entry 7, followed by the raw SMAP bytes
		// and their length.
		o.writeShort(7);
		o.writeInt(s.length);
		o.write(s);
		return bytes.toByteArray();
	}

	@Test
	void toolPrintsTheSmapAndLinesMapToCobol(@TempDir Path dir) throws Exception {
		Path prog = dir.resolve("Prog.class");
		Files.write(prog, classWithSmap(SMAP));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SMAPReader.main(new String[] { prog.toString() });
		} finally {
			System.setOut(out);
		}
		// main prints the SMAP followed by one line break, and platform line separators are folded
		// before the comparison.
		assertEquals(SMAP + "\n", printed.toString("UTF-8").replace(System.lineSeparator(), "\n"));

		SMAPReader r = new SMAPReader(prog.toString());
		assertTrue(r.isOk());
		assertEquals("PROG.cbl", r.getFileName());
		SMAPReader.CobolInfo i = r.getLineInfo(41);
		assertEquals(11, i.line);
		assertEquals("PROG.cbl", i.fileName);
		i = r.getLineInfo(51);
		assertEquals(21, i.line);
		assertEquals("COPY1.cpy", i.fileName);
		assertEquals(1, i.fileIndex);
		// between ranges: the last line of the range before; before any range: the Java line
		assertEquals(12, r.getLineInfo(45).line);
		// With true, a Java line that falls between ranges gives null instead of the last line of
		// the range before it.
		assertNull(r.getLineInfo(45, true));
		i = r.getLineInfo(5);
		assertEquals(5, i.line);
		assertEquals("Prog.java", i.fileName);
	}

	@Test
	void readsAClassFromAJarStream() throws Exception {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("Prog.class"));
			out.write(classWithSmap(SMAP));
		}
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar.toByteArray()));
		in.getNextEntry();
		// The stream is left positioned at the entry, so the reader takes the class bytes from
		// there.
		SMAPReader r = new SMAPReader(in);
		assertTrue(r.isOk());
		assertEquals(11, r.getLineInfo(41).line);
	}
}
