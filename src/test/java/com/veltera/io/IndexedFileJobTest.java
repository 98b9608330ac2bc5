/*
 * Builds an indexed customer file with a unique ID key and a CITY key that allows duplicates, then
 * drives it through Prog, a FilesProgram whose steps are swapped between runs. load() writes
 * sample records into a fresh file and checks that a duplicate primary key is refused. Each test
 * then opens the file again to read by either key, START in several modes, rewrite, delete, lock
 * records or whole files, and rebuild a spoilt index. Two tests end by running JCheck over the
 * file.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import IT.gallaza.isam.JCheck;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.KeyDescription;
import com.veltera.types.PicX;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Indexed files (IndexFile over DynamicJIsam): a primary key and an alternate key with
 * duplicates, written, read by each key, started, updated; status codes and record locks.
 */
class IndexedFileJobTest {
	@TempDir
	Path dir;

	/** record: ID X(5), NAME X(7), CITY X(6) (alternate key with duplicates) */
	static class Prog extends FilesProgram {
		/**
		 * ID takes bytes 0 to 4 and CITY bytes 12 to 17; the NAME bytes between them have no
		 * field.
		 */
		final PicX id = field(0, 5, "ID"), city = field(12, 6, "CITY");
		final IndexFile f;
		final String path;
		/**
		 * run() only calls this, so a test can assign new steps and call runProgram() again on the
		 * same object while its file stays open between runs.
		 */
		Runnable steps;

		Prog(String path) {
			super(18);
			this.path = path;
			f = new IndexFile("CUST", 18, rec, 0, false, 3);
			// The second argument marks duplicates: false for ID, true for CITY.
			f.key(new ICobolVar[] {id}, false);
			f.key(new ICobolVar[] {city}, true);
		}

		void run() {
			steps.run();
		}

		void open(int mode, int lock) {
			io(f, () -> f.open(name(path), mode, lock));
		}

		void write(String r) {
			rec.set(r);
			io(f, () -> f.write(false, 18));
		}

		void readById(String k, int lock) {
			id.set(k);
			read(f, () -> f.readKey(new ICobolVar[] {id}, lock, null));
		}

		void readByCity(String k) {
			city.set(k);
			read(f, () -> f.readKey(new ICobolVar[] {city}, false, null));
		}

		void start(String k, int mode) {
			id.set(k);
			io(f, () -> f.start(new ICobolVar[] {id}, mode, 0));
		}

		void next() {
			read(f, () -> f.readNext(false, null));
		}

		void prev() {
			read(f, () -> f.readPrev(false, null));
		}

		void close() {
			io(f, () -> f.close());
		}
	}

	private Prog load(String name) {
		Prog p = new Prog(dir.resolve(name).toString());
		// Four records in no key order, then a second 00002, which notes 22 and is not stored.
		p.steps = () -> {
			p.open(2, 0);
			for (String r : new String[] {"00003CAROL  ROMA  ", "00001ALICE  MILANO",
					"00002BOB    ROMA  ", "00004DAVE   TORINO"}) {
				p.write(r);
			}
			p.write("00002BOBBY  BARI  ");
			p.close();
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "22", "00"), p.runProgram());
		return p;
	}

	@Test
	void indexedFile() {
		Prog p = load("cust");
		p.steps = () -> {
			p.open(1, 0);
			p.readById("00002", 0);
			// Duplicates come back in the order they were written, so CAROL comes before BOB; the
			// READ NEXTs that follow move along the city key.
			p.readByCity("ROMA");
			p.next();
			p.next();
			// Traced on these keys: mode 5 starts at 00003 itself, mode 6 past it at 00004, mode 7
			// at 00002, and modes 8 and 9 followed by READ PREVIOUS give 00001 and 00002.
			p.start("00003", 5);
			p.next();
			p.start("00003", 6);
			p.next();
			p.start("00002", 7);
			p.next();
			p.start("00002", 8);
			p.prev();
			p.start("00002", 9);
			p.prev();
			// After 00002 the reads give 00003, then 00004, then 10, and reading past the end
			// notes 46.
			p.next();
			p.next();
			p.next();
			p.next();
			p.close();
			p.open(3, 0);
			p.readById("00002", 0);
			// Only the alternate key changes, so the REWRITE succeeds and the record is then found
			// under NAPOLI.
			p.city.set("NAPOLI");
			p.io(p.f, () -> p.f.rewrite(false, 18));
			p.readByCity("NAPOLI");
			// DELETE finds its record through the primary key value set here, with no READ before
			// it.
			p.id.set("00001");
			p.io(p.f, () -> p.f.delete());
			p.readById("00001", 0);
			// ROMA now holds only CAROL, so the next record along the city key is DAVE.
			p.readByCity("ROMA");
			p.next();
			p.close();
		};
		assertEquals(List.of("00", "00:00002BOB    ROMA", "00:00003CAROL  ROMA", "00:00002BOB    ROMA",
				"00:00004DAVE   TORINO", "00", "00:00003CAROL  ROMA", "00", "00:00004DAVE   TORINO",
				"00", "00:00002BOB    ROMA", "00", "00:00001ALICE  MILANO", "00", "00:00002BOB    ROMA",
				"00:00003CAROL  ROMA", "00:00004DAVE   TORINO", "10", "46", "00",
				"00", "00:00002BOB    ROMA", "00", "00:00002BOB    NAPOLI", "00", "23",
				"00:00003CAROL  ROMA", "00:00004DAVE   TORINO", "00"), p.runProgram());
		// JCheck with -c over the file is expected to return 0 after the rewrite and the delete.
		assertEquals(0, JCheck.call(new String[] {"-c", p.path}));
	}

	/** 35 missing file, 23 missing key, 48 WRITE on INPUT; DELETE FILE, 05 when there is none */
	@Test
	void indexedStatus() {
		Prog p = new Prog(dir.resolve("none").toString());
		p.steps = () -> {
			p.open(1, 0);
			p.close();
		};
		// An INPUT open of a missing file notes 35, and CLOSE on the file that never opened notes
		// 42.
		assertEquals(List.of("35", "42"), p.runProgram());
		Prog q = load("st");
		q.steps = () -> {
			q.open(1, 0);
			q.readById("00009", 0);
			// No key follows 00009, so START in mode 6 also notes 23.
			q.start("00009", 6);
			q.write("00009X");
			q.close();
			q.io(q.f, () -> q.f.deleteFile(FilesProgram.name(q.path)));
			// The first DELETE FILE removes the file and notes 00; the second finds nothing and
			// notes 05.
			q.io(q.f, () -> q.f.deleteFile(FilesProgram.name(q.path)));
		};
		assertEquals(List.of("00", "23", "23", "48", "00", "00", "05"), q.runProgram());
		// The file is stored as two parts on disk, the path with .dat and with .idx, and both must
		// be gone.
		assertFalse(Files.exists(Path.of(q.path + ".dat")) || Files.exists(Path.of(q.path + ".idx")));
	}

	/** a record locked by one open is refused to another (51) until UNLOCK; an exclusive open refuses others (61) */
	@Test
	void recordAndFileLocks() {
		Prog a = load("lk");
		// A second program on the same path gives a second, independent open of the file.
		Prog b = new Prog(a.path);
		a.steps = () -> a.open(3, 0);
		b.steps = () -> b.open(3, 0);
		assertEquals(List.of("00"), a.runProgram());
		assertEquals(List.of("00"), b.runProgram());
		// Lock argument 1 on this read holds the record for a.
		a.steps = () -> a.readById("00002", 1);
		assertEquals(List.of("00:00002BOB    ROMA"), a.runProgram());
		b.steps = () -> {
			// b's locking read of the record a holds notes 51; a different record is free, and a
			// read with lock 0 still returns the held record.
			b.readById("00002", 1);
			b.readById("00003", 1);
			b.readById("00002", 0);
		};
		assertEquals(List.of("51", "00:00003CAROL  ROMA", "00:00002BOB    ROMA"), b.runProgram());
		a.steps = () -> a.io(a.f, () -> a.f.unlock());
		a.runProgram();
		b.steps = () -> {
			b.readById("00002", 1);
			b.close();
		};
		assertEquals(List.of("00:00002BOB    ROMA", "00"), b.runProgram());
		a.steps = () -> {
			a.close();
			// Lock 0x101 makes this open exclusive, so b's INPUT open then notes 61.
			a.open(3, 0x101);
		};
		assertEquals(List.of("00", "00"), a.runProgram());
		b.steps = () -> b.open(1, 0);
		assertEquals(List.of("61"), b.runProgram());
		a.steps = () -> a.close();
		a.runProgram();
	}

	/** DynamicJIsam.recover rebuilds the index from the data: a key spoilt in the index is found again */
	@Test
	void recoverRebuildsIndex() throws Exception {
		Prog p = load("rc");
		try (RandomAccessFile idx = new RandomAccessFile(p.path + ".idx", "rw")) {
			idx.seek(1024 + 19 + 4); // first key of the primary leaf: "00001" becomes "00000"
			idx.write('0');
		}
		// The data is intact, but the changed index key makes the lookup of 00001 note 23.
		p.steps = () -> {
			p.open(1, 0);
			p.readById("00001", 0);
			p.close();
		};
		assertEquals(List.of("00", "23", "00"), p.runProgram());
		// A single key is described to the handler; after recover, both the CITY lookup and the ID
		// lookup succeed again.
		KeyDescription[] keys = {new KeyDescription(1, false)};
		keys[0].setSegment(0, 5, 0);
		DynamicJIsam h = new DynamicJIsam();
		// open, recover and close are each expected to return 1.
		assertEquals(1, h.open(p.path, 3, 1, keys, 18, 18, 1, 3, false, false));
		assertEquals(1, h.recover());
		assertEquals(1, h.close());
		assertEquals(0, JCheck.call(new String[] {"-c", p.path}));
		p.steps = () -> {
			p.open(1, 0);
			p.readByCity("TORINO");
			p.readById("00001", 0);
			p.close();
		};
		assertEquals(List.of("00", "00:00004DAVE   TORINO", "00:00001ALICE  MILANO", "00"), p.runProgram());
	}
}
