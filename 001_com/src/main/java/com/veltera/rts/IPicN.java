package com.veltera.rts;

/**
 * A national item (PIC N): two bytes per character.
 */
public interface IPicN extends ICobolVar {

	/**
	 * The characters of the item.
	 */
	String basicToString();
}
