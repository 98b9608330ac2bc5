package com.veltera.types;

import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules of national and DBCS items: characters, not bytes, count in reference modification;
 * the byte order of national characters follows the setting; edited items take their text in the
 * runtime's encoding.
 */
class NationalItemsRulesTest {

	/** X(2:) of 3-character N and G items of any length */
	static final class AnyLengthSubstring implements Callable<String> {
		public String call() {
			// Created with length 0; set gives the length in characters.
			PicNAnyLength n = new PicNAnyLength(new byte[0], 0, 0, null, null, "N", false, false);
			n.set("ABC");
			PicGAnyLength g = new PicGAnyLength(new byte[0], 0, 0, null, null, "G", false, false);
			g.set("ＡＢＣ");
			// Both start at character 2 of 3, so each yields two characters. getLength counts
			// characters (3), not bytes.
			String subs = n.subN(2) + "/" + g.intISub(2);
			return subs + "/" + n.getLength() + "/" + g.getLength();
		}
	}

	@Test
	void substringsOfAnyLengthItemsCountCharacters() throws Exception {
		assertEquals("BC/ＢＣ/3/3", AlphaFreshRuntime.run(AnyLengthSubstring.class,
				"veltera.encoding", "Shift_JIS"));
	}

	/** N and G items of any length linked (SET ADDRESS) to fixed items in the middle of a group */
	static final class LinkedAnyLength implements Callable<String> {
		public String call() {
			PicX grp = new PicX(new byte[16], 0, 16, null, null, "GRP", false, false);
			grp.set("ABCDEFGHIJKLMNOP");
			PicNAnyLength n = new PicNAnyLength(new byte[0], 0, 0, null, null, "N", false, false);
			// After the link, n works over grp bytes 4..7, so EFGH reads as the two characters
			// 0x4546 and 0x4748.
			n.link(new PicN(grp, 4, 4, null, null, "FN", false, false));
			PicGAnyLength g = new PicGAnyLength(new byte[0], 0, 0, null, null, "G", false, false);
			g.link(new PicG(grp, 10, 4, null, null, "FG", false, false));
			String before = n + "/" + g;
			// XY writes 0058 0059 over bytes 4..7, and ＡＢ writes 8260 8261 over 10..13. The rest
			// of grp keeps its bytes.
			n.set("XY");
			g.set("ＡＢ");
			return before + " " + n + "/" + g + " " + AlphaFreshRuntime.hex(grp.getMemory(), 0, 16);
		}
	}

	@Test
	void linkedAnyLengthItemsWorkAtTheLinkedItem() throws Exception {
		// before: the bytes EFGH read as two national characters, KLMN as DBCS text
		assertEquals("\u4546\u4748/KLMN XY/ＡＢ 4142434400580059494a826082614f50",
				AlphaFreshRuntime.run(LinkedAnyLength.class, "veltera.encoding", "Shift_JIS"));
	}

	/** national items written in the byte order in use */
	static final class ByteOrder implements Callable<String> {
		/**
		 * Read as "A" under both byte-order settings, as the expected "AA" shows.
		 */
		static final byte[] LETTER_A = {0, 0x41};

		public String call() {
			PicN n = new PicN(new byte[4], 0, 4, null, null, "N", false, false);
			n.set("A");
			PicAlphaEditN edit = new PicAlphaEditN(new byte[6], 0, 6, null, null, "E", "NBN", false);
			edit.setSpace();
			String literals = new PicN(LETTER_A) + "" + new PicN(LETTER_A);
			// The blank-when-zero flag is true, so zero becomes national spaces rather than
			// digits.
			PicNumEditN blank = new PicNumEditN(new byte[4], 0, 4, null, null, "B", "Z9", false,
					true, '$');
			blank.set(CobolNum.noo(0L, 0));
			PicNumEditN stars = new PicNumEditN(new byte[6], 0, 6, null, null, "S", "*.*", false);
			stars.set(CobolNum.noo(0L, 1));
			PicN all = new PicN(new byte[4], 0, 4, null, null, "ALL", false, false);
			// ALL 7 fills every character with the national '7', 0037.
			new NumericLiteralAll(7, 1, 0, false).moveTo(all);
			return AlphaFreshRuntime.hex(n.getMemory(), 0, 4) + " "
					+ AlphaFreshRuntime.hex(all.getMemory(), 0, 4) + " "
					+ AlphaFreshRuntime.hex(edit.getMemory(), 0, 6) + " " + literals + " "
					+ AlphaFreshRuntime.hex(blank.getMemory(), 0, 4) + " [" + stars + "]";
		}
	}

	@Test
	void nationalBytesFollowTheByteOrderSetting() throws Exception {
		// false writes big-endian UTF-16 and true little-endian; the *.* text is the same either
		// way.
		assertEquals("00410020 00370037 002000200020 AA 00200020 [*.*]",
				AlphaFreshRuntime.run(ByteOrder.class, "veltera.utf16le", "false"));
		assertEquals("41002000 37003700 200020002000 AA 20002000 [*.*]",
				AlphaFreshRuntime.run(ByteOrder.class, "veltera.utf16le", "true"));
	}

	/** text set into alphanumeric and DBCS edited items */
	static final class EditedText implements Callable<String> {
		public String call() {
			PicAlphaEdit x = new PicAlphaEdit(new byte[5], 0, 5, null, null, "X", "XX/XX", false);
			// Half-width katakana take one byte each in Shift_JIS, so four of them fit XX/XX. The
			// G picture inserts the full-width slash.
			x.set("ｱｲｳｴ");
			PicAlphaEditG g = new PicAlphaEditG(new byte[10], 0, 10, null, null, "G", "GG/GG",
					false);
			g.set("ＡＢＣＤ");
			return x + " " + g;
		}
	}

	@Test
	void editedItemsTakeTextInTheRuntimeEncoding() throws Exception {
		assertEquals("ｱｲ/ｳｴ ＡＢ／ＣＤ", AlphaFreshRuntime.run(EditedText.class,
				"veltera.encoding", "Shift_JIS"));
	}
}
