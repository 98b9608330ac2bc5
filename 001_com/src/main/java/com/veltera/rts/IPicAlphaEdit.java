package com.veltera.rts;

/**
 * An alphanumeric edited item (PIC with X, A, N or G positions and B, 0, / insertions).
 */
public interface IPicAlphaEdit {

	/**
	 * The picture with its repetitions written out, one character per position.
	 */
	String getPicture();

	/**
	 * Moves into the item are edited by the picture again (the default).
	 */
	void enableEdit();

	/**
	 * Moves into the item store the value as it comes, as if every position were a data position.
	 */
	void disableEdit();
}
