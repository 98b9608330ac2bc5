package com.veltera.rts;

import com.veltera.types.CobolVar;

/**
 * The sign-overpunch tables of zoned decimal items: the sign of a value folded into its first or
 * last digit byte. Each table is indexed [digit][0 for positive, 1 for negative] and holds bytes
 * in CobolVar.encoding; the codes of the digits 1 to 9 follow each other in each column.
 * <ul>
 * <li>dci: positive "{ABCDEFGHI", negative "}JKLMNOPQR" (the zones of a mainframe's zoned
 * decimal);</li>
 * <li>dcm: positive "0123456789", negative "pqrstuvwxy";</li>
 * <li>dcb: positive "0123456789", negative "@ABCDEFGHI";</li>
 * <li>dcr: positive "0123456789", negative "}JKLMNOPQR";</li>
 * <li>dca, the default: positive "0123456789", negative "pqrstuvwxy".</li>
 * </ul>
 * A positive value keeps plain digits in all tables but dci, so an unsigned field reads the same.
 */
public interface SignEncOpt {
	byte[][] dci_encoded_sign = signTable("{ABCDEFGHI", "}JKLMNOPQR");

	byte[][] dcm_encoded_sign = signTable("0123456789", "pqrstuvwxy");

	byte[][] dcb_encoded_sign = signTable("0123456789", "@ABCDEFGHI");

	byte[][] dcr_encoded_sign = signTable("0123456789", "}JKLMNOPQR");

	/**
	 * Same contents as dcm, but a separate array.
	 */
	byte[][] dca_encoded_sign = signTable("0123456789", "pqrstuvwxy");

	/**
	 * Each string needs exactly ten characters, digit i at position i: in the dci table the
	 * negative 3 is the byte of 'L'.
	 */
	private static byte[][] signTable(String positive, String negative) {
		byte[][] table = new byte[10][2];
		for (int i = 0; i < 10; i++) {
			table[i][0] = CobolVar.getEncByte(positive.substring(i, i + 1));
			table[i][1] = CobolVar.getEncByte(negative.substring(i, i + 1));
		}
		return table;
	}
}
