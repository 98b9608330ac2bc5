package com.veltera.rts;

import com.veltera.types.FloatingPointConverter;

/**
 * One key of a SORT or MERGE: where it lies in the record, how its bytes are to be read and
 * whether it is descending. The type codes are those of CobolVar.getType().
 */
public class SortKeyItem {

	private final boolean descending;
	private final int type;
	/**
	 * Not final, since removeOffset moves it.
	 */
	private int offset;
	private final int size;
	private final SortKey owner;

	/**
	 * @param descending true for a DESCENDING key
	 * @param type the CobolVar.getType() code of the key item
	 * @param offset the key's offset in the record
	 * @param size the key's length in bytes
	 * @param digits the number of digits (0 when not given); the bytes alone decide the order
	 * @param owner the key set whose collating sequence applies
	 */
	public SortKeyItem(boolean descending, int type, int offset, int size,
			int digits, SortKey owner) {
		this.descending = descending;
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.owner = owner;
	}

	/**
	 * Makes the offset relative to a point further on in the memory.
	 */
	public void removeOffset(int offs) {
		// An offset of 20 after removeOffset(8) becomes 12.
		offset -= offs;
	}

	/**
	 * Compares the key in two records: below zero when a comes first in the sort order.
	 */
	public int compare(byte[] a, byte[] b) {
		int r;
		// Unlisted type codes fall to a byte comparison through the collating sequence.
		switch (type) {
		case 2:
		case 3:
		case 4:
		case 5:
			r = compareDisplay(a, b);
			break;
		case 6:
			r = compareUnpacked(a, b);
			break;
		case 8:
			r = comparePacked(a, b);
			break;
		case 11:
		case 13:
			r = compareBinary(a, b, true);
			break;
		case 14:
			r = compareBinary(a, b, false);
			break;
		case 15:
			r = compareFloat(a, b);
			break;
		default:
			r = compareAlpha(a, b);
		}
		return descending ? -r : r;
	}

	/**
	 * Byte by byte through the collating sequence.
	 */
	private int compareAlpha(byte[] a, byte[] b) {
		for (int i = offset, end = offset + size; i < end; i++) {
			// With no owner the natural byte order applies.
			int wa = (owner != null) ? owner.weight(a[i] & 0xff) : a[i] & 0xff;
			int wb = (owner != null) ? owner.weight(b[i] & 0xff) : b[i] & 0xff;
			if (wa != wb) {
				return wa < wb ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Signed DISPLAY: 2 trailing separate, 3 trailing embedded, 4 leading separate, 5 leading
	 * embedded sign. Both keys have the same picture, so the digits are compared in place.
	 */
	private int compareDisplay(byte[] a, byte[] b) {
		int first = offset, last = offset + size, signPos;
		boolean separate = (type == 2 || type == 4);
		switch (type) {
		case 2:
			// A separate sign byte is left out of the digits; an embedded one stays in and its
			// digit comes from overpunchDigit.
			signPos = --last;
			break;
		case 4:
			signPos = first++;
			break;
		case 3:
			signPos = last - 1;
			break;
		default:
			signPos = first;
		}
		// A separate sign is negative only when it is '-'; any other byte reads as positive.
		boolean negA = separate ? a[signPos] == '-' : isNegativeOverpunch(a[signPos]);
		boolean negB = separate ? b[signPos] == '-' : isNegativeOverpunch(b[signPos]);
		int mag = 0;
		boolean zeroA = true, zeroB = true;
		for (int i = first; i < last; i++) {
			boolean embedded = !separate && i == signPos;
			// The low half of a byte is its digit: '7' (0x37) gives 7. Equal lengths let the first
			// differing digit decide.
			int da = embedded ? overpunchDigit(a[i]) : a[i] & 0x0f;
			int db = embedded ? overpunchDigit(b[i]) : b[i] & 0x0f;
			zeroA &= da == 0;
			zeroB &= db == 0;
			if (mag == 0 && da != db) {
				mag = da < db ? -1 : 1;
			}
		}
		// A negative zero counts as zero, so -0 and +0 compare equal.
		return signed(mag, negA && !zeroA, negB && !zeroB);
	}

	/**
	 * Packed decimal: two digits a byte, the last half byte is the sign (D or B negative).
	 */
	private int comparePacked(byte[] a, byte[] b) {
		int last = offset + size - 1;
		boolean negA = isNegativeNibble(a[last] & 0x0f);
		boolean negB = isNegativeNibble(b[last] & 0x0f);
		int mag = 0;
		boolean zeroA = true, zeroB = true;
		for (int i = offset; i <= last; i++) {
			for (int shift = 4; shift >= 0; shift -= 4) {
				// The low half of the last byte is the sign: X'123D' is -123.
				if (i == last && shift == 0) {
					break;
				}
				int da = (a[i] >> shift) & 0x0f;
				int db = (b[i] >> shift) & 0x0f;
				zeroA &= da == 0;
				zeroB &= db == 0;
				if (mag == 0 && da != db) {
					mag = da < db ? -1 : 1;
				}
			}
		}
		return signed(mag, negA && !zeroA, negB && !zeroB);
	}

	/**
	 * Signed unpacked decimal: one digit a byte, then a sign byte (0x0D or 0x0B negative).
	 */
	private int compareUnpacked(byte[] a, byte[] b) {
		int last = offset + size - 1;
		boolean negA = isNegativeNibble(a[last] & 0x0f);
		boolean negB = isNegativeNibble(b[last] & 0x0f);
		int mag = 0;
		boolean zeroA = true, zeroB = true;
		for (int i = offset; i < last; i++) {
			int da = a[i] & 0x0f;
			int db = b[i] & 0x0f;
			zeroA &= da == 0;
			zeroB &= db == 0;
			if (mag == 0 && da != db) {
				mag = da < db ? -1 : 1;
			}
		}
		return signed(mag, negA && !zeroA, negB && !zeroB);
	}

	/**
	 * Big-endian binary, two's complement when signed (PicBinary and PicNativeBinary store it so).
	 */
	private int compareBinary(byte[] a, byte[] b, boolean signed) {
		for (int i = offset, end = offset + size; i < end; i++) {
			// Only the first byte carries the sign: FF 00 (-256) comes before 00 01 (1).
			int va = (i == offset && signed) ? a[i] : a[i] & 0xff;
			int vb = (i == offset && signed) ? b[i] : b[i] & 0xff;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Float (4 bytes) or double (8 bytes), big-endian bits decoded through FloatingPointConverter.
	 */
	private int compareFloat(byte[] a, byte[] b) {
		long la = bits(a), lb = bits(b);
		// Any size but 4 is read as a double. Float.compare and Double.compare put -0.0 before 0.0
		// and NaN after all others.
		if (size == 4) {
			return Float.compare(FloatingPointConverter.intBitsToFloat((int) la),
					FloatingPointConverter.intBitsToFloat((int) lb));
		}
		return Double.compare(FloatingPointConverter.longBitsToDouble(la),
				FloatingPointConverter.longBitsToDouble(lb));
	}

	private long bits(byte[] m) {
		long v = 0;
		for (int i = offset, end = offset + size; i < end; i++) {
			v = (v << 8) | (m[i] & 0xff);
		}
		return v;
	}

	private static int signed(int magnitude, boolean negA, boolean negB) {
		if (negA != negB) {
			return negA ? -1 : 1;
		}
		// -5 against +3 gives -1 from the signs alone; -5 against -3 turns the magnitude result 1
		// into -1.
		return negA ? -magnitude : magnitude;
	}

	private static boolean isNegativeNibble(int n) {
		// Any other sign half, such as C or F, reads as positive.
		return n == 0x0d || n == 0x0b;
	}

	/**
	 * A digit with the sign folded in, read through the tables of SignEncOpt: '0'..'9' and
	 * '{','A'..'I' positive; 'p'..'y', '}','J'..'R' and '@' negative; zoned X'D0'..X'D9' by its
	 * high half. 'A'..'I' are taken as positive, so the negative digits of the dcb table come out
	 * as positive ones.
	 */
	private static boolean isNegativeOverpunch(byte c) {
		int b = c & 0xff;
		return (b >= 0x70 && b <= 0x79) || b == 0x7d || b == 0x40
				|| (b >= 0x4a && b <= 0x52) || (b & 0xf0) == 0xd0;
	}

	private static int overpunchDigit(byte c) {
		int b = c & 0xff;
		// '{' and '}' are 0; 'A'..'I' give 1..9, 'J'..'R' give 1..9 ('M' is 4), and everything
		// else gives its low half, as 'r' gives 2.
		if (b == 0x7b || b == 0x7d) {
			return 0;
		}
		if (b >= 0x41 && b <= 0x49) {
			return b - 0x40;
		}
		if (b >= 0x4a && b <= 0x52) {
			return b - 0x49;
		}
		return b & 0x0f;
	}
}
