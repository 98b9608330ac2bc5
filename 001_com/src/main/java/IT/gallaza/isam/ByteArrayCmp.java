package IT.gallaza.isam;

/**
 * Key comparison used by the 64-bit index: raw byte order or a collating sequence.
 */
public interface ByteArrayCmp {
	/**
	 * Compares len bytes of b1 from o1 with b2 from o2, like C memcmp: less than 0, 0 or greater
	 * than 0.
	 */
	int memcmp(byte[] b1, int o1, byte[] b2, int o2, int len);

	/**
	 * Returns the 256-byte collating table, or null for raw byte order.
	 */
	byte[] getCollatingSequence();
}
