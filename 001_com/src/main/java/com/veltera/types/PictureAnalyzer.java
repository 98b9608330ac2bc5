package com.veltera.types;

import com.veltera.rts.Config;

/**
 * Reads an edit PICTURE for the numeric edited items (PicNumEdit) and gives, for each storage
 * position, what the edit writes there.
 * <p>
 * Storage positions are the picture's characters with the repetitions written out, leaving out
 * V, P and S, which take no storage. A position is either a digit position (getByte gives 0) or
 * an insertion (getByte gives its byte). Digit positions are 9, Z, * and the symbols of a
 * floating string (two or more currency, + or - symbols), except one symbol of each floating
 * string: the last one before the decimal point, which is kept for the currency sign or the sign
 * (getCCStart, getSignPosition). The edit moves that kept position next to the first digit
 * written.
 * <p>
 * Zero suppression (Z, *, floating strings) fills the positions before getReplacementPosition
 * with getReplacementByte until a digit is written there.
 */
public class PictureAnalyzer {

	/**
	 * Alphanumeric edited items store a moved value as it comes, without editing it
	 * (veltera.store_value_without_edit).
	 */
	public static final boolean storeValueWithoutEdit =
			Config.getProperty(".store_value_without_edit", false);

	/** The currency sign as one byte in CobolVar.encoding. */
	public final byte currencyByte;
	/** The currency sign as a character code, for national items. */
	public final int currencyChar;

	private final char currency;
	private final char[] picture;
	private final byte[] bytes;
	private int intLen;
	private int decLen;
	private boolean signed;
	private int sign = -1;
	private int signPosition = -1;
	private boolean signOnHead;
	private int ccStart = -1;
	private boolean foundCurrencyChar;
	private int decimalPointPosition = -1;
	private int replacementPosition;
	private byte replacementByte;
	private boolean blankWhenZero;
	private boolean starWhenZero;
	private int pCount;
	private boolean pOnLeft;
	private CobolNum pNum;

	/**
	 * @param pic the PICTURE string, for example "ZZZ,ZZ9.99-" or "$(4)9.99"
	 * @param pComma DECIMAL-POINT IS COMMA: ',' is the decimal point and '.' the insertion
	 * @param currChar the currency sign, in the picture and in the edited value
	 */
	public PictureAnalyzer(String pic, boolean pComma, char currChar) {
		currency = currChar;
		currencyChar = currChar;
		currencyByte = CobolVar.getEncByte(String.valueOf(currChar));
		char point = pComma ? ',' : '.';

		String expanded = expandParenthesis(pic);
		StringBuffer stor = new StringBuffer(expanded.length());
		int impliedPoint = -1;
		boolean digitSeen = false;
		for (int i = 0; i < expanded.length(); i++) {
			char c = upper(expanded.charAt(i));
			if (c == 'V') {
				impliedPoint = stor.length();
			} else if (c == 'P') {
				// P takes no storage. P symbols before any 9, Z or * make the value a fraction.
				pCount++;
				if (!digitSeen)
					pOnLeft = true;
			} else if (c != 'S') {
				if (c == '9' || c == 'Z' || c == '*')
					digitSeen = true;
				stor.append(c);
			}
		}
		picture = stor.toString().toCharArray();
		int len = picture.length;
		bytes = new byte[len];

		int nCurrency = 0, nPlus = 0, nMinus = 0;
		for (int i = 0; i < len; i++) {
			if (picture[i] == currency)
				nCurrency++;
			else if (picture[i] == '+')
				nPlus++;
			else if (picture[i] == '-')
				nMinus++;
		}
		for (int i = 0; i < len; i++) {
			// A point that is also the currency sign is read as currency, not as the point.
			if (picture[i] == point && picture[i] != currency) {
				decimalPointPosition = i;
				break;
			}
		}
		// Without a point, an implied V or the end stands for it, so all digits are integral when
		// there is neither.
		int pointAt = (decimalPointPosition >= 0) ? decimalPointPosition
				: (impliedPoint >= 0) ? impliedPoint : len;

		// A single currency sign is a fixed insertion; two or more float.
		int floatCurrency = (nCurrency > 1) ? lastBefore(currency, pointAt) : -1;
		int floatSign = -1;
		// When both repeat, + is taken as the floating sign.
		if (nPlus > 1)
			floatSign = lastBefore('+', pointAt);
		else if (nMinus > 1)
			floatSign = lastBefore('-', pointAt);

		int firstSuppression = -1;
		boolean nine = false, star = false;
		digitSeen = false;
		for (int i = 0; i < len; i++) {
			char c = picture[i];
			boolean digit = false;
			if (c == currency) {
				if (nCurrency > 1) {
					// "$$$9.99": floatCurrency is 2, positions 0 and 1 are digits, and 2 keeps the
					// sign. intLen counts 0, 1 and 3, giving 3, and decLen is 2.
					digit = (i != floatCurrency);
					if (firstSuppression < 0)
						firstSuppression = i;
					if (i == floatCurrency) {
						ccStart = i;
						foundCurrencyChar = true;
					}
				} else {
					bytes[i] = currencyByte;
					ccStart = i;
					// A single currency sign is written by the edit only when it comes before
					// every digit.
					foundCurrencyChar = !digitSeen;
				}
			} else if (c == '+' || c == '-') {
				signed = true;
				sign = (c == '+') ? 0 : 1;
				if (nPlus > 1 || nMinus > 1) {
					digit = (i != floatSign);
					if (firstSuppression < 0)
						firstSuppression = i;
					if (i == floatSign) {
						signPosition = i;
						signOnHead = true;
					}
				} else {
					bytes[i] = CobolVar.getEncByte(String.valueOf(c));
					signPosition = i;
					signOnHead = !digitSeen;
				}
			} else if (c == '9') {
				digit = true;
				nine = true;
			} else if (c == 'Z' || c == '*') {
				digit = true;
				if (c == '*')
					star = true;
				if (firstSuppression < 0)
					firstSuppression = i;
			} else if ((c == 'C' || c == 'D') && i + 1 < len
					&& upper(picture[i + 1]) == ((c == 'C') ? 'R' : 'B')) {
				signed = true;
				sign = (c == 'C') ? 2 : 3;
				signPosition = i;
				signOnHead = false;
				bytes[i] = (c == 'C') ? EncBytes.C_C : EncBytes.C_D;
				bytes[i + 1] = (c == 'C') ? EncBytes.C_R : EncBytes.C_B;
				i++;
			} else if (c == 'B') {
				bytes[i] = EncBytes.C_SPACE;
			} else {
				bytes[i] = CobolVar.getEncByte(String.valueOf(c));
			}
			if (digit) {
				digitSeen = true;
				// Digit positions after the point count as decimals, and all of them do when P is
				// on the left.
				if (i < pointAt && !pOnLeft)
					intLen++;
				else
					decLen++;
			}
		}

		if (firstSuppression >= 0) {
			// With nothing to stop it, suppression may reach the end.
			replacementPosition = len;
			for (int i = firstSuppression + 1; i < len; i++) {
				// Suppression stops at the first 9, the point, a trailing sign or a single
				// currency sign. For "ZZZ,ZZ9.99" it stops at 6.
				if (picture[i] == '9' || i == pointAt || i == signPosition && !signOnHead
						|| i == ccStart && nCurrency == 1) {
					replacementPosition = i;
					break;
				}
			}
			// A 9 anywhere means zero still prints digits. Without one, a * gives stars; otherwise
			// zero is blank.
			blankWhenZero = !nine && !star;
			starWhenZero = star && !nine;
		}
		replacementByte = star ? EncBytes.C_STAR : EncBytes.C_SPACE;
	}

	private static char upper(char c) {
		return (c >= 'a' && c <= 'z') ? (char) (c - 'a' + 'A') : c;
	}

	/**
	 * The last position of c before the decimal point, or the first one when there is none.
	 */
	private int lastBefore(char c, int pointAt) {
		int Return = -1;
		for (int i = 0; i < picture.length; i++) {
			if (picture[i] == c) {
				if (i < pointAt || Return < 0)
					Return = i;
				if (i >= pointAt)
					break;
			}
		}
		return Return;
	}

	/**
	 * Writes out the repetitions of a picture: "X(3)BX(2)" gives "XXXBXX".
	 */
	public static String expandParenthesis(String pic) {
		StringBuffer Return = new StringBuffer(pic.length());
		int i = 0;
		while (i < pic.length()) {
			char c = pic.charAt(i++);
			int close;
			// A count is read only when '(' follows at once and a ')' exists. "X(a)" keeps the X
			// and then copies "(a)" as plain characters, and "X(0)" gives nothing.
			if (i < pic.length() && pic.charAt(i) == '(' && (close = pic.indexOf(')', i)) > 0) {
				int n;
				try {
					n = Integer.parseInt(pic.substring(i + 1, close).trim());
				} catch (NumberFormatException e) {
					Return.append(c);
					continue;
				}
				for (int k = 0; k < n; k++)
					Return.append(c);
				i = close + 1;
			} else {
				Return.append(c);
			}
		}
		return Return.toString();
	}

	/**
	 * The byte the edit writes at storage position i, or 0 for a digit position.
	 */
	public byte getByte(int i) {
		return bytes[i];
	}

	/** The number of storage positions. */
	public int length() {
		return bytes.length;
	}

	/** The storage positions of the picture. */
	public char[] getPicture() {
		return picture;
	}

	public int getIntLen() {
		return intLen;
	}

	public int getDecLen() {
		return decLen;
	}

	/** All the digits the picture holds. */
	public int getTotLen() {
		return intLen + decLen;
	}

	/** The picture has a sign: +, -, CR or DB. */
	public boolean getSigned() {
		return signed;
	}

	public boolean getFoundSign() {
		return signed;
	}

	/** 0: + or -; 1: - or space; 2: CR; 3: DB. */
	public int getSign() {
		return sign;
	}

	/** The position of the sign (of C or D for CR and DB), or -1. */
	public int getSignPosition() {
		return signPosition;
	}

	/** The sign comes before the digits. */
	public boolean getSignOnHead() {
		return signOnHead;
	}

	/** The position of the currency sign, or -1. */
	public int getCCStart() {
		return ccStart;
	}

	/** The currency sign is written by the edit: a floating one, or a fixed one in front. */
	public boolean getFoundCurrencyChar() {
		return foundCurrencyChar;
	}

	public char getCurrencyChar() {
		return currency;
	}

	/** The position of the decimal point, or -1 (none, or an implied V). */
	public int getDecimalPointPosition() {
		return decimalPointPosition;
	}

	public int getReplacementPosition() {
		return replacementPosition;
	}

	/** Space, or '*' for check protection. */
	public byte getReplacementByte() {
		return replacementByte;
	}

	/** Every digit position suppresses zeros with spaces (Z or floating), so zero is blank. */
	public boolean isBlankWhenZero() {
		return blankWhenZero;
	}

	/** Every digit position is '*', so zero shows stars. */
	public boolean isStarWhenZero() {
		return starWhenZero;
	}

	/** The picture has P scaling positions. */
	public boolean getFoundP() {
		return pCount > 0;
	}

	/** The P positions are on the left of the digits (the value is a fraction). */
	public boolean getPOnLeft() {
		return pOnLeft;
	}

	/** 10 to the number of P positions. */
	public CobolNum getPNum() {
		if (pNum == null)
			pNum = CobolNum.noo(CobolNum.fact[pCount], 0);
		return pNum;
	}
}
