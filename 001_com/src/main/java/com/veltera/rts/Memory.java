package com.veltera.rts;

/**
 * A byte area that numbers write their binary form into (CobolNum.toBinaryByteArray).
 */
public class Memory {
	private final byte[] buffer;

	public Memory(byte[] buffer) {
		// The array is kept, not copied: put writes into the caller's buffer.
		this.buffer = buffer;
	}

	public void put(int index, byte b) {
		buffer[index] = b;
	}
}
