package com.veltera.types;

import java.io.Serializable;

/**
 * The element views of a table, one slot per element (0-based, in row-major order), built on
 * first use and then reused. A slot past the end raises ArrayIndexOutOfBoundsException, which the
 * table reports as an index out of bounds.
 */
class ArrayCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CobolVar[] elements;

	/**
	 * The size is fixed at the element count and never grows.
	 */
	ArrayCache(int size) {
		elements = new CobolVar[size];
	}

	/**
	 * The view of element idx, or null when it has not been built yet.
	 */
	CobolVar get(int idx) {
		return elements[idx];
	}

	void put(CobolVar element, int idx) {
		// Replaces any view already in the slot.
		elements[idx] = element;
	}

	/**
	 * Drops every view, for example when the table is linked to other memory.
	 */
	void clear() {
		// Only the views are dropped; the length stays, so slot indexes keep their meaning.
		for (int i = 0; i < elements.length; i++) {
			elements[i] = null;
		}
	}
}
