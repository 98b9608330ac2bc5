/*
 * Checks BigCobolDec and BigCobolInt arithmetic, rounding, narrowing and byte output on values
 * beyond the int and long ranges.
 */
package com.veltera.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BigCobolMathTest {

	/**
	 * The character table passed to toByteArray; the expected strings below are built from its
	 * characters.
	 */
	private static final byte[] DIGITS = "0123456789-.".getBytes();

	@Test
	void arithmeticOnValuesAboveOneBillionAndNegative() {
		BigCobolDec a = new BigCobolDec("12345678901234567890.25");
		BigCobolDec b = new BigCobolDec("-987654321.5");
		assertEquals("12345678900246913568.75", a.add(b).toString());
		assertEquals("12345678902222222211.75", a.subtract(b).toString());
		assertEquals("-12193263118655692661990550215.375", a.multiply(b).toString());
		// The quotient is about -12499999881.0107, and ROUND_DOWN cuts it toward zero at two
		// places, which gives -12499999881.01.
		assertEquals("-12499999881.01", a.divide(b, 2, BigCobolDec.ROUND_DOWN).toString());
		assertEquals("3.0", new BigCobolDec("2.95").setScale(1, BigCobolDec.ROUND_HALF_UP).toString());

		BigCobolInt i = new BigCobolInt(3000000000L);
		// The product, -6 times ten to the eighteenth, is too large for an int but still fits in a
		// long.
		assertEquals("-6000000000000000000", i.multiplyInt(new BigCobolInt(-2000000000)).toString());
		assertEquals(1000000001L, i.subtractInt(new BigCobolInt(1999999999)).longValue());
	}

	@Test
	void conversionsKeepEveryDigit() {
		assertEquals("1234567890", new BigCobolDec(1234567890.0).toString());
		assertEquals("1000000000.5", new BigCobolDec(1000000000.5).toString());
		assertEquals("-2147483648", new BigCobolInt(Integer.MIN_VALUE).toString());
		assertEquals("-9223372036854775808", new BigCobolInt(Long.MIN_VALUE).toString());
		assertEquals(Long.MIN_VALUE, new BigCobolInt(Long.MIN_VALUE).longValue());

		BigCobolInt n = new BigCobolInt(20000000005L);
		// Narrowing to 10 digits keeps the low ten, 0000000005, so the value is 5 with precision
		// 1.
		n.narrowMe(10);
		assertEquals("5", n.toString());
		assertEquals(1, n.precision());

		byte[] buf = new byte[8];
		// 5 at scale 3 is 0.005, written without a leading zero in 4 bytes.
		assertEquals(4, new BigCobolDec(5, 3).toByteArray(buf, DIGITS));
		assertEquals(".005", new String(buf, 0, 4));
		assertEquals(4, new BigCobolDec(-34, 2).toByteArray(buf, DIGITS));
		assertEquals("-.34", new String(buf, 0, 4));
	}

	@Test
	void negatedZeroEqualsZero() {
		// Negating zero must not yield a value that compares unequal to zero.
		assertEquals(0, new BigCobolDec("0.00").negate().compareTo(new BigCobolDec("0.00")));
	}
}
