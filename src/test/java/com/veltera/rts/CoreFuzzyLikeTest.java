package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

import com.veltera.types.PicX;

/**
 * LIKE with an error count (CobolVar.isLike(pattern, flags, errors)): the item, trimmed as the
 * flags say, must match within that many inserted, left out or changed characters.
 */
class CoreFuzzyLikeTest {
	static PicX item(String value, int len) {
		// "colour" in 10 bytes leaves four trailing spaces.
		PicX rec = Factory.getVarAlphanum((byte[]) null, 0, len, false, null, null, null, "WS-NAME", false, false);
		rec.set(value);
		return rec;
	}

	@Test
	void likeWithErrors() {
		PicX name = item("colour", 10);
		PicX pattern = item("colo.r", 10);
		// 4: trailing spaces of the item are dropped; the pattern is always right-trimmed
		assertTrue(name.isLike(pattern, 4, 0));
		assertFalse(name.isLike(pattern, 0, 0), "untrimmed: four spaces too many");
		assertTrue(name.isLike(pattern, 0, 4));
		// "colr" needs the two left-out characters of "colour", so one error is not enough.
		assertTrue(name.isLike(item("colr", 10), 4, 2));
		assertFalse(name.isLike(item("colr", 10), 4, 1));
		// 1: case is ignored
		assertTrue(item("ABC123", 6).isLike(item("[a-c]+\\d{3}", 12), 1, 0));
		assertFalse(item("ABC123", 6).isLike(item("[a-c]+\\d{3}", 12), 0, 0));
		// Ignoring case, ABX123 differs from "abc" then digits only by X for C: one change.
		assertTrue(item("ABX123", 6).isLike(item("(ab|cd)c\\d+", 12), 1, 1));
		// A malformed pattern fails when the FuzzyRegexp is built.
		assertThrows(PatternSyntaxException.class, () -> new FuzzyRegexp("a(b", false));
	}
}
