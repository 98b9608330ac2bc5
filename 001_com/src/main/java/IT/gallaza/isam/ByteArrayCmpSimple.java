/*
 * Compares byte ranges lexicographically by unsigned value and supplies no collating table.
 */
package IT.gallaza.isam;

/**
 * Raw blob comparison.
 * 
 */
public class ByteArrayCmpSimple implements ByteArrayCmp {

	public final int memcmp(byte[] b1, int o1, final byte[] b2, int o2, int len) {
		len += o1;
		for (; o1 < len; o1++, o2++) {
			// Masking makes 0xFF rank above 0x01: 255 - 1 = 254.
			int rc = (b1[o1] & 0xff) - (b2[o2] & 0xff);
			if (rc != 0)
				return rc;
		}
		return 0;
	}

	public byte[] getCollatingSequence() {
		return null;
	}
}
