package com.veltera.io;

import com.veltera.rts.SortKeyItem;

/**
 * One record held by a sort, ordered by its keys.
 */
public class ItemToSort implements Comparable<ItemToSort> {

	public byte[] memory;

	private final SortKeyItem[] keys;

	public ItemToSort(SortKeyItem[] keys, byte[] memory) {
		this.keys = keys;
		this.memory = memory;
	}

	/**
	 * The first key that differs decides. Without keys the whole records are compared byte by
	 * byte, a shorter record first when one is the start of the other.
	 */
	public int compareTo(ItemToSort other) {
		if (keys != null && keys.length > 0) {
			for (int i = 0; i < keys.length; i++) {
				// Each key compares the whole records; the first key that gives a non-zero result
				// decides.
				int r = keys[i].compare(memory, other.memory);
				if (r != 0) {
					return r;
				}
			}
			return 0;
		}
		int len = Math.min(memory.length, other.memory.length);
		for (int i = 0; i < len; i++) {
			// Bytes are compared unsigned, so 0x80 to 0xFF sort after 0x00 to 0x7F.
			int a = memory[i] & 0xff, b = other.memory[i] & 0xff;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		// Same prefix: lengths 3 and 5 give -2, so the shorter record comes first.
		return memory.length - other.memory.length;
	}
}
