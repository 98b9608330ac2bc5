/*
 * Checks, one rule at a time, the behaviour that alphanumeric and group items depend on. The rules
 * are: substring and subscript bounds under each check setting, moves, INSPECT, comparisons,
 * linkage tables, depending tables, child items in a shared record, any-length items and handle
 * items. The bounds cases run through AlphaFreshRuntime because their settings are read when the
 * runtime classes load. The other cases run in this JVM.
 */
package com.veltera.types;

import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the alphanumeric and group items rest on.
 */
class AlphaItemsRulesTest {

	static PicX item(int len, String name, boolean justified) {
		// The item gets its own zeroed memory, so callers set a value before reading it.
		return new PicX(new byte[len], 0, len, null, null, name, false, justified);
	}

	/**
	 * X(10) referenced as (8:5); a fixed table T OCCURS 3 and an any-length table A OCCURS 2,
	 * each subscripted one past its end (T twice, by number and by list).
	 */
	static final class OutOfRange implements Callable<String> {
		public String call() {
			// (8:5) on X(10) runs two bytes past the end. T(4) is one past a table whose three
			// elements fill REC exactly.
			PicX x = new PicX(new byte[10], 0, 10, null, null, "X", false, false);
			x.set("ABCDEFGHIJ");
			PicX rec = new PicX(new byte[12], 0, 12, null, null, "REC", false, false);
			rec.set("AAABBBCCCDDD");
			PicX t = new PicX(rec, 0, 3, new int[] {3}, new int[] {3}, "T", false, false);
			PicXAnyLength a = new PicXAnyLength(new byte[0], 0, 0, new int[] {0}, new int[] {2},
					"A", false, false);
			return attempt(() -> x.sub(8, 5).toString()) + "," + attempt(() -> t.intAt(4).toString())
					+ "," + attempt(() -> t.intAt(4).toString())
					+ "," + attempt(() -> t.intAt(new int[] {4}).toString())
					+ "," + attempt(() -> t.intAt(new int[] {4}).toString())
					+ "," + attempt(() -> "<" + a.intAt(3) + ">");
		}

		private static String attempt(Supplier<String> s) {
			// Turns an exception into "throw " plus its message, so one string records every
			// outcome.
			try {
				return s.get();
			} catch (RuntimeException e) {
				return "throw " + e.getMessage();
			}
		}
	}

	@Test
	void substringAndSubscriptChecksFollowTheirSetting() throws Exception {
		// With the checks at 0, nothing throws. X(8:5) yields only "HIJ", T(4) reads REC's last
		// three bytes "DDD", and A(3) is empty.
		assertEquals("HIJ,DDD,DDD,DDD,DDD,<>", AlphaFreshRuntime.run(OutOfRange.class,
				"veltera.substring_check", "0", "veltera.array_check", "0"));
		String t4 = "throw Index out of bound T(4) [3],";
		// At 1, every out-of-range access throws, and the message names the item, the subscript
		// and the size.
		assertEquals("throw Index out of bound X(8:5) [10]," + t4 + t4 + t4 + t4
				+ "throw Index out of bound A",
				AlphaFreshRuntime.run(OutOfRange.class,
						"veltera.substring_check", "1", "veltera.array_check", "1"));
		// At -1, the results match setting 0, and warnings go to standard error, which
		// AlphaFreshRuntime appends after "|err:".
		assertEquals("HIJ,DDD,DDD,DDD,DDD,<>"
				+ "|err:CHECK SUBSTRING: detected index out of bound X(8:5) [10]"
				+ System.lineSeparator() + "CHECK ARRAY: detected index out of bound A(3) [2]",
				AlphaFreshRuntime.run(OutOfRange.class,
						"veltera.substring_check", "-1", "veltera.array_check", "-1"));
	}

	@Test
	void movesPadTruncateAndJustify() {
		PicX right = item(6, "R", true);
		// A right-justified item drops excess characters on the left and pads on the left.
		new PicX("ABCDEFGH").moveTo(right);
		assertEquals("CDEFGH", right.toString());
		new PicX("AB").moveTo(right);
		assertEquals("    AB", right.toString());
		PicX shortItem = item(4, "S", false);
		// A plain item truncates on the right and pads with spaces on the right.
		new PicX("ABCDEFG").moveTo(shortItem);
		assertEquals("ABCD", shortItem.toString());
		PicX longItem = item(8, "L", false);
		shortItem.moveTo(longItem);
		assertEquals("ABCD    ", longItem.toString());
		// ALL "AB" repeats to fill the 5 referenced bytes. The last 3 bytes of the item keep their
		// spaces.
		LiteralAll.literalAll("AB").moveTo(longItem.sub(1, 5));
		assertEquals("ABABA   ", longItem.toString());
		LiteralAll.literalAll("*").moveTo(right);
		assertEquals("******", right.toString());
		new NumericLiteralAll(12, 2, 0, false).moveTo(right);
		assertEquals("121212", right.toString());
		// a number moved to an alphanumeric item, and read back
		right.set(-42);
		assertEquals("   -42", right.toString());
		assertEquals(-42, right.toint());
	}

	@Test
	void inspectReplacesAndConverts() {
		PicX x = item(10, "X", false);
		// "HELLO WORLD" is cut to 10 characters. Only the two Ls before "W" become x. The first O
		// becomes 0. Then H, E and W are converted to lower case, which gives "hexx0 wORL".
		x.set("HELLO WORLD");
		// INSPECT X REPLACING ALL "L" BY "x" BEFORE "W"; REPLACING FIRST "O" BY "0"
		x.inspect(new int[] {CobolVar.INSP_ALL}, new CobolVar[] {new PicX("L")},
				new CobolVar[] {new PicX("x")}, new CobolVar[] {new PicX("W")},
				new CobolVar[] {null});
		x.inspect(new int[] {CobolVar.INSP_FIRST}, new CobolVar[] {new PicX("O")},
				new CobolVar[] {new PicX("0")}, new CobolVar[] {null}, new CobolVar[] {null});
		// INSPECT X CONVERTING "HEW" TO "hew"
		x.inspect(new PicX("HEW"), new PicX("hew"), null, null);
		assertEquals("hexx0 wORL", x.toString());
	}

	@Test
	void comparesPadWithSpacesAndRepeatAllLiterals() {
		PicX x = item(5, "X", false);
		// X holds "AB   ". The shorter operand is padded with spaces, so "AB" is equal. "ABC" and
		// "AB!" differ at the third character, where a space sorts low.
		x.set("AB");
		assertEquals(0, x.compareTo(new PicX("AB")));
		assertTrue(x.compareTo(new PicX("ABC")) < 0);
		assertTrue(new PicX("AB!").compareTo(x) > 0);
		x.set("ABABA");
		// ALL "AB" repeats to the item's length, 5, giving "ABABA".
		assertEquals(0, x.compareTo(LiteralAll.literalAll("AB")));
		x.set("ABABC");
		assertTrue(x.compareTo(LiteralAll.literalAll("AB")) > 0);
		PicDisplay n = new PicDisplay(new byte[3], 0, 3, 0, false, null, null, "N", 0, false, false,
				false);
		n.set(7);
		x.set("007");
		// The numeric item 007 and the text "007" compare equal.
		assertEquals(0, x.compareTo((NumericVar) n));
	}

	@Test
	void tableElementsFollowTheMemoryTheirTableIsLinkedTo() {
		// LINKAGE: 01 LK-REC. 05 LK-T PIC XX OCCURS 3.
		PicX lkRec = new PicX((byte[]) null, 0, 6, null, null, "LK-REC", false, false);
		PicX lkT = new PicX(lkRec, 0, 2, new int[] {2}, new int[] {3}, "LK-T", false, false);
		PicX callerA = item(6, "A", false);
		callerA.set("AABBCC");
		PicX callerB = item(6, "B", false);
		callerB.set("xxyyzz");
		lkRec.link(callerA);
		CobolVar second = lkT.intAt(2);
		// The same element object comes back for the same subscript, and it keeps following
		// whatever memory the record is linked to.
		assertSame(second, lkT.intAt(2));
		assertEquals("BB", second.toString());
		lkRec.link(callerB);
		assertEquals("yy", second.toString());
		new PicX("QQ").moveTo((PicX) second);
		assertEquals("xxQQzz", callerB.toString());
		// a private copy no longer writes through to the caller's record
		lkRec.setPrivateMem();
		new PicX("--").moveTo((PicX) lkRec.sub(1, 2));
		// The copy starts from callerB's bytes "xxQQzz". Afterwards, writes change only the copy.
		assertEquals("--QQzz|xxQQzz", lkRec + "|" + callerB);
	}

	@Test
	void offsetsInATableThatDependsOnACountLeaveItsRowsWhole() {
		// 01 R. 05 N PIC 9. 05 T OCCURS 1 TO 3 DEPENDING ON N. 10 C PIC XX OCCURS 4.
		PicX r = item(25, "R", false);
		PicDisplay n = new PicDisplay(r, 0, 1, 0, false, null, null, "N", 0, false, false, false);
		PicX c = (PicX) new PicX(r, 1, 2, new int[] {8, 2}, new int[] {3, 4}, "C", false, false)
				.intSetDepending(n);
		n.set(2);
		// The offset is 1 + (2 − 1) × 8 + (3 − 1) × 2 = 13. The row step stays 8 whatever the
		// value of N.
		assertEquals(13, c.getOffset(new int[] {2, 3}));
		new PicX("AB").moveTo((PicX) c.intAt(new int[] {1, 3}));
		new PicX("CD").moveTo((PicX) c.intAt(new int[] {2, 1}));
		assertEquals("AB/CD", c.intAt(new int[] {1, 3}) + "/" + c.intAt(new int[] {2, 1}));
	}

	@Test
	void numericChildWritesBackThroughASharedRecord() {
		PicX rec = item(8, "REC", false);
		PicX name = new PicX(rec, 0, 5, null, null, "NAME", false, false);
		PicDisplay amt = new PicDisplay(rec, 5, 3, 0, false, null, null, "AMT", 0, false, false,
				false);
		// After this, writes through child items show in REC, and writes to REC show in the
		// children.
		rec.setMemSync();
		name.set("ABC");
		amt.set(12);
		// NAME is padded to 5 bytes, and AMT holds 12 as 012.
		assertEquals("ABC  012", rec.toString());
		// Setting REC directly is seen by AMT, which reads 345.
		rec.set("XYZ  345");
		assertEquals(345, amt.toint());
	}

	@Test
	void itemsOfAnyLengthGrowToTheirContent() {
		PicX grp1 = item(2, "G1", false);
		PicXAnyLength text1 = new PicXAnyLength(grp1, 0, 0, null, null, "TXT1", false, false);
		PicX grp2 = item(2, "G2", false);
		PicXAnyLength text2 = new PicXAnyLength(grp2, 0, 0, null, null, "TXT2", false, false);
		// The any-length item grows to the 5 characters it is given, ignoring its 2-byte group.
		text1.set("HELLO");
		assertEquals(5, text1.getLength());
		assertEquals("", text1.sub(8).toString());
		assertEquals("HELLO   ", text1.toString());
		// setSpace returns the item to length zero.
		text1.setSpace();
		assertEquals(0, text1.getLength());
		PicDisplay ptr = new PicDisplay(new byte[2], 0, 2, 0, false, null, null, "PTR", 0, false,
				false, false);
		ptr.set(1);
		// "ABC  " stops at its first space and "DEF" is taken whole, so 6 characters are written.
		// The pointer moves from 1 to 7, and no overflow is reported.
		boolean overflow = text1.stringByte(new CobolVar[] {new PicX("ABC  "), new PicX("DEF")},
				new CobolVar[] {new PicX(" "), null}, new boolean[] {false, false}, ptr);
		assertEquals("ABCDEF/7/false", text1 + "/" + ptr.toint() + "/" + overflow);
		// linking the groups shares the any-length member
		grp2.link(grp1);
		assertEquals("ABCDEF", text2.toString());
	}

	@Test
	void handleItemsNameObjects() {
		ObjectVar stmt = new ObjectVar(new byte[4], 0, 4, null, null, "H-STMT", false);
		ObjectVar copy = new ObjectVar(new byte[4], 0, 4, null, null, "H-COPY", false);
		Object cursor = new Object();
		stmt.setId(cursor);
		// The move copies the handle, so COPY names the same object.
		stmt.moveTo((CobolVar) copy);
		assertSame(cursor, copy.getId());
		// The handle's number equals the one ssetId gives for the same object.
		assertEquals(stmt.toint(), ObjectVar.ssetId(cursor));
		// Freeing clears the object for every handle that named it, and the handle's number
		// becomes 0.
		stmt.free();
		assertNull(copy.getId());
		assertEquals(0, stmt.toint());
	}
}
