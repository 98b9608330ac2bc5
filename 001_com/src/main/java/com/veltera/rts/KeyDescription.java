package com.veltera.rts;

/**
 * Description of one key of an indexed file: whether duplicates are allowed, and its segments
 * (size and offset of each part in the record).
 * <p>
 * Two descriptions are equal when their segments are equal; the duplicates flag is left out, so a
 * key declared by the program matches the same key read back from a file's dictionary.
 */
public class KeyDescription {
	/**
	 * One part of a key.
	 */
	public static class Segment {
		/** Length of the part in bytes. */
		public int size;
		/** Offset of the part from the start of the record. */
		public int offset;

		/**
		 * equals and hashCode must agree so segments can serve as hash keys; size 10 at offset 4
		 * hashes to 314.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Segment)) {
				return false;
			}
			Segment s = (Segment)o;
			return s.size == size && s.offset == offset;
		}

		public int hashCode() {
			return size * 31 + offset;
		}
	}

	public Segment[] segment;
	private final boolean dup;

	/**
	 * Each segment starts at size 0, offset 0 until setSegment fills it.
	 */
	public KeyDescription(int nSegments, boolean dup) {
		segment = new Segment[nSegments];
		for (int i = 0; i < nSegments; i++) {
			segment[i] = new Segment();
		}
		this.dup = dup;
	}

	/**
	 * i must be below the count given to the constructor.
	 */
	public void setSegment(int i, int size, int offset) {
		segment[i].size = size;
		segment[i].offset = offset;
	}

	public int getNumSegments() {
		return segment.length;
	}

	public boolean isDup() {
		return dup;
	}

	public boolean equals(Object o) {
		if (!(o instanceof KeyDescription)) {
			return false;
		}
		// Compares segment by segment, so both count and order matter; dup plays no part.
		return java.util.Arrays.equals(segment, ((KeyDescription)o).segment);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(segment);
	}
}
