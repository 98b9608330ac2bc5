package com.veltera.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.rts.Config;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.types.Pic9Comp_3;
import com.veltera.types.PicBinary;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicX;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SORT and MERGE as a program runs them (CobolSort over DynamicJavaSort): USING and GIVING
 * files, INPUT and OUTPUT procedures (RELEASE and RETURN), MERGE of sorted files, spilling to
 * work files, key order and the errors of the sort phases.
 */
class SortMergeJobTest {
	static {
		// small enough that a few hundred records spill; read once, when the sort classes load
		Config.setProperty(".sort.memsize", "4096");
		// With 3 work files allowed, the 1500 records of the spill test need merges of work files.
		Config.setProperty(".sort.maxfiles", "3");
	}

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		Config.unsetProperty(".sort.dir");
	}

	private String write(String file, String... lines) throws Exception {
		Path p = dir.resolve(file);
		// Files.write ends every line with the platform line separator.
		Files.write(p, lines.length == 0 ? List.of() : List.of(lines), StandardCharsets.ISO_8859_1);
		return p.toString();
	}

	private List<String> lines(String file) throws Exception {
		List<String> l = new ArrayList<>();
		for (String s : Files.readAllLines(dir.resolve(file), StandardCharsets.ISO_8859_1)) {
			// Trailing spaces are dropped, so a GIVING file that pads records to 10 compares like
			// one that does not.
			l.add(s.replaceAll(" +$", ""));
		}
		return l;
	}

	/** a program with an SD record of 10: NAME X(6), SEQ X(4); FD records of 10 for its files */
	abstract static class SortProgram extends DeviceProgram {
		/**
		 * The FD area is separate from rec, the 10-byte SD record from super(10).
		 */
		final byte[] fdArea = new byte[10];
		final PicX fd = new PicX(fdArea, 0, 10, null, null, "FD-REC", false, false);

		SortProgram() {
			super(10);
		}

		LineSeqFile lineFile(String name) {
			return new LineSeqFile(name, 10, fd, 0, false);
		}

		CobolSort sd() {
			return new CobolSort("SD1", name("SORTWK"), rec, 0, null);
		}

		/** RETURN: the record, or "AT END" with the status */
		boolean ret(CobolSort s, ICobolVar shown) {
			try {
				// The cast settles which overload a bare null calls.
				s.returnRecord((ICobolVar) null);
				seen.add(shown.toString().replaceAll(" +$", ""));
				return true;
			} catch (AtEndException e) {
				seen.add("AT END " + s.getFileStatus());
				return false;
			}
		}
	}

	/** SORT ON ASCENDING NAME USING a line sequential file GIVING another: equal keys keep their order */
	@Test
	void sortUsingGivingLineSequential() throws Exception {
		String in = write("in.txt", "PEAR  0001", "APPLE 0002", "PEAR  0003", "FIG   0004", "APPLE 0005");
		String out = dir.resolve("out.txt").toString();
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				s.setUsing(new CobolFile[] {lineFile("IN")}, new ICobolVar[] {name(in)});
				s.setGiving(new CobolFile[] {lineFile("OUT")}, new ICobolVar[] {name(out)});
				s.initSort(null);
			}
		};
		// Nothing reaches seen: the program makes no io or read call, and the sort opens and
		// closes the USING and GIVING files itself.
		assertEquals(List.of(), p.runProgram());
		assertEquals(List.of("APPLE 0002", "APPLE 0005", "FIG   0004", "PEAR  0001", "PEAR  0003"), lines("out.txt"));
	}

	/** SORT USING a file GIVING two files: each gets every record in order */
	@Test
	void sortGivingTwoFiles() throws Exception {
		String in = write("in2.txt", "PEAR  0001", "APPLE 0002", "FIG   0003");
		String out1 = dir.resolve("g1.txt").toString(), out2 = dir.resolve("g2.txt").toString();
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				s.setUsing(new CobolFile[] {lineFile("IN")}, new ICobolVar[] {name(in)});
				s.setGiving(new CobolFile[] {lineFile("OUT1"), lineFile("OUT2")},
						new ICobolVar[] {name(out1), name(out2)});
				s.initSort(null);
			}
		};
		assertEquals(List.of(), p.runProgram());
		List<String> sorted = List.of("APPLE 0002", "FIG   0003", "PEAR  0001");
		assertEquals(List.of(sorted, sorted), List.of(lines("g1.txt"), lines("g2.txt")));
	}

	/** SORT ON DESCENDING QTY (a numeric field) USING an indexed file GIVING a line sequential file */
	@Test
	void sortUsingIndexedDescending() throws Exception {
		String idx = dir.resolve("items").toString();
		String out = dir.resolve("byqty.txt").toString();
		SortProgram p = new SortProgram() {
			void run() {
				// ID covers the first 6 bytes of the FD record and is the index key.
				PicX id = new PicX(fd, 0, 6, null, null, "ID", false, false);
				IndexFile f = new IndexFile("ITEMS", 10, fd, 0, false, 3);
				f.key(new ICobolVar[] {id}, false);
				io(f, () -> f.open(name(idx), 2, 0));
				for (String r : new String[] {"A1    0007", "B2    0120", "C3    0007", "D4    0033"}) {
					fd.set(r);
					io(f, () -> f.write(false, 10));
				}
				io(f, () -> f.close());
				CobolSort s = sd();
				// QTY, bytes 6-9, is compared as a number, descending: 0120, 0033, 0007. A1 and C3
				// tie and keep the order read from the index.
				s.keyAdd(new PicDisplay(rec, 6, 4, 0, false, null, null, "QTY", 0, false, false, false), true);
				s.setUsing(new CobolFile[] {f}, new ICobolVar[] {name(idx)});
				s.setGiving(new CobolFile[] {lineFile("OUT")}, new ICobolVar[] {name(out)});
				s.initSort(null);
			}
		};
		// Open, four writes and close give six; reading the file for USING adds none.
		assertEquals(List.of("00", "00", "00", "00", "00", "00"), p.runProgram());
		assertEquals(List.of("B2    0120", "D4    0033", "A1    0007", "C3    0007"), lines("byqty.txt"));
	}

	/**
	 * INPUT PROCEDURE releasing records, OUTPUT PROCEDURE returning them to the end; ASCENDING
	 * DEPT, DESCENDING AMT (a signed field)
	 */
	@Test
	void sortInputOutputProcedures() throws Exception {
		SortProgram p = new SortProgram() {
			void run() {
				PicX dept = field(0, 3, "DEPT");
				PicDisplay amt = new PicDisplay(rec, 3, 3, 0, true, null, null, "AMT", 0, false, false, false);
				CobolSort s = sd();
				s.keyAdd(dept, false).keyAdd(amt, true);
				s.initSort(null);
				String[] depts = {"B", "A", "B", "A", "B"};
				int[] amts = {5, -20, -7, 300, 12};
				for (int i = 0; i < depts.length; i++) {
					// Blanks the record, so bytes 6-9, which no field covers, start the same for
					// every record.
					rec.set("");
					dept.set(depts[i]);
					amt.set(amts[i]);
					s.releaseRecord();
				}
				s.endInput();
				while (ret(s, rec)) {
					// Replaces the raw record ret() added with DEPT and AMT's value, e.g. "A300".
					seen.set(seen.size() - 1, dept.toString().trim() + amt.num());
				}
				s.endOutput();
			}
		};
		List<String> seen = p.runProgram();
		assertEquals(List.of("A300", "A-20", "B12", "B5", "B-7", "AT END 10"), seen);
	}

	/** MERGE ON ASCENDING NAME USING two sorted files GIVING one */
	@Test
	void mergeTwoSortedFiles() throws Exception {
		String a = write("a.txt", "ANT   A1", "BEE   A2", "EEL   A3");
		String b = write("b.txt", "BEE   B1", "COD   B2", "FOX   B3");
		String out = dir.resolve("merged.txt").toString();
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				// BEE from a.txt comes before BEE from b.txt: on equal keys the earlier USING file
				// goes first.
				s.setUsing(new CobolFile[] {lineFile("A"), lineFile("B")}, new ICobolVar[] {name(a), name(b)});
				s.setGiving(new CobolFile[] {lineFile("OUT")}, new ICobolVar[] {name(out)});
				s.initSort(null);
			}
		};
		assertEquals(List.of(), p.runProgram());
		assertEquals(List.of("ANT   A1", "BEE   A2", "BEE   B1", "COD   B2", "EEL   A3", "FOX   B3"),
				lines("merged.txt"));
	}

	/** 1500 records spill past the memory bound to work files, merged when too many; none are left */
	@Test
	void sortSpillsToWorkFiles() throws Exception {
		Path work = Files.createDirectory(dir.resolve("work"));
		Config.setProperty(".sort.dir", work.toString());
		List<String> input = new ArrayList<>();
		long x = 12345;
		for (int i = 0; i < 1500; i++) {
			// Gives the same sequence every run. x stays below 2^31, so the product stays below
			// 2^62 and fits a long.
			x = (x * 1103515245 + 12345) & 0x7fffffff;
			// 1000 key values over 1500 records force many ties; the last 4 digits keep the input
			// position.
			input.add(String.format("%06d%04d", x % 1000, i));
		}
		List<String> expected = new ArrayList<>(input);
		// List.sort is stable, so equal keys keep input order. Matching it shows the spilled sort,
		// 1500 x 10 = 15000 bytes against 4096, is stable too.
		expected.sort(Comparator.comparing((String r) -> r.substring(0, 6)).reversed());
		List<String> output = new ArrayList<>();
		int[] workFiles = new int[2];
		SortProgram p = new SortProgram() {
			void run() throws Exception {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), true);
				s.initSort(null);
				for (String r : input) {
					rec.set(r);
					s.releaseRecord();
				}
				s.endInput();
				// Counted after endInput, while records are still being returned. After endOutput
				// none may remain.
				try (var files = Files.list(work)) {
					workFiles[0] = (int) files.count();
				}
				try {
					for (;;) {
						s.returnRecord((ICobolVar) null);
						output.add(rec.toString());
					}
				} catch (AtEndException e) {
					seen.add(s.getFileStatus());
				}
				s.endOutput();
				try (var files = Files.list(work)) {
					workFiles[1] = (int) files.count();
				}
			}
		};
		assertEquals(List.of("10"), p.runProgram());
		assertEquals(expected, output);
		assertTrue(workFiles[0] > 0, "no work file while returning");
		assertEquals(0, workFiles[1]);
	}

	/** packed, binary and leading separate signed keys order their values by number */
	@Test
	void numericKeyOrder() throws Exception {
		int[] values = {5, -120, 0, 99, -3, 120, -99};
		List<List<Long>> orders = new ArrayList<>();
		SortProgram p = new SortProgram() {
			void run() {
				// All three keys sit at offset 0, one encoding per pass. Every value fits in three
				// digits.
				ICobolVar[] keys = {
					new Pic9Comp_3(rec, 0, 3, true, 5, 0, null, null, "PACKED", false),
					new PicBinary(rec, 0, 2, true, 4, 0, null, null, "BIN", false),
					new PicDisplay(rec, 0, 4, 0, true, null, null, "LEAD", 0, true, true, false)};
				for (ICobolVar key : keys) {
					com.veltera.types.NumericVar n = (com.veltera.types.NumericVar) key;
					CobolSort s = sd();
					s.keyAdd(key, false);
					s.initSort(null);
					for (int v : values) {
						rec.set("");
						n.set(v);
						s.releaseRecord();
					}
					s.endInput();
					List<Long> order = new ArrayList<>();
					try {
						for (;;) {
							s.returnRecord((ICobolVar) null);
							order.add(n.num().longValue());
						}
					} catch (AtEndException e) {
						// endOutput runs only once RETURN has reached the end.
						s.endOutput();
					}
					orders.add(order);
				}
			}
		};
		p.runProgram();
		// -120 must precede -99 though its digits are larger: the order is by value.
		List<Long> sorted = List.of(-120L, -99L, -3L, 0L, 5L, 99L, 120L);
		assertEquals(List.of(sorted, sorted, sorted), orders);
	}

	/** RETURN past the end stays at end; RELEASE after the input phase and RETURN before the sort are errors */
	@Test
	void phaseRulesAndAtEnd() throws Exception {
		List<Integer> errors = new ArrayList<>();
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				try {
					// RETURN before initSort raises 25; RELEASE after endInput raises 24.
					s.returnRecord((ICobolVar) null);
				} catch (VelteraRuntimeException e) {
					errors.add(e.getErrNum());
				}
				s.initSort(null);
				rec.set("ONLY");
				s.releaseRecord();
				s.endInput();
				try {
					s.releaseRecord();
				} catch (VelteraRuntimeException e) {
					errors.add(e.getErrNum());
				}
				ret(s, rec);
				ret(s, rec);
				// A third RETURN is still at end with 10.
				ret(s, rec);
				s.endOutput();
			}
		};
		assertEquals(List.of("ONLY", "AT END 10", "AT END 10"), p.runProgram());
		assertEquals(List.of(25, 24), errors);
	}

	/** a USING line longer than the SD record is cut to the record */
	@Test
	void longUsingLineIsCut() throws Exception {
		String in = write("long.txt", "ZZZ", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMM", "AAA");
		String out = dir.resolve("cut.txt").toString();
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				// 40-byte USING records feed a 10-byte SD record, so the 30 Ms are cut to 10.
				s.setUsing(new CobolFile[] {new LineSeqFile("IN", 40, new PicX(new byte[40], 0, 40, null, null,
						"LONG-REC", false, false), 0, false)}, new ICobolVar[] {name(in)});
				s.setGiving(new CobolFile[] {lineFile("OUT")}, new ICobolVar[] {name(out)});
				s.initSort(null);
			}
		};
		assertEquals(List.of(), p.runProgram());
		assertEquals(List.of("AAA", "MMMMMMMMMM", "ZZZ"), lines("cut.txt"));
	}

	/** DynamicSort.initMerge of two sorted files larger than the memory bound gives one sorted file */
	@Test
	void mergeOnlyPastMemoryBound() throws Exception {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			// Even keys go to A and odd keys to B, so the merge alternates files. All keys have 6
			// digits, so a string sort gives the expected order.
			a.add(String.format("%06dA", 2 * i));
			b.add(String.format("%06dB", 2 * i + 1));
		}
		String pa = write("ma.txt", a.toArray(new String[0]));
		String pb = write("mb.txt", b.toArray(new String[0]));
		String out = dir.resolve("m.txt").toString();
		int[] rc = new int[1];
		SortProgram p = new SortProgram() {
			void run() {
				CobolSort s = sd();
				s.keyAdd(field(0, 6, "NAME"), false);
				// s only builds the key; initMerge is called directly and is expected to return 1.
				rc[0] = new DynamicJavaSort().initMerge("SORTWK", rec, s.getKey(),
						new CobolFile[] {lineFile("A"), lineFile("B")}, new ICobolVar[] {name(pa), name(pb)},
						new CobolFile[] {lineFile("OUT")}, new ICobolVar[] {name(out)});
			}
		};
		p.runProgram();
		List<String> expected = new ArrayList<>(a);
		expected.addAll(b);
		expected.sort(null);
		assertEquals(1, rc[0]);
		assertEquals(expected, lines("m.txt"));
	}
}
