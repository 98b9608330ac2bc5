package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericLiteralAll;
import com.veltera.types.NumericVar;
import com.veltera.types.Pic9Comp_3;
import com.veltera.types.Pic9Comp_5;
import com.veltera.types.PicNativeBinary;
import com.veltera.types.PicX;

/**
 * The runtime facade that programs and the runtime classes call: the current run's data, the
 * data item factories and small byte and string helpers.
 */
public class Factory {
	/** A space in the runtime encoding (veltera.encoding). */
	public static final byte SPACE = CobolVar.getEncByte(" ");

	/** The digit zero in the runtime encoding (veltera.encoding). */
	public static final byte ZERO = CobolVar.getEncByte("0");

	/** National characters are stored little-endian (veltera.utf16le); big-endian by default. */
	public static final boolean UTF16LE = Config.getProperty(".utf16le", false);

	/**
	 * The data of the current run, made on first use.
	 */
	public static FactoryData getCurrent() {
		// VelteraSystem holds one FactoryData per run, so each run gets its own, made here the
		// first time.
		FactoryData fd = (FactoryData) VelteraSystem.get(FactoryData.class);
		if (fd == null) {
			VelteraSystem.set(FactoryData.class, fd = new FactoryData());
		}
		return fd;
	}

	/**
	 * Writes a runtime message to the log when tracing is on, else to the standard error.
	 */
	public static void log(String msg) {
		// -1 asks for the general log; null means tracing is off.
		Logger log = LoggerFactory.get(-1);
		if (log != null) {
			log.info(msg);
		} else {
			System.err.println(msg);
		}
	}

	public static ICobolVar getStrLiteral(String value) {
		return new PicX(value);
	}

	public static NumericVar getNumLiteral(int value, int digits, int scale, boolean pComma) {
		return NumericVar.literal(value, digits, scale, pComma);
	}

	public static NumericLiteralAll getAllNumLiteral(long value, int intLen, int decLen, boolean pComma) {
		return new NumericLiteralAll(value, intLen, decLen, pComma);
	}

	/*
	 * The item factories take the shape of the compiled code's calls: parent or memory, offset
	 * within the record, length in bytes, external and value (the runtime's own callers pass
	 * false and null: plain items), the table sizes, name, decimal point is comma, and then
	 * JUSTIFIED, or for numbers digits, scale, signed and the sign's place (not used by binary
	 * and packed items).
	 */

	/**
	 * An alphanumeric or group item over a memory area; a null area gives the item its own.
	 */
	public static PicX getVarAlphanum(byte[] mem, int offset, int len, boolean external, Object value,
			int[] dimSize, int[] dims, String name, boolean pComma, boolean justified) {
		if (mem == null) {
			// The area is offset+len bytes, so the item still starts at offset: offset 10, len 5
			// gives 15 bytes, the first 10 unused.
			mem = new byte[offset + len];
		}
		return new PicX(mem, offset, len, dimSize, dims, name, pComma, justified);
	}

	/**
	 * An alphanumeric or group item inside a parent group; the offset is within the record.
	 */
	public static PicX getVarAlphanum(CobolVar parent, int offset, int len, boolean external, Object value,
			int[] dimSize, int[] dims, String name, boolean pComma, boolean justified) {
		// external and value are not used.
		return new PicX(parent, offset, len, dimSize, dims, name, pComma, justified);
	}

	/**
	 * A COMP-X item inside a parent group: unsigned or signed binary, big-endian, whose value
	 * uses the whole range of its bytes.
	 */
	public static NumericVar getVarCompX(CobolVar parent, int offset, int len, boolean external, Object value,
			int[] dimSize, int[] dims, String name, boolean pComma, int digits, int scale, boolean signed,
			boolean signSeparate, boolean signLeading) {
		// digits - scale is the count of integer digits: 7 digits with scale 2 give 5.
		// signSeparate and signLeading are not used.
		return new PicNativeBinary(parent, offset, len, signed, digits - scale, scale, dimSize, dims, name, pComma);
	}

	/**
	 * A native binary (COMP-5) item inside a parent group.
	 */
	public static NumericVar getVarNativeBinary(CobolVar parent, int offset, int len, boolean external,
			Object value, int[] dimSize, int[] dims, String name, boolean pComma, int digits, int scale,
			boolean signed, boolean signSeparate, boolean signLeading) {
		// The same integer and decimal split as the other numeric factories.
		return new Pic9Comp_5(parent, offset, len, signed, digits - scale, scale, dimSize, dims, name, pComma, true);
	}

	/**
	 * A packed decimal (COMP-3) item inside a parent group.
	 */
	public static NumericVar getVarPackedAcu(CobolVar parent, int offset, int len, boolean external, Object value,
			int[] dimSize, int[] dims, String name, boolean pComma, int digits, int scale, boolean signed,
			boolean signSeparate, boolean signLeading) {
		return new Pic9Comp_3(parent, offset, len, signed, digits - scale, scale, dimSize, dims, name, pComma);
	}

	public static void myArraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Fills mem[from..to) with the byte.
	 */
	public static void myFill(byte[] mem, int from, int to, byte b) {
		// With to at or below from nothing is written.
		for (int i = from; i < to; i++) {
			mem[i] = b;
		}
	}

	/**
	 * Fills mem[from..to) with the pattern repeated from its first byte (a DBCS or national
	 * space is two bytes).
	 */
	public static void myFill(byte[] mem, int from, int to, byte[] pattern) {
		// pattern must hold at least one byte. The run may end partway through it: a two-byte
		// pattern over 5 bytes writes it twice, then its first byte.
		for (int i = from, j = 0; i < to; i++) {
			mem[i] = pattern[j];
			if (++j == pattern.length) {
				j = 0;
			}
		}
	}

	/**
	 * Fills a short run of len bytes from off with spaces.
	 */
	public static void sps(byte[] mem, int off, int len) {
		// Same result as spl.
		for (int end = off + len; off < end; off++) {
			mem[off] = SPACE;
		}
	}

	/**
	 * Fills a long run of len bytes from off with spaces.
	 */
	public static void spl(byte[] mem, int off, int len) {
		// Arrays.fill checks the range, throwing instead of writing partway.
		java.util.Arrays.fill(mem, off, off + len, SPACE);
	}

	/**
	 * Drops the leading characters up to a space, as String.trim does at both ends.
	 */
	public static String leftTrim(String s) {
		int i = 0;
		int len = s.length();
		// Anything at or below ' ' counts, tab and newline included, as with String.trim.
		while (i < len && s.charAt(i) <= ' ') {
			i++;
		}
		// s itself comes back when nothing is dropped.
		return i == 0 ? s : s.substring(i);
	}

	/**
	 * Drops the trailing characters up to a space, as String.trim does at both ends.
	 */
	public static String rightTrim(String s) {
		int len = s.length();
		while (len > 0 && s.charAt(len - 1) <= ' ') {
			len--;
		}
		return len == s.length() ? s : s.substring(0, len);
	}

	/**
	 * Same as rightTrim.
	 */
	public static String rtrim(String s) {
		return rightTrim(s);
	}
}
