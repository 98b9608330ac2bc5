/*
 * Keeps index B-tree state for an ISAM file. It picks a 32- or 64-bit implementation and leaves
 * the tree logic to subclasses. It holds a small LRU cache of nodes that writes changed nodes back
 * before they are dropped, and it wraps byte-range locks on the index file. Cache slots fill from
 * index 0 with no gaps, so each scan stops at the first null slot. Higher mru values mark more
 * recent use.
 */
package IT.gallaza.isam;

import java.io.PrintStream;

public abstract class TreeManager implements IsamConst {

	static final int NODE_CACHE_SIZE = 32; // Number of cached nodes
	/**
	 * Used slots are always a run starting at slot 0, because cachePut fills the first free slot
	 * and cacheClear empties from the front.
	 */
	protected final NodeDesc[] nodeCache = new NodeDesc[NODE_CACHE_SIZE];

	// header locks
	static final int ISNOLCK = 0;

	static final int ISRDLCK = 1;

	static final int ISWRLCK = 2;

	static final byte BRANCH_NODE = (byte) 0xbf;

	static final byte LEAF_NODE = (byte) 0xff;

	// Delete multiple record node
	static final byte DELETED_NODE = (byte) 0xdf;

	/**
	 * Used to rapresent deleted records
	 */
	static final byte RECDEL_NODE = (byte) 0xef;

	/**
	 * Used to rapresent index blocks
	 */
	static final byte KEY_NODE = (byte) 0xcf;

	/**
	 * headerLock = 0 -> not Locked, headerLock = 1 -> read Locked, headerLock = 2 ->
	 * write Locked
	 */
	private int headerLock = ISNOLCK;

	/**
	 * Reused for each header lock and unlock call, so it holds whatever the last request set.
	 */
	private FLock lock = new FLock();

	protected OSFile fdIndex;
	/**
	 * Set by get() after construction; subclass constructors run before it is set.
	 */
	protected Isam par;

	/**
	 * With rel 1 it forces the 32-bit format. With rel 2, or an empty file, it uses the 64-bit
	 * format. Otherwise it reads the header byte at offset 7: 1 selects 32-bit, and any other
	 * value selects 64-bit.
	 */
	static TreeManager get(final OSFile f, final boolean exLck, final int rel,
			final Isam p) throws IsamException {
		TreeManager Return;

		if (rel == 1) {
			Return = new TreeManager32(f, exLck);			
		} else if (rel == 2 || f.length() == 0) {
			Return = new TreeManager64(f, exLck);
		} else {
			// Version byte stored in the index header
			byte[] ver = new byte[1];
			f.seek(7);
			f.read(ver);
			if (ver[0] == 1) {
				Return = new TreeManager32(f, exLck);
			} else {
				Return = new TreeManager64(f, exLck);
			}
		}
		Return.par = p;
		return Return;
	}

	abstract void init() throws IsamException;
	abstract void newIndex(final int recordSize, KeyDesc keyDesc,
			final short nKeys, final short minUsedKeys, byte[] collSeq
			)
			throws IsamException;
	abstract short getIndexSize();
	abstract int getRecSize();
	abstract short getKeyParts(final int keyNum);

	abstract long getNRecords();
	abstract void readHeader(final boolean rdLck) throws IsamException ;
	abstract void writeHeader(final boolean forceWrite) throws IsamException;
	abstract void write(NodeDesc n) throws IsamException;
	abstract boolean unchangedNode(final short keyNum, NodeItemDesc k)
			throws IsamException;
	abstract NodeItemDesc findKey( byte[] buf, final short keyNum, final int keyLen, final int recLen)
			throws IsamException;
	abstract NodeItemDesc prev(final short keyNum, final byte[] key, final int keyLen, final long recNum,
			final int lock, final boolean equalKey) throws IsamException;

	abstract NodeItemDesc next(final short keyNum, final byte[] key, final int keyLen, final long recNum, int lock,
			final boolean equalKey) throws IsamException;
	abstract void insertKeys(final byte[][] keys, final long recNum) throws IsamException;
	abstract long getNewRecNum() throws IsamException;
	abstract void resetGetNewRecNum(final long rn) throws IsamException;
	abstract void insertKey(final byte[] buff, final short keyNum, final long recNum)
			throws IsamException;
	abstract long newRoot(NewNodes children, final short keyNum) throws IsamException;
	abstract short getKeyNum(KeyDesc k) throws IsamException;
	abstract short getKeyLen(final int keyNum);
	abstract byte[][] buildAllKeys( byte[] rec, final int keyLen, final long recNum)
			throws IsamException;
	abstract void rewriteAllKeys( byte[] oldRec, byte[] newRec, final int recLen, final long recNum,
			byte[][] updatedKeys) throws IsamException;
	abstract void buildKey(final short keyNum, byte[] rec, final int recLen, byte[] keyBuf);
	abstract void delTree(final short keyNum) throws IsamException;
	abstract void deleteKeys(final byte[] rec, final int recLen, final long recNum)
			throws IsamException;
	abstract long checkDeleteRecords() throws IsamException;
	abstract long checkDeleteNodes() throws IsamException;
	abstract long addIndex(KeyDesc k, OSFile f) throws IsamException;

	abstract OSFile rebuild(final OSFile dataOut, final String name, final boolean isOnly, final PrintStream out)
	throws IsamException;
	abstract void indexInfo(final DictInfo dictInfo) throws IsamException;
	abstract void indexInfo(final KeyDesc kd, final int keyNum) throws IsamException;
	abstract long getDelRecNum() throws IsamException;
	abstract int getVersion();
	abstract int getFirstNodeAddr();
	abstract byte[] getCollatingSequence() throws IsamException;

	final OSFile getFd() {
		return this.fdIndex;
	}

	/**
	 * Flushes changed cached nodes through write() before dropping the file reference, so pending
	 * node changes reach the file.
	 */
	protected final void finalize() throws IsamException {
		this.cacheClear();
		this.fdIndex = null;
	}

	/**
	 * Locks only byte 0. It locks when nothing is held, or upgrades read to write. A read request
	 * while a write lock is held does nothing, and so does any repeated request.
	 */
	final void headerLock(final boolean wlck) throws IsamException {
		if ((headerLock == ISNOLCK) || (headerLock == ISRDLCK && wlck)) {
			lock.l_whence = 0;
			lock.l_start = 0;
			lock.l_len = 1;
			// Type 1 is used for a write request and 0 for a read request.
			lock.l_type = (wlck ? 1 : 0);
			fdIndex.fcntl(7, lock); // lock and wait
			if (wlck) {
				headerLock = ISWRLCK;
			} else {
				headerLock = ISRDLCK;
			}
		}
	}

	/**
	 * Does nothing when no header lock is recorded, so calling it twice is harmless.
	 */
	final void headerUnlock() throws IsamException {
		if (headerLock != ISNOLCK) {
			lock.l_whence = 0;
			lock.l_start = 0;
			lock.l_len = 1;
			lock.l_type = 2; // unlock
			fdIndex.fcntl(6, lock);
			headerLock = ISNOLCK;
		}
	}

	/**
	 * Works on byte 1, separate from the header byte 0, with the caller's lock type. The result
	 * lands in lk for the caller to inspect.
	 */
	final void fileExLock(final FLock lk, final short lkType) throws IsamException {
		lk.l_whence = 0;
		lk.l_start = 1;
		lk.l_len = 1;
		lk.l_type = lkType;
		fdIndex.fcntl(6, lk);
	}

	final void testFileLock(final FLock lk) throws IsamException {
		lk.l_whence = 0;
		lk.l_start = 1;
		lk.l_len = 1;
		lk.l_type = 0; // read lock
		fdIndex.fcntl(6, lk);
	}

	final boolean isHeadUnlk() {
		return headerLock == ISNOLCK;
	}

	/**
	 * Writes back only nodes whose cached flag is set, then empties each slot, stopping at the
	 * first null.
	 */
	final void cacheClear() throws IsamException {
		for (int i = 0; i < NODE_CACHE_SIZE; i++) {
			if (this.nodeCache[i] == null) {
				break;
			} else if (this.nodeCache[i].cached) {
				this.write(this.nodeCache[i]);
			}
			this.nodeCache[i] = null;
		}
	}

	/**
	 * Each call ages every occupied entry by one and gives the new node mru 1, so the lowest mru
	 * marks the least recently used node.
	 */
	final void cachePut(NodeDesc n) throws IsamException {
		// Local vars
		int i, minIdx = 0, min = Integer.MAX_VALUE, nitems;
		NodeDesc nd;

		for (nitems = 0; nitems < NODE_CACHE_SIZE; nitems++) {
			// if slot is free
			if (nodeCache[nitems] == null) {
				// With a free slot found, no mru can fall below this, so minIdx stays on the free
				// slot while the loop below still ages the occupied entries.
				min = Integer.MIN_VALUE; // Stop min check
				minIdx = nitems;
				break;
			} else if (nodeCache[nitems].nodeAddr == n.nodeAddr) {
				// I am adding a node present into cache, simply
				// replace it
				nodeCache[nitems] = n;
				return;
			}
		}
		// Searching for LRU node
		for (i = 0; i < nitems; i++) {
			nd = nodeCache[i];
			if (nd.mru < min) {
				min = nd.mru;
				minIdx = i;
			}
			nd.mru--;
		}

		// Save node (if changed)
		final NodeDesc nd0 = nodeCache[minIdx];
		// A free slot gives null here, so nothing is written.
		if ( nd0 != null && nd0.cached) {
			this.write(nd0);
		}

		n.mru = 1;
		nodeCache[minIdx] = n;
	}

	/**
	 * Returns null when the address is not cached and leaves all mru values unchanged.
	 */
	final NodeDesc cacheGet( long addr ) {
		NodeDesc nd, Return = null;
		int i;

		// Scan the used slots
		for (i = 0; i < NODE_CACHE_SIZE && (nd = nodeCache[i]) != null; i++) {
			if (addr == nd.nodeAddr) {
				Return = nd;
			}
		}
		if (Return != null) {
			// Only entries more recent than the found one are aged. For example, with values 1, 0
			// and -2, getting the 0 entry turns the 1 into 0 and the found entry into 1.
			for (i--; i >= 0; i--) {
				if (nodeCache[i].mru > Return.mru)
					nodeCache[i].mru--;
			}
			Return.mru = 1;
		}
		return Return;
	}
}
