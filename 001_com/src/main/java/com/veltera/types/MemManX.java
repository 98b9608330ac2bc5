package com.veltera.types;

/**
 * A memory block of its own: over the given bytes (literals, dynamic table elements), or over a
 * copy of another block (setPrivateMem), taken after that block's pending changes are written.
 */
class MemManX extends MemMan {

	private static final long serialVersionUID = 1L;

	MemManX(byte[] mem) {
		super(mem);
	}

	MemManX(MemMan mem) {
		// The bytes are read first, so mem's pending changes are in the copy.
		byte[] bytes = mem.getMemory();
		copyFrom(mem, false);
		// A clone, so writes here never reach mem's bytes.
		memory = (bytes != null) ? bytes.clone() : null;
	}
}
