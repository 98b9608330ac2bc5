/*
 * Compares byte ranges by ranking each unsigned byte through a 256-entry collating table.
 */
package IT.gallaza.isam;

public class ByteArrayCmpCollating implements ByteArrayCmp {
	private final int[] colSeq;

	public ByteArrayCmpCollating(byte[] cs) {
		if (cs == null || cs.length < 256)
			throw new IllegalArgumentException(cs == null ? "Collating sequence missing" : "Collating sequence too short");
		colSeq = new int[256];
		for (int i=0; i<256; i++)
			colSeq[i] = cs[i] & 0xff;
	}

	public final int memcmp(byte[] b1, int o1, final byte[] b2, int o2, int len) {
		len += o1;
		for (; o1 < len; o1++, o2++) {
			// If cs[0x41] equals cs[0x61], 'A' and 'a' compare equal.
			int rc = colSeq[b1[o1] & 0xff] - colSeq[b2[o2] & 0xff];
			if (rc != 0)
				return rc;
		}
		return 0;
	}

	public byte[] getCollatingSequence() {
		byte[] cs = new byte[256];
		for (int i=0; i<256; i++)
			cs[i] = (byte)colSeq[i];
		return cs;
	}
}
