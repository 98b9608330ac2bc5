package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.rts.Config;
import com.veltera.types.PicDisplay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Printer files: WRITE ... ADVANCING, LINAGE and channels, the page eject at close, reading the
 * printed file back, PrinterFileMF's line records and REWRITE, and spooled printing.
 */
class PrinterFileJobTest {
	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		Config.unsetProperty(".file.page_eject_on_close");
		Config.unsetProperty(".printer.channels");
		Config.unsetProperty(".printer.spool_file");
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so control bytes compare exactly.
	 */
	private String text(String file) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * A two-digit unsigned number holding one LINAGE value.
	 */
	private static PicDisplay number(int value) {
		PicDisplay n = new PicDisplay(new byte[2], 0, 2, 0, false, null, null, "N", 0, false, false, false);
		n.set(value);
		return n;
	}

	/** AFTER PAGE, AFTER 2, BEFORE 1, a plain WRITE, the eject at close; then OPEN INPUT reads it back */
	@Test
	void printAdvancingAndReadBack() throws Exception {
		String path = dir.resolve("p1.prn").toString();
		Config.setProperty(".file.page_eject_on_close", "true");
		DeviceProgram p = new DeviceProgram(20) {
			void run() {
				PrinterFile f = new PrinterFile("P1", 20, rec, 0, false);
				io(f, () -> f.open(name(path), 2, 0));
				rec.set("TITLE");
				io(f, () -> f.writeAdvancing(3, 0, false, 20, 0));
				rec.set("LINE1");
				io(f, () -> f.writeAdvancing(1, 2, false, 20, 0));
				rec.set("LINE2");
				// BEFORE 1 adds no advance first, so LINE2 lands on LINE1's line after its CR. Its
				// one LF follows.
				io(f, () -> f.writeAdvancing(2, 1, false, 20, 0));
				rec.set("PLAIN");
				// The plain WRITE adds no LF before PLAIN. The FF after it is the eject at close.
				io(f, () -> f.write(false, 20));
				io(f, () -> f.close());
				io(f, () -> f.open(name(path), 1, 0));
				// Reads return raw 20-byte records, controls included: 1+5+3+5+1+5 = 20 bytes up
				// to LINE2. The 9 bytes left make a short record, and the third READ is at end
				// (10).
				for (int i = 0; i < 3; i++) {
					read(f, () -> f.readNext(false, null));
				}
				io(f, () -> f.close());
			}
		};
		List<String> seen = p.runProgram();
		assertEquals("\fTITLE\r\n\nLINE1\rLINE2\r\nPLAIN\r\f", text("p1.prn"));
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00",
				"00:\fTITLE\r\n\nLINE1\rLINE2", "00:\r\nPLAIN\r\f", "10", "00"), seen);
	}

	/** LINAGE 5 FOOTING 4 TOP 1 BOTTOM 1: end of page at the footing, a new page past the linage; channels */
	@Test
	void linageAndChannels() throws Exception {
		String path = dir.resolve("p2.prn").toString();
		List<Boolean> eop = new ArrayList<>();
		DeviceProgram p = new DeviceProgram(8) {
			void run() {
				PrinterFile f = new PrinterFile("P2", 8, rec, 0, false);
				f.setLinage(number(5), number(4), number(1), number(1));
				io(f, () -> f.open(name(path), 2, 0));
				for (int i = 1; i <= 5; i++) {
					rec.set("R" + i);
					// writeAdvancing returns the end-of-page flag and is not wrapped in io. So
					// these writes add no status, and seen holds only open, LC and close.
					eop.add(f.writeAdvancing(1, 1, false, 8, 0));
				}
				seen.add("LC=" + f.linageCounter());
				io(f, () -> f.close());
			}
		};
		assertEquals(List.of("00", "LC=1", "00"), p.runProgram());
		assertEquals(List.of(false, false, true, true, true), eop);
		assertEquals("\nR1\r\nR2\r\nR3\r\nR4\r\n\n\nR5\r", text("p2.prn"));

		// channel 1 on line 3, 2 on line 6, 3 on line 1 (a page)
		Config.setProperty(".printer.channels", "3:6:1");
		String path2 = dir.resolve("p3.prn").toString();
		DeviceProgram c = new DeviceProgram(8) {
			void run() {
				PrinterFile f = new PrinterFile("P3", 8, rec, 0, false);
				io(f, () -> f.open(name(path2), 2, 0));
				int[] channels = {1, 2, 1, 3};
				for (int i = 0; i < channels.length; i++) {
					rec.set("C" + (i + 1));
					int ch = channels[i];
					io(f, () -> f.writeAdvancing(5, ch, false, 8, 0));
				}
				io(f, () -> f.close());
			}
		};
		c.runProgram();
		assertEquals("\n\nC1\r\n\n\nC2\r\f\n\nC3\r\fC4\r", text("p3.prn"));
	}

	/** LINAGE 5, channel 1 on line 3: from line 4, AFTER and BEFORE channel 1 reach line 3 of the next page */
	@Test
	void channelOnNextPageWithLinage() throws Exception {
		Config.setProperty(".printer.channels", "3");
		DeviceProgram p = new DeviceProgram(8) {
			void run() {
				for (int kind : new int[] {1, 2}) {
					PrinterFile f = new PrinterFile("P4", 8, rec, 0, false);
					f.setLinage(number(5));
					io(f, () -> f.open(name(dir.resolve("p4-" + kind + ".prn").toString()), 2, 0));
					rec.set("X");
					io(f, () -> f.writeAdvancing(kind, 3, false, 8, 0));
					rec.set("C");
					io(f, () -> f.writeAdvancing(kind + 4, 1, false, 8, 0));
					seen.add("LC=" + f.linageCounter());
					io(f, () -> f.close());
				}
			}
		};
		assertEquals(List.of("00", "00", "00", "LC=3", "00", "00", "00", "00", "LC=3", "00"), p.runProgram());
		assertEquals("\n\n\nX\r\n\n\n\nC\r", text("p4-1.prn"));
		assertEquals("X\r\n\n\nC\r\n\n\n\n", text("p4-2.prn"));
	}

	/** PrinterFileMF: I-O reads lines and REWRITEs in place; a later OUTPUT open writes and closes its file */
	@Test
	void printerFileMFRewriteThenOutput() throws Exception {
		Path file = dir.resolve("m1.prn");
		// Mixed line ends: REWRITE keeps each line's own end, and the last line stays without one.
		Files.write(file, "AB\nCD\r\nEF".getBytes(StandardCharsets.ISO_8859_1));
		String path = file.toString();
		Config.setProperty(".file.page_eject_on_close", "true");
		DeviceProgram p = new DeviceProgram(6) {
			void run() {
				PrinterFileMF f = new PrinterFileMF("M1", 6, rec, 0, false);
				io(f, () -> f.open(name(path), 3, 0));
				for (String s : new String[] {"XY", "GH", "IJ"}) {
					read(f, () -> f.readNext(false, null));
					rec.set(s);
					io(f, () -> f.rewrite(false, 6));
				}
				read(f, () -> f.readNext(false, null));
				// This I-O close leaves no FF even with page_eject_on_close set. The OUTPUT close
				// below adds one.
				io(f, () -> f.close(1));
			}
		};
		assertEquals(List.of("00", "00:AB", "00", "00:CD", "00", "00:EF", "00", "10", "00"), p.runProgram());
		assertEquals("XY\nGH\r\nIJ", text("m1.prn"));

		DeviceProgram q = new DeviceProgram(6) {
			void run() {
				PrinterFileMF f = new PrinterFileMF("M1", 6, rec, 0, false);
				io(f, () -> f.open(name(path), 3, 0));
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close(1));
				// The OUTPUT open replaces the old content: only "NEW\r\n\f" remains.
				io(f, () -> f.open(name(path), 2, 0));
				rec.set("NEW");
				io(f, () -> f.writeAdvancing(2, 1, false, 6, 0));
				io(f, () -> f.close());
			}
		};
		q.runProgram();
		assertEquals("NEW\r\n\f", text("m1.prn"));
	}

	/** PrinterFileMF on a binary ("+F") file: fixed records with no line ends, REWRITE of the second in place */
	@Test
	void printerFileMFBinaryRewrite() throws Exception {
		Path file = dir.resolve("m2.bin");
		Files.write(file, "AAAABBBBCCCC".getBytes(StandardCharsets.ISO_8859_1));
		DeviceProgram p = new DeviceProgram(4) {
			void run() {
				PrinterFileMF f = new PrinterFileMF("M2", 4, rec, 0, false, false);
				// "+F " reads 4-byte records back to back; REWRITE replaces bytes 4-7 only.
				io(f, () -> f.open(name("+F " + file), 3, 0));
				read(f, () -> f.readNext(false, null));
				read(f, () -> f.readNext(false, null));
				rec.set("XXXX");
				io(f, () -> f.rewrite(false, 4));
				read(f, () -> f.readNext(false, null));
				io(f, () -> f.close(1));
			}
		};
		assertEquals(List.of("00", "00:AAAA", "00:BBBB", "00", "00:CCCC", "00"), p.runProgram());
		assertEquals("AAAAXXXXCCCC", text("m2.bin"));
	}

	/** -P spooler, -Q printer and -P pdf through the spooler; INPUT on a spooler; a spooler that cannot open */
	@Test
	void spooledPrinting() throws Exception {
		Config.setProperty(".printer.spool_file", dir.resolve("spool.out").toString());
		String pdf = dir.resolve("out.pdf").toString();
		DeviceProgram p = new DeviceProgram(10) {
			void run() {
				for (String assign : new String[] {"-P spooler", "-Q LASER1", "-P pdf " + pdf}) {
					PrinterFile f = new PrinterFile("S1", 10, rec, 0, false);
					io(f, () -> f.open(name(assign), 2, 0));
					rec.set("HELLO");
					io(f, () -> f.writeAdvancing(2, 1, false, 10, 0));
					rec.set("(WORLD)");
					// The parentheses must be escaped in a PDF literal string, as checked below.
					io(f, () -> f.writeAdvancing(4, 0, false, 10, 0));
					io(f, () -> f.close());
				}
				PrinterFile in = new PrinterFile("S2", 10, rec, 0, false);
				// A spooler refuses an INPUT open with 37.
				io(in, () -> in.open(name("-P spooler"), 1, 0));
			}
		};
		List<String> seen = p.runProgram();
		// Three assigns times open, two writes and close make 12 statuses, then the 37.
		assertEquals(List.of("00", "00", "00", "00", "00", "00", "00", "00",
				"00", "00", "00", "00", "37"), seen);
		// the graphic spooler takes no CR; the direct one does
		assertEquals("HELLO\n(WORLD)\fHELLO\r\n(WORLD)\r\f", text("spool.out"));
		String doc = text("out.pdf");
		assertTrue(doc.startsWith("%PDF-1.4"), doc);
		assertTrue(doc.contains("(HELLO) '\n(\\(WORLD\\)) '\n"), doc);
		assertTrue(doc.endsWith("%%EOF\n"), doc);

		Config.unsetProperty(".printer.spool_file");
		DeviceProgram q = new DeviceProgram(10) {
			void run() {
				PrinterFile f = new PrinterFile("S3", 10, rec, 0, false);
				io(f, () -> f.open(name("-P spooler"), 2, 0));
				rec.set("LOST");
				io(f, () -> f.write(false, 10));
			}
		};
		// the open fails with the status of an unknown error (134); the file stays closed
		assertEquals(List.of("9" + (char) 134, "48"), q.runProgram());
	}
}
