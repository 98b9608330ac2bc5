/*
 * Drives sequential, relative and line sequential files through anonymous FilesProgram runs and
 * checks the file status each verb leaves, plus the status and exception CobolIOException produces
 * for a given error number or Java exception. Each run's result list holds one entry per io or
 * read call, in call order; a read entry also carries the record as "status:data", and any path
 * added to seen falls between them. Config properties are process-wide, so every key a test sets
 * is unset afterwards, either here in reset or in a finally block.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.rts.Config;
import com.veltera.rts.ICobolVar;
import com.veltera.types.PicX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File status codes of the open modes and sequences, the error mapping, and the resolution of
 * ASSIGN names to paths.
 */
class FilesStatusTest {
	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		// Only these four keys are cleared after each test; a test that sets any other key clears
		// it itself.
		for (String k : new String[] {".file.prefix", ".file.suffix", ".file.env_naming", ".custfile"}) {
			Config.unsetProperty(k);
		}
	}

	/**
	 * Resolves a bare file name inside the per-test temporary directory, so runs never share
	 * files.
	 */
	private String path(String f) {
		return dir.resolve(f).toString();
	}

	/** OPEN: missing file 35, OPTIONAL INPUT 05 then AT END, OPTIONAL I-O creates 05, twice 41, exclusive 61 */
	@Test
	void openStatus() {
		// Expected trace: S, which is not optional, gives 35 on a missing file and 42 on its
		// CLOSE. Optional O gives 05, then 10 on the first read, then 00. Optional R in mode 3
		// creates rel with 05, and a second OPEN while open gives 41. R reopened with third
		// argument 1 gives 00, and R2 then gets 61 on the same path. L gives 35 on a missing file
		// and 37 in mode 3.
		FilesProgram p = new FilesProgram(6) {
			void run() {
				SequentialDFile s = new SequentialDFile("S", 6, rec, 0, false, 1);
				io(s, () -> s.open(name(path("none")), 1, 0));
				io(s, () -> s.close());
				SequentialDFile o = new SequentialDFile("O", 6, rec, 0, true, 1);
				io(o, () -> o.open(name(path("none")), 1, 0));
				io(o, () -> o.readNext(false, null));
				io(o, () -> o.close());
				RelativeDFile r = new RelativeDFile("R", 6, rec, 0, true, 3);
				io(r, () -> r.open(name(path("rel")), 3, 0));
				io(r, () -> r.open(name(path("rel")), 3, 0));
				io(r, () -> r.close());
				io(r, () -> r.open(name(path("rel")), 3, 1));
				RelativeDFile r2 = new RelativeDFile("R2", 6, rec, 0, false, 3);
				io(r2, () -> r2.open(name(path("rel")), 3, 1));
				io(r, () -> r.close());
				LineSeqFile l = new LineSeqFile("L", 6, rec, 0, false);
				io(l, () -> l.open(name(path("none")), 1, 0));
				io(l, () -> l.open(name(path("l")), 3, 0));
			}
		};
		assertEquals(List.of("35", "42", "05", "10", "00", "05", "41", "00", "00", "61", "00",
				"35", "37"), p.runProgram());
		// rel exists only because the optional mode 3 OPEN created it; no record was ever written
		// to it.
		assertTrue(new File(path("rel")).exists());
	}

	/**
	 * LineSeqFile: an absent OPTIONAL input opens with 05, and an ASSIGN EXTERNAL name gives the
	 * same path for OUTPUT as for INPUT (the name is looked up with '-' as '_').
	 */
	@Test
	void lineSequentialOptionalAndExternal() {
		Config.setProperty(".cust_x", path("cx.txt"));
		// The hyphenated key points at another file, so reading EXT back shows that both opens
		// resolved to the same path.
		Config.setProperty(".cust-x", path("other.txt"));
		FilesProgram p = new FilesProgram(6) {
			void run() {
				LineSeqFile lo = new LineSeqFile("LO", 6, rec, 0, true);
				io(lo, () -> lo.open(name(path("none")), 1, 0));
				io(lo, () -> lo.readNext(false, null));
				io(lo, () -> lo.close());
				LineSeqFile x = new LineSeqFile("X", 6, rec, 0, false);
				x.setAssignExt(true);
				io(x, () -> x.open(name("CUST-X"), 2, 0));
				rec.set("EXT");
				io(x, () -> x.write(false, 6));
				io(x, () -> x.close());
				io(x, () -> x.open(name("CUST-X"), 1, 0));
				read(x, () -> x.readNext(false, null));
				io(x, () -> x.close());
			}
		};
		// reset clears neither of these keys, so they are removed here even when the assertion
		// fails.
		try {
			assertEquals(List.of("05", "10", "00", "00", "00", "00", "00", "00:EXT", "00"), p.runProgram());
		} finally {
			Config.unsetProperty(".cust_x");
			Config.unsetProperty(".cust-x");
		}
	}

	/** an output device that is full: it takes no record */
	public static class FullDevice extends DeviceFile.Output {
		/**
		 * Records the mapped error in cobErrno and reports 0 bytes written; the WRITE status
		 * asserted below comes from this error rather than 00.
		 */
		public int write(ICobolVar record, int len, boolean strip) {
			cobErrno = JavaToVelteraError.map(new IOException("No space left on device"));
			return 0;
		}
	}

	/** a WRITE of a line sequential record that the device refuses is an I/O error, not 00 */
	@Test
	void lineSequentialWriteOnAFullDevice() {
		FilesProgram p = new FilesProgram(6) {
			void run() {
				// The last argument selects the device class, so writes go through FullDevice
				// instead of a real file.
				LineSeqFile l = new LineSeqFile("L", 6, rec, 0, false, FullDevice.class);
				io(l, () -> l.open(name(path("full")), 2, 0));
				rec.set("LOST");
				io(l, () -> l.write(false, 6));
			}
		};
		// The OPEN still succeeds and only the WRITE fails, with '9' followed by the character
		// whose code is 127, built the same way as the 999 case in errorMapping.
		assertEquals(List.of("00", "9" + (char)127), p.runProgram());
	}

	/** verbs against the open mode and the sequence of a sequential file */
	@Test
	void modeAndSequenceStatus() {
		// Expected trace: in mode 2 a read gives 47 while a write succeeds. In mode 1 a write
		// gives 48 and a rewrite 49. In mode 3 a rewrite with no read before it gives 43. In mode
		// 6 a read again gives 47 and a write 00. Every OPEN and CLOSE gives 00.
		FilesProgram p = new FilesProgram(6) {
			void run() {
				SequentialDFile s = new SequentialDFile("S", 6, rec, 0, false, 1);
				io(s, () -> s.open(name(path("s")), 2, 0));
				io(s, () -> s.readNext(false, null));
				io(s, () -> s.write(false, 6));
				io(s, () -> s.close());
				io(s, () -> s.open(name(path("s")), 1, 0));
				io(s, () -> s.write(false, 6));
				io(s, () -> s.rewrite(false, 6));
				io(s, () -> s.close());
				io(s, () -> s.open(name(path("s")), 3, 0));
				io(s, () -> s.rewrite(false, 6));
				io(s, () -> s.close());
				io(s, () -> s.open(name(path("s")), 6, 0));
				io(s, () -> s.readNext(false, null));
				io(s, () -> s.write(false, 6));
				io(s, () -> s.close());
			}
		};
		assertEquals(List.of("00", "47", "00", "00", "00", "48", "49", "00",
				"00", "43", "00", "00", "47", "00", "00"), p.runProgram());
	}

	/** FileStatusDefault through CobolIOException: what returns and what is thrown */
	@Test
	void errorMapping() {
		// One file object collects every mapping below; each call overwrites its status, so each
		// assertion checks only the call just before it.
		SequentialDFile f = new SequentialDFile("M", 6, new PicX(new byte[6], 0, 6, null, null, "R", false, false), 0, false, 1);
		// Error 202 returns without throwing and sets 05; the next call likewise returns, with 07.
		CobolIOException.get(202, "", f, 1);
		assertEquals("05", f.getFileStatus());
		CobolIOException.get(0x7FFF3037, null, f, 1);
		assertEquals("07", f.getFileStatus());
		assertInstanceOf(AtEndException.class, assertThrows(CobolIOException.class, () -> AtEndException.get(f, 6)));
		assertEquals("10", f.getFileStatus());
		// Error number 100 throws the InvalidKeyException subtype and sets 22.
		assertInstanceOf(InvalidKeyException.class,
				assertThrows(CobolIOException.class, () -> CobolIOException.get(100, "", f, 3)));
		assertEquals("22", f.getFileStatus());
		// Error 101 throws a CobolIOException carrying the number, sets status 49 and extended
		// status 02, and is kept as the file's last exception.
		CobolIOException ex = assertThrows(CobolIOException.class, () -> CobolIOException.get(101, "", f, 4));
		assertEquals(List.of(101, "49", "02"), List.of(ex.getErrNum(), f.getFileStatus(), f.getExtendedStatus()));
		assertEquals(ex, f.getLastException());
		// A Java exception is mapped too: FileNotFoundException becomes error 130 and status 35,
		// and it stays as the cause.
		ex = assertThrows(CobolIOException.class,
				() -> CobolIOException.get(new FileNotFoundException("x"), f, 1));
		assertEquals(List.of(130, "35"), List.of(ex.getErrNum(), f.getFileStatus()));
		assertInstanceOf(FileNotFoundException.class, ex.getCause());
		// Error 999 throws; the status becomes '9' followed by the character whose code is 999,
		// and the extended status is the number in decimal.
		assertThrows(CobolIOException.class, () -> CobolIOException.get(999, null, f, 1));
		assertEquals("9" + (char)999, f.getFileStatus());
		assertEquals("999", f.getExtendedStatus());
	}

	/** ASSIGN names: prefix list, suffix, env naming, -F, and ASSIGN EXTERNAL */
	@Test
	void nameResolution() throws Exception {
		Path a = Files.createDirectory(dir.resolve("a")), b = Files.createDirectory(dir.resolve("b"));
		Files.write(b.resolve("only.dat"), "OLDREC".getBytes());
		// Two prefix directories joined by the platform path separator are tried in list order,
		// and the suffix dat is appended to bare names.
		Config.setProperty(".file.prefix", a + File.pathSeparator + b);
		Config.setProperty(".file.suffix", "dat");
		FilesProgram p = new FilesProgram(6) {
			void run() {
				SequentialDFile s = new SequentialDFile("S", 6, rec, 0, false, 1);
				// new exists in neither directory, so the output open creates it under the first
				// prefix, a/new.dat, which getOsPath then reports.
				io(s, () -> s.open(name("new"), 2, 0));
				rec.set("NEWREC");
				io(s, () -> s.write(false, 6));
				io(s, () -> s.close());
				seen.add(s.getOsPath());
				// only exists just in b, so the input open passes over a and finds b/only.dat with
				// its OLDREC record.
				io(s, () -> s.open(name("only"), 1, 0));
				read(s, () -> s.readNext(false, null));
				io(s, () -> s.close());
				seen.add(s.getOsPath());
				// A name starting with -F is used as the path itself, with no prefix or suffix,
				// which is why plain appears in the temp directory.
				io(s, () -> s.open(name("-F " + path("plain")), 2, 0));
				io(s, () -> s.close());
				// With env naming on, CUSTFILE is looked up as the property .custfile, so the
				// output open creates cust.txt there.
				Config.setProperty(".file.env_naming", "true");
				Config.setProperty(".custfile", path("cust.txt"));
				io(s, () -> s.open(name("CUSTFILE"), 2, 0));
				io(s, () -> s.close());
				Config.unsetProperty(".file.env_naming");
				// Env naming is off again; ASSIGN EXTERNAL resolves CUSTFILE through the same
				// property, and since the file holds no record the read gives 10.
				s.setAssignExt(true);
				io(s, () -> s.open(name("CUSTFILE"), 1, 0));
				read(s, () -> s.readNext(false, null));
				io(s, () -> s.close());
			}
		};
		assertEquals(List.of("00", "00", "00", a.resolve("new.dat").toString(),
				"00", "00:OLDREC", "00", b.resolve("only.dat").toString(), "00", "00", "00", "00",
				"00", "10", "00"), p.runProgram());
		assertTrue(new File(path("plain")).exists());
		// Zero length, together with the 00 input open of this non-optional file, shows that the
		// mode 2 open created cust.txt empty.
		assertEquals(0, new File(path("cust.txt")).length());
	}
}
