package IT.gallaza.isam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IsamTest started as a user starts it, its menu answers read from standard input: build, write,
 * add an index, start, read next, rewrite, delete, index info, close; then JCheck checks the file.
 */
class IsamEngineMenuTest {
	@TempDir
	Path dir;

	@Test
	void menuScriptBuildsAndUsesAFile() throws Exception {
		// One answer per line; "s" answers each conferma(s/n) prompt, and the final "" ends the
		// input with a newline.
		String script = String.join("\n",
				"0", "demo", "20", "0", "1", "0", "5", "0", "1026", "0", "0", "2", "s", // isbuild
				"2", "00001Alice", "s", "2", "00003Carol", "s", "2", "00002Bob", "s", // iswrite x3
				"13", "1", "1", "5", "3", "0", "s", // isaddindex, duplicates
				"4", "1", "0", "5", "0", "00000", "7", "s", // isstart >= 00000
				"5", "", "2", "s", "5", "", "2", "s", // isread next x2
				"3", "00002Bobby", "s", // isrewrite
				"7", "00001", "s", // isdelete
				"12", // isindexinfo
				"19", "s", // isclose
				"99", ""); // exit
		IsamEngineFiles.Run r = IsamEngineFiles.java(dir.toFile(), script, "IT.gallaza.isam.IsamTest");
		assertEquals(0, r.code, r.err);
		// Zero-padded records print their zero bytes, so these are stripped before matching.
		String out = r.out.replace("\0", "");
		for (String line : new String[] { "conferma(s/n) isrecnum = 1", "conferma(s/n) isread isrecnum=1\n00001Alice",
				"conferma(s/n) isread isrecnum=3\n00002Bob\n", "nkeys=2, recsize=20, idxsize=1024, nrecords=2",
				"   key=2, flags=1, nparts=1\n      part=0, start=5, leng=3,type=0", "Scelta = 99" })
			assertTrue(out.contains(line), line + " in\n" + out);
		assertTrue(r.err.isEmpty(), r.err);
		// Three 21-byte slots, the deleted record's slot included: 3 x 21 = 63.
		assertEquals(63, Files.size(dir.resolve("demo.dat")));

		IsamEngineFiles.Run check = IsamEngineFiles.jcheck("", "-c", dir.resolve("demo").toString());
		assertEquals(0, check.code, check.err);
		assertTrue(check.out.contains("Ok (2 record(s) found)"), check.out);
	}
}
