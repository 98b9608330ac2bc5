/*
 * A program-shaped class moves one signed amount, -1234.50, into the numeric edited items of a
 * 72-byte print line, and moves text into the alphanumeric edited items. It then de-edits two of
 * the numeric items back into a number, and checks zero in a check-protected item. The other two
 * tests cover DECIMAL-POINT IS COMMA, and the national (N) and DBCS (G) edited forms. The N and G
 * case runs through AlphaFreshRuntime with Shift_JIS, because the encoding is read when the
 * classes load.
 */
package com.veltera.types;

import com.veltera.rts.VelteraCall;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Numeric edited and alphanumeric edited items, the way a compiled program uses them.
 */
class EditedItemsJobTest {

	/**
	 * <pre>
	 * 01 WS-AMT    PIC S9(5)V99.
	 * 01 WS-BACK   PIC S9(5)V99.
	 * 01 WS-PRINT.
	 *    05 WS-EDIT   PIC ZZZ,ZZ9.99-.
	 *    05 WS-CUR    PIC $$$,$$9.99.
	 *    05 WS-CHK    PIC ***,**9.99CR.
	 *    05 WS-SGN    PIC +9(5).
	 *    05 WS-DATE   PIC 99/99/99.
	 *    05 WS-ADATE  PIC XX/XX/XX.
	 *    05 WS-WORDS  PIC X(3)BX(3).
	 *    05 WS-CODE   PIC XX0XX.
	 * </pre>
	 */
	static final class Program implements VelteraCall {
		/**
		 * S9(5)V99: 5 integer digits, 2 decimals, signed, in 7 bytes.
		 */
		final PicDisplay wsAmt = new PicDisplay(new byte[7], 0, 5, 2, true, null, null, "WS-AMT",
				0, false, false, false);
		final PicDisplay wsBack = new PicDisplay(new byte[7], 0, 5, 2, true, null, null, "WS-BACK",
				0, false, false, false);
		/**
		 * The edited items end at byte 67, so the last 5 bytes stay as spaces.
		 */
		final PicX wsPrint = new PicX(new byte[72], 0, 72, null, null, "WS-PRINT", false, false);
		final PicNumEdit wsEdit = new PicNumEdit(wsPrint, 0, 11, null, null, "WS-EDIT",
				"ZZZ,ZZ9.99-", false);
		final PicNumEdit wsCur = new PicNumEdit(wsPrint, 11, 10, null, null, "WS-CUR",
				"$$$,$$9.99", false);
		final PicNumEdit wsChk = new PicNumEdit(wsPrint, 21, 12, null, null, "WS-CHK",
				"***,**9.99CR", false);
		final PicNumEdit wsSgn = new PicNumEdit(wsPrint, 33, 6, null, null, "WS-SGN", "+9(5)",
				false);
		final PicNumEdit wsDate = new PicNumEdit(wsPrint, 39, 8, null, null, "WS-DATE",
				"99/99/99", false);
		final PicAlphaEdit wsAdate = new PicAlphaEdit(wsPrint, 47, 8, null, null, "WS-ADATE",
				"XX/XX/XX", false);
		final PicAlphaEdit wsWords = new PicAlphaEdit(wsPrint, 55, 7, null, null, "WS-WORDS",
				"X(3)BX(3)", false);
		final PicAlphaEdit wsCode = new PicAlphaEdit(wsPrint, 62, 5, null, null, "WS-CODE",
				"XX0XX", false);

		public Object call(Object[] args) {
			List<String> seen = new ArrayList<>();
			wsPrint.setSpace();
			// The unscaled value -123450 at scale 2 is -1234.50.
			wsAmt.set(CobolNum.noo(-123450L, 2), false, false);
			wsAmt.moveTo(wsEdit);
			wsAmt.moveTo(wsCur);
			wsAmt.moveTo(wsChk);
			// +9(5) drops the decimals and shows the negative sign as "-", giving "-01234".
			wsAmt.moveTo(wsSgn);
			new PicX("311224").moveTo(wsDate);
			new PicX("311224").moveTo((PicX) wsAdate);
			new PicX("ABCDEF").moveTo((PicX) wsWords);
			new PicX("ABCD").moveTo((PicX) wsCode);
			// The first 39 bytes hold the numeric edits, and the rest hold the date and text
			// edits.
			seen.add(wsPrint.toString().substring(0, 39));
			seen.add(wsPrint.toString().substring(39));
			// de-editing: the edited item moved back to a numeric one
			wsEdit.moveTo(wsBack);
			seen.add(wsBack.num().toString());
			wsCur.moveTo(wsBack);
			seen.add(wsBack.num().toString());
			wsAmt.set(0);
			// For zero, asterisks replace the suppressed digits up to the 9, and CR turns into two
			// spaces.
			wsAmt.moveTo(wsChk);
			seen.add(wsChk.toString());
			return seen;
		}
	}

	@Test
	void programEditsNumbersAndText() {
		assertEquals(Arrays.asList(
				"  1,234.50- $1,234.50**1,234.50CR-01234",
				"31/12/2431/12/24ABC DEFAB0CD     ",
				"-1234.50",
				"1234.50",
				"******0.00  "),
				new Program().call(null));
	}

	@Test
	void decimalPointIsCommaWhenTheProgramSaysSo() {
		// DECIMAL-POINT IS COMMA: PIC ZZZ.ZZ9,99- edits with '.' between thousands
		PicNumEdit ed = new PicNumEdit(new byte[11], 0, 11, null, null, "WS-EUR", "ZZZ.ZZ9,99-",
				true);
		ed.set(CobolNum.noo(-123450L, 2));
		assertEquals("  1.234,50-", ed.toString());
		// num() still prints the number with a period.
		assertEquals("-1234.50", ed.num().toString());
	}

	/**
	 * The same insertions in the national and DBCS forms, in a Shift_JIS runtime.
	 * <pre>
	 * 01 WS-EDITS.
	 *    05 WS-NDATE   PIC NN/NN/NN.
	 *    05 WS-NWORDS  PIC N(3)BN(3).
	 *    05 WS-NCODE   PIC NN0NN.
	 *    05 WS-GWORDS  PIC G(3)BG(3).
	 *    05 WS-GCODE   PIC GG0GG.
	 * </pre>
	 */
	static final class NationalAndDbcs implements VelteraCall, Callable<String> {
		/**
		 * N and G characters take 2 bytes each: NN/NN/NN is 8 × 2 = 16 bytes, and GG0GG is 5 × 2 =
		 * 10.
		 */
		final byte[] ws = new byte[64];
		final PicX wsEdits = new PicX(ws, 0, 64, null, null, "WS-EDITS", false, false);
		final PicAlphaEditN wsNdate = new PicAlphaEditN(wsEdits, 0, 16, null, null, "WS-NDATE",
				"NN/NN/NN", false);
		final PicAlphaEditN wsNwords = new PicAlphaEditN(wsEdits, 16, 14, null, null, "WS-NWORDS",
				"N(3)BN(3)", false);
		final PicAlphaEditN wsNcode = new PicAlphaEditN(wsEdits, 30, 10, null, null, "WS-NCODE",
				"NN0NN", false);
		final PicAlphaEditG wsGwords = new PicAlphaEditG(wsEdits, 40, 14, null, null, "WS-GWORDS",
				"G(3)BG(3)", false);
		final PicAlphaEditG wsGcode = new PicAlphaEditG(wsEdits, 54, 10, null, null, "WS-GCODE",
				"GG0GG", false);

		public Object call(Object[] args) {
			PicN.literalN("311224").moveTo((PicN) wsNdate);
			PicN.literalN("ÄBCDÉF").moveTo((PicN) wsNwords);
			new PicX("ABCD").moveTo((PicN) wsNcode);
			new PicX("ＡＢＣＤＥＦ").moveTo((PicX) wsGwords);
			new PicX("ＡＢＣＤ").moveTo((PicX) wsGcode);
			// The hex shows 2 bytes for each of the five positions, including the inserted 0.
			return wsNdate + "|" + wsNwords + "|" + wsNcode + "|" + AlphaFreshRuntime.hex(ws, 30, 10)
					+ "|" + wsGwords + "|" + wsGcode + "|" + AlphaFreshRuntime.hex(ws, 54, 10);
		}

		/**
		 * Lets AlphaFreshRuntime run the same program as a Callable.
		 */
		public String call() {
			return (String) call(null);
		}
	}

	@Test
	void programEditsTextInNationalAndDbcsForms() throws Exception {
		assertEquals("31/12/24|ÄBC DÉF|AB0CD|00410042003000430044"
				+ "|ＡＢＣ　ＤＥＦ|ＡＢ０ＣＤ|82608261824f82628263",
				AlphaFreshRuntime.run(NationalAndDbcs.class, "veltera.encoding", "Shift_JIS"));
	}
}
