package com.veltera.types;

import com.veltera.rts.VelteraCall;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Numeric items of every usage computing together, the way a compiled program uses them.
 */
class NumericItemsJobTest {

	/**
	 * <pre>
	 * 01 WS-REC.
	 *    05 WS-QTY    PIC 9(3).
	 *    05 WS-PRICE  PIC S9(5)V99 COMP-3.
	 *    05 WS-TOTAL  PIC S9(7)V99.                       (trailing overpunch)
	 *    05 WS-RATE   COMP-2.
	 *    05 WS-TAX    PIC S9(5)V99 COMP.
	 *    05 WS-BIG    PIC S9(25)V99 SIGN LEADING SEPARATE.
	 *    05 WS-CNT    PIC 9(4) COMP-5.
	 *    05 WS-SMALL  PIC 99.
	 *    05 WS-Q      PIC S9(3)V9.
	 *    05 WS-R      PIC S9V99.
	 * 01 WS-TEXT      PIC X(12).
	 * </pre>
	 */
	static final class Invoice implements VelteraCall {
		/**
		 * Offsets: QTY 0, PRICE 3 (4 packed bytes), TOTAL 7 (9 bytes), RATE 16, TAX 24, BIG 28 (27
		 * digits plus a sign byte), CNT 56, SMALL 58, Q 60, R 64; 67 in all.
		 */
		final byte[] ws = new byte[67];
		final PicX wsRec = new PicX(ws, 0, 67, null, null, "WS-REC", false, false);
		final PicDisplay qty = new PicDisplay(wsRec, 0, 3, 0, false, null, null, "WS-QTY", 2,
				false, false, false);
		final Pic9Comp_3 price = new Pic9Comp_3(wsRec, 3, 4, true, 5, 2, null, null, "WS-PRICE",
				false);
		final PicDisplay total = new PicDisplay(wsRec, 7, 7, 2, true, null, null, "WS-TOTAL", 2,
				false, false, false);
		final PicNativeDouble rate = new PicNativeDouble(wsRec, 16, 8, null, null, "WS-RATE",
				false);
		final PicBinary tax = new PicBinary(wsRec, 24, 4, true, 5, 2, null, null, "WS-TAX", false);
		final PicDisplay big = new PicDisplay(wsRec, 28, 25, 2, true, null, null, "WS-BIG", 2,
				true, true, false);
		final PicNativeBinary cnt = new PicNativeBinary(wsRec, 56, 2, false, 4, 0, null, null,
				"WS-CNT", false);
		final PicDisplay small = new PicDisplay(wsRec, 58, 2, 0, false, null, null, "WS-SMALL", 2,
				false, false, false);
		final PicDisplay q = new PicDisplay(wsRec, 60, 3, 1, true, null, null, "WS-Q", 2, false,
				false, false);
		final PicDisplay r = new PicDisplay(wsRec, 64, 1, 2, true, null, null, "WS-R", 2, false,
				false, false);
		final PicX text = new PicX(new byte[12], 0, 12, null, null, "WS-TEXT", false, false);

		public Object call(Object[] args) {
			List<String> seen = new ArrayList<>();
			// Zeroes every field, so CNT counts up from 0 to 3.
			wsRec.initialize(null, null, false);
			qty.set(12);
			price.set(CobolNum.noo(-1999L, 2), false, false);
			// COMPUTE WS-TOTAL = WS-QTY * WS-PRICE
			total.set(qty.num().multiply(price.num()), false, true);
			rate.set(0.075);
			// COMPUTE WS-TAX ROUNDED = WS-TOTAL * WS-RATE
			tax.set(total.num().multiply(rate.num()), true, true);
			// COMPUTE WS-BIG = WS-TOTAL * 100000000000000000000
			big.set(total.num().multiply(CobolNum.get("100000000000000000000", 0)), false, true);
			for (int i = 0; i < 3; i++)
				cnt.set(cnt.num().add1(), false, true);
			small.set(5);
			// ADD 150 TO WS-SMALL ON SIZE ERROR
			seen.add("size error " + small.set(small.num().add(CobolNum.noo(150L, 0)), false, true));
			// DIVIDE WS-TOTAL BY 7 GIVING WS-Q REMAINDER WS-R
			CobolNum seven = CobolNum.noo(7L, 0);
			// -239.88 / 7 truncated to one decimal gives -34.2. The remainder is -239.88 -
			// (-239.4) = -0.48.
			q.set(total.num().divide(true, seven, q.scale(), false), false, true);
			r.set(total.num().subtract(q.num().multiply(seven)), false, true);
			// A signed numeric moved to alphanumeric gives its digits without sign or point,
			// padded with spaces.
			total.moveTo(text);
			seen.add(new String(ws, 0, 3) + " " + hex(ws, 3, 4) + " " + new String(ws, 7, 9));
			seen.add(hex(ws, 16, 8) + " " + hex(ws, 24, 4) + " " + hex(ws, 56, 2));
			seen.add(new String(ws, 28, 28) + " " + new String(ws, 58, 9));
			seen.add(total + " " + tax + " " + big + " " + cnt + " " + small + " " + q + " " + r);
			seen.add("[" + text + "]");
			// IF WS-TAX < WS-TOTAL, IF WS-BIG < WS-PRICE
			seen.add(tax.compareTo(total) + " " + big.compareTo(price));
			return seen;
		}
	}

	/**
	 * Uppercase hex, also used by NumericRulesTest.
	 */
	static String hex(byte[] b, int offs, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offs; i < offs + len; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	@Test
	void invoiceComputesAcrossUsages() {
		String bigDigits = "-0023988" + "000000000000000000" + "00";
		assertEquals(Arrays.asList(
				"size error true",
				"012 0001999D 00002398x",
				"3FB3333333333333 FFFFF8F9 0003",
				bigDigits + " 05034r04x",
				"-239.88 -17.99 -23988000000000000000000.00 3 5 -34.2 -0.48",
				"[000023988   ]",
				"1 -1"),
				new Invoice().call(null));
	}
}
