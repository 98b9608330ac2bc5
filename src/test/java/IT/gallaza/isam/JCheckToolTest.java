/*
 * Runs JCheck through IsamEngineFiles.jcheck on small files built here, with stdin answering its
 * confirmation question, and checks both its printed report and its exit code. Some files are
 * damaged first by writing single bytes into the data or index file, which drives JCheck into its
 * duplicate-key and bad-node paths. After a forced rebuild, a following check is expected to pass
 * on the same file.
 */
package IT.gallaza.isam;

import static IT.gallaza.isam.IsamEngineFiles.key;
import static IT.gallaza.isam.IsamEngineFiles.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * JCheck through its entry point: check, rebuild with and without confirmation, forced rebuild,
 * and the exit codes of its errors.
 */
class JCheckToolTest {
	@TempDir
	Path dir;

	/** a file with two keys (the second with duplicates) and one deleted record */
	private String makeFile(String base) throws IsamException {
		String name = dir.resolve(base).toString();
		// The mode 2 | 1024 is the value the rules tests call INOUT_MANUAL; records are 20 bytes,
		// with a unique primary key in bytes 0 to 4.
		Isam f = Isam.build(name, 20, key(0, 0, 5), 2 | 1024);
		f.write(rec("00001Alice", 20));
		f.write(rec("00003Carol", 20));
		f.write(rec("00002Bob", 20));
		f.addindex(key(1, 5, 3));
		// Deleting 00001Alice leaves two live records and one slot on the deleted chain; three
		// slots of 21 bytes give the datafile length of 63 checked below.
		f.delete(rec("00001", 20), 0);
		f.close();
		return name;
	}

	@Test
	void checkThenRebuild() throws Exception {
		String name = makeFile("demo");
		IsamEngineFiles.Run r = IsamEngineFiles.jcheck("", "-c", name);
		assertEquals(0, r.code, r.err);
		for (String line : new String[] { "nkeys=2,recsize=20,idxsize=1024,nrecords=2,version=2",
				"key=2,flags=ISDUPS,nparts=1", "part=0,start=5,leng=3,type=char ascending",
				"Nodes count      ... 3", "Sequential read  ... Ok (2 record(s) found)",
				"Checking index 2 phase1 ... Ok", "Checking del.rec.chain  ... Ok (1 record(s))",
				"Checking datafile length... Ok (63)" })
			assertTrue(r.out.contains(line), line + " in\n" + r.out);

		// With -r JCheck asks before rebuilding; the "n" on stdin stops it with exit code 0 and no
		// rebuild.
		r = IsamEngineFiles.jcheck("n\n", "-r", name);
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("Do you want to continue? (y/n)"), r.out);
		assertFalse(r.out.contains("rebuilding"), r.out);
		r = IsamEngineFiles.jcheck("y\n", "-r", name);
		assertTrue(r.out.contains("rebuilding ... Ok"), r.out);
		// Options combine: -cry checks and then rebuilds, with y answering the question, so an
		// empty stdin is enough.
		r = IsamEngineFiles.jcheck("", "-cry", name);
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("Sequential read  ... Ok (2 record(s) found)"), r.out);
		assertTrue(r.out.contains("rebuilding ... Ok"), r.out);
	}

	/** a duplicate unique key in the data: rebuild refuses it, a forced rebuild removes it */
	@Test
	void forcedRebuildRemovesDuplicates() throws Exception {
		for (String base : new String[] { "a", "b" }) {
			String name = makeFile(base);
			try (RandomAccessFile dat = new RandomAccessFile(name + ".dat", "rw")) {
				// Slots are 21 bytes, so record 2, 00003Carol, starts at 21; changing its byte 4
				// turns its key into 00002, the key of record 3.
				dat.seek(21 + 4); // record 2 "00003" becomes "00002" behind the index's back
				dat.write('2');
			}
		}
		IsamEngineFiles.Run r = IsamEngineFiles.jcheck("", "-ry", dir.resolve("a").toString());
		// Without -f the rebuild fails on the duplicate with exit code 9, and the message goes to
		// stderr.
		assertEquals(9, r.code, r.out);
		assertTrue(r.err.contains("duplicate record"), r.err);
		r = IsamEngineFiles.jcheck("", "-rfy", dir.resolve("b").toString());
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("removed duplicate record"), r.out);
		// Of the two records that shared 00002, the forced rebuild kept exactly one.
		r = IsamEngineFiles.jcheck("", "-c", dir.resolve("b").toString());
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("Ok (1 record(s) found)"), r.out);
	}

	/** a forced rebuild that removes a record for a later key's duplicate drops its earlier keys */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void forcedRebuildRemovesLaterKeyDuplicates(int rel) throws Exception {
		String name = dir.resolve("later").toString();
		Isam f = Isam.buildNodeSize(name, 8, key(0, 0, 5), 2 | 1024, (short) 0, (short) 0, rel);
		f.addindex(key(0, 5, 1));
		f.write(rec("00001a", 8));
		f.write(rec("00002b", 8));
		f.close();
		try (RandomAccessFile dat = new RandomAccessFile(name + ".dat", "rw")) {
			// Slots of 9 bytes put record 2 at offset 9; byte 5 is its second-key byte, which now
			// equals record 1's.
			dat.seek(9 + 5); // record 2's unique second key "b" becomes "a"
			dat.write('a');
		}
		IsamEngineFiles.Run r = IsamEngineFiles.jcheck("", "-rfy", name);
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("removed duplicate record"), r.out);
		r = IsamEngineFiles.jcheck("", "-c", name);
		// The check passes only if the removed record also left no entry in the primary index,
		// which had been built before the duplicate was met.
		assertEquals(0, r.code, r.out + r.err);
	}

	/** the equal lookup of each index uses that index, also when the primary key has duplicates */
	@Test
	void checkSecondaryIndexOverDuplicatePrimary() throws Exception {
		String name = dir.resolve("dups").toString();
		// The primary key allows duplicates and both records carry 00001, so only the second
		// index, unique on byte 5, tells them apart.
		Isam f = Isam.build(name, 8, key(1, 0, 5), 2 | 1024);
		f.write(rec("00001b", 8));
		f.write(rec("00001a", 8));
		f.addindex(key(0, 5, 1));
		f.close();
		IsamEngineFiles.Run r = IsamEngineFiles.jcheck("", "-c", name);
		assertEquals(0, r.code, r.out + r.err);
		assertTrue(r.out.contains("Checking index 2 phase1 ... Ok"), r.out);
	}

	@Test
	void errorsAndExitCodes() throws Exception {
		// With no arguments the run exits with 1 and prints the usage line on stderr; an unknown
		// option also gives 1.
		IsamEngineFiles.Run r = IsamEngineFiles.jcheck("");
		assertEquals(1, r.code);
		assertTrue(r.err.startsWith("JCheck [-e<enckey>][-crfy] <file-names>"), r.err);
		assertEquals(1, IsamEngineFiles.jcheck("", "-x", "f").code);
		// A bare -e with no key text fails with 40.
		r = IsamEngineFiles.jcheck("", "-e");
		assertEquals(40, r.code);
		assertTrue(r.err.contains("Missing encryption key"), r.err);
		r = IsamEngineFiles.jcheck("", "-c", dir.resolve("none").toString());
		assertEquals(99, r.code);
		assertTrue(r.err.contains("missing file"), r.err);

		String name = makeFile("bad");
		try (RandomAccessFile idx = new RandomAccessFile(name + ".idx", "rw")) {
			// The idxsize for this file is 1024, so the first node starts at that offset; writing
			// 0 there is reported as an unknown node with exit code 31.
			idx.seek(1024); // type byte of the first node
			idx.write(0);
		}
		r = IsamEngineFiles.jcheck("", "-c", name);
		assertEquals(31, r.code);
		assertTrue(r.out.contains("Unknown node 0,pos=1024"), r.out);
		// A failed check leaves the data file in place.
		assertTrue(Files.exists(Path.of(name + ".dat")));
	}
}
