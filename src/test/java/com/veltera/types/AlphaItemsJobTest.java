/*
 * Runs a program-shaped class over WS-REC, which holds a right-justified item, a count and a table
 * that depends on that count, with WS-KEY redefining the record's first bytes. Program.call
 * returns one snapshot string per statement group, in order, and the first test compares the whole
 * list. The second test reuses the filled record to build intrinsic function arguments from a
 * table and an item.
 */
package com.veltera.types;

import com.veltera.rts.VelteraCall;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The alphanumeric and group items, and the arguments of intrinsic functions, the way a compiled
 * program uses them.
 */
class AlphaItemsJobTest {

	/**
	 * <pre>
	 * 01 WS-REC.
	 *    05 WS-NAME   PIC X(10).
	 *    05 WS-RIGHT  PIC X(6) JUSTIFIED RIGHT.
	 *    05 WS-CNT    PIC 9.
	 *    05 WS-TAB    PIC X(3) OCCURS 1 TO 4 DEPENDING ON WS-CNT.
	 * 01 WS-KEY REDEFINES WS-REC PIC X(4).
	 * 01 WS-OUT       PIC X(30).
	 * 01 WS-TALLY     PIC 9(3).
	 * 01 WS-PTR       PIC 9(3).
	 * </pre>
	 */
	static final class Program implements VelteraCall {
		/**
		 * 29 bytes is the largest record: 10 + 6 + 1 + 4 × 3.
		 */
		final byte[] ws = new byte[29];
		final PicX wsRec = new PicX(ws, 0, 29, null, null, "WS-REC", false, false);
		final PicX wsName = new PicX(wsRec, 0, 10, null, null, "WS-NAME", false, false);
		final PicX wsRight = new PicX(wsRec, 10, 6, null, null, "WS-RIGHT", false, true);
		final PicDisplay wsCnt = new PicDisplay(wsRec, 16, 1, 0, false, null, null, "WS-CNT", 0,
				false, false, false);
		/**
		 * The record's length now follows WS-CNT.
		 */
		final PicX wsTab = (PicX) new PicX(wsRec, 17, 3, new int[] {3}, new int[] {4}, "WS-TAB",
				false, false).intSetDepending(wsCnt);
		/**
		 * WS-KEY reads the first 4 bytes of WS-REC's memory.
		 */
		final PicX wsKey = new PicX(ws, 0, 4, null, null, "WS-KEY", false, false);
		final PicX wsOut = new PicX(new byte[30], 0, 30, null, null, "WS-OUT", false, false);
		final PicDisplay wsTally = new PicDisplay(new byte[3], 0, 3, 0, false, null, null,
				"WS-TALLY", 0, false, false, false);
		final PicDisplay wsPtr = new PicDisplay(new byte[3], 0, 3, 0, false, null, null, "WS-PTR",
				0, false, false, false);

		public Object call(Object[] args) {
			List<String> seen = new ArrayList<>();
			// Sets the alphanumeric items to spaces and WS-CNT to zero.
			wsRec.initialize(null, null, false);
			new PicX("HELLO").moveTo(wsName);
			// "AB" is right-justified into 6 bytes, giving "    AB".
			new PicX("AB").moveTo(wsRight);
			wsCnt.set(2);
			new PicX("XYZ").moveTo(wsTab.intAt(1));
			LiteralAll.literalAll("-").moveTo((PicX) wsTab.intAt(2));
			// With WS-CNT at 2, the record is 17 + 2 × 3 = 23 bytes.
			seen.add(wsRec.getLength() + ":" + wsRec);
			// The 23 bytes are padded with 7 spaces to fill the 30-byte WS-OUT.
			wsRec.moveTo(wsOut);
			seen.add(wsOut.toString());
			seen.add(wsKey.toString());
			seen.add(wsName.compareTo(new PicX("HELLO")) == 0 ? "equal" : "not equal");
			// Reference modification (2:3) takes 3 characters from the second, giving "ELL".
			seen.add(wsName.sub(2, 3).toString());
			new PicX("J").moveTo(wsName.sub(1, 1));
			wsTally.set(0);
			// Counting every "L" in "JELLO" gives a tally of 2.
			wsName.inspect(wsTally, new int[] {CobolVar.INSP_ALL}, new CobolVar[] {new PicX("L")},
					new CobolVar[] {null}, new CobolVar[] {null});
			seen.add(wsName + "/" + wsTally);
			wsPtr.set(1);
			// "JELLO" is delimited at the first space, and "!" is taken whole (a null delimiter).
			// The pointer ends at 7, one past the 6 characters written.
			wsOut.string(new CobolVar[] {wsName, new PicX("!")},
					new CobolVar[] {new PicX(" "), null}, new boolean[] {false, false}, wsPtr);
			seen.add(wsOut + "/" + wsPtr);
			// With WS-CNT at zero the record is 17 bytes: 16 spaces and the digit 0.
			wsRec.initialize(null, null, false);
			seen.add("[" + wsRec + "]");
			return seen;
		}
	}

	@Test
	void programMovesComparesAndEditsItsItems() {
		assertEquals(Arrays.asList(
				"23:HELLO         AB2XYZ---",
				"HELLO         AB2XYZ---       ",
				"HELL",
				"equal",
				"ELL",
				"JELLO     /2",
				"JELLO!        AB2XYZ---       /7",
				"[                0]"),
				new Program().call(null));
	}

	@Test
	void functionArgumentsFromItemsAndTables() {
		Program p = new Program();
		p.call(null);
		p.wsCnt.set(3);
		// Each element is signed with 2 integer digits and 1 decimal. The unscaled values i × 15 −
		// 20 at scale 1 give -0.5, 1.0 and 2.5.
		PicDisplay amounts = new PicDisplay(new byte[9], 0, 2, 1, true, new int[] {3},
				new int[] {3}, "WS-AMT", 0, false, false, false);
		for (int i = 1; i <= 3; i++)
			((NumericVar) amounts.intAt(i)).set(CobolNum.noo(i * 15L - 20, 1), false, false);
		// FUNCTION MAX(WS-AMT(ALL), WS-CNT): the table's elements and the item, as numbers
		CobolNum[] nums = new FunctionArgs().put(amounts, new int[] {0}).put(p.wsCnt).nums();
		assertEquals("[-0.5, 1.0, 2.5, 3]", Arrays.toString(nums));
		// FUNCTION CONCATENATE(WS-TAB(ALL), WS-NAME): the items themselves
		p.wsTab.intAt(3).set("END");
		// Built this way, the arguments keep the items themselves rather than numbers.
		FunctionArgs alpha = new FunctionArgs().put(p.wsTab, new int[] {0});
		assertEquals("[XYZ --- END ]", alpha.toString());
		assertEquals("XYZ", alpha.vars()[0].toString());
	}
}
