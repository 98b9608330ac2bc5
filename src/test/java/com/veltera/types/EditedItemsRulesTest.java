/*
 * Each numeric edit case is a picture, an unscaled value and a scale, passed through assertEdits.
 * That method sizes an item from the picture, sets the number and compares the text. Further tests
 * cover BLANK WHEN ZERO, P scaling, size errors, rounding, and the insertions of alphanumeric
 * edited items. Two runtime settings, the encoding and store_value_without_edit, are tested
 * through AlphaFreshRuntime.
 */
package com.veltera.types;

import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The edit rules: signs, currency signs, zero suppression, P scaling, size overflow, and the
 * insertions of alphanumeric edited items.
 */
class EditedItemsRulesTest {

	static PicNumEdit edited(String pic) {
		// The item's length comes from the picture, analysed with '$' as the currency sign.
		int len = new PictureAnalyzer(pic, false, '$').length();
		return new PicNumEdit(new byte[len], 0, len, null, null, "ED", pic, false);
	}

	/** picture, unscaled value, scale, expected edit; repeated */
	static void assertEdits(Object... cases) {
		// Cases come in groups of four, and each failure message names the picture and the value.
		for (int i = 0; i < cases.length; i += 4) {
			PicNumEdit ed = edited((String) cases[i]);
			ed.set(CobolNum.noo(((Number) cases[i + 1]).longValue(), (Integer) cases[i + 2]));
			assertEquals(cases[i + 3], ed.toString(), cases[i] + " <- " + cases[i + 1]);
		}
	}

	@Test
	void signsLeadTrailFloatOrSpellCreditDebit() {
		// For example, -12345 at scale 2 is -123.45. The fixed leading '-' stays in front, and the
		// suppressed comma turns into a space. An unsigned picture such as ZZ9 drops the sign.
		assertEdits(
				"-ZZ,ZZ9.99", -12345, 2, "-   123.45",
				"-ZZ,ZZ9.99", 12345, 2, "    123.45",
				"+9(5)", 123, 0, "+00123",
				"ZZZ9-", -5, 0, "   5-",
				"---,--9", -1234, 0, " -1,234",
				"---,--9", -12, 0, "    -12",
				"+++9", 45, 0, " +45",
				"ZZ9.99DB", -5, 2, "  0.05DB",
				"ZZ9.99CR", 5, 2, "  0.05  ",
				"ZZ9", -5, 0, "  5");
	}

	@Test
	void currencySignsStandFixedOrFloatNextToTheDigits() {
		// A floating $ stands just before the first significant digit: 500 at scale 2 gives "
		// $5.00".
		assertEdits(
				"$ZZ9.99", 5, 2, "$  0.05",
				"$$$,$$9.99", 500, 2, "     $5.00",
				"$$$,$$9.99", 34567, 2, "   $345.67",
				"$$$,$$9.99", 1234567, 2, "$12,345.67",
				"$$$.$$", 5, 2, "  $.05",
				"-$$$9.99", -1234, 2, "- $12.34");
	}

	@Test
	void zerosAreSuppressedProtectedOrBlanked() {
		// An all-Z picture edits zero to spaces. The same zero with asterisks keeps the period:
		// "***.**".
		assertEdits(
				"ZZZ,ZZ9.99", 0, 2, "      0.00",
				"ZZZ,999", 5, 0, "    005",
				"ZZZ.ZZ", 5, 2, "   .05",
				"ZZZ.ZZ", 0, 2, "      ",
				"ZZ/ZZ/ZZ", 1, 0, "       1",
				"***,**9.99", 12345, 2, "****123.45",
				"***.**", 0, 2, "***.**",
				"ZZBZZ9", 12345, 0, "12 345");
		// The true argument before '$' blanks the whole item when its value is zero.
		PicNumEdit blank = new PicNumEdit(new byte[5], 0, 5, null, null, "BWZ", "99.99", false,
				true, '$');
		blank.set(CobolNum.noo(0L, 0));
		assertEquals("     ", blank.toString());
	}

	@Test
	void scalingAndSizeOverflow() {
		PicNumEdit thousands = edited("99PPP");
		// The P positions are implied zeros: 12345 keeps the digits 12, and num() reads them back
		// as 12000.
		thousands.set(CobolNum.noo(12345L, 0));
		assertEquals("12", thousands.toString());
		assertEquals("12000", thousands.num().toString());
		PicNumEdit ed = edited("ZZ9.99");
		ed.set(CobolNum.noo(12345L, 2));
		// With the size check on, 1234.56 does not fit: set returns true and the old 123.45 stays.
		assertTrue(ed.set(CobolNum.noo(123456L, 2), false, true));
		assertEquals("123.45", ed.toString());
		// Without the check, the high digit is dropped, giving 234.56.
		assertFalse(ed.set(CobolNum.noo(123456L, 2), false, false));
		assertEquals("234.56", ed.toString());
		// Rounding turns 123.456 into 123.46.
		ed.set(CobolNum.noo(123456L, 3), true, false);
		assertEquals("123.46", ed.toString());
	}

	@Test
	void alphanumericEditFillsDataPositionsAndKeepsInsertions() {
		PicAlphaEdit date = new PicAlphaEdit(new byte[5], 0, 5, null, null, "AE", "99/99", false);
		// Data positions fill from the left and missing 9 positions become 0: "1" gives "10/00".
		new PicX("1").moveTo((PicX) date);
		assertEquals("10/00", date.toString());
		PicAlphaEdit words = new PicAlphaEdit(new byte[5], 0, 5, null, null, "AE", "XXBXX", false);
		new PicX("ABCDEFG").moveTo((PicX) words);
		assertEquals("AB CD", words.toString());
		words.setSpace();
		assertEquals("     ", words.toString());
		date.setSpace();
		// Clearing keeps the insertion characters.
		assertEquals("  /  ", date.toString());
	}

	/** a value stored into XX/XX/XX by SET ... VALUE (setValue) */
	static final class StoreWithoutEdit implements Callable<String> {
		public String call() {
			PicAlphaEdit ae = new PicAlphaEdit(new byte[8], 0, 8, null, null, "AE", "XX/XX/XX",
					false);
			ae.setValue(new PicX("311224"));
			return ae.toString();
		}
	}

	/** text set into edited items of an EBCDIC record */
	static final class Ebcdic implements Callable<String> {
		public String call() {
			// Text set into a numeric edited item is taken as a number and then edited.
			PicNumEdit num = new PicNumEdit(new byte[6], 0, 6, null, null, "NE", "ZZ9.99", false);
			num.set("12");
			PicAlphaEdit text = new PicAlphaEdit(new byte[5], 0, 5, null, null, "AE", "XX/XX",
					false);
			text.set("ABCD");
			return num + " " + num.num() + " " + text;
		}
	}

	@Test
	void editedItemsTakeTextInTheRuntimeEncoding() throws Exception {
		assertEquals(" 12.00 12.00 AB/CD",
				AlphaFreshRuntime.run(Ebcdic.class, "veltera.encoding", "Cp037"));
	}

	@Test
	void valueIsStoredWithoutEditWhenSetSo() throws Exception {
		// When the setting is false, the value is edited to "31/12/24". When it is true, the value
		// is stored as it is and padded to 8 bytes.
		assertEquals("31/12/24", AlphaFreshRuntime.run(StoreWithoutEdit.class,
				"veltera.store_value_without_edit", "false"));
		assertEquals("311224  ", AlphaFreshRuntime.run(StoreWithoutEdit.class,
				"veltera.store_value_without_edit", "true"));
	}
}
