/*
 * A key descriptor that allows up to 16 parts and a long root node. It keeps cached sizes that are
 * derived from the flags and the key length.
 */
package IT.gallaza.isam;

/**
 * Informatizzazione della struttura keydesc64
 * 
 */
public class KeyDesc64 extends KeyDesc {
	public final static int NPARTS64	= 16;
	public KeyDesc64() {
		k_part = new KeyPart[NPARTS64];
	}
	/**
	 * Copies each part into a new KeyPart and sets the unused slots to null. The sizes are copied
	 * from another KeyDesc64, otherwise they are recomputed.
	 */
	public void assign(KeyDesc k) {
		k_flags = k.k_flags;
		k_nparts = k.k_nparts;
		int i;
		for(i = 0; i < k_nparts; i++) {
			k_part[i] = new KeyPart(k.k_part[i]);
		}
		for(;i < NPARTS64; i++) {
			k_part[i] = null;
		}
		k_len = k.k_len;
		k_rootnode = k.k_rootnode;
		if (k instanceof KeyDesc64) {
			psz = ((KeyDesc64)k).psz;
			btksz = ((KeyDesc64)k).btksz;
			tksz = ((KeyDesc64)k).tksz;
		} else {
			// The low flag bit adds 4 bytes. For example, k_len 10 with the bit set gives psz 4,
			// btksz 18 and tksz 22.
			psz = (k_flags & 1) == 1 ? 4 : 0;
			btksz = k_len + 8;
			tksz = k_len + 8 + psz;
		}
	}
	void setRootNode(long rn) {
		k_rootnode = rn;
		psz = (k_flags & 1) == 1 ? 4 : 0;
		btksz = k_len + 8;
		tksz = k_len + 8 + psz;
	}
	long getRootNode64() {
		return k_rootnode;
	}
	void check() throws IsamException {
		switch(k_flags & 1) {
			case 0:
			case 1:
				break;
			default:
				throw new IsamException(IsamException.EBADKEY);
			}
		// Rejects part counts outside the range 0 to 16.
		if (k_nparts < 0 || k_nparts > NPARTS64)
			throw new IsamException(IsamException.EBADKEY);
		for(int i = 0; i < k_nparts; i++) {
			// the 0x80 bit marks descending order, the rest is the part type
			if ((k_part[i].kp_type & ~0x80) >= 2)
				throw new IsamException(IsamException.EBADKEY);
		}
	}
}
