package com.veltera.types;

import com.veltera.rts.ICobolVar;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A handle item: its bytes hold a number (big-endian, two's complement, as long as the item)
 * that names a Java object in the handle table, such as the statement or cursor of embedded SQL.
 * Handle 0 names no object.
 */
public class ObjectVar extends CobolVar {

	private static final long serialVersionUID = 123L;

	/** handle -> object */
	private static final Map objects = new HashMap();
	/** object -> handle, so an object registered twice keeps one handle */
	private static final Map handles = new IdentityHashMap();
	/**
	 * The last handle given out; handles count up from 1.
	 */
	private static int lastId;

	public ObjectVar(byte[] mem, int offs, int len, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(mem, offs, len, dimSize, dim, name, pComma);
	}

	public ObjectVar(CobolVar parent, int offs, int len, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(parent, offs, len, dimSize, dim, name, pComma);
	}

	/**
	 * The object of a handle, or null when the handle names none.
	 */
	public static synchronized Object getId(int handle) {
		// Handle 0 is kept for "no object" and is never registered.
		if (handle == 0)
			return null;
		return objects.get(Integer.valueOf(handle));
	}

	/**
	 * Registers an object and returns its handle (0 for null).
	 */
	public static synchronized long ssetId(Object obj) {
		if (obj == null)
			return 0;
		// The identity map gives two equal but distinct objects two different handles.
		Integer handle = (Integer) handles.get(obj);
		if (handle == null) {
			do {
				// After the int range runs out, numbering starts again at 1, skipping 0 and the
				// negatives; handles still in use are skipped by the loop.
				if (++lastId <= 0)
					lastId = 1;
				handle = Integer.valueOf(lastId);
			} while (objects.containsKey(handle));
			objects.put(handle, obj);
			handles.put(obj, handle);
		}
		// Always 1 to Integer.MAX_VALUE, returned as long.
		return handle.intValue();
	}

	private static synchronized void release(int handle) {
		// Releasing 0 or an unknown handle changes nothing.
		Object obj = objects.remove(Integer.valueOf(handle));
		if (obj != null)
			handles.remove(obj);
	}

	/**
	 * The object this item names.
	 */
	public Object getId() {
		// The int cast keeps only the low 32 bits of an item longer than 4 bytes.
		return getId((int) getValue());
	}

	/**
	 * Makes this item name obj.
	 */
	public void setId(Object obj) {
		putValue(ssetId(obj));
	}

	/**
	 * Removes the object from the handle table and clears this item.
	 */
	public void free() {
		// The handle is released for every item holding it, and those items then read null.
		release((int) getValue());
		putValue(0);
	}

	private long getValue() {
		byte[] mem = getMemory();
		int offs = getOffset();
		int len = getLen();
		if (len == 0)
			return 0;
		// The first byte is sign-extended and the rest are added unsigned: FF FE reads as -2.
		long Return = mem[offs];
		for (int i = 1; i < len; i++)
			Return = (Return << 8) | (mem[offs + i] & 0xFF);
		return Return;
	}

	private void putValue(long value) {
		// A read-only item ignores the store without a word.
		if (isFinal)
			return;
		byte[] mem = getMemory();
		int offs = getOffset();
		// The low-order byte goes last, and bytes beyond the item are dropped: 300 in one byte
		// stores 0x2C (44).
		for (int i = getLen() - 1; i >= 0; i--) {
			mem[offs + i] = (byte) value;
			value >>= 8;
		}
	}

	public String toString() {
		return Long.toString(getValue());
	}

	public boolean set(String value) {
		try {
			putValue(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			// A text that is not a whole number clears the handle.
			putValue(0);
		}
		return false;
	}

	/**
	 * SET handle TO object.
	 */
	public boolean set(Object value) {
		// Every object is registered, including a String whose static type is Object; only a call
		// typed String reaches set(String).
		setId(value);
		return false;
	}

	public boolean set(boolean value) {
		putValue(value ? 1 : 0);
		return false;
	}

	public boolean set(byte value) {
		putValue(value);
		return false;
	}

	public boolean set(char value) {
		putValue(value);
		return false;
	}

	public boolean set(short value) {
		putValue(value);
		return false;
	}

	public boolean set(int value) {
		putValue(value);
		return false;
	}

	public boolean set(long value) {
		putValue(value);
		return false;
	}

	public boolean set(float value) {
		putValue((long) value);
		return false;
	}

	public boolean set(double value) {
		putValue((long) value);
		return false;
	}

	public boolean toboolean() {
		return getValue() != 0;
	}

	public byte tobyte() {
		return (byte) getValue();
	}

	public char tochar() {
		return (char) getValue();
	}

	public short toshort() {
		return (short) getValue();
	}

	public int toint() {
		return (int) getValue();
	}

	public long tolong() {
		return getValue();
	}

	public float tofloat() {
		return getValue();
	}

	public double todouble() {
		return getValue();
	}

	/**
	 * putValue writes the bytes directly and nothing is cached, so there is nothing to write back.
	 */
	void updateMemory(byte[] mem) {
	}

	public int compareTo(NumericVar num) {
		long v = num.tolong();
		return Long.compare(getValue(), v);
	}

	public int compareTo(NumericVar num, int[] collSeq) {
		return compareTo(num);
	}

	int internalCompare(ICobolVar value) {
		// The other item is compared by its long value.
		long v = ((CobolVar) value).tolong();
		return Long.compare(getValue(), v);
	}

	public CobolVar moveTo(PicNumEdit dest) {
		dest.set(getValue());
		return this;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(toString());
		return this;
	}

	void internalSet(CobolVar src) {
		putValue(src.tolong());
	}

	public void defaultInitialize() {
		putValue(0);
	}

	protected void initialize(int[] categories, CobolVar[] src) {
		// With REPLACING the handle is left alone.
		if (src == null)
			defaultInitialize();
	}
}
