package com.veltera.types;

import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicNumEdit;
import com.veltera.rts.VelteraRuntimeException;

import java.io.UnsupportedEncodingException;

/**
 * Used to represent a numeric edited item (also blank when 0), formatted
 * according to its <code>PictureAnalyzer</code>.
 */
public class PicNumEdit extends PicX implements EncBytes, IPicNumEdit {
	private final static long serialVersionUID = 123L;
	private final static CobolNum zero = CobolNum.noo(0L, 0);
	
	// 1 = abend, -1 = log a warning, 0 = no check
	protected static int checkNC = 0;
	static {
		// Only the first character of the setting is read. Any value outside the known yes/no
		// letters is parsed again as an integer, which lets -1 select warning mode.
		char tmp = Config.getProperty(
				".check.numeric_content", "N").charAt(0);
		if ((tmp == 'Y') || (tmp == 'y')
				|| (tmp == 'S') || (tmp == 's')
				|| (tmp == 'T') || (tmp == 't') || (tmp == '1'))
			checkNC = 1;
		else if ((tmp == 'N') || (tmp == 'n')
				|| (tmp == 'F') || (tmp == 'f') || (tmp == '0'))
			checkNC = 0;
		else
			checkNC = Config.getProperty(
					".check.numeric_content", 0);
	}
			
	/**
	 * CobolNum representing the value of this variable.
	 */
	private CobolNum theValue;
	
	/**
	 * The <code>PictureAnalyzer</code> that describes the format of the
	 * variable.
	 */
	protected final PictureAnalyzer format;
	private byte[] buffer;
	
	private final String picture;
	private final byte[] ccBytes;
	protected boolean blankWhenZero;
	private int end;

	public PicNumEdit(byte[] mem, int offs, int phisicLen, int[] dimSize,
			int[] dim, String name, String pic, boolean pComma, 
			boolean blWhenZero, char currChar) {
		super(mem, offs, phisicLen, dimSize, dim, name, pComma, false);
		picture = pic;
		end = curOffset + getLength();
		format = new PictureAnalyzer(pic, pComma, currChar);
		ccBytes = new byte []{ format.currencyByte };
		blankWhenZero = blWhenZero || format.isBlankWhenZero();
		theValue = CobolNum.get(format.getTotLen(), format.getDecLen());
		buffer = new byte[phisicLen + 1];
	}

	public PicNumEdit(CobolVar parent, int offs, int phisicLen, 
			int[] dimSize, int[] dim, String name, 
			String pic, boolean pComma, boolean blWhenZero, char currChar) {
		super(parent, offs, phisicLen, dimSize, dim, name, pComma, false);
		picture = pic;
		end = curOffset + getLength();
		format = new PictureAnalyzer(pic, pComma, currChar);
		ccBytes = new byte []{ format.currencyByte };
		blankWhenZero = blWhenZero || format.isBlankWhenZero();
		theValue = CobolNum.get(format.getTotLen(), format.getDecLen());
		buffer = new byte[phisicLen + 1];
	}

	public PicNumEdit(byte[] mem, int offs, int phisicLen, int[] dimSize,
			int[] dim, String name, String pic, boolean pComma) {
		this(mem, offs, phisicLen, dimSize, dim, name, pic, pComma, false,
				'$');
	}

	public PicNumEdit(CobolVar parent, int offs, int phisicLen, int[] dimSize,
			int[] dim, String name, String pic, boolean pComma) {
		this(parent, offs, phisicLen, dimSize, dim, name, pic, pComma, false, '$');
	}

	protected Object clone() {
		PicNumEdit pne;
		try {
			pne = (PicNumEdit) super.clone();
			// The clone receives its own value and scratch buffer. Sharing them with the original
			// would let one instance corrupt the other's formatting.
			pne.theValue = CobolNum.noo(theValue);
			pne.buffer = new byte[buffer.length];
		} catch (CloneNotSupportedException e) {
			pne = null;
		}
		return pne;
	}

	public char getCurrencyChar () {
		return format.getCurrencyChar();
	}

	public boolean isNumericCheckContent() {
		// The edited text is compared position by position with the picture, so the text has to be
		// at least as long as the array the picture returns.
		char[] mem = toString().toCharArray();
		char[] intPicture = format.getPicture();
		if (blankWhenZero) {
			int i = 0;
			// An all-blank field is valid only when blank-when-zero applies, because that is how
			// zero is displayed in that case.
			for (; i < mem.length && mem[i] == ' '; i++);
			if (i == mem.length) {
				return true;
			}
		}
		for (int i = 0; i < mem.length; i++) {
			if ((intPicture[i] == '9' && !Character.isDigit(mem[i]))
			 || (intPicture[i] == '+' && mem[i] != '+' && mem[i] != '-' &&
			    !Character.isDigit(mem[i]))
			 || (intPicture[i] == '-' && mem[i] != '-' && mem[i] != ' ' &&
			    !Character.isDigit(mem[i]))
			 || (intPicture[i] == 'Z' && mem[i] != ' ' &&
			    !Character.isDigit(mem[i]))) {
				return false;
			}
		}
		return true;
	}

	public CobolVar moveTo(NumericVar dest) {
		dest.set(num(), false, false);
		return this;
	}

	/**
	 * @exclude
	 */
	public CobolVar moveTo(PicNumEdit dest) {
		dest.set(num(), false, false);
		return this;
	}

	/**
	 * @exclude
	 */
	public CobolVar moveTo(PicX dest) {
		dest.set(this);
		return this;
	}

	/**
	 * Update the memory given in input with a <code>CobolNum</code>
	 * and format it with the <code>PictureAnalyzer</code>'s rules.
	 */
	void updateMemory(byte[] mem, CobolNum value) {
		// Zero is handled before formatting: blank-when-zero writes only spaces, and
		// star-when-zero keeps the insertion bytes while every digit position becomes a star.
		if (value.signum() == 0) {
			if (blankWhenZero) {
				for (int i = curOffset; i < end; i++) {
					mem[i] = C_SPACE;
				}
				return;
			} else if (format.isStarWhenZero()) {
				for (int i = curOffset; i < end; i++) {
					byte c = format.getByte(i - curOffset);
					if (c == '\0') {
						mem[i] = C_STAR;
					} else {
						mem[i] = c;
					}
				}
				return;
			}
		}
		// P scaling happens before formatting, so the bytes hold only the digits the picture
		// stores.
		if (format.getFoundP()) {
			value = P(value,true);
		}
		// Setting the scale to the picture's decimal length means the byte form always carries
		// exactly that many fraction digits, which internalSet aligns on the point.
		value.setScale(format.getDecLen(), false, false);
		int srcLen = value.toByteArray(buffer);
		internalSet(buffer, 0, srcLen, false, mem);
	}

	void updateMemory(byte[] mem) {
		updateMemory(mem, num());
	}

	public boolean set(CobolNum d) {
		return set(d, false, false);
	}

	public boolean set(CobolNum d, boolean rounded, boolean checkOverflow) {
		// A final item ignores assignments and reports them as an overflow.
		if (isFinal)
			return true;
		if (format.getFoundP()) {
			d = P(d, true);
		}
		boolean oflow;
		// The overflow check runs against the integer length of the picture. When checkOverflow is
		// set, the old value is left untouched. Without it, the high-order digits are truncated by
		// setSizeDigit.
		if ((oflow = d.isOverflow(theValue, format.getIntLen()))
				&& checkOverflow) {
			return true;
		}
		theValue.set(d, rounded, false);
		// An unsigned picture stores the absolute value.
		if (!format.getSigned() && theValue.signum() < 0) {
			theValue.negateMe();
		}
		if (format.getDecLen() != d.scale()) {
			theValue.setScale(format.getDecLen(), rounded, false);
		}
		if (oflow) {
			theValue.setSizeDigit(format.getIntLen(), format.getDecLen());
		}
		// Only the cached number changes here; the edited bytes are rebuilt later, when the memory
		// is next read.
		memory.setUnsync(this);
		return false;
	}
	
	/**
	 * Set the value of this <code>PicNumEdit</code> in according to given 
	 * parameters
	 * 
	 * @param unscaled the unscaled value
	 * @param scale the scale
	 * @param rounded if it's <code>true</code> do rounding
	 * @param checkOverflow if it's <code>true</code> check the overflow
	 * @return <code>true</code> if it is overflow
	 */
	public boolean set(long unscaled, int scale, boolean rounded, boolean checkOverflow) {
		if (isFinal)
			return true;
		if (format.getFoundP()) {
			unscaled = P(unscaled, true);
		}
		int decLen = format.getDecLen();
		int intLen = format.getIntLen();
		boolean signed = format.getSigned();
		int scaleDiff = scale - decLen;
		// Rounding has to happen while the extra fraction digits still exist. With scale 3, decLen
		// 2 and value 1235, the result rounds to the 124 range before setScale truncates.
		if ( rounded && scaleDiff > 0 ) {
			unscaled = CobolNum.roundUpIfNeeded(unscaled, scaleDiff);
		}
		boolean oflow;
		if ((oflow = CobolNum.isLongOverflow(unscaled, scale, intLen))
				&& checkOverflow) {
			return true;
		}
		if (!signed && unscaled < 0) {
			unscaled = - unscaled;
		}
		theValue.set(unscaled, scale);
		if (decLen != scale) {
			theValue.setScale(decLen, false, false);
		}
		if (oflow) {
			theValue.setSizeDigit(intLen, decLen);
		}
		memory.setUnsync(this);
		return false;
	}

	void setBytes(byte[] src, int srcStart, int srcLen) {
		int srcEnd = srcStart + srcLen;
		// Leading zero characters are stripped so they do not take up integer digit positions in
		// internalSet.
		for (; srcStart < srcEnd && src[srcStart] == C_0; srcStart++);
		internalSet(src, srcStart, srcEnd, true, getMemory());
	}

	public boolean set(String s) {
		byte[] src = s.getBytes(java.nio.charset.Charset.forName(encoding));
		int srcOffs = 0;
		for (; srcOffs < src.length && src[srcOffs] == C_0; srcOffs++);
		internalSet(src, srcOffs, src.length, true, getMemory());
		return false;
	}

	public boolean set(boolean value) {
		return set(CobolNum.noo(value ? 1L : 0L, 0), false, false);
	}

	public boolean set(byte value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(char value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(short value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(int value) {
		return set(CobolNum.noo(value, 0), false, false);
	}
	
	public boolean set(long value) {
		return set(CobolNum.noo(value, 0), false, false);
	}
	
	public boolean set(float value) {
		return set(CobolNum.noo((double) value), false, false);
	}
	
	public boolean set(double value) {
		return set(CobolNum.noo(value), false, false);
	}
	
	/**
	 * @exclude
	 */
	protected void set(NumericVar nv) {
		set(nv.num(), false, false);
	}
	
	/**
	 * @exclude
	 */
	void internalSet(CobolVar cv) {
		// Blank-when-zero is switched off during the move and the memory is read once, so a zero
		// value is materialized as digits rather than blanks. The flag is then restored.
		boolean save = blankWhenZero;
		blankWhenZero = false;
		cv.moveTo(this);
		getMemory();
		blankWhenZero = save;
	}

	/**
	 * @exclude
	 */
	protected void set(PicX px) {
		set(px.toString());
	}
	
	/**
	 * @exclude
	 */
	protected void set(PicNumEdit pne) {
		set(pne.num(), false, false);
	}
	
	public boolean toboolean() {
		return num().signum() != 0;
	}
	
	public byte tobyte() {
		return (byte) num().intValue();
	}
	
	public char tochar() {
		return (char) num().intValue();
	}
	
	public short toshort() {
		return (short) num().intValue();
	}
	
	public int toint() {
		return num().intValue();
	}
	
	public long tolong() {
		return num().longValue();
	}

	public float tofloat() { 
		return num().floatValue();
	}
	
	public double todouble() {
		return num().doubleValue();
	}

	public void defaultInitialize() {
		// The raw unscaled field is cleared first so that no stale value remains before the scale
		// is set.
		theValue.lnUnscValue = 0;
		theValue.set(0L, format.getDecLen());
		memory.setUnsync(this);
	}

	public void setZero() {
		defaultInitialize();
	}
	
	public void setAllZero() {
		defaultInitialize();
	}

	public int scale() {
		return format.getDecLen();
	}
	
	public CobolNum num() {
		// The cached number is reparsed from the edited bytes only when another view wrote to
		// memory last.
		if (!memory.isLastUsed(this)) {
			updateCache(memory.getMemory(this), theValue);
		}
		if (format.getFoundP()) {
			return P(theValue,false);
		}
		return theValue;
	}

	/**
	 * Initialize the memory with the format specified. This method is used when the
	 * incoming value is into a normal byte array
	 */
	protected void internalSet(byte[] src, int srcOffs, int srcEnd,
			boolean isString, byte[] mem) {
		// An empty source is treated as a single zero digit.
		if (srcEnd - srcOffs <= 0) {
			internalSet(new byte[] { C_0 }, 0, 1, false, mem);
			return;
		}
		boolean minus = false;
		int dotIdx;
		int i = srcOffs;
		int j;
		int temp;
		// skip the minus on the received object
		if (!isString) {
			// The minus sign is honoured only when the picture is signed; otherwise the magnitude
			// is kept.
			if (src[srcOffs] == C_MINUS) {
				i++;
				if (format.getSigned()) {
					minus = true;
				}
			}
		}
		// Serching for the decimal point
		if (isString) {
			// Edited string input has no point to look for, so all of it counts as integer digits.
			dotIdx = srcEnd;
		} else {
			for (dotIdx = srcOffs; 
			dotIdx < srcEnd && src[dotIdx] != C_POINT; 
			dotIdx++);
		}
		// find the Integer zone length
		temp = format.getIntLen() - dotIdx + i;
		// Clamp to the start of the field when the source is too wide; the surplus high-order
		// digits are skipped further down by advancing i.
		j = (temp < 0) ? curOffset : curOffset + temp;
		// Adjust the J position
		int ccStart = format.getCCStart();
		int ccEnd = ccStart + ccBytes.length - 1;
		int signPosition = format.getSignPosition();
		// Every insertion byte, sign position or currency position met before j shifts the first
		// digit slot one place right, since those positions never receive a digit.
		for (int x = curOffset;x <= j;x++) {
			if (format.getByte(x
					- curOffset) != '\0'
					|| ((curOffset + signPosition) == x)
						|| ((x - curOffset) >= ccStart
								&& (x - curOffset) <= ccEnd))
			j++;
		}
		// A single leading zero in a non-string source is dropped so that it does not take up a
		// digit slot; setBytes and set(String) strip leading zeros for string input.
		if (src[i] == C_0 && !isString) {
			i++;
			j++;
		}
		// Drop the high-order digits that do not fit, which truncates the integer part on
		// overflow.
		if (temp < 0) {
			i -= temp;
		}
		int currSignPosition = signPosition;
		int decimalPointPosition = format.getDecimalPointPosition();
		// If there is a sign on the head
		if (format.getFoundSign() && format.getSignOnHead()) {
			// I Check on the final position of j if there is an overflow
			int init = j - curOffset;
			int lastPos = end - 1;
			if (signPosition >= init) {
				currSignPosition = init;
				j++;
				for (int x = j;(curOffset
						+ currSignPosition) < lastPos
								&&
						format.getByte(x - curOffset)
								!= '\0'
								&& (x++)
									- curOffset
										!= decimalPointPosition;
									currSignPosition++);
			}
		}
		// If there is the currency char in the picture
		int currccStart = format.getCCStart();
		int currccEnd = currccStart + ccBytes.length -1;
		// A floating currency symbol is moved right in the same way so that it sits next to the
		// first significant digit.
		if (format.getFoundCurrencyChar()) {
			// I check if there is an overflow
			int init = j - curOffset;
			if (ccEnd >= init) {
				currccEnd = init;
				currccStart = currccEnd - ccBytes.length + 1;
				int formatIdx = currccEnd + 1;
				int formatLen = format.length();
				if (formatIdx < formatLen) {
					j++;
					// I have to recharge the limits with the right values
					while (formatIdx < formatLen
							&& (curOffset + currccEnd) < end
							&& format.getByte(formatIdx) != '\0'
							&& formatIdx != decimalPointPosition) {
						formatIdx++;currccStart++;currccEnd++;
					}
				} else {
					currccStart++;
					currccEnd++;
				}
			}
		}
		// Now I have to adjust and fill the byte memory in according to
		// the PictureAnalyzer
		int replacementPosition = format.getReplacementPosition();
		byte replacementChar = format.getReplacementByte();
		// Pre-fill the whole field: insertion bytes from the picture, the replacement byte (space
		// or star) for leading suppressed positions, and zero for every other digit slot. The copy
		// loop below then overwrites only the positions that carry digits.
		for (int x = curOffset; x < end; x++) {
			int fofs = x - curOffset;
			byte fch = format.getByte(fofs);
			if (fofs == 0 && fch != 0) {
				mem[x] = fch;
			} else if (fofs < replacementPosition) {
				// Until there is a replacement char, go on
				mem[x] = replacementChar;
			} else if (fch != 0) {
				// The char given by the PictureAnalyzer byte is not null?
				mem[x] = fch;
			} else {
				mem[x] = C_0;
			}
		}
		// Finally I have to put in the right memory given by the cob var
		// the genuine data
		// Skip the decimal point because it's already printed on the
		// memory using the rules of the PictureAnalyzer
		while (i < srcEnd && j < end) {
			// A numeric source brings its own point; the picture already wrote the decimal point,
			// so the source point is skipped.
			if (i == dotIdx && !isString) {
				i++;
				continue;
			}
			if (format.getByte(j - curOffset) == 0) {
				// The char given by the PictureAnalyzer byte is null:
				// copy a digit unless this is the sign or currency position
				if (!((((curOffset
						+ currSignPosition)
							== j)
								|| ((j
										- curOffset)
											>= currccStart
												&& (j
														- curOffset)
														<= currccEnd)))) {
					mem[j] = src[i++];
				}
			} else {
				mem[j] = format.getByte(j - curOffset);
			}
			j++;
		}
		// The next rule is about the insertion of the currency char on
		// the PictureAnalyzer
		if (format.getFoundCurrencyChar()) {
			int p = (currccStart != -1) ? curOffset + currccStart : end
					- ccBytes.length;
			for (int idx = 0; idx < ccBytes.length && p < mem.length; idx++, p++) {
				mem[p] = ccBytes[idx];
			}
		}
		if (format.getSigned()) {
			// Get the sign position
			int p = (currSignPosition != -1) ? curOffset + currSignPosition
					: end - 1;
			// Sign codes: 0 writes + or -, 1 writes - or space, 2 writes CR, 3 writes DB. Codes 2
			// and 3 always use the last two bytes of the field.
			switch (format.getSign()) {
			case 0:
				// put + or -
				if (minus) {
					mem[p] = C_MINUS;
				} else {
					mem[p] = C_PLUS;
				}
				break;
			case 1:
				// put - or space
				if (minus) {
					mem[p] = C_MINUS;
				} else {
					mem[p] = C_SPACE;
				}
				break;
			case 2:
				if (minus) {
					mem[end - 2] = C_C;
					mem[end - 1] = C_R;
				} else {
					mem[end - 2] = C_SPACE;
					mem[end - 1] = C_SPACE;
				}
				break;
			case 3:
				if (minus) {
					mem[end - 2] = C_D;
					mem[end - 1] = C_B;
				} else {
					mem[end - 2] = C_SPACE;
					mem[end - 1] = C_SPACE;
				}
				break;
			default:
				break;
			}
		}
		// When the first byte is not a digit, an insertion point or comma that comes before any
		// digit is shifted one place right and a space takes its place, unless the field is
		// star-filled. Without this, a suppressed value would show a dangling separator.
		byte b = mem[curOffset];
		if (b < C_0 || b > C_9) {
			int myEnd = (decimalPointPosition >= 0) ? 
				curOffset + decimalPointPosition : end;
			for (int x = curOffset + 1; x < myEnd; x++) {
				b = mem[x];
				if (b >= C_0 && b <= C_9) {
					return;
				}
				if (b == C_POINT || b == C_COMMA) {
					for (int y = x; y > curOffset; y--) {
						mem[y] = mem[y - 1];
					}
					if (mem[curOffset] != C_STAR) {
						mem[curOffset] = C_SPACE;
					}
				}
			}
		}
	}

	/**
	 * Got the memory value, update the cache copy and the CobolNum
	 * @param mem the memory
	 * @param cn the CobolNum
	 */
	void updateCache(byte[] mem, CobolNum cn) {
		if (checkNC != 0) {
			checkNumericContent();
		}
		String str;
		try {
			// The edited bytes are parsed back into a number at the picture's scale. If the
			// configured encoding is not supported, the platform default is used.
			str = new String(mem, getOffset(), getLen(), encoding);
		} catch (UnsupportedEncodingException e) {
			str = new String(mem, getOffset(), getLen());
		}
		cn.set(CobolNum.get(str, format.getDecLen()),false,false);
	}

	protected void updateEnd() {
		end = curOffset + getLength();
	}

	/**
	 * <p>Get the variable located at the positions specified by the argument.
	 * Each item indicates the position for one dimension. The first item the
	 * first dimension and so on.
	 * @param idxs the indexes
	 * @return the resulting variable
	 */
	public PicNumEdit atEdit(int[] idxs) {
		return (PicNumEdit) intAt(idxs);
	}
	
	/**
	 * <p>Get the variable located into a 1D table at the given index (Starting from 1).
	 * @param ix the index 1,2 ...
	 * @return the resulting variable
	 * @exclude
	 */
	public PicNumEdit atEdit(int ix) {
		return (PicNumEdit) intAt(ix);
	}


	/**
	 * Initialize the accessible members of this var with the specific var's categories.
	 * @param categories 
	 * @param src 
	 */
	protected void initialize(int[] categories, CobolVar[] src) {
		// Category 5 is the only source category this item takes from the src list; the first
		// match wins.
		if (categories == ALL_TO_VALUE && dynValue != null) {
			set(dynValue.getMemory(), dynValue.getOffset(),
					dynValue.getLen(), true);
		} else if (src != null) {
			for (int i = 0; i < categories.length; i++) {
				if (categories[i] == NUMERIC_EDITED) {
					src[i].moveTo(this);
					return;
				}
			}
		} else {
			set(zero, false, false);
		}
	}
	
	/**
	 * This returns a long of orig with a number of zeros adjusted to the right or
	 * left in according with the value of set boolean and the found side of the P
	 * char into the picture of the var
	 * @param orig it's the value to adjust
	 * @param set it contains the side for the adjustment
	 * @return the value adjusted
	 */
	private long P(long orig,boolean set) {
		// The XOR chooses the direction. Storing with P on the right divides by the P factor, and
		// reading multiplies by it; with P on the left the directions swap. For PIC 99PP, storing
		// 1200 gives 12 and reading gives 1200 again.
		if (format.getPOnLeft() ^ set)
			return (orig / format.getPNum().lnUnscValue);
		else
			return (orig * format.getPNum().lnUnscValue);
	}

	/**
	 * This returns a CobolNum of orig with a number of zeros adjusted to the
	 * right or left in according with the value of set boolean and the found side of
	 * the P char into the picture of the var
	 * @param orig it's the value to adjust
	 * @param set it contains the side for the adjustment
	 * @return the value adjusted
	 */
	private CobolNum P(CobolNum orig,boolean set) {
		if (format.getPOnLeft() ^ set)
			return orig.divide(false,format.getPNum());
		else
			return orig.multiply(format.getPNum());
	}

	private boolean myIsNegative() {
		byte[] mem = getMemory();
		if (format.getSigned()) {
			switch (format.getSign()) {
			case 0:
			case 1:
				for (int i = curOffset; i < end; i++) {
					if (mem[i] == C_MINUS)
						return true;
				}
				break;
			case 2:
				return mem[end - 1] == C_R;
			case 3:
				return mem[end - 1] == C_B;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * This returns a value greater than 0 if this numeric 
	 * variable is greater than the value of the 
	 * <tt>NumericVar</tt> object specified as parameter.
	 * @param nv the <tt>NumericVar</tt> object to be 
	 *              compared.
	 * @return a value greater than 0 if this numeric 
	 *         variableis greater than the value of the 
	 *         <tt>NumericVar</tt> object specified as 
	 *         parameter.
	 */
	public int compareTo(NumericVar nv) {
		if (format.getFoundP()) {
			// theValue holds the unscaled P form, so it is rescaled before comparing.
			return num().compareTo(nv.num());
		}
		return super.compareTo(nv);
	}

	public int compareTo(NumericVar nv, int[] collSeq) {
		if (format.getFoundP()) {
			return num().compareTo(nv.num());
		}
		return super.compareTo(nv, collSeq);
	}

	int internalCompare(ICobolVar value) {
		// The comparison is delegated to the other operand with the operands reversed, so the sign
		// of the result is negated.
		return -((CobolVar) value).compareTo(this);
	}

	public String getPicture() {
	  return picture;
	}
	
	public boolean isBlankWhenZero() {
		return blankWhenZero;
	}
	
	public void valueToTable(CobolVar cv, int[] idxs, int[] nDim,int dim) {
		if (nDim == null) {
			// A non-numeric, non-ALL source is copied as raw bytes; any other source goes through
			// a normal move.
			if (!cv.isAll() && !(cv instanceof NumericVar)) {
				set(cv.getMemory(), cv.getOffset(), cv.getLen(), true);
			} else {
				super.internalSet(cv);
			}
		} else {
			for (int i = 1; i <= nDim[dim]; i++) {
				idxs[dim] = i;
				if (dim == nDim.length - 1)
					((PicNumEdit) atNoClone(idxs)).valueToTable(cv, idxs, null, 0);
				else
					valueToTable(cv, idxs, nDim, dim + 1);
			}
		}
	}

	protected final void checkNumericContent() {
		if (!isNumericCheckContent()) {
			// checkNC 1 aborts with error 31, -1 only logs, and any other nonzero value does
			// nothing.
			if (checkNC == 1) {
				throw new VelteraRuntimeException(
						31, 
						name == null ? "" : name);
			} else if (checkNC == -1) {
	            Factory.log(
	            		"CHECK NUMERIC CONTENT: detected not numeric " + (name == null ? "" : name));
			}
		}
	}

}
