package IT.gallaza.isam;

/**
 * One key entry found in a node: the position of a search or of a cursor.
 */
class NodeItemDesc {
	/** position of the entry in its node */
	int keyPos;
	/** address of the node holding the entry */
	long nodeAddr;
	/** the node holding the entry */
	NodeDesc node;
	/** key value (keys are at most 255 bytes) */
	byte[] keyVal;
	/** record number of a leaf entry, child address of a branch entry */
	long numRec;
	/** progressive number of a duplicate key */
	int keyProg;
	/** the node was changed since this entry was found */
	boolean modified;
	/** set by start: the next read returns this entry itself */
	boolean positioned;

	NodeItemDesc(int size) {
		// Never less than 256 bytes, so any key of up to 255 bytes fits whatever size is given.
		keyVal = new byte[Math.max(size, 256)];
	}

	/**
	 * Copies every field of o. The key value is copied, not shared, because o is usually the one
	 * search result that the tree manager overwrites on its next search. The node is copied too:
	 * unchangedNode compares the image seen when the entry was found with the file.
	 */
	void assign(NodeItemDesc o) {
		if (o == this)
			return;
		keyPos = o.keyPos;
		nodeAddr = o.nodeAddr;
		node = (o.node == null ? null : new NodeDesc(o.node.nodeArea.length, o.node));
		// The buffer only grows: when it is longer than o's, the bytes past o's key length keep
		// their old values.
		if (keyVal.length < o.keyVal.length)
			keyVal = new byte[o.keyVal.length];
		System.arraycopy(o.keyVal, 0, keyVal, 0, o.keyVal.length);
		numRec = o.numRec;
		keyProg = o.keyProg;
		modified = o.modified;
		positioned = o.positioned;
	}
}
