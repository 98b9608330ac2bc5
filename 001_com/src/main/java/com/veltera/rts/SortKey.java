package com.veltera.rts;

/**
 * The keys of a SORT or MERGE, most significant first, and the collating sequence that their
 * alphanumeric parts are compared through.
 */
public class SortKey {

	/**
	 * The key items in order of significance; null until the sort builds it.
	 */
	public SortKeyItem[] keyArray;

	/**
	 * Weight of each byte value; null means the natural order of the bytes.
	 */
	private int[] weights;

	/**
	 * Entry i is the weight of byte value i. A null table gives the natural byte order; a table
	 * shorter than 256 entries keeps the natural weight for the values it does not reach.
	 */
	public void setCollatingSequence(byte[] seq) {
		if (seq == null) {
			weights = null;
			return;
		}
		// Starting from the natural order keeps the weights of byte values past a short table;
		// entries past 255 are ignored.
		int[] w = identity();
		for (int i = 0; i < seq.length && i < w.length; i++) {
			// Masked so a table byte of -1 weighs 255.
			w[i] = seq[i] & 0xff;
		}
		weights = w;
	}

	public void setCollatingSequence(int[] seq) {
		if (seq == null) {
			weights = null;
			return;
		}
		int[] w = identity();
		for (int i = 0; i < seq.length && i < w.length; i++) {
			// The int table is taken as given, without masking; equal weights make bytes compare
			// equal.
			w[i] = seq[i];
		}
		weights = w;
	}

	private static int[] identity() {
		int[] w = new int[256];
		for (int i = 0; i < w.length; i++) {
			w[i] = i;
		}
		return w;
	}

	/**
	 * The weight of an unsigned byte value.
	 */
	int weight(int b) {
		// b must be 0 to 255; callers mask with 0xff.
		return (weights == null) ? b : weights[b];
	}
}
