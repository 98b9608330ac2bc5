/*
 * Runs a small program over one 36-byte working storage that holds national (two bytes a
 * character) and DBCS items under WS-REC, plus an any-length national item and a pointer with
 * their own bytes. call(Object[]) moves, compares, cuts and strings text in a fixed order, each
 * step reading what earlier steps left in ws, and call() joins the recorded results with '|' for
 * the Shift_JIS run.
 */
package com.veltera.types;

import com.veltera.rts.VelteraCall;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * National (PIC N) and DBCS (PIC G) items the way a compiled program uses them, in a runtime whose
 * encoding is Shift_JIS.
 */
class NationalItemsJobTest {

	/**
	 * <pre>
	 * 01 WS-REC.
	 *    05 WS-NAME-N   PIC N(6).
	 *    05 WS-SHORT-N  PIC N(3).
	 *    05 WS-NAME-G   PIC G(4).
	 *    05 WS-EDIT-G   PIC GG/GG.
	 * 01 WS-DYN.
	 *    05 WS-TEXT-N   PIC N ANY LENGTH.
	 * 01 WS-PTR         PIC 99.
	 * </pre>
	 */
	static final class Program implements VelteraCall, Callable<String> {
		final byte[] ws = new byte[36];
		final PicX wsRec = new PicX(ws, 0, 36, null, null, "WS-REC", false, false);
		/**
		 * N(6) takes 12 bytes at offset 0; WS-SHORT-N follows at 12 for N(3), WS-NAME-G at 18 with
		 * 8 bytes for G(4), and WS-EDIT-G ends the record at 26 + 10 = 36.
		 */
		final PicN wsNameN = new PicN(wsRec, 0, 12, null, null, "WS-NAME-N", false, false);
		final PicN wsShortN = new PicN(wsRec, 12, 6, null, null, "WS-SHORT-N", false, false);
		final PicG wsNameG = new PicG(wsRec, 18, 8, null, null, "WS-NAME-G", false, false);
		final PicAlphaEditG wsEditG = new PicAlphaEditG(wsRec, 26, 10, null, null, "WS-EDIT-G",
				"GG/GG", false);
		final PicX wsDyn = new PicX(new byte[1], 0, 1, null, null, "WS-DYN", false, false);
		final PicNAnyLength wsTextN = new PicNAnyLength(wsDyn, 0, 0, null, null, "WS-TEXT-N",
				false, false);
		final PicDisplay wsPtr = new PicDisplay(new byte[2], 0, 2, 0, false, null, null, "WS-PTR",
				0, false, false, false);

		public Object call(Object[] args) {
			List<String> seen = new ArrayList<>();
			PicN.literalN("Müller").moveTo(wsNameN);
			// Moving N(6) into N(3) keeps the first three characters, "Mül".
			wsNameN.moveTo(wsShortN);
			seen.add(wsNameN + "/" + wsShortN + "/" + AlphaFreshRuntime.hex(ws, 0, 4));
			new PicX("ABC").moveTo(wsNameN);
			// Bytes 2 to 9 are characters 2 to 5, so the dump shows B, C and the national spaces
			// that pad the alphanumeric source; subN(2, 2) counts characters and gives BC.
			seen.add("[" + wsNameN + "]" + AlphaFreshRuntime.hex(ws, 2, 8)
					+ (wsNameN.compareTo(new PicX("ABC")) == 0 ? " equal " : " differ ")
					+ wsNameN.subN(2, 2));
			LiteralAll.literalAll("XY").moveTo(wsShortN);
			seen.add(wsShortN.toString());
			new PicX("ＡＢ").moveTo(wsNameG);
			seen.add(wsNameG + "/" + wsNameG.getLength() + "/" + AlphaFreshRuntime.hex(ws, 18, 8)
					+ (wsNameG.compareTo(new PicX("ＡＢ")) == 0 ? " equal " : " differ ")
					+ wsNameG.sub(2, 1));
			// Clearing the DBCS item first lets the next dump show that the edited move leaves
			// bytes 18 to 25 as spaces.
			wsNameG.setSpace();
			new PicX("ＡＢＣＤ").moveTo((PicX) wsEditG);
			seen.add(AlphaFreshRuntime.hex(ws, 18, 8) + " " + wsEditG);
			wsTextN.set("ab");
			wsPtr.set(3);
			wsTextN.stringByte(new CobolVar[] {PicN.literalN("çé"), new PicX("!")},
					new CobolVar[] {null, null}, new boolean[] {false, false}, wsPtr);
			// The pointer starts at character 3, so "çé!" follows "ab", giving length 5 and
			// pointer 3 + 3 = 6.
			seen.add(wsTextN + "/" + wsTextN.getLength() + "/" + wsPtr.toint());
			return seen;
		}

		public String call() {
			return String.join("|", (List<String>) call(null));
		}
	}

	@Test
	void programMovesComparesAndCutsNationalAndDbcsItems() throws Exception {
		assertEquals("Müller/Mül/004d00fc"
				+ "|[ABC   ]0042004300200020 equal BC"
				+ "|XYX"
				+ "|ＡＢ　　/4/8260826181408140 equal Ｂ"
				+ "|8140814081408140 ＡＢ／ＣＤ"
				+ "|abçé!/5/6",
				AlphaFreshRuntime.run(Program.class, "veltera.encoding", "Shift_JIS"));
	}
}
