/*
 * Checks CobolNum arithmetic and numeric items one rule at a time: results that mix value classes,
 * rounding against truncation, size error, sign layouts, division by zero under each
 * veltera.checkdiv setting, and the byte layouts of packed, binary and float usages. Most tests
 * lay items into the shared 64-byte rec at offsets of their own choosing, and later items may
 * reuse bytes that earlier items in the same test used. The divide test changes a global setting
 * and unsets it in finally, and hfp reloads the runtime classes so that a system property is read
 * at class load.
 */
package com.veltera.types;

import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules numeric items and values rest on: mixed value classes, rounding, size error, signs,
 * division by zero and the storage layouts.
 */
class NumericRulesTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts with fresh bytes.
	 */
	private final byte[] ws = new byte[64];
	private final PicX rec = new PicX(ws, 0, 64, null, null, "WS-REC", false, false);

	/** PIC [S]9(i)V9(d), the sign as opt/separate/leading say. */
	private PicDisplay display(int offs, int i, int d, boolean signed, int opt, boolean sep,
			boolean lead) {
		return new PicDisplay(rec, offs, i, d, signed, null, null, "D" + offs, opt, sep, lead,
				false);
	}

	private String text(int offs, int len) {
		// Decodes the raw bytes with the platform default charset, so the digit and sign bytes
		// show as they are stored.
		return new String(rec.getMemory(), offs, len);
	}

	private static CobolNum num(String s) {
		// The scale is the count of digits after the point: "50000000000000000.00" gives 2, and
		// text with no point gives 0.
		return CobolNum.get(s, s.indexOf('.') < 0 ? 0 : s.length() - s.indexOf('.') - 1);
	}

	@Test
	void mixedValueClassesInOneExpression() {
		CobolNum vp18 = CobolNum.noo(125L, 2);
		CobolNum vp31 = num("1234567890123456789012.5");
		CobolNum dbl = CobolNum.noo(0.5);
		CobolNum flt = CobolNum.noo(0.25f);
		CobolNum in = CobolNum.get(4, 0).set(7L, 0, false);

		// 1.25 + 1234567890123456789012.5 = 1234567890123456789013.75, kept exactly; a 22-digit
		// operand gives type 1.
		CobolNum sum = vp18.add(vp31);
		assertEquals(1, sum.type);
		assertEquals("1234567890123456789013.75", sum.toString());
		assertEquals("-1234567890123456789011.25", vp18.subtract(vp31).toString());
		assertEquals("8.75", in.multiply(vp18).toString());
		assertEquals("-1234567890123456789012.5", vp31.negate().toString());
		assertEquals(2, vp18.multiply(dbl).type);
		assertEquals(0.625, vp18.multiply(dbl).doubleValue());
		assertEquals(3, flt.add(flt).type);
		assertEquals(2, flt.add(vp18).type);
		// Eighteen nines plus one is 10^18, nineteen digits, and the result type is 1, the same as
		// for the 22-digit sum.
		CobolNum carried = CobolNum.noo(999999999999999999L, 0).add1();
		assertEquals(1, carried.type);
		assertEquals("1000000000000000000", carried.toString());
		// 10^-9 times 10^-9 keeps all eighteen decimal places.
		assertEquals("0.000000000000000001", CobolNum.noo(1L, 9).multiply(CobolNum.noo(1L, 9))
				.toString());
		assertEquals(1, vp31.compareTo(dbl));
		assertEquals(-1, dbl.compareTo(vp18));
		assertEquals(0, CobolNum.noo(5L, 1).compareTo(CobolNum.noo(0.5)));
		assertEquals(0, in.compareTo(CobolNum.noo(7000L, 3)));

		// COMPUTE WS-X = (WS-A + WS-B) * WS-C / WS-D over items of different usages
		PicDisplay a = display(0, 3, 2, true, 0, false, false);
		Pic9Comp_3 b = new Pic9Comp_3(rec, 5, 3, true, 5, 0, null, null, "B", false);
		PicNativeDouble c = new PicNativeDouble(rec, 8, 8, null, null, "C", false);
		PicDisplay x = display(16, 20, 2, true, 0, false, false);
		a.set(1.5);
		b.set(-3);
		c.set(1e18);
		// (1.5 + -3) * 1e18 / 4 = -1.5e18 / 4 = -375000000000000000, stored with two decimals in
		// the 20-digit item.
		x.set(a.num().add(b.num()).multiply(c.num()).divide(true, CobolNum.noo(4L, 0), 2, true),
				true, true);
		assertEquals("-375000000000000000.00", x.toString());
	}

	@Test
	void roundingTruncationAndScaleChange() {
		PicDisplay v = display(0, 1, 2, true, 0, false, false);
		// 2.345 truncates to 2.34; with rounding, -2.345 goes away from zero to -2.35.
		v.set(CobolNum.noo(2345L, 3), false, false);
		assertEquals("2.34", v.toString());
		v.set(CobolNum.noo(-2345L, 3), true, false);
		assertEquals("-2.35", v.toString());
		// -123.45 / 3 = -41.15, which rounds to -41.2 and truncates to -41.1.
		CobolNum q = CobolNum.noo(-12345L, 2).divide(true, CobolNum.noo(3L, 0), 1, true);
		assertEquals("-41.2", q.toString());
		assertEquals("-41.1", CobolNum.noo(-12345L, 2).divide(true, CobolNum.noo(3L, 0), 1, false)
				.toString());
		// The currency sign, commas and spaces are skipped, and CR makes the value negative.
		assertEquals("-1234.50", CobolNum.get(" $1,234.50CR", 2).toString());

		// floating-point sources
		PicDisplay w = display(3, 1, 1, true, 0, false, false);
		assertFalse(w.set(CobolNum.noo(9.5f), false, true));
		assertFalse(w.set(CobolNum.noo(9.486), false, true));
		assertEquals("9.4", w.toString());
		// 9.96 rounds to 10.0, too large for S9V9, so size error is reported and 9.4 stays.
		assertTrue(w.set(CobolNum.noo(9.96), true, true));
		assertEquals("9.4", w.toString());
		w.set(CobolNum.noo(-0.077), true, true);
		assertEquals("-0.1", w.toString());
		w.set(CobolNum.noo(0.3f), false, true);
		w.set(CobolNum.noo(-0.077f), true, true);
		assertEquals("-0.1", w.toString());
		v.set(1.0E-5f);
		assertEquals("0.00", v.toString());
		v.set(-5.0E-2f);
		assertEquals("-0.05", v.toString());

		// P scaling: 99PPP and PPP99
		PicDisplayWP right = new PicDisplayWP(rec, 6, 2, 0, false, null, null, "R", 0, false,
				false, false, 3);
		// 12345.67 keeps only the digits in the 10^4 and 10^3 places, 12, so num() reads 12000
		// while the item shows 12.
		right.set(1234567L, 2, false, false);
		assertEquals("12000 12", right.num() + " " + right);
		PicDisplayWP left = new PicDisplayWP(rec, 8, 0, 2, false, null, null, "L", 0, false,
				false, false, -3);
		// 0.12345 keeps only the digits at 10^-4 and 10^-5, 45, so num() is 0.00045.
		left.set(CobolNum.noo(12345L, 5), false, false);
		assertEquals("0.00045", left.num().toString());
		left.set(12345L, 5, false, false);
		assertEquals("0.00045 45", left.num() + " " + left);
	}

	@Test
	void sizeErrorKeepsOrTruncates() {
		PicDisplay four = display(0, 4, 0, false, 0, false, false);
		four.set(99);
		// With the size check 123456 is refused and 0099 stays; without it the high digits drop,
		// leaving 3456.
		assertTrue(four.set(CobolNum.noo(123456L, 0), false, true));
		assertEquals("0099", text(0, 4));
		assertFalse(four.set(CobolNum.noo(123456L, 0), false, false));
		assertEquals("3456", text(0, 4));

		PicDisplay whole = display(4, 3, 0, false, 0, false, false);
		Pic9Comp_5 twoBytes = new Pic9Comp_5(rec, 7, 2, true, 3, 2, null, null, "C5", false, true);
		whole.set(400);
		// 400.00 is 40000 unscaled, above the 32767 that two signed bytes hold, so size error
		// comes from the byte width even though S9(3)V99 has room for the digits; 300.00 is 30000
		// and fits.
		assertTrue(twoBytes.set(whole.num(), false, true));
		whole.set(300);
		assertFalse(twoBytes.set(whole.num(), false, true));
		assertEquals("300.00", twoBytes.toString());
		PicShort shortest = new PicShort(rec, 9, true, null, null, "SH", false);
		PicDisplay signedWhole = display(48, 5, 0, true, 0, false, false);
		signedWhole.set(-32768);
		assertFalse(shortest.set(signedWhole.num(), false, true));
		// -32768 is the lowest two-byte value and is stored big-endian as 8000.
		assertEquals("8000", NumericItemsJobTest.hex(rec.getMemory(), 9, 2));

		Pic9Comp_5 eight = new Pic9Comp_5(rec, 11, 8, true, 16, 2, null, null, "C8", false, true);
		// The unscaled 5000000000000000000 fits under 2^63 - 1 in eight bytes, so no size error
		// although the picture declares 16 integer digits.
		assertFalse(eight.set(num("50000000000000000.00"), false, true));
		assertEquals("50000000000000000.00", eight.toString());
		Pic9Comp_5 nine = new Pic9Comp_5(rec, 19, 9, true, 20, 0, null, null, "C9", false, true);
		nine.set("-5000000000000000000000");
		rec.getMemory();
		// Nine bytes hold 72 bits: -5000000000000000000000 + 2^72 = -277633517130354786304, the
		// value read back.
		assertEquals("-277633517130354786304", nine.toString());

		PicDisplay twenty = display(28, 20, 0, false, 0, false, false);
		// 1.0E20 has 21 integer digits, one more than 20, so size error; 1.0E10 needs 11 against
		// 10.
		assertTrue(twenty.set(CobolNum.noo(1.0E20), false, true));
		PicDisplay tenNine = display(28, 10, 9, false, 0, false, false);
		assertTrue(tenNine.set(CobolNum.noo(1.0E10f), false, true));

		// 31+ digits (CobolVP31): S9(31)V99
		PicDisplay thirtyOne = display(28, 31, 2, true, 0, false, false);
		CobolNum most = num("9999999999999999999999999999999.99");
		assertFalse(thirtyOne.set(most, false, true));
		assertTrue(thirtyOne.set(most.add1(), false, true));
		assertEquals("9999999999999999999999999999999.99", thirtyOne.toString());
		// Without the size check the overflowing 10^31 + 0.99 loses its high digit and 0.99
		// remains.
		assertFalse(thirtyOne.set(most.add1(), false, false));
		assertEquals("0.99", thirtyOne.toString());
		thirtyOne.set(num("-1234567890123456789012345678901.235"), true, true);
		assertEquals("-1234567890123456789012345678901.24", thirtyOne.toString());
	}

	@Test
	void signLayoutsAndDisplayText() {
		CobolNum v = CobolNum.noo(-125L, 1);
		PicDisplay trailing = display(0, 3, 1, true, 0, false, false);
		PicDisplay leading = display(4, 3, 1, true, 1, false, true);
		PicDisplay sepLead = display(8, 3, 1, true, 0, true, true);
		PicDisplay sepTrail = display(13, 3, 1, true, 0, true, false);
		PicDisplay unsigned = display(18, 3, 1, false, 0, false, false);
		for (NumericVar n : new NumericVar[] {trailing, leading, sepLead, sepTrail, unsigned})
			n.set(v, false, false);
		assertEquals("012u }125 -0125 0125- 0125", text(0, 4) + " " + text(4, 4) + " "
				+ text(8, 5) + " " + text(13, 5) + " " + text(18, 4));

		trailing.set("034r".getBytes());
		leading.set("L250".getBytes());
		// Raw bytes set directly are read back through num().
		assertEquals("-34.2 -325.0", trailing.num() + " " + leading.num());
		String[] texts = {"12-", "-1.5", " 7", "+1,234.5"};
		String[] values = {"-12.0", "-1.5", "7.0", "234.5"};
		for (int i = 0; i < texts.length; i++) {
			sepLead.set(texts[i]);
			// The parsed text drops what does not fit: "+1,234.5" loses its thousands digit to the
			// 3-digit integer part and reads 234.5.
			assertEquals(values[i], sepLead.toString(), texts[i]);
		}
		PicDisplay small = display(30, 1, 2, true, 0, false, false);
		small.setLitValue(-5, 2);
		assertEquals("-0.05", small.num().toString());
		PicX alpha = new PicX(rec, 22, 4, null, null, "A", false, false);
		unsigned.moveTo(alpha);
		assertEquals("0125", alpha.toString());
		PicX text = new PicX(rec, 26, 3, null, null, "T", false, false);
		text.set("12-");
		// The comparison does not treat "12-" as -12, which would compare below 0.
		assertTrue(text.compareTo(CobolNum.noo(0L, 0)) > 0);
	}

	@Test
	void divideByZeroFollowsCheckdiv() {
		PicDisplay q = display(0, 5, 2, true, 0, false, false);
		q.set(CobolNum.noo(100L, 2), false, false);
		CobolNum a = CobolNum.noo(1234L, 2);
		CobolNum big = num("1234567890123456789012");
		try {
			// With checkdiv unset, dividing by zero reports size error for each value class and
			// leaves the quotient at 1.00.
			assertTrue(q.set(a.divide(true, CobolNum.noo(0L, 0), 2, false), false, true));
			assertTrue(q.set(big.divide(true, CobolNum.noo(0L, 0), 2, false), false, true));
			assertTrue(q.set(CobolNum.noo(1.5).divide(true, CobolNum.noo(0L, 0), 2, false),
					false, true));
			assertEquals("1.00", q.toString());

			Config.setProperty("veltera.checkdiv", "1");
			DivideByZeroException ex = assertThrows(DivideByZeroException.class,
					() -> a.divide(true, CobolNum.noo(0L, 2), 2, false));
			// With checkdiv 1 the division throws, with error number 28.
			assertEquals(28, ex.getErrNum());
			Config.setProperty("veltera.checkdiv", "2");
			// With checkdiv 2 no size error is reported and the quotient becomes 0.
			assertFalse(q.set(a.divide(true, CobolNum.noo(0L, 0), 2, false), false, true));
			assertEquals("0.00", q.toString());
			CobolNum inPlace = CobolNum.noo(5L, 0);
			inPlace.divideIntoMe(true, 0);
			assertEquals("0", inPlace.toString());
			Config.setProperty("veltera.checkdiv", "3");
			q.set(big.divide(true, CobolNum.noo(0L, 0), 2, false), false, false);
			// With checkdiv 3 the quotient is the dividend itself: 1234567890123456789012
			// truncated to five integer digits gives 89012.00, and 2.5 / 0.0 gives 2.50.
			assertEquals("89012.00", q.toString());
			q.set(CobolNum.noo(2.5).divide(true, CobolNum.noo(0.0), 2, false), false, true);
			assertEquals("2.50", q.toString());
		} finally {
			// Config holds the setting for the whole run, so it must be unset even when an
			// assertion fails.
			Config.unsetProperty("veltera.checkdiv");
		}
	}

	@Test
	void inPlaceArithmeticKeepsTheWholeValue() {
		CobolNum in = CobolNum.get(6, 0).set(100000L, 0, false);
		in.addToMe((short) 1);
		assertEquals("100001", in.toString());
		CobolNum vp18 = CobolNum.noo(3000000000L, 0);
		// 3000000000 * 2 passes the int range and is still kept whole.
		vp18.multiplyByMe(2);
		assertEquals("6000000000", vp18.toString());
	}

	@Test
	void packedUnpackedBinaryAndFloatEncodings() throws Exception {
		CobolNum v = CobolNum.noo(-125L, 1);
		Pic9Comp_3 packed = new Pic9Comp_3(rec, 0, 4, true, 5, 2, null, null, "P", false);
		Pic9Comp_3 packedU = new Pic9Comp_3(rec, 4, 2, false, 3, 0, null, null, "PU", false);
		Pic9Comp_3 packedBig = new Pic9Comp_3(rec, 6, 12, true, 19, 4, null, null, "PB", false);
		Pic9Comp_2 unpacked = new Pic9Comp_2(rec, 18, 5, true, 3, 1, null, null, "U", false);
		PicBinary bin = new PicBinary(rec, 23, 2, true, 4, 0, null, null, "B", false);
		PicBinary binU = new PicBinary(rec, 25, 2, false, 4, 0, null, null, "BU", false);
		PicNativeFloat flt = new PicNativeFloat(rec, 27, 4, null, null, "F", false);
		packed.set(v, false, false);
		packedU.set(42);
		packedBig.set(CobolNum.noo(265L, 4), false, false);
		unpacked.set(v, false, false);
		bin.set(-2);
		binU.set(-2);
		flt.set(1.5f);
		byte[] m = rec.getMemory();
		// Packed decimal ends with a sign nibble (D negative, C positive, F unsigned); the
		// unsigned binary item stores -2 as 2; 1.5f is IEEE single 3FC00000.
		assertEquals("0001250D 042F 00000000000000000000265C 000102050D FFFE 0002 3FC00000",
				NumericItemsJobTest.hex(m, 0, 4) + " " + NumericItemsJobTest.hex(m, 4, 2) + " "
				+ NumericItemsJobTest.hex(m, 6, 12) + " " + NumericItemsJobTest.hex(m, 18, 5) + " "
				+ NumericItemsJobTest.hex(m, 23, 2) + " " + NumericItemsJobTest.hex(m, 25, 2) + " "
				+ NumericItemsJobTest.hex(m, 27, 4));
		packed.set(new byte[] {0x00, 0x12, 0x34, 0x5D});
		bin.set(new byte[] {(byte) 0x80, 0x01});
		// 0x8001 read as a signed two-byte number is -32767.
		assertEquals("-123.45 -32767 0.0265 1.5", packed.num() + " " + bin.num() + " "
				+ packedBig.num() + " " + flt.num());
		// MOVE between numeric items: the value, truncated to the receiving picture
		packed.moveTo(bin);
		// -123.45 loses its decimals in the integer binary item, and -12.5 loses sign and fraction
		// in the unsigned 3-digit item.
		unpacked.moveTo(packedU);
		assertEquals("-123 12", bin.num() + " " + packedU.num());

		assertEquals(0x4110000000000000L, hfp("doubleToLongBits", double.class, 1.0));
		assertEquals(0.1, hfp("longBitsToDouble", long.class, 0x401999999999999AL));
		// 2^-261 lies below the smallest value the hex format holds, so it converts to zero bits.
		assertEquals(0L, hfp("doubleToLongBits", double.class, Math.scalb(1.0, -261)));
	}

	/**
	 * Runs a FloatingPointConverter method in a fresh copy of the runtime classes that reads
	 * veltera.floating_point_format=ibm_hfp when it loads.
	 */
	private static Object hfp(String method, Class<?> argType, Object arg) throws Exception {
		// Locates the classes directory or jar that holds FloatingPointConverter.
		URL[] urls = {FloatingPointConverter.class.getProtectionDomain().getCodeSource()
				.getLocation()};
		// The property must be set before the class loads in the new loader, because it is read at
		// load.
		System.setProperty("veltera.floating_point_format", "ibm_hfp");
		// With the platform loader as parent, the runtime classes are loaded anew and not shared
		// with the test's copy.
		try (URLClassLoader loader = new URLClassLoader(urls,
				ClassLoader.getPlatformClassLoader())) {
			return loader.loadClass(FloatingPointConverter.class.getName())
					.getMethod(method, argType).invoke(null, arg);
		} finally {
			System.clearProperty("veltera.floating_point_format");
		}
	}
}
