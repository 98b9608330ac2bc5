package com.veltera.rts;

/**
 * An item declared ANY LENGTH: its length follows what is stored in it.
 */
public interface IPicAnyLength {

	/**
	 * Gives the item room for len bytes; the content is not kept.
	 */
	void allocMemory(int len);

	/**
	 * True while the item has no storage at all.
	 */
	boolean isNull();

	/**
	 * Sets the item to size characters of spaces.
	 */
	void setSize(int size);
}
