package IT.gallaza.isam;

/**
 * One index node: its raw image as stored in the index file and its decoded header fields. The
 * layout of nodeArea (type, element count, brothers, entries) is written and read by
 * TreeManager32 and TreeManager64.
 */
class NodeDesc {
	/** raw node image, at least one node long */
	byte[] nodeArea;
	/** node type byte (leaf, branch, ...) */
	byte nodeType;
	/** number of entries in the node */
	short numElem;
	/** address of the left brother, 0 if none */
	long leftBrot;
	/** address of the right brother, 0 if none */
	long rightBrot;
	/** address of this node in the index file */
	long nodeAddr;
	/** bytes available for entries */
	int usableSize;
	/** number of entries that fit */
	int maxElem;
	/** key the node belongs to */
	KeyDesc kdesc;
	/** changed in the cache and not yet written to the file */
	boolean cached;
	/** least-recently-used counter of the node cache */
	int mru;

	/**
	 * A zero-filled node of size bytes for key kdesc.
	 */
	NodeDesc(int size, KeyDesc kdesc) {
		// The buffer starts zero-filled; the header fields keep their defaults until the node is
		// read or built.
		nodeArea = new byte[size];
		this.kdesc = kdesc;
	}

	/**
	 * A work copy of node src in a buffer of size bytes, which may be larger than src (a split
	 * inserts one entry more than a node holds before dividing it).
	 */
	NodeDesc(int size, NodeDesc src) {
		nodeArea = new byte[size];
		// Copies only what fits in both buffers: a larger buffer stays zero past the end of src,
		// and a smaller one keeps only the start.
		System.arraycopy(src.nodeArea, 0, nodeArea, 0, Math.min(size, src.nodeArea.length));
		nodeType = src.nodeType;
		numElem = src.numElem;
		leftBrot = src.leftBrot;
		rightBrot = src.rightBrot;
		nodeAddr = src.nodeAddr;
		usableSize = src.usableSize;
		maxElem = src.maxElem;
		// kdesc is shared, not copied; cached and mru are left at false and 0 in the copy.
		kdesc = src.kdesc;
	}
}
