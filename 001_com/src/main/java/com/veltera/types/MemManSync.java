package com.veltera.types;

/**
 * A memory block shared by threads (CobolVar.setMemSync): it takes over the bytes and dynamic
 * areas of the given block, after its pending changes are written, and serializes the write-back
 * protocol on itself.
 */
class MemManSync extends MemMan {

	private static final long serialVersionUID = 1L;

	MemManSync(MemMan mem) {
		// The bytes are read before copyFrom, so the pending changes of mem are already in them.
		byte[] bytes = mem.getMemory();
		copyFrom(mem, false);
		// The same array as mem's, not a copy: writes through either block land in the same bytes.
		memory = bytes;
	}

	synchronized void setUnsync(CobolVar cv) {
		super.setUnsync(cv);
	}

	synchronized boolean isLastUsed(CobolVar cv) {
		return super.isLastUsed(cv);
	}

	public synchronized byte[] getMemory(CobolVar cv) {
		return super.getMemory(cv);
	}

	public synchronized byte[] getMemory() {
		return super.getMemory();
	}
}
