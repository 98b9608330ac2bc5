package com.veltera.types;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration with no elements, for an item without children or redefinitions.
 */
class VoidEnumeration implements Enumeration {

	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		// As the Enumeration contract requires, this throws instead of returning null.
		throw new NoSuchElementException();
	}
}
