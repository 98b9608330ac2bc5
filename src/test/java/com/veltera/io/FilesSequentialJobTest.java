/*
 * Writes files through LineSeqFile, LineSequentialDFile and SequentialDFile inside FilesProgram
 * runs. It reads them back and checks both the noted statuses and the exact bytes left on disk.
 * Static Config properties switch trailing-space stripping, the line sequential handler and the
 * minimum record size. Each test sets what it needs, and reset() clears them afterwards. Open
 * modes follow one numbering throughout: 1 INPUT, 2 OUTPUT, 3 I-O and 6 EXTEND.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.rts.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Line sequential and record sequential files written and read back by a program.
 */
class FilesSequentialJobTest {
	/**
	 * Line ends in the expected file text are built with the platform separator.
	 */
	static final String EOL = System.getProperty("line.separator", "\n");

	@TempDir
	Path dir;

	/**
	 * Config keeps these settings between tests; without unsetting them, a stripping or handler
	 * setting from one test would change the files written by the next.
	 */
	@AfterEach
	void reset() {
		Config.unsetProperty(".file.strip_trailing_spaces");
		Config.unsetProperty(".file.linesequential.t3");
		Config.unsetProperty(".file.min_rec_size");
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so NULs, CRs and length bytes compare exactly.
	 */
	private String text(String file) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.ISO_8859_1);
	}

	/** LineSeqFile: OUTPUT, EXTEND and INPUT, with trailing spaces stripped */
	@Test
	void lineSequentialStreamFile() throws Exception {
		String path = dir.resolve("t1.txt").toString();
		// With stripping, each line ends right after its text, as the final file check shows.
		Config.setProperty(".file.strip_trailing_spaces", "true");
		FilesProgram p = new FilesProgram(10) {
			void run() {
				LineSeqFile f = new LineSeqFile("T1", 10, rec, 0, false);
				io(f, () -> f.open(name(path), 2, 0));
				for (String s : new String[] {"ALPHA", "BRAVO", "CHARLIE"}) {
					rec.set(s);
					io(f, () -> f.write(false, 10));
				}
				io(f, () -> f.close());
				// Mode 6 appends DELTA after the three lines already there.
				io(f, () -> f.open(name(path), 6, 0));
				rec.set("DELTA");
				io(f, () -> f.write(false, 10));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 1, 0));
				// Five reads for four lines, so the last one notes 10.
				for (int i = 0; i < 5; i++) {
					read(f, () -> f.readNext(false, null));
				}
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00", "00", "00",
				"00:ALPHA", "00:BRAVO", "00:CHARLIE", "00:DELTA", "10", "00"), p.runProgram());
		assertEquals("ALPHA" + EOL + "BRAVO" + EOL + "CHARLIE" + EOL + "DELTA" + EOL, text("t1.txt"));
	}

	/** LineSequentialDFile over DynamicLSeq8bit: fixed lines, REWRITE in place, START LAST and READ PREVIOUS */
	@Test
	void lineSequentialHandlerFile() throws Exception {
		String path = dir.resolve("t2.txt").toString();
		FilesProgram p = new FilesProgram(8) {
			void run() {
				LineSequentialDFile f = new LineSequentialDFile("T2", 8, rec, 0, false, 1);
				io(f, () -> f.open(name(path), 2, 0));
				for (String s : new String[] {"ALPHA", "BRAVO", "CHARLIE"}) {
					rec.set(s);
					io(f, () -> f.write(false, 8));
				}
				io(f, () -> f.close());
				// Open I-O: the first READ NEXT fills the record, which REWRITE then replaces in
				// place with a value of the same fixed width.
				io(f, () -> f.open(name(path), 3, 0));
				read(f, () -> f.readNext(false, null));
				rec.set("ALPHA-2");
				io(f, () -> f.rewrite(false, 8));
				// Mode 1 with no key is the START LAST of the heading; the READ PREVIOUS calls
				// that follow return CHARLIE, then BRAVO.
				io(f, () -> f.start(null, 1, 0));
				read(f, () -> f.readPrev(false, null));
				read(f, () -> f.readPrev(false, null));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 6, 0));
				rec.set("DELTA");
				io(f, () -> f.write(false, 8));
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00:ALPHA", "00", "00",
				"00:CHARLIE", "00:BRAVO", "00", "00", "00", "00"), p.runProgram());
		// Without stripping, every line keeps its full 8 bytes, padded with spaces.
		assertEquals("ALPHA-2 " + EOL + "BRAVO   " + EOL + "CHARLIE " + EOL + "DELTA   " + EOL,
				text("t2.txt"));
	}

	/** DynamicLSeq8bit with trailing spaces stripped: short lines, a REWRITE may not make a line longer */
	@Test
	void lineSequentialHandlerFileStripped() throws Exception {
		String path = dir.resolve("t5.txt").toString();
		Config.setProperty(".file.strip_trailing_spaces", "true");
		FilesProgram p = new FilesProgram(6) {
			void run() {
				LineSequentialDFile f = new LineSequentialDFile("T5", 6, rec, 0, false, 1);
				io(f, () -> f.open(name(path), 2, 0));
				// The empty record ends up as a line holding one space, as the final file shows.
				for (String s : new String[] {"AB", "CDEF", ""}) {
					rec.set(s);
					io(f, () -> f.write(false, 6));
				}
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 3, 0));
				read(f, () -> f.readNext(false, null));
				rec.set("X");
				// X replaces AB and is padded to the old line length of 2, giving "X ".
				io(f, () -> f.rewrite(false, 6));
				read(f, () -> f.readNext(false, null));
				rec.set("CDEFGH");
				// CDEFGH is six bytes against the four of CDEF, so this REWRITE is refused with 44
				// and CDEF stays.
				io(f, () -> f.rewrite(false, 6));
				// The single-space line reads back as an empty record.
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00:AB", "00", "00:CDEF", "44",
				"00:", "10", "00"), p.runProgram());
		assertEquals("X " + EOL + "CDEF" + EOL + " " + EOL, text("t5.txt"));
	}

	/**
	 * DynamicLSeqMF_N chosen by setting: control characters are written escaped with a NUL; an
	 * empty first line and a record that starts with an escaped CR are read back as written.
	 */
	@Test
	void lineSequentialMicroFocusFormat() throws Exception {
		String path = dir.resolve("t3").toString();
		// Picks DynamicLSeqMF_N for this file by property, in place of the default handler.
		Config.setProperty(".file.linesequential.t3", "DynamicLSeqMF_N");
		Config.setProperty(".file.strip_trailing_spaces", "true");
		Config.setProperty(".file.min_rec_size", "0");
		FilesProgram p = new FilesProgram(4) {
			void run() {
				LineSequentialDFile f = new LineSequentialDFile("T3", 4, rec, 0, false, 1);
				io(f, () -> f.open(name(path), 2, 0));
				// The tab and the CR are each written with a NUL before them, and the empty record
				// comes out as a bare line end with no space.
				for (String s : new String[] {"", "A\tB", "\r"}) {
					rec.set(s);
					io(f, () -> f.write(false, 4));
				}
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 1, 0));
				for (int i = 0; i < 4; i++) {
					read(f, () -> f.readNext(false, null));
				}
				io(f, () -> f.close());
			}
		};
		List<String> seen = p.runProgram();
		assertArrayEquals((EOL + "A\0\tB" + EOL + "\0\r" + EOL).getBytes(StandardCharsets.ISO_8859_1),
				Files.readAllBytes(dir.resolve("t3")));
		// The first six entries are the OUTPUT open, three WRITEs, CLOSE and the INPUT open; the
		// CR record shows as empty because String.trim also drops the CR.
		assertEquals(List.of("00:", "00:A\tB", "00:", "10"), seen.subList(6, 10));
		// So the record itself is checked: the CR followed by three padding spaces.
		assertEquals("\r   ", p.rec.toString());

		// without stripping, a REWRITE whose escaped length differs is refused (44)
		Config.unsetProperty(".file.strip_trailing_spaces");
		String path4 = dir.resolve("t4").toString();
		FilesProgram q = new FilesProgram(4) {
			void run() {
				// This constructor names the handler class directly, with no property needed.
				LineSequentialDFile f = new LineSequentialDFile("T4", 4, rec, 0, false, 1, DynamicLSeqMF_N.class);
				io(f, () -> f.open(name(path4), 2, 0));
				rec.set("A\tB");
				io(f, () -> f.write(false, 4));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path4), 3, 0));
				read(f, () -> f.readNext(false, null));
				rec.set("ABCD");
				// Unstripped, "A tab B" is stored as five bytes (the escaped tab plus one pad
				// space), while ABCD would be four, so the REWRITE notes 44 and the old line
				// stays.
				io(f, () -> f.rewrite(false, 4));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path4), 1, 0));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path4), 6, 0));
				// The LF inside the record is escaped with a NUL so it does not end the line.
				rec.set("C\nD");
				io(f, () -> f.write(false, 4));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path4), 1, 0));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00:A\tB", "44", "00", "00", "00:A\tB", "10",
				"00", "00", "00", "00", "00", "00:A\tB", "00:C\nD", "10"), q.runProgram());
		// OPEN EXTEND appends after the last line, escaping the LF as well
		assertArrayEquals(("A\0\tB " + EOL + "C\0\nD " + EOL).getBytes(StandardCharsets.ISO_8859_1),
				Files.readAllBytes(dir.resolve("t4")));
	}

	/** SequentialDFile over DynamicSequential: fixed slots, AT END, REWRITE, WRITE not at the end */
	@Test
	void recordSequentialFixed() throws Exception {
		String path = dir.resolve("s1.dat").toString();
		FilesProgram p = new FilesProgram(10) {
			void run() {
				SequentialDFile f = new SequentialDFile("S1", 10, rec, 0, false, 1);
				io(f, () -> f.open(name(path), 2, 0));
				for (String s : new String[] {"ALPHA", "BRAVO", "CHARLIE"}) {
					rec.set(s);
					io(f, () -> f.write(false, 10));
				}
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 3, 0));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				rec.set("BRAVO-2");
				// BRAVO-2 fits the same 10-byte slot, so it overwrites BRAVO in place.
				io(f, () -> f.rewrite(false, 10));
				// A WRITE on an I-O open notes 48 and leaves the file unchanged.
				io(f, () -> f.write(false, 10));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				// Reading again after AT END notes 46.
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00:ALPHA", "00:BRAVO", "00",
				"48", "00:CHARLIE", "10", "46", "00"), p.runProgram());
		// Fixed records are stored back to back with no separators, each padded to 10 bytes.
		assertEquals("ALPHA     BRAVO-2   CHARLIE   ", text("s1.dat"));
	}

	/** SequentialDFile over DynamicVarSeq: a 2-byte length before each record, REWRITE of the same length only */
	@Test
	void recordSequentialVariable() throws Exception {
		String path = dir.resolve("s2.dat").toString();
		FilesProgram p = new FilesProgram(10) {
			void run() {
				SequentialDFile f = new SequentialDFile("S2", 10, rec, 1, false, 1);
				io(f, () -> f.open(name(path), 2, 0));
				rec.set("ABC");
				// The length argument sets how many bytes the record has: 3 here, 5 for the next
				// one.
				io(f, () -> f.write(false, 3));
				rec.set("DEFGH");
				io(f, () -> f.write(false, 5));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 3, 0));
				read(f, () -> f.readNext(false, null));
				rec.set("XYZ");
				io(f, () -> f.rewrite(false, 3));
				read(f, () -> f.readNext(false, null));
				// The record just read is 5 bytes long and this REWRITE gives 3, so it notes 43
				// and DEFGH stays.
				io(f, () -> f.rewrite(false, 3));
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "00", "00", "00", "00", "00:ABC", "00", "00:DEFGH", "43", "10", "00"),
				p.runProgram());
		// Each record is preceded by its length in two bytes, high byte first.
		assertEquals("\0\3XYZ\0\5DEFGH", text("s2.dat"));
	}
}
