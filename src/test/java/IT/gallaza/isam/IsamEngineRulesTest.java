/*
 * Exercises Isam files built in a temporary directory and checks the error numbers they throw as
 * IsamException, read back through errno. Most tests build a file, write zero-padded ASCII records
 * through the shared helpers, then move cursors, lock, delete or rebuild; some first damage the
 * data file by hand. Tests that take rel run once for each of the values 1 and 2, passed as the
 * last argument of buildNodeSize. Several tests end by running JCheck on the closed file, in this
 * JVM or in a new one, to confirm that the file still checks out.
 */
package IT.gallaza.isam;

import static IT.gallaza.isam.IsamEngineFiles.key;
import static IT.gallaza.isam.IsamEngineFiles.rec;
import static IT.gallaza.isam.IsamEngineFiles.str;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules the ISAM jobs rest on: key uniqueness, cursor moves, record and file locks, node
 * splits, encryption and rebuild.
 */
class IsamEngineRulesTest {
	/**
	 * The open modes share bit 2 and differ in one added bit; the tests pass them to build and
	 * open as they stand.
	 */
	static final int INOUT_AUTO = 2 | 512, INOUT_MANUAL = 2 | 1024, INOUT_EXCL = 2 | 2048;
	/**
	 * These are read and start modes; LOCK and WAIT are ORed onto a mode, as in EQUAL | LOCK |
	 * WAIT.
	 */
	static final int FIRST = 0, LAST = 1, NEXT = 2, PREV = 3, CURR = 4, EQUAL = 5, GTEQ = 7, LOCK = 0x100, WAIT = 0x1000;

	@TempDir
	Path dir;

	/**
	 * Runs the call, requires it to throw IsamException and returns that exception's error number,
	 * so each assertion compares a plain int.
	 */
	private static int errno(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(IsamException.class, call).getIserrno();
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void uniqueAndDuplicateKeys(int rel) throws Exception {
		String name = dir.resolve("keys").toString();
		// The primary key covers bytes 0 to 3 and is unique because its flags are 0.
		Isam f = Isam.buildNodeSize(name, 12, key(0, 0, 4), INOUT_MANUAL, (short) 0, (short) 0, rel);
		// Flags 1 allow duplicates; bytes 4 to 6 hold the town, so ROMx and ROMy share the key
		// "ROM".
		KeyDesc town = key(1, 4, 3);
		f.addindex(town);
		f.write(rec("0001ROMx", 12));
		f.write(rec("0002MIL", 12));
		f.write(rec("0003ROMy", 12));
		// This write is rejected because primary "0002" is already held by the second record.
		assertEquals(100, errno(() -> f.write(rec("0002TOR", 12))));
		// A rewrite can collide as well: record 3 may not take the primary "0001" of record 1.
		assertEquals(100, errno(() -> f.rewrec(3, rec("0001ROMz", 12), 0)));
		// An index over the same part as an existing one is refused with 108, and deleting the
		// primary index is refused with 109.
		assertEquals(108, errno(() -> f.addindex(key(1, 4, 3))));
		assertEquals(109, errno(() -> f.delindex(key(0, 0, 4))));
		assertEquals("duplicate record", new IsamException(100).getMessage());
		assertEquals("Too many connections", new IsamException(150).getMessage());

		// duplicates come back in the order they were written
		byte[] r = rec("    ROM", 12);
		// Only bytes 4 to 6 of the search record count for this key, so the leading spaces have no
		// effect.
		f.start(town, 0, r, EQUAL);
		f.read(r, NEXT);
		assertEquals("0001ROMx", str(r));
		f.read(r, NEXT);
		assertEquals("0003ROMy", str(r));
		// A third NEXT runs past the two "ROM" entries and fails with 110.
		assertEquals(110, errno(() -> f.read(new byte[12], NEXT)));
		f.delindex(town);
		DictInfo info = new DictInfo();
		// After delindex only the primary index is left, so di_nkeys drops to 1.
		f.indexInfo(info);
		assertEquals(1, info.di_nkeys);
		f.close();
	}

	/** start by record number, and the cursor after delcurr */
	@Test
	void cursorMoves() throws Exception {
		String name = dir.resolve("cursor").toString();
		KeyDesc primary = key(0, 0, 5);
		Isam f = Isam.build(name, 8, primary, INOUT_MANUAL);
		for (int i = 1; i <= 4; i++)
			f.write(rec("0000" + i, 8));
		byte[] r = new byte[8];
		// With a null key, start positions by the record number set just before it, here 3.
		f.setRecNum(3);
		f.start((KeyDesc) null, 0, r, EQUAL);
		assertEquals(3, f.getRecNum());
		f.read(r, CURR);
		assertEquals("00003", str(r));

		f.start(primary, 0, rec("00000", 8), GTEQ);
		f.read(r, NEXT);
		// The cursor is now on 00002; delcurr removes it, and the next NEXT still moves on to
		// 00003 instead of failing on the gap.
		f.read(r, NEXT);
		f.delcurr();
		f.read(r, NEXT);
		assertEquals("00003", str(r));
		f.delcurr();
		// Both 00002 and 00003 are deleted by now, so PREV from 00003's place lands on 00001.
		f.read(r, PREV);
		assertEquals("00001", str(r));
		f.close();
	}

	/** previous in record-number order moves back one record per read */
	@Test
	void previousInRecordOrder() throws Exception {
		String name = dir.resolve("back").toString();
		Isam f = Isam.build(name, 8, key(0, 0, 5), INOUT_MANUAL);
		for (int i = 1; i <= 3; i++)
			f.write(rec("0000" + i, 8));
		byte[] r = new byte[8];
		// The first PREV after a LAST start returns the last record itself, 00003, and each
		// further PREV steps back one record.
		f.start((KeyDesc) null, 0, r, LAST);
		for (int i = 3; i >= 1; i--) {
			f.read(r, PREV);
			assertEquals("0000" + i, str(r));
		}
		assertEquals(110, errno(() -> f.read(new byte[8], PREV)));
		f.close();
	}

	/** record locks between two opens of one file in this JVM */
	@Test
	void recordLocksBetweenTwoOpens() throws Exception {
		String name = dir.resolve("locks").toString();
		KeyDesc primary = key(0, 0, 1);
		Isam f = Isam.build(name, 4, primary, INOUT_MANUAL);
		for (String s : new String[] { "1", "2", "3" })
			f.write(rec(s, 4));
		// This is a second open of the same file in this JVM, and its locks are kept apart from
		// f's.
		Isam g = Isam.open(name, INOUT_MANUAL, true);
		f.read(rec("1", 4), EQUAL | LOCK);
		g.read(rec("2", 4), EQUAL | LOCK);
		f.read(rec("3", 4), EQUAL | LOCK);
		// Record 1 is locked by f, so g's locked read fails with 107, and so does g's rewrite of
		// record 3, which f also holds.
		assertEquals(107, errno(() -> g.read(rec("1", 4), EQUAL | LOCK)));
		assertEquals(107, errno(() -> g.rewrec(3, rec("3x", 4), 0)));
		f.release(); // drops both of f's locks, not only the newest
		g.read(rec("1", 4), EQUAL | LOCK);
		g.rewrec(3, rec("3x", 4), 0);
		// While three handles are open, an exclusive open fails with 113.
		assertEquals(113, errno(() -> Isam.open(name, INOUT_EXCL)));
		Isam a = Isam.open(name, INOUT_AUTO);
		// Calling lock() on a handle opened with INOUT_AUTO fails with 125.
		assertEquals(125, errno(() -> a.lock()));
		a.close();
		g.close();
		f.close();
	}

	/** a read that waits for its record lock, while another open in this JVM holds the file lock */
	@Test
	void lockWaitBehindAFileLock() throws Exception {
		String name = dir.resolve("wait").toString();
		Isam f = Isam.build(name, 4, key(0, 0, 1), INOUT_MANUAL);
		f.write(rec("1", 4));
		Isam g = Isam.open(name, INOUT_MANUAL);
		f.lock();
		// WAIT must not block while f holds the whole-file lock: the read has to give up with 107,
		// and the 20-second preemptive timeout turns a hang into a test failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> assertEquals(107, errno(() -> g.read(rec("1", 4), EQUAL | LOCK | WAIT))));
		f.unlock();
		g.read(rec("1", 4), EQUAL | LOCK | WAIT);
		g.close();
		f.close();
	}

	/** a rebuild that fails on a duplicate leaves the handle on the old index */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void failedRebuildKeepsTheIndex(int rel) throws Exception {
		String name = dir.resolve("fail").toString();
		// INOUT_EXCL keeps other opens out, so f is closed before the data file is edited.
		Isam f = Isam.buildNodeSize(name, 8, key(0, 0, 5), INOUT_EXCL, (short) 0, (short) 0, rel);
		for (int i = 1; i <= 3; i++)
			f.write(rec("0000" + i, 8));
		f.close();
		try (RandomAccessFile dat = new RandomAccessFile(name + ".dat", "rw")) {
			// Records take slots of 9 bytes here for 8-byte records, so record 3 starts at offset
			// 18 and byte 4 is the last digit of its key.
			dat.seek(2 * 9 + 4); // record 3 "00003" becomes "00002" behind the index's back
			dat.write('2');
		}
		Isam g = Isam.open(name, INOUT_EXCL);
		// Records 2 and 3 now both carry key 00002, so the rebuild stops with 100.
		assertEquals(100, errno(() -> g.rebuild()));
		g.write(rec("00009", 8));
		g.close();
		// The record written after the failed rebuild is found by key on a fresh open, which shows
		// the write went into the index the handle kept.
		Isam h = Isam.open(name, INOUT_MANUAL);
		byte[] r = rec("00009", 8);
		h.read(r, EQUAL);
		assertEquals("00009", str(r));
		h.close();
	}

	/** an exclusive open keeps other processes out, also after a rebuild on the same handle */
	@Test
	void exclusiveOpenAndRebuild() throws Exception {
		String name = dir.resolve("excl").toString();
		Isam f = Isam.build(name, 10, key(0, 0, 5), INOUT_EXCL);
		for (int i = 1; i <= 60; i++)
			f.write(rec(String.format("%05d", i), 10));
		f.delrec(7);
		// JCheck runs in a new JVM because the exclusive lock has to hold across processes; that
		// run ends with 99 and "file locked".
		IsamEngineFiles.Run other = IsamEngineFiles.java(dir.toFile(), "", "IT.gallaza.isam.JCheck", "excl");
		assertEquals(99, other.code, other.err);
		assertTrue(other.err.contains("file locked"), other.err);
		f.rebuild();
		// The rebuild on f must not give up its exclusive lock.
		other = IsamEngineFiles.java(dir.toFile(), "", "IT.gallaza.isam.JCheck", "excl");
		assertEquals(99, other.code, other.err);
		f.close();
		IsamEngineFiles.Run check = IsamEngineFiles.jcheck("", "-c", name);
		assertEquals(0, check.code, check.out + check.err);
		// The count is the 60 records written less the one deleted by record number.
		assertTrue(check.out.contains("Ok (59 record(s) found)"), check.out);
	}

	/** many records in random order split leaves and branches; order and counts hold */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void nodeSplitsWithManyRecords(int rel) throws Exception {
		String name = dir.resolve("many").toString();
		// Each record is 16 bytes: bytes 0 to 5 hold the number as a unique key, and bytes 6 and 7
		// hold the group i % 7 under a key that allows duplicates.
		KeyDesc primary = key(0, 0, 6), group = key(1, 6, 2);
		Isam f = Isam.buildNodeSize(name, 16, primary, INOUT_MANUAL, (short) 0, (short) 256, rel);
		f.addindex(group);
		int n = 1500;
		// The fixed seed keeps the insert order the same on every run, so any failure repeats.
		int[] order = shuffled(n);
		for (int i : order)
			f.write(rec(String.format("%06d%02d", i, i % 7), 16));
		// Deletes by primary key every number divisible by 3, from 0 to 1497.
		for (int i = 0; i < n; i += 3)
			f.delete(rec(String.format("%06d", i), 16), 0);

		// by the duplicate key: groups ascending, each record once
		byte[] r = new byte[16];
		// Starts at FIRST on the group key and reads NEXT until a read fails; only error 110 may
		// end the loop, and any other number fails the assertion in the catch.
		f.start(group, 0, r, FIRST);
		java.util.Set<String> seen = new java.util.HashSet<>();
		String last = "";
		try {
			for (;;) {
				f.read(r, NEXT);
				String g = str(r).substring(6);
				// Groups must never go down, and the set catches any record returned twice.
				assertTrue(g.compareTo(last) >= 0, g + " after " + last);
				assertTrue(seen.add(str(r)), str(r));
				last = g;
			}
		} catch (IsamException ex) {
			assertEquals(110, ex.getIserrno());
		}
		// (1500 + 2) / 3 = 500 numbers were deleted, so 1000 records must come back.
		assertEquals(n - (n + 2) / 3, seen.size());
		f.close();
		IsamEngineFiles.Run check = IsamEngineFiles.jcheck("", "-c", name);
		assertEquals(0, check.code, check.out + check.err);
	}

	/** an encrypted file: deleted nodes and records are reused, JCheck reads it with -e */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	void encryptedFile(int rel) throws Exception {
		String name = dir.resolve("secret").toString();
		KeyDesc primary = key(0, 0, 5);
		// The file is built with the key "pw42", which JCheck later receives as -epw42.
		Isam f = Isam.buildNodeSize(name, 20, primary, INOUT_MANUAL, null, "pw42", (short) 0, (short) 512, rel);
		// Round 0 writes 300 records and deletes them all by record number; round 1 writes 300 new
		// ones carrying PLAIN1 instead of PLAIN0, so only the second round is live.
		for (int round = 0; round < 2; round++) {
			for (int i = 1; i <= 300; i++)
				f.write(rec(String.format("%05dPLAIN%d", i, round), 20));
			if (round == 0)
				for (int i = 1; i <= 300; i++)
					f.delrec(i);
		}
		byte[] r = rec("00150", 20);
		f.read(r, EQUAL);
		assertEquals("00150PLAIN1", str(r));
		// This key covers bytes 5 to 10 and allows duplicates, and all 300 live records share the
		// value PLAIN1.
		KeyDesc text = key(1, 5, 6); // built from the decrypted records
		f.addindex(text);
		f.start(text, 0, rec("     PLAIN1", 20), EQUAL);
		f.read(r, NEXT);
		assertTrue(str(r).endsWith("PLAIN1"), str(r));
		f.close();
		// ISO_8859_1 maps each byte to one char, so contains searches the raw bytes, and no record
		// text may appear unencrypted.
		String data = new String(Files.readAllBytes(Path.of(name + ".dat")), StandardCharsets.ISO_8859_1);
		assertFalse(data.contains("PLAIN"));
		IsamEngineFiles.Run check = IsamEngineFiles.jcheck("", "-c", "-epw42", name);
		assertEquals(0, check.code, check.out + check.err);
		assertTrue(check.out.contains("Ok (300 record(s) found)"), check.out);
	}

	/**
	 * Fisher–Yates shuffle of 0 to n-1 with seed 7.
	 */
	private static int[] shuffled(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++)
			a[i] = i;
		Random rnd = new Random(7);
		for (int i = n - 1; i > 0; i--) {
			int j = rnd.nextInt(i + 1), t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
		return a;
	}
}
