package IT.gallaza.isam;

import java.io.PrintStream;

/**
 * Index tree manager with 64-bit node addresses and record numbers. The header is a fixed 98-byte
 * block of counters followed by 110-byte key descriptors, and keys that do not fit there spill
 * into chained continuation nodes.
 */
public class TreeManager64 extends TreeManager {

	/**
	 * Low byte of the stored release level; readHeader1 rejects any file whose low byte differs.
	 */
	private static final int RELEASE = 2;

	/**
	 * Header offsets chain from the 6-byte signature and 2-byte release level: 8, 16, 24, 26, 30,
	 * 32, 40, 42, 50, 58 and 66. The key descriptors then start at 66 + 32 = 98. Changing any
	 * width shifts every later field and breaks existing files.
	 */
	private static final int O_HEADER_WRITE_PROG = 8;
	private static final int O_FIRST_FREE_NODE = O_HEADER_WRITE_PROG + 8;
	private static final int O_N_KEYS = O_FIRST_FREE_NODE + 8;
	private static final int O_REC_SIZE = O_N_KEYS + 2;
	private static final int O_IDX_SIZE = O_REC_SIZE + 4;
	private static final int O_N_RECORDS = O_IDX_SIZE + 2;
	private static final int O_HEADER_SIZE = O_N_RECORDS + 8;
	private static final int O_FIRST_DEL_NODE = O_HEADER_SIZE + 2;
	private static final int O_FIRST_DELREC_NODE = O_FIRST_DEL_NODE + 8;
	private static final int O_N_DELETED_RECORDS = O_FIRST_DELREC_NODE + 8;
	private static final int O_FILLER = O_N_DELETED_RECORDS + 8;
	private static final int FIRSTKEYDISP = O_FILLER + 32;
	/**
	 * One descriptor is 2 (flags) + 2 (nparts) + 16 parts * 6 + 2 (k_len) + 8 (root) = 110 bytes.
	 * Every read and write loop pads unused parts so that each entry keeps this size.
	 */
	private static final int HEADERKEYSIZE = 110;

	static final int sizeOfRECNUM = 8;
	static final int sizeOfADDR = 8;
	static final int sizeOfPROG = 4;

	/**
	 * Node layout: type byte at 0, element count at 1, left brother at 3, right brother at 11,
	 * keys from 19.
	 */
	private static final int TYPE_POS = 0;
	private static final int NUMELEM_POS = TYPE_POS + 1;
	private static final int LEFTBROT_POS = NUMELEM_POS + 2;
	private static final int RIGHTBROT_POS = LEFTBROT_POS + sizeOfADDR;
	private static final int KEYSTART_POS = RIGHTBROT_POS + sizeOfADDR;

	private DictInfo64 dictInfo = new DictInfo64();
	private KeyDesc64[] keyDesc;
	private NodeItemDesc tnid;
	private short headerSize;
	private long firstFreeNode;
	private long firstAddKeyNode;
	private long firstDeletedNode;
	private long firstDelRecNode;
	private short releaseLevel;
	private long headerWriteProg;

	private ByteArrayCmp bac;

	// utility buffers
	private byte[] hndeArea;
	private byte[] delrecnode;

	/**
	 * When set, writeNode only marks nodes as cached and readHeader returns at once, because no
	 * other process is expected to change the file.
	 */
	private boolean exclLock; // open files in exclusive lock by some thread
	/**
	 * True while the in-memory view can be assumed equal to the file, so unchangedNode can skip
	 * re-reading a node.
	 */
	private boolean untouched;

	TreeManager64(OSFile indexFile, boolean exLck) {
		super();
		fdIndex = indexFile;
		exclLock = exLck;
		// With an exclusive lock the view starts out trusted. Otherwise every node must be
		// compared against the file.
		untouched = exLck;
	}

	// reads the index header from file
	final void init() throws IsamException {
		// readHeader1 leaves the file positioned at byte 98, and readHeader2 reads on from there,
		// so the two calls must stay in this order. The buffers must be sized from di_idxsize
		// before readHeader2 uses hndeArea for continuation nodes.
		fdIndex.seek(0);
		readHeader1(false);
		hndeArea = new byte[dictInfo.di_idxsize];
		delrecnode = new byte[dictInfo.di_idxsize];
		tnid = new NodeItemDesc(dictInfo.di_idxsize);
		readHeader2();
		// readHeader1 took the header lock, so it has to be released once loading is done.
		headerUnlock();
		return;
	}

	/**
	 * creates a new empty index tree
	 * 
	 * @param reclength
	 * @param keyd
	 * @param hdsize
	 * @param nodesize
	 * @param colSeq
	 * @throws IsamException
	 */
	final void newIndex(int reclength, KeyDesc keyd, short hdsize, short nodesize, byte[] colSeq) throws IsamException {
		long collatingSequenceNode;
		if (colSeq == null)
		{
			releaseLevel = RELEASE;
			collatingSequenceNode = 0;
			bac = new ByteArrayCmpSimple();
		}
		else
		{
			// For example, release 2 with the collating flag becomes 0x0102 = 258. readHeader2 and
			// getFirstNodeAddr test the high byte against 256.
			releaseLevel = (short)(RELEASE | (1 << 8));
			collatingSequenceNode = hdsize;
			bac = new ByteArrayCmpCollating(colSeq);
		}

		dictInfo.di_nkeys = 1;
		dictInfo.di_recsize64 = reclength;
		dictInfo.di_idxsize = nodesize;
		dictInfo.di_nrecords64 = 0;

		headerSize = hdsize;
		// releaseLevel must be set before this call, since the first node address depends on
		// whether a collating table occupies space after the header.
		firstFreeNode = getFirstNodeAddr();
		firstAddKeyNode = 0;
		firstDeletedNode = 0;
		firstDelRecNode = 0;

		hndeArea = new byte[dictInfo.di_idxsize];
		delrecnode = new byte[dictInfo.di_idxsize];

		tnid = new NodeItemDesc(dictInfo.di_idxsize);
		keyDesc = new KeyDesc64[1];
		keyDesc[0] = new KeyDesc64();
		keyDesc[0].assign(keyd);
		// k_len is recomputed as the sum of the part lengths. Each part is checked against the
		// record length, and more than 255 bytes in total is rejected with error 103.
		keyDesc[0].k_len = 0;
		for (int i = 0; i < keyDesc[0].k_nparts; i++) {
			keyDesc[0].k_part[i].check(reclength);
			keyDesc[0].k_len += keyDesc[0].k_part[i].kp_leng;
		}
		if (keyDesc[0].k_len > 255) {
			throw new IsamException(IsamException.EBADKEY);
		}

		keyDesc[0].setRootNode(firstFreeNode);
		// The root takes the first free node, and firstFreeNode is advanced before the header is
		// written, so the header records the root as allocated.
		firstFreeNode += nodesize; // force allocation of node

		writeHeader(true);

		NodeDesc aNode = new NodeDesc(dictInfo.di_idxsize, keyDesc[0]);
		// An empty leaf (type -1) with no brothers is the starting root of the tree.
		aNode.nodeType = LEAF_NODE;
		aNode.numElem = 0;
		aNode.leftBrot = 0;
		aNode.rightBrot = 0;
		aNode.nodeAddr = keyDesc[0].getRootNode64();
		writeNode(aNode);
		
		if(collatingSequenceNode != 0)
		{
			fdIndex.seek(collatingSequenceNode);
			fdIndex.write(colSeq, 0, 256);
		}

		cacheClear();
		return;
	}

	/**
	 * reads index header from the first 98 bytes of the index
	 * 
	 * @return false if the header is unchanged since the last read
	 * @throws IsamException
	 */
	private boolean readHeader1(boolean wlck) throws IsamException {
		long _headerWriteProg;
		byte[] header1 = new byte[FIRSTKEYDISP];
		headerLock(wlck);
		fdIndex.read(header1, 0, FIRSTKEYDISP);
		// test for right index signature
		if (!Util.equals(header1, SIGN, SIGN.length)) {
			throw new IsamException(IsamException.EBADFILE);
		}
		releaseLevel = Util.getShort(header1, 6);
		char relFlag = (char) ((releaseLevel & 0xFF00) >> 8);
		if (((releaseLevel & 0xFF) != RELEASE) || (relFlag > 1)) {
			throw new IsamException(IsamException.EBADFILE);
		}
		// headerWriteProg is bumped by every header write, so an unchanged value means no writer
		// touched the file since the last read.
		_headerWriteProg = headerWriteProg;
		headerWriteProg = Util.getLong(header1, O_HEADER_WRITE_PROG);
		if (_headerWriteProg == headerWriteProg) {
			untouched = true;
			return false;
		} else {
			// The header changed, so the current position can no longer be trusted unless this
			// process holds the file exclusively.
			untouched = exclLock;
			NodeItemDesc curr = par.getCurr();
			if(curr != null)
				curr.modified = !untouched;
		}

		firstFreeNode = Util.getLong(header1, O_FIRST_FREE_NODE);
		dictInfo.di_nkeys = Util.getShort(header1, O_N_KEYS);
		dictInfo.di_recsize64 = Util.getInt(header1, O_REC_SIZE);
		dictInfo.di_idxsize = Util.getShort(header1, O_IDX_SIZE);
		dictInfo.di_nrecords64 = Util.getLong(header1, O_N_RECORDS);

		headerSize = Util.getShort(header1, O_HEADER_SIZE);
		firstDeletedNode = Util.getLong(header1, O_FIRST_DEL_NODE);
		firstDelRecNode = Util.getLong(header1, O_FIRST_DELREC_NODE);
		return true;
	}

	/**
	 * reads header key descriptors and eventually collating sequence
	 * 
	 * @throws IsamException
	 */
	private void readHeader2() throws IsamException {
		// The file is positioned at FIRSTKEYDISP, so this reads the rest of the header. Its last 8
		// bytes hold the link to the first continuation node.
		int reminder = headerSize - FIRSTKEYDISP;
		byte[] headerArea = new byte[reminder];
		//	if there is room enough (N.B. user MUST provide!)
		int pnt;
		int i;
		// Example: a 1024-byte header fits (1024 - 98 - 8) / 110 = 8 descriptors. Any further keys
		// are read from continuation nodes.
		int d = HEADERKEYSIZE;
		int firstNodeNKeys = dictInfo.di_nkeys;
		cacheClear();
		fdIndex.read(headerArea, 0, reminder);
		// reads link to continuation nodes
		pnt = reminder - sizeOfADDR;
		firstAddKeyNode = Util.getLong(headerArea, pnt);

		keyDesc = new KeyDesc64[dictInfo.di_nkeys];
		for (i = 0; i < firstNodeNKeys; i++)
		{
			keyDesc[i] = new KeyDesc64();
		}

		// there are more keys...
		if (dictInfo.di_nkeys * d > headerSize - FIRSTKEYDISP - sizeOfADDR) {
			long newNode;
			int endNode;
			int offs;
			newNode = firstAddKeyNode;
			endNode = dictInfo.di_idxsize - sizeOfADDR;
			// Starting offs at endNode forces the first loop pass to load the first continuation
			// node.
			offs = endNode;
			// index of the first key stored in the continuation nodes
			i = (headerSize - FIRSTKEYDISP - sizeOfADDR) / d;
			firstNodeNKeys = i;
			for (; i < dictInfo.di_nkeys; i++) {
				// A descriptor that would cross the next-link slot moves to the next node in the
				// chain. A zero link with keys still left means the file is corrupt.
				if (offs + d > endNode) {
					if (newNode == 0) {
						throw new IsamException(IsamException.EBADFILE);
					}
					fdIndex.seek(newNode);
					fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
					newNode = Util.getLong(hndeArea, endNode);
					// Continuation nodes carry the marker -49 in byte 0, and their descriptors
					// start at offset 1.
					if (hndeArea[0] != KEY_NODE) {
						throw new IsamException(IsamException.EBADFILE);
					}
					offs = 1;
				}
				keyDesc[i].k_flags = Util.getShort(hndeArea, offs);
				offs += 2;
				keyDesc[i].k_nparts = Util.getShort(hndeArea, offs);
				offs += 2;
				// At most 16 parts fit in the fixed 110-byte entry. A larger count can only come
				// from a damaged file.
				if (keyDesc[i].k_nparts > KeyDesc64.NPARTS64) {
					throw new IsamException(IsamException.EBADFILE);
				}
				int j;
				for (j = 0; j < keyDesc[i].k_nparts; j++) {
					keyDesc[i].k_part[j] = new KeyPart();
					keyDesc[i].k_part[j].kp_start = Util.getShort(hndeArea, offs);
					offs += 2;
					keyDesc[i].k_part[j].kp_leng = Util.getShort(hndeArea, offs);
					offs += 2;
					keyDesc[i].k_part[j].kp_type = Util.getShort(hndeArea, offs);
					offs += 2;
				}
				// This skips the unused part slots so that k_len and the root address are read at
				// fixed positions.
				offs += 6 * (KeyDesc64.NPARTS64 - j);
				keyDesc[i].k_len = Util.getShort(hndeArea, offs);
				offs += 2;
				keyDesc[i].setRootNode(Util.getLong(hndeArea, offs));
				offs += sizeOfADDR;
			}
		}
		// then process the keys from main header
		pnt = 0;
		for (i = 0; i < firstNodeNKeys; i++) {
			keyDesc[i].k_flags = Util.getShort(headerArea, pnt);
			pnt += 2;
			keyDesc[i].k_nparts = Util.getShort(headerArea, pnt);
			pnt += 2;
			if (keyDesc[i].k_nparts > KeyDesc64.NPARTS64) {
				throw new IsamException(IsamException.EBADFILE);
			}
			int j;
			for (j = 0; j < keyDesc[i].k_nparts; j++) {
				keyDesc[i].k_part[j] = new KeyPart();
				keyDesc[i].k_part[j].kp_start = Util.getShort(headerArea, pnt);
				pnt += 2;
				keyDesc[i].k_part[j].kp_leng = Util.getShort(headerArea, pnt);
				pnt += 2;
				keyDesc[i].k_part[j].kp_type = Util.getShort(headerArea, pnt);
				pnt += 2;
			}
			pnt += 6 * (KeyDesc64.NPARTS64 - j);
			keyDesc[i].k_len = Util.getShort(headerArea, pnt);
			pnt += 2;
			keyDesc[i].setRootNode(Util.getLong(headerArea, pnt));
			pnt += sizeOfADDR;
		}
		
		// The comparator is built only once. After that, reloading the header keeps the existing
		// one.
		if(bac == null)
		{
			if((releaseLevel & 0xFF00) == 256)
			{
				byte[] colSeq = new byte[256];
				fdIndex.seek(headerSize);
				fdIndex.read(colSeq, 0, colSeq.length);
				bac = new ByteArrayCmpCollating(colSeq);
			}
			else
				bac = new ByteArrayCmpSimple();
		}
		
		return;
	}

	/**
	 * writes the header and the key descriptors
	 * 
	 * @throws IsamException
	 */

	final void writeHeader(boolean full) throws IsamException {
		//	if there is room enough (N.B. user MUST provide!)
		int pnt;
		int i;
		int d = HEADERKEYSIZE;
		short firstNodeNKeys = dictInfo.di_nkeys;
		int offs;
		byte[] headerArea = new byte[headerSize];
		long nextNode;

		if (dictInfo.di_nkeys * d > headerSize - FIRSTKEYDISP - sizeOfADDR) {
			long newNode;
			int endNode;
			endNode = dictInfo.di_idxsize - sizeOfADDR;
			// index of the first key stored in the continuation nodes
			i = (headerSize - FIRSTKEYDISP - sizeOfADDR) / d;
			firstNodeNKeys = (short) i;
			// The first spill allocates a fresh node. Otherwise the existing node is re-read only
			// to keep its next link; the rest of it is zeroed.
			if (firstAddKeyNode == 0) {
				firstAddKeyNode = firstFreeNode;
				firstFreeNode += dictInfo.di_idxsize;
				nextNode = 0;
				Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
			} else {
				fdIndex.seek(firstAddKeyNode);
				fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
				nextNode = Util.getLong(hndeArea, endNode);
				Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize - sizeOfADDR);
			}
			hndeArea[0] = KEY_NODE;
			offs = 1;
			// This counts bytes used in the current continuation node, starting after the marker
			// byte. A key that would reach endNode flushes the node and moves to the next one in
			// the chain.
			short elemInCurrentNode = 1;
			fdIndex.seek(firstAddKeyNode);
			for (; i < dictInfo.di_nkeys; i++) {
				elemInCurrentNode += d;
				if (elemInCurrentNode > endNode) {
					if (nextNode == 0) {
						newNode = firstFreeNode;
						firstFreeNode += dictInfo.di_idxsize;
					} else
						newNode = nextNode;
					// The next link is written into the full node before flushing it, so the chain
					// is complete on disk.
					Util.putLong(hndeArea, endNode, newNode);
					fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize);
					if (nextNode == 0)
					{
						Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
					}
					else
					{
						fdIndex.seek(newNode);
						fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
						nextNode = Util.getLong(hndeArea, endNode);
						Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize - sizeOfADDR);
					}
					hndeArea[0] = KEY_NODE;
					offs = 1;
					elemInCurrentNode = (short) (1 + d);
					fdIndex.seek(newNode);
				}
				Util.putShort(hndeArea, offs, keyDesc[i].k_flags);
				offs += 2;
				Util.putShort(hndeArea, offs, keyDesc[i].k_nparts);
				offs += 2;
				int j;
				for (j = 0; j < keyDesc[i].k_nparts; j++) {
					Util.putShort(hndeArea, offs, keyDesc[i].k_part[j].kp_start);
					offs += 2;
					Util.putShort(hndeArea, offs, keyDesc[i].k_part[j].kp_leng);
					offs += 2;
					Util.putShort(hndeArea, offs, keyDesc[i].k_part[j].kp_type);
					offs += 2;
				}
				offs += 6 * (KeyDesc64.NPARTS64 - j);
				Util.putShort(hndeArea, offs, keyDesc[i].k_len);
				offs += 2;
				Util.putLong(hndeArea, offs, keyDesc[i].getRootNode64());
				offs += sizeOfADDR;
			}
			fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize);
		}
		if (full) {
			fdIndex.seek(0);
			Util.memcpy(headerArea, 0, SIGN, 0, 6); // only first 6 bytes
		} else
			fdIndex.seek(6);
		Util.putShort(headerArea, 6, releaseLevel);
		// The in-memory counter is not incremented, so a later readHeader1 sees a different value
		// and reloads the descriptors.
		Util.putLong(headerArea, O_HEADER_WRITE_PROG, headerWriteProg + 1);
		Util.putLong(headerArea, O_FIRST_FREE_NODE, firstFreeNode);
		Util.putShort(headerArea, O_N_KEYS, dictInfo.di_nkeys);
		Util.putInt(headerArea, O_REC_SIZE, dictInfo.di_recsize64);
		Util.putShort(headerArea, O_IDX_SIZE, dictInfo.di_idxsize);
		Util.putLong(headerArea, O_N_RECORDS, dictInfo.di_nrecords64);
		Util.putShort(headerArea, O_HEADER_SIZE, headerSize);
		Util.putLong(headerArea, O_FIRST_DEL_NODE, firstDeletedNode);
		Util.putLong(headerArea, O_FIRST_DELREC_NODE, firstDelRecNode);

		// The last 8 bytes of the header always link to the first continuation node, or hold zero
		// if there is none.
		pnt = headerSize - sizeOfADDR;
		Util.putLong(headerArea, pnt, firstAddKeyNode);

		pnt = FIRSTKEYDISP;
		for (i = 0; i < firstNodeNKeys; i++) {
			Util.putShort(headerArea, pnt, keyDesc[i].k_flags);
			pnt += 2;
			Util.putShort(headerArea, pnt, keyDesc[i].k_nparts);
			pnt += 2;
			int j;
			for (j = 0; j < keyDesc[i].k_nparts; j++) {
				Util.putShort(headerArea, pnt, keyDesc[i].k_part[j].kp_start);
				pnt += 2;
				Util.putShort(headerArea, pnt, keyDesc[i].k_part[j].kp_leng);
				pnt += 2;
				Util.putShort(headerArea, pnt, keyDesc[i].k_part[j].kp_type);
				pnt += 2;
			}
			pnt += 6 * (KeyDesc64.NPARTS64 - j);
			Util.putShort(headerArea, pnt, keyDesc[i].k_len);
			pnt += 2;
			Util.putLong(headerArea, pnt, keyDesc[i].getRootNode64());
			pnt += sizeOfADDR;
		}
		// A partial write starts at offset 6, matching the seek above, and so skips the signature.
		if (full)
			fdIndex.write(headerArea, 0, headerSize);
		else
			fdIndex.write(headerArea, 6, headerSize - 6);
		return;
	}

	/**
	 * writes a single node to index file, or only marks it as cached when the file is held in exclusive lock
	 * 
	 * @param thisNode
	 * @throws IsamException
	 */
	private void writeNode(NodeDesc thisNode) throws IsamException {
		byte[] buffer = thisNode.nodeArea;
		buffer[TYPE_POS] = thisNode.nodeType;
		Util.putShort(buffer, NUMELEM_POS, thisNode.numElem);
		Util.putLong(buffer, LEFTBROT_POS, thisNode.leftBrot);
		Util.putLong(buffer, RIGHTBROT_POS, thisNode.rightBrot);
		// With an exclusive lock the node only stays in the cache. Otherwise it goes straight to
		// the file.
		if (exclLock) {
			thisNode.cached = true;
		} else {
			write(thisNode);
		}
		// maxElem depends on the node type: branch entries are btksz bytes wide and leaf entries
		// tksz.
		thisNode.usableSize = dictInfo.di_idxsize - KEYSTART_POS;
		if (thisNode.nodeType == BRANCH_NODE) {
			thisNode.maxElem = thisNode.usableSize / thisNode.kdesc.btksz;
		} else {
			thisNode.maxElem = thisNode.usableSize / thisNode.kdesc.tksz;
		}
		NodeItemDesc curr = par.getCurr();
		// Rewriting the node holding the current position marks that position as modified, so
		// unchangedNode will report it as stale.
		if(curr != null && curr.nodeAddr == thisNode.nodeAddr)
			curr.modified = true;
		cachePut(thisNode);
		return;
	}

	final void write(NodeDesc thisNode) throws IsamException {
		fdIndex.seek(thisNode.nodeAddr);
		fdIndex.writeBlk(thisNode.nodeArea, 0, dictInfo.di_idxsize);
		return;
	}

	private NodeDesc readNode(short keyNum, long addr) throws IsamException {
		NodeDesc result;
		// A cached node is returned as is, without re-reading the file.
		if ((result = cacheGet(addr)) != null)
			return result;

		result = new NodeDesc(dictInfo.di_idxsize, keyDesc[keyNum]);

		fdIndex.seek(addr);
		fdIndex.readBlk(result.nodeArea, 0, dictInfo.di_idxsize);
		result.nodeType = result.nodeArea[TYPE_POS];
		result.numElem = Util.getShort(result.nodeArea, NUMELEM_POS);
		result.leftBrot = Util.getLong(result.nodeArea, LEFTBROT_POS);
		result.rightBrot = Util.getLong(result.nodeArea, RIGHTBROT_POS);
		result.nodeAddr = addr;
		result.usableSize = dictInfo.di_idxsize - KEYSTART_POS;
		if (result.nodeType == BRANCH_NODE) {
			result.maxElem = result.usableSize / result.kdesc.btksz;
		} else {
			result.maxElem = result.usableSize / result.kdesc.tksz;
		}
		cachePut(result);
		return result;
	}

	/**
	 * Returns true when the node under curr still matches the file. A local change always counts
	 * as a change, and an untouched header skips the byte comparison.
	 */
	final boolean unchangedNode(short keynum, NodeItemDesc curr) throws IsamException {
		if (curr.modified)
			return false;
		if (untouched)
			return true;
		NodeDesc aNode = readNode(keynum, curr.nodeAddr);
		return Util.equals(curr.node.nodeArea, aNode.nodeArea, dictInfo.di_idxsize);
	}

	/**
	 * gets the number of parts for a key
	 * 
	 * @param kNum
	 * @return (0:)
	 */
	final short getKeyParts(int kNum) {
		return keyDesc[kNum].k_nparts;
	}

	final short getIndexSize() {
		return dictInfo.di_idxsize;
	}

	final int getRecSize() {
		return dictInfo.di_recsize64;
	}

	final long getNRecords() {
		return dictInfo.di_nrecords64;
	}

	/**
	 * With an exclusive lock nothing is re-read. Descriptors are reloaded only when the header is
	 * unlocked and its write counter has moved. If the header is already locked, only the lock
	 * mode may be raised.
	 */
	final void readHeader(boolean wlck) throws IsamException {
		if (exclLock)
			return;
		if (isHeadUnlk()) {
			fdIndex.seek(0);
			if (readHeader1(wlck)) {
			readHeader2();
			}
		} else {
			if (wlck) {
				headerLock(wlck);
			}
		}
	}

	/**
	 * gets information about the key at the given position of a node
	 * 
	 * @param pos
	 * @param node
	 * @return
	 */
	private NodeItemDesc getKeyDescNC(int pos, NodeDesc node) {
		NodeItemDesc result;
		if (pos < 0 || pos >= node.numElem) {
			result = null;
		} else {
			result = tnid;
			result.keyPos = pos;
			result.nodeAddr = node.nodeAddr;
			result.node = node;
			if (node.nodeType == BRANCH_NODE) {
				// In a branch entry the child address follows the key directly. In a leaf entry a
				// psz-byte progressive sits between the key and the record number.
				Util.memcpy(result.keyVal, 0, node.nodeArea, KEYSTART_POS + pos * node.kdesc.btksz, node.kdesc.k_len);
				result.numRec = Util.getLong(node.nodeArea, KEYSTART_POS + pos * node.kdesc.btksz + node.kdesc.k_len);
				result.keyProg = 0;
			} else {
				Util.memcpy(result.keyVal, 0, node.nodeArea, KEYSTART_POS + pos * node.kdesc.tksz, node.kdesc.k_len);
				result.numRec = Util.getLong(node.nodeArea, KEYSTART_POS + pos * node.kdesc.tksz + node.kdesc.k_len
						+ node.kdesc.psz);
				result.keyProg = Util.getInt(node.nodeArea, KEYSTART_POS + pos * node.kdesc.tksz + node.kdesc.k_len);
			}
		}
		return result;
	}

	final NodeItemDesc next(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		// Flag bits 1 to 3 all set select the compressed variant. Every other combination uses the
		// plain layout.
		if ((keyDesc[keynum].k_flags & 0xE) == 14)
			return nextCP(keynum, key, keypos, addr, kprog, equal);
		else
			return nextNC(keynum, key, keypos, addr, kprog, equal);
	}

	final NodeItemDesc prev(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		if ((keyDesc[keynum].k_flags & 0xE) == 14)
			return prevCP(keynum, key, keypos, addr, kprog, equal);
		else
			return prevNC(keynum, key, keypos, addr, kprog, equal);
	}

	/**
	 * if used recursively must not go through tnid
	 * 
	 * @param keynum
	 * @param keypos
	 * @param addr
	 * @param kprog
	 * @return
	 * @throws IsamException
	 */
	private NodeItemDesc nextCP(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		return null;
	}

	/**
	 * if used recursively must not go through tnid
	 * 
	 * @param keynum
	 * @param keypos
	 * @param addr
	 * @param kprog
	 * @return
	 * @throws IsamException
	 */
	private NodeItemDesc nextNC(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		NodeItemDesc result = null;
		boolean dup = (keyDesc[keynum].k_flags & 1) == 1;
		NodeDesc node = readNode(keynum, addr);
		if (node.nodeType == LEAF_NODE) {
			//	search for the right position
			int i;
			int rc;
			for (i = keypos + 1; i < node.numElem; i++) {
				// Every comparison goes through bac, so the collating sequence decides the order.
				rc = bac.memcmp(node.nodeArea, KEYSTART_POS + i * node.kdesc.tksz, key, 0, node.kdesc.k_len);
				if (rc >= 0) {
					if (rc > 0)
						break;
					if (dup) {
						rc = Util.getInt(node.nodeArea, KEYSTART_POS + i * node.kdesc.tksz + node.kdesc.k_len)
								- kprog;
						if (rc < 0)
							continue;
						if (rc > 0)
							break;
					}
					if (equal)
						break;
				}
			}
			if (i < node.numElem)
				result = getKeyDescNC(i, node);
			else if (node.rightBrot != 0)
				result = nextNC(keynum, key, -1, node.rightBrot, kprog, equal);
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
		return result;
	}

	/**
	 * if used recursively must not go through tnid
	 * 
	 * @param keynum
	 * @param keypos
	 * @param addr
	 * @param kprog
	 * @return
	 * @throws IsamException
	 */
	private NodeItemDesc prevNC(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		NodeItemDesc result = null;
		boolean dup = (keyDesc[keynum].k_flags & 1) == 1;
		NodeDesc node = readNode(keynum, addr);
		if (keypos > node.numElem)
			keypos = node.numElem;
		if (node.nodeType == LEAF_NODE) {
			//	search for the right position
			int i;
			int rc;
			for (i = keypos - 1; i >= 0; i--) {
				rc = bac.memcmp(node.nodeArea, KEYSTART_POS + i * node.kdesc.tksz, key, 0, node.kdesc.k_len);
				if (rc <= 0) {
					if (rc < 0)
						break;
					if (dup) {
						rc = Util.getInt(node.nodeArea, KEYSTART_POS + i * node.kdesc.tksz + node.kdesc.k_len)
								- kprog;
						if (rc > 0)
							continue;
						if (rc < 0)
							break;
					}
					if (equal)
						break;
				}
			}
			if (i >= 0)
				result = getKeyDescNC(i, node);
			else if (node.leftBrot != 0)
				result = prevNC(keynum, key, node.maxElem, node.leftBrot, kprog, equal);
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
		return result;
	}

	/**
	 * if used recursively must not go through tnid
	 * 
	 * @param keynum
	 * @param keypos
	 * @param addr
	 * @param kprog
	 * @return
	 * @throws IsamException
	 */
	private NodeItemDesc prevCP(short keynum, byte[] key, int keypos, long addr, int kprog, boolean equal)
			throws IsamException {
		return null;
	}

	/**
	 * search for a branch la certezza che da' risultato corretto:
	 * 
	 * 1) la lunghezza della chiave e' minore di tksz e di btksz 2) data una chiave presente in un nodo essa e' >= del
	 * brnode chiamante (o fake)
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return
	 */
	private short searchGeBranchNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		int i;
		for (i = 0; i < node.numElem - 1; i++) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.btksz, keyArea, 0, kLen) >= 0)
				break;
		}
		return (short) i; // che e' il numero di elementi che precedono
	}

	/**
	 * search for a branch in the node where to continue the search vedi searchGeBranchNC
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return
	 */
	private short searchGtBranchNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		int i;
		for (i = 0; i < node.numElem - 1; i++) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.btksz, keyArea, 0, kLen) > 0)
				break;
		}
		return (short) i;
	}

	/**
	 * search the first key equal to the given one
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @param rc
	 * @return the key desc and the comparation result with the first difference found
	 *         if no key is found rc < 0 and result is null
	 */
	// cerca l'elemento nel nodo
	private NodeItemDesc searchEqInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen, int[] rc) {
		NodeItemDesc result = null;
		rc[0] = -1;
		for (int i = 0; i < node.numElem && rc[0] < 0; i++) {
			rc[0] = bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen);
			if (rc[0] == 0) {
				result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * search the first key Ge the given
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @param rc
	 * @return the key desc and the comparation result with the first difference found
	 *         if no key is found rc < 0 and result is null
	 */
	private NodeItemDesc searchGeInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen, int[] rc) {
		NodeItemDesc result = null;
		rc[0] = -1;
		for (int i = 0; i < node.numElem && rc[0] < 0; i++) {
			rc[0] = bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen);
			if (rc[0] >= 0) {
				result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * search the first key gt the given
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return the key desc, null if no key is found
	 */
	private NodeItemDesc searchGtInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		NodeItemDesc result = null;
		for (int i = 0; i < node.numElem; i++) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen) > 0) {
				result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * search the first key Le than the given
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return the key desc
	 */
	private NodeItemDesc searchLeInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		NodeItemDesc result = null;
		for (int i = node.numElem - 1; i >= 0; i--) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen) <= 0) {
				result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * search the first key lt than the given
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return the key desc
	 */
	private NodeItemDesc searchLtInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		NodeItemDesc result = null;
		for (int i = node.numElem - 1; i >= 0; i--) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen) < 0) {
				result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * search for the given key starting from last position in node
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @param cfrt
	 * @return
	 */
	private NodeItemDesc searchRevEqInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen, int[] cfrt) {
		NodeItemDesc result = null;
		int i = node.numElem - 1;
		while (i >= 0) {
			cfrt[0] = bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen);
			if (cfrt[0] > 0)
				i--;
			else {
				if (cfrt[0] == 0)
					result = getKeyDescNC(i, node);
				break;
			}
		}
		return result;
	}

	/**
	 * get tke last key
	 * NB se la chiave e' duplicabile NON effettua un reset dell'indicatore sequenziale per
	 * la pbk
	 * 
	 * @param node
	 * @param dup
	 * @return
	 */
	private NodeItemDesc searchLastInNodeNC(NodeDesc node, int dup) {
		int i = node.numElem - 1;
		NodeItemDesc result = null;
		if (node.numElem > 0) {
			result = getKeyDescNC(i, node);
		}
		return result;
	}

	/**
	 * position for inserting a key in a LEAF
	 * 
	 * @param node
	 * @param keyArea
	 * @param kdesc
	 * @param kLen
	 * @return
	 */
	private short searchGtLeaf(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
		int i;
		for (i = 0; i < node.numElem; i++) {
			if (bac.memcmp(node.nodeArea, KEYSTART_POS + i * kdesc.tksz, keyArea, 0, kLen) > 0)
				break;
		}
		return (short) i;
	}

	/**
	 * extract a tree pointer from an element of the branch
	 * 
	 * @param node
	 * @param i
	 * @return
	 */
	private long getNumRecBranch(NodeDesc node, int i) {
		return Util.getLong(node.nodeArea, KEYSTART_POS + i * node.kdesc.btksz + node.kdesc.k_len);
	}

	/**
	 * searches the subtree at addr for a key according to mode; when a leaf has no match the search
	 * goes on in its brothers. Can be used recursively
	 * 
	 * @param key
	 * @param addr
	 * @param keyNum
	 * @param kdesc
	 * @param kLen
	 * @param mode
	 * @return
	 * @throws IsamException
	 */
	private NodeItemDesc findKeyNC(byte[] key, long addr, short keyNum, KeyDesc kdesc, int kLen, int mode)
			throws IsamException {
		NodeItemDesc result = null;
		int[] rc = { 0 };
		// Address 0 ends the recursion, meaning there is no brother or child.
		if (addr == 0)
			return result;
		NodeDesc thisNode = readNode(keyNum, addr);
		if (thisNode.nodeType == LEAF_NODE)
		{
			// An empty leaf is skipped towards its neighbour in the direction the mode searches.
			if (thisNode.numElem == 0) {
				if (mode == 1 || mode == 9)
					result = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
				else
					result = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
			} else
				switch (mode) {
				case 5:
					result = searchEqInNodeNC(thisNode, key, kdesc, kLen, rc);
					if (result == null)
						if (rc[0] < 0) {
							if (thisNode.rightBrot != 0) {
								result = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
							}
						}
					break;
				case 7:
					result = searchGeInNodeNC(thisNode, key, kdesc, kLen, rc);
					if (result == null)
						if (rc[0] < 0) {
							if (thisNode.rightBrot != 0) {
								result = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
							}
						}
					break;
				case 6:
					result = searchGtInNodeNC(thisNode, key, kdesc, kLen);
					if (result == null)
						if (thisNode.rightBrot != 0)
							result = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
					break;
				case 9:
					result = searchLeInNodeNC(thisNode, key, kdesc, kLen);
					if (result == null)
						if (thisNode.leftBrot != 0)
							result = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
					break;
				case 8:
					result = searchLtInNodeNC(thisNode, key, kdesc, kLen);
					if (result == null)
						if (thisNode.leftBrot != 0)
							result = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
					break;
				case 0:
					result = getKeyDescNC(0, thisNode);
					break;
				case 1:
					result = getKeyDescNC(thisNode.numElem - 1, thisNode);
					break;
				default:
					throw new IsamException(IsamException.EBADARG);
				}
		} else if (thisNode.nodeType == BRANCH_NODE)
		{
			int nextNodePos = 0;
			switch (mode) {
			case 5:
			case 7:
			case 8:
				// For =, >= and < the search descends into the first child whose separator is >=
				// key. For > and <= it takes the first child with a strictly greater separator, so
				// entries equal to the key stay to its left.
				nextNodePos = searchGeBranchNC(thisNode, key, kdesc, kLen);
				result = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos), keyNum, kdesc, kLen, mode);
				break;
			case 0:
				nextNodePos = 0;
				result = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos), keyNum, kdesc, kLen, mode);
				break;
			case 1:
				nextNodePos = thisNode.numElem - 1;
				result = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos), keyNum, kdesc, kLen, mode);
				break;
			case 6:
			case 9:
				nextNodePos = searchGtBranchNC(thisNode, key, kdesc, kLen);
				result = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos), keyNum, kdesc, kLen, mode);
				break;
			default:
				throw new IsamException(IsamException.EBADARG);
			}
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
		return result;
	}

	/**
	 * This is a stub that always returns null.
	 */
	private NodeItemDesc findKeyCP(byte[] key, long addr, short keyNum, KeyDesc kdesc, int kLen, int mode)
			throws IsamException {
		return null;
	}

	final void buildKey(short keyNum, byte[] record, int offs, byte[] keySup) {
		keyDesc[keyNum].buildKey(record, offs, keySup);
	}

	/**
	 * Builds one key per index. For unique keys it fails with error 100 if another record already
	 * owns the key; a match on this same record is allowed, which lets a rewrite pass. Indexes
	 * with no parts keep an empty key.
	 */
	final byte[][] buildAllKeys(byte[] record, int offs, long numRec) throws IsamException {
		byte[][] keySup = new byte[dictInfo.di_nkeys][];
		for (short i = 0; i < dictInfo.di_nkeys; i++) {
			keySup[i] = new byte[keyDesc[i].k_len];
			if (keyDesc[i].k_nparts > 0) {
				keyDesc[i].buildKey(record, offs, keySup[i]);
				if ((keyDesc[i].k_flags & 1) == 0) {
					NodeItemDesc found = findKey(keySup[i], i, keyDesc[i].k_len, 5);
					if (found != null && found.numRec != numRec) {
						throw new IsamException(IsamException.EDUPL);
					}
				}
			}
		}
		return keySup;
	}

	/**
	 * Only indexes whose key value changed are rewritten: the old entry is found by record number
	 * and removed, then the new one is inserted. The header is saved once at the end.
	 */
	final void rewriteAllKeys(byte[] oldRec, byte[] newRec, int offs, long recNum, byte[][] keySup)
			throws IsamException {
		byte[] keyBuf = new byte[263];
		for (short i = 0; i < dictInfo.di_nkeys; i++) {
			keyDesc[i].buildKey(oldRec, 0, keySup[i]);
			keyDesc[i].buildKey(newRec, offs, keyBuf);
			if (!Util.equals(keySup[i], keyBuf, keyDesc[i].k_len)) {
				deleteKey(keySup[i], keyDesc[i].getRootNode64(), i, keyDesc[i], recNum);
				insertKey(keyBuf, i, recNum);
			}
		}
		writeHeader(false);
		return;
	}

	final NodeItemDesc findKey(byte[] key, short keyNum, int kLen, int mode) throws IsamException {
		NodeItemDesc result;

		KeyDesc64 kdesc = keyDesc[keyNum];
		long addr = kdesc.getRootNode64();
		// kLen 0 means a full-length key. A shorter kLen compares only a prefix.
		if (kLen == 0)
			kLen = keyDesc[keyNum].k_len;
		if ((keyDesc[keyNum].k_flags & 0xE) == 14)
			result = findKeyCP(key, addr, keyNum, kdesc, kLen, mode);
		else
			result = findKeyNC(key, addr, keyNum, kdesc, kLen, mode);
		return result;
	}

	/**
	 * allocates a new root branch node pointing to the two nodes of a split
	 * 
	 * @param children
	 * @param keynum
	 * @throws IsamException
	 */
	final long newRoot(NewNodes children, short keynum) throws IsamException {
		// get a free node no cache needed
		long result = getFreeNode();
		NodeDesc thisNode = new NodeDesc(dictInfo.di_idxsize, keyDesc[keynum]);
		thisNode.nodeType = BRANCH_NODE;
		thisNode.numElem = 2;
		thisNode.leftBrot = 0; // root node
		thisNode.rightBrot = 0; // root node
		thisNode.nodeAddr = result;
		// now add the left child node
		thisNode.usableSize = dictInfo.di_idxsize - (NUMELEM_POS + 18);
		thisNode.maxElem = thisNode.usableSize / (thisNode.kdesc.k_len + sizeOfADDR);
		if ((keyDesc[keynum].k_flags & 0xE) != 14) {
			int pnt = KEYSTART_POS;
			Util.memcpy(thisNode.nodeArea, pnt, children.keyValMin, 0, keyDesc[keynum].k_len);
			pnt += keyDesc[keynum].k_len;
			Util.putLong(thisNode.nodeArea, pnt, children.nodeAddrKMin);
			pnt += sizeOfADDR;
			// add the right child node
			Util.memset(thisNode.nodeArea, pnt, (byte) 0xFF, keyDesc[keynum].k_len);
			pnt += keyDesc[keynum].k_len;
			Util.putLong(thisNode.nodeArea, pnt, children.nodeAddrKMax);
		}
		writeNode(thisNode);
		return result;
	}

	/**
	 * splits a full node in two while inserting a key; the new node takes the lower keys
	 * 
	 * @param node
	 * @param keynum
	 * @param pos
	 * @param key
	 * @param recNum
	 * @param type
	 * @param dup
	 * @param keyProg
	 * @return the address of the new node with its highest key and the address of the old node
	 * @throws IsamException
	 */
	private NewNodes breakNode(NodeDesc node, short keynum, short pos, byte[] key, long recNum, byte type, boolean dup,
			int keyProg) throws IsamException {
		// in MaxElem preferisco calcolare l'indice di spezzamento
		short numElemNew = (short) ((node.numElem + 1) / 2); // il numero di elementi del nodo che rimangono in testa...
		short numElemOld = (short) (node.numElem - numElemNew + 1);
		NewNodes children = new NewNodes();
		KeyDesc kdesc = keyDesc[keynum];
		int ltksz;

		ltksz = (node.nodeType == BRANCH_NODE ? node.kdesc.btksz : node.kdesc.tksz);
		// The working copy is one entry larger than a node, so it can hold the node's entries plus
		// the inserted one before splitting.
		NodeDesc newNode = new NodeDesc(dictInfo.di_idxsize + kdesc.tksz, node);
		children.nodeAddrKMin = getFreeNode();
		children.nodeAddrKMax = node.nodeAddr; // old block

		if (node.nodeType == LEAF_NODE)
			leafInsertNC(newNode, key, recNum, dup, keyProg);
		else
			nodeInsert(newNode, pos, key, recNum, dup, keyProg);
		// The old node's buffer is cleared and then refilled with the upper part copied from the
		// working copy.
		Util.memset(node.nodeArea, (byte) 0, dictInfo.di_idxsize); // lo uso per lo shift dei valori
		// ora la parte a destra prendendo quelle eventualmente uguali dentro, la tag e' stabilita
		int i = numElemNew - 1;
		// The split point moves right while equal keys would straddle it, so that all copies of a
		// key end up in the new node.
		for (; numElemNew < node.maxElem && Util.equals(newNode.nodeArea, KEYSTART_POS + i * ltksz, newNode.nodeArea, KEYSTART_POS + (i + 1) * ltksz, node.kdesc.k_len); numElemNew++, i++)
		{
			;
		}
		numElemOld = (short) (node.numElem - numElemNew + 1);

		//	pushup del nuovo elemento (ultimo elemento del nuovo nodo)
		Util.memcpy(children.keyValMin, 0, newNode.nodeArea, KEYSTART_POS + (numElemNew - 1) * ltksz, node.kdesc.k_len); // only for branch
		//	sistema leftbrothers right brothers
		if (node.leftBrot != 0) {
			// The old left brother must now point right to the new node, which sits between them.
			changeLeftBrother(node.leftBrot, keynum, children.nodeAddrKMin, type);
		}
		// il vecchio nodo riceve gli elementi rimanenti e punta al nuovo nodo
		node.nodeType = type;
		node.numElem = numElemOld;
		node.leftBrot = children.nodeAddrKMin;
		Util.memcpy(node.nodeArea, KEYSTART_POS, newNode.nodeArea, KEYSTART_POS + (numElemNew) * ltksz, numElemOld
				* ltksz);
		node.nodeAddr = children.nodeAddrKMax;
		writeNode(node);
		// il nuovo nodo tiene i primi numElemNew elementi
		newNode.nodeType = type;
		newNode.numElem = numElemNew;
		newNode.rightBrot = children.nodeAddrKMax;
		Util.memset(newNode.nodeArea, KEYSTART_POS + numElemNew * ltksz, (byte) 0, numElemOld * ltksz);
		newNode.nodeAddr = children.nodeAddrKMin;
		writeNode(newNode);
		return children;
	}

	/**
	 * get thisAddr, set node.rightBrot = rightAddr
	 * 
	 * @param thisAddr
	 * @param keynum
	 * @param rightAddr
	 * @param type
	 * @throws IsamException
	 */
	private void changeLeftBrother(long thisAddr, short keynum, long rightAddr, byte type) throws IsamException {
		NodeDesc thisNode = readNode(keynum, thisAddr);
		if (thisNode.nodeType != type)
			throw new IsamException(IsamException.EBADFILE);
		// changeLeftBrother and changeRightBrother both check the node type, so a brother of the
		// wrong level raises error 105.
		thisNode.rightBrot = rightAddr;
		writeNode(thisNode);
	}

	/**
	 * get thisAddr, set node.leftBrot = leftAddr
	 * 
	 * @param thisAddr
	 * @param keynum
	 * @param leftAddr
	 * @param type
	 * @throws IsamException
	 */
	private void changeRightBrother(long thisAddr, short keynum, long leftAddr, byte type) throws IsamException {
		NodeDesc thisNode = readNode(keynum, thisAddr);
		if (thisNode.nodeType != type)
			throw new IsamException(IsamException.EBADFILE);
		thisNode.leftBrot = leftAddr;
		writeNode(thisNode);
	}

	// put a node in deleted nodes
	private void delNode(long addr, byte[] buffer) throws IsamException {
		buffer[0] = DELETED_NODE;
		Util.putLong(buffer, 1, firstDeletedNode);
		firstDeletedNode = addr;
		fdIndex.seek(addr);
		fdIndex.writeBlk(buffer, 0, dictInfo.di_idxsize);
		cacheClear();
		return;
	}

	/**
	 * delete a key
	 */
	private short deleteKey(byte[] key, long addr, short keynum, KeyDesc kdesc, long recnum) throws IsamException {
		if ((keyDesc[keynum].k_flags & 0xE) == 14)
			throw new IsamException(IsamException.ENOTSUPP);
		return deleteKeyNC(key, addr, keynum, kdesc, recnum);
	}

	/**
	 * 
	 * @param key
	 * @param addr
	 * @param keynum
	 * @param kdesc
	 * @param recnum
	 * @return numelem residui, o -1 se non trova la chiave
	 * @throws IsamException
	 */
	private short deleteKeyNC(byte[] key, long addr, short keynum, KeyDesc kdesc, long recnum) throws IsamException {
		short result = -1;
		if (addr == 0)
			return result;
		NodeDesc thisNode = readNode(keynum, addr);
		if (thisNode.nodeType == LEAF_NODE) {
			//	delete in node
			for (int i = 0; i < thisNode.numElem; i++) { // trova l'elemento
				if (recnum == Util.getLong(thisNode.nodeArea, KEYSTART_POS + i * (kdesc.tksz) + kdesc.k_len
						+ kdesc.psz)) {
					// l'ho trovato nel nodo
					// se il nodo ha un solo elemento e non e' radice cancello il nodo sistemando i fratelli
					if (thisNode.numElem == 1 && addr != keyDesc[keynum].getRootNode64()) {
						delNode(addr, thisNode.nodeArea);
						if (thisNode.rightBrot != 0)
							changeRightBrother(thisNode.rightBrot, keynum, thisNode.leftBrot, LEAF_NODE);
						if (thisNode.leftBrot != 0)
							changeLeftBrother(thisNode.leftBrot, keynum, thisNode.rightBrot, LEAF_NODE);

						result = 0;
						return result;
					}
					result = thisNode.numElem;
                                        deleteKeyFromNodeNC(thisNode, i, kdesc.tksz, (kdesc.k_flags & 1) == 1);
					writeNode(thisNode);
					return result;
				}
			}
		} else if (thisNode.nodeType == BRANCH_NODE) {
			short nextNodePos = searchGeBranchNC(thisNode, key, kdesc, kdesc.k_len); // trovo la posizione a partire dalla
																																								// quale cercare
			int ltksz;
			do
			{
				if ((result = deleteKeyNC(key, getNumRec(thisNode, nextNodePos), keynum, kdesc, recnum)) >= 0) { // vai al posto dove cercare
					if (result == 0) { // cancellato l'unico elemento di un nodo...
						if (thisNode.numElem == 1) {
							/*
							 * potrebbe essere radice altrimenti l'albero le abbiamo assegnato un ulteriore livello
							 */
							if (addr == keyDesc[keynum].getRootNode64()) { // root: forza a leaf vuoto
								// A branch root that loses its only child turns back into an empty
								// leaf, instead of leaving a branch with no children.
								thisNode.nodeType = LEAF_NODE;
								thisNode.numElem = 0;
								thisNode.leftBrot = 0;
								thisNode.rightBrot = 0;
								writeNode(thisNode);
								return result;
							}
							delNode(addr, thisNode.nodeArea);
							if (thisNode.rightBrot != 0)
								changeRightBrother(thisNode.rightBrot, keynum, thisNode.leftBrot, BRANCH_NODE);
							if (thisNode.leftBrot != 0)
								changeLeftBrother(thisNode.leftBrot, keynum, thisNode.rightBrot, BRANCH_NODE);
							result = 0;
							return result;
						}
						// When the last child is removed, the new last entry takes the all-0xFF
						// separator, so the branch still covers every key.
						if (thisNode.numElem - 1 == nextNodePos)
						{
							/*
							 * cancellato l'ultimo elemento: il nuovo ultimo prende la chiave massima
							 */
							ltksz = kdesc.k_len + sizeOfADDR;
                                                        deleteKeyFromNodeNC(thisNode, nextNodePos, ltksz, false);
							Util.memset(thisNode.nodeArea, KEYSTART_POS + (thisNode.numElem - 1) * ltksz, (byte) 0xFF,
									thisNode.kdesc.k_len);
							writeNode(thisNode);
							result = thisNode.numElem;
							return result;
						}
						ltksz = kdesc.k_len + sizeOfADDR;
                                                deleteKeyFromNodeNC(thisNode, nextNodePos, ltksz, false);
						writeNode(thisNode);
						result = thisNode.numElem;
					}
					return result;
				}
				ltksz = kdesc.k_len + sizeOfADDR;
				
				nextNodePos++;
				// Running past the last child ends the search with -1.
				if (nextNodePos >= thisNode.numElem) {
					return result;
				}
			}
			while (bac.memcmp(thisNode.nodeArea, KEYSTART_POS + (nextNodePos - 1) * ltksz, key, 0, kdesc.k_len) <= 0);
			// The loop ends here once separators exceed the key without a match being found.
			throw new IsamException(IsamException.EBADFILE);
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
		return result;
	}

        /**
         * Entries after pos shift left one slot. The freed last slot gets a 0xFF key and zeroed
         * trailing fields, and the count drops by one.
         */
        private void deleteKeyFromNodeNC(NodeDesc thisNode, int pos, int ltksz, boolean dup)
        {
                int pnt;
                int epnt;
                epnt = KEYSTART_POS + (thisNode.numElem - 1) * ltksz;
                for (pnt = KEYSTART_POS + (pos + 1) * ltksz; pnt <= epnt; pnt += ltksz)
                        Util.memcpy(thisNode.nodeArea, pnt - ltksz, thisNode.nodeArea, pnt, ltksz);
                Util.memset(thisNode.nodeArea, epnt, (byte)0xFF, thisNode.kdesc.k_len);
                epnt += thisNode.kdesc.k_len;
                if (dup)
                {
                    Util.putInt(thisNode.nodeArea, epnt, 0);
                    epnt += sizeOfPROG;
                }
                Util.putLong(thisNode.nodeArea, epnt, 0);
                thisNode.numElem--;
	}

	/**
	 * Gets a free node without write it
	 * 
	 * @return
	 * @throws IsamException
	 */
	private long getFreeNode() throws IsamException { // OPERA SULL'HEADER
		int bufferSize = 9;
		byte[] buffer = new byte[bufferSize];
		long result;

		if (firstDeletedNode == 0) {
			result = firstFreeNode;
			firstFreeNode += dictInfo.di_idxsize;
		} else {
			result = firstDeletedNode;
			fdIndex.seek(result);
			fdIndex.read(buffer, 0, bufferSize);
			// deleted nodes are written with writeBlk, so these bytes are encrypted in an encrypted file
			if (fdIndex.encrypt)
				buffer = fdIndex.decrypt(buffer, 0, buffer.length);
			firstDeletedNode = Util.getLong(buffer, 1);
		}
		return result;
	}

	/**
	 * insert a leaf key in a node before the first greater one
	 * 
	 * @param node
	 * @param key
	 * @param recNum
	 * @param dup
	 * @param keyProg
	 * @return
	 */
	private long leafInsertNC(NodeDesc node, byte[] key, long recNum, boolean dup, int keyProg) {
		long result = recNum;
		if (node.numElem == 0) { // DIRECT INSERT
			Util.memcpy(node.nodeArea, KEYSTART_POS, key, 0, node.kdesc.k_len);
			int pnt = KEYSTART_POS + node.kdesc.k_len;
                        if (dup)
                        {
                                Util.putInt(node.nodeArea, pnt, keyProg);
                                pnt += sizeOfPROG;
                        }
			Util.putLong(node.nodeArea, pnt, result);
			node.numElem++;
		} else {
			short pos = searchGtLeaf(node, key, node.kdesc, node.kdesc.k_len);
			nodeInsert(node, pos, key, result, dup, keyProg);
		}
		return result;
	}

	/**
	 * inserts a key at the given position, shifting the following ones
	 * 
	 * @param node
	 * @param pos
	 * @param key
	 * @param recNum
	 * @param dup
	 * @param keyProg
	 */
	private void nodeInsert(NodeDesc node, short pos, byte[] key, long recNum, boolean dup, int keyProg) {
		int pnt, ipnt;
		int ltksz = (node.nodeType == BRANCH_NODE ? node.kdesc.btksz : node.kdesc.tksz);

		pnt = KEYSTART_POS + pos * ltksz;
		//	insert new leaf shift elements to make room
		for (ipnt = KEYSTART_POS + node.numElem * ltksz; ipnt > pnt; ipnt -= ltksz)
			Util.memcpy(node.nodeArea, ipnt, node.nodeArea, ipnt - ltksz, ltksz);
		Util.memcpy(node.nodeArea, pnt, key, 0, node.kdesc.k_len);
		pnt += node.kdesc.k_len;
                if (dup)
                {
                    Util.putInt(node.nodeArea, pnt, keyProg);
                    pnt += sizeOfPROG;
                }
		Util.putLong(node.nodeArea, pnt, recNum);
		node.numElem++;
	}

	/**
	 * inserts a key in the subtree at the given node
	 * 
	 * @param key
	 * @param node
	 * @param keynum
	 * @param recNum
	 * @return the new nodes if the node was split, otherwise null
	 * @throws IsamException
	 */
	private NewNodes insertKeyNC(byte[] key, long node, short keynum, long recNum) throws IsamException {
		NewNodes result = null;
		int[] cfrt = { 0 };
		boolean dup = (keyDesc[keynum].k_flags & 1) == 1;
		int keyProg;
		NodeDesc thisNode = readNode(keynum, node);
		if (thisNode.nodeType == LEAF_NODE) {
			NodeItemDesc found = searchRevEqInNodeNC(thisNode, key, thisNode.kdesc, thisNode.kdesc.k_len, cfrt);
			if (dup) {
				if (found == null) {
					// all keys are greater: the last equal key may be in a left brother
					if (cfrt[0] >= 0 && thisNode.leftBrot != 0) {
						long newAddr = thisNode.leftBrot;
						NodeDesc newNode;
						do {
							newNode = readNode(keynum, newAddr);
							newAddr = newNode.leftBrot;
						}
						while (newNode.numElem == 0 && newAddr != 0);
						NodeItemDesc last = searchLastInNodeNC(newNode, 1);
						if (last != null) {
							keyProg = last.keyProg + 1;
						} else {
							keyProg = 0;
						}
					} else {
						keyProg = 0;
					}
				} else {
					keyProg = found.keyProg + 1;
				}
			} else {
				if (found != null)
				{
					throw new IsamException(IsamException.EDUPL,"#" + found.numRec);
				}
				keyProg = 0;
			}
			if (thisNode.maxElem > thisNode.numElem) { // se c'e' posto...
				recNum = leafInsertNC(thisNode, key, recNum, dup, keyProg);
				writeNode(thisNode);
				result = null;
			} else {
				result = breakNode(thisNode, keynum, (short) 0, key, recNum, LEAF_NODE, dup, keyProg);
			}
		} else if (thisNode.nodeType == BRANCH_NODE) {
			short nextNodePos;
			// Duplicate keys descend past equal separators, so a new duplicate lands after the
			// existing ones.
			if (dup)
				nextNodePos = searchGtBranchNC(thisNode, key, thisNode.kdesc, thisNode.kdesc.k_len);
			else
				nextNodePos = searchGeBranchNC(thisNode, key, thisNode.kdesc, thisNode.kdesc.k_len);
			result = insertKeyNC(key, getNumRec(thisNode, nextNodePos), keynum, recNum);
			if (result != null) { // a child has been broken
				// read it again reentrant (referred as nodePos with fake key in nodeInsert)
				thisNode = readNode(keynum, node);
				if (thisNode.maxElem > thisNode.numElem) { // se c'e' posto
                                        nodeInsert(thisNode, nextNodePos, result.keyValMin, result.nodeAddrKMin, false, 0);
					writeNode(thisNode);
					result = null;
				} else {
					result = breakNode(thisNode, keynum, nextNodePos, result.keyValMin, result.nodeAddrKMin,
							BRANCH_NODE, false, 0);
				}
			}
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
		return result;
	}

	/**
	 * extract a tree pointer from an element of the branch
	 * 
	 * @param node
	 * @param i
	 * @return
	 */
	private long getNumRec(NodeDesc node, int i) {
		return Util.getLong(node.nodeArea, KEYSTART_POS + i * (node.kdesc.k_len + sizeOfADDR) + node.kdesc.k_len);
	}

	/**
	 * deletes all the keys of a record and stores its number as deleted
	 * @param record
	 * @param offs
	 * @param recNum
	 * @throws IsamException
	 */
        final void deleteKeys(byte[] record, int offs, long recNum) throws IsamException
	{
		byte[] keySup = new byte[255];
		for (short i = 0; i < dictInfo.di_nkeys; i++) {
			if (keyDesc[i].k_nparts > 0) {
                                keyDesc[i].buildKey(record, offs, keySup);
				deleteKey(keySup, keyDesc[i].getRootNode64(), i, keyDesc[i], recNum);
			}
		}
		storeRecDel(recNum);
		writeHeader(false);
		return;
	}

	final void insertKeys(byte[][] keySup, long recNum) throws IsamException
	{
		for (short i = 0; i < dictInfo.di_nkeys; i++) {
			if (keyDesc[i].k_nparts > 0) {
				insertKey(keySup[i], i, recNum);
			}
		}
		writeHeader(false);
	}

	/**
	 * inserts a key; if the root was split a new root is allocated and stored in the key descriptor.
	 * Compressed keys are not handled
	 * 
	 * @param key
	 * @param keyNum
	 * @param recNum
	 * @throws IsamException
	 */
	final void insertKey(byte[] key, short keyNum, long recNum) throws IsamException {
		if ((keyDesc[keyNum].k_flags & 0xE) != 14)
		{
			NewNodes children = insertKeyNC(key, keyDesc[keyNum].getRootNode64(), keyNum, recNum);
			long newRoot;
			if (children != null) {
				// A split root is replaced by a new branch root, and the key descriptor takes its
				// address. The header is written by the caller.
				if ((newRoot = newRoot(children, keyNum)) != 0) {
					keyDesc[keyNum].setRootNode(newRoot);
				}
			}
		}
		return;
	}

	/**
	 * count deleted records
	 * 
	 * @return
	 * @throws IsamException
	 */
	final long getDelRecNum() throws IsamException {
		long result = 0;
		long delRecNum;
		if (firstDelRecNode == 0)
			result = 0;
		else {
			delRecNum = firstDelRecNode;
			result = 0;
			do {
				fdIndex.seek(delRecNum);
				fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
				if (delrecnode[0] != RECDEL_NODE) {
					throw new IsamException(IsamException.EBADFILE);
				}
				result += Util.getShort(delrecnode, 1);
				delRecNum = Util.getLong(delrecnode, 3);
			}
			while (delRecNum != 0);
		}
		return result;
	}

	/**
	 * get a new recnum which has to be updated
	 * 
	 * @return
	 * @throws IsamException
	 */
	final long getNewRecNum() throws IsamException {
		long result = 0;
		short startele = 11;
		long addr = firstDelRecNode;
		if (firstDelRecNode == 0)
		{
			result = ++dictInfo.di_nrecords64;
		}
		else
		{
			fdIndex.seek(firstDelRecNode);
			fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
			if (delrecnode[0] != RECDEL_NODE) {
				throw new IsamException(IsamException.EBADFILE);
			}
			short numelem = Util.getShort(delrecnode, 1);
			numelem--;
			int pnt = startele + numelem * sizeOfRECNUM;
			result = Util.getLong(delrecnode, pnt);
			Util.putLong(delrecnode, pnt, 0);
			// An emptied node is unlinked from the deleted-record list and moved onto the
			// deleted-node list at the same address.
			if (numelem == 0) { // ho cancellato l'ultimo el
				// liberare il recnode passando al precedente
				firstDelRecNode = Util.getLong(delrecnode, 3);

				delrecnode[0] = DELETED_NODE;
				Util.putLong(delrecnode, 1, firstDeletedNode);
				firstDeletedNode = addr;
			}
			else
			{
				Util.putShort(delrecnode, 1, numelem);
			}
			fdIndex.seek(addr);
			fdIndex.writeBlk(delrecnode, 0, dictInfo.di_idxsize);
		}
		return result;
	}

	/**
	 * reset the recnum to be added if is the last calculated then decrement index relative count otherwise I must add it
	 * to the list of deleted recnums
	 * 
	 * @param recnum
	 */
	final void resetGetNewRecNum(long recnum) throws IsamException {
		// Only the highest allocated number can be returned by lowering the counter. Any other
		// number goes onto the deleted-record list.
		if (recnum == dictInfo.di_nrecords64) {
			// se e' l'ultimo annullare con dec di_recnews
			dictInfo.di_nrecords64--;
		} else {
			storeRecDel(recnum);
		}
	}

	/**
	 * store a record number in delrecstore
	 * 
	 * @param recnum
	 * @throws IsamException
	 */
	private void storeRecDel(long recnum) throws IsamException {
		long addr;
		short numelem = 0; // numero degli elementi
		short startele = 11;
		int pnt;
		int maxelem = (dictInfo.di_idxsize - startele) / sizeOfRECNUM;
		if (firstDelRecNode == 0) // first new node
		{
			addr = allocRecDel();
			//	lo marco come vuoto
			numelem = 0;
		} else {
			fdIndex.seek(firstDelRecNode);
			fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
			addr = firstDelRecNode;
			if (delrecnode[0] != RECDEL_NODE) {
				throw new IsamException(IsamException.EBADFILE);
			}
			numelem = Util.getShort(delrecnode, 1);
			if (numelem == maxelem) {
				addr = allocRecDel();
				//	lo marco come vuoto
				numelem = 0;
			}
		}
		pnt = startele + numelem * sizeOfRECNUM;
		Util.putLong(delrecnode, pnt, recnum);
		numelem++;
		Util.putShort(delrecnode, 1, numelem);
		fdIndex.seek(addr);
		fdIndex.writeBlk(delrecnode, 0, dictInfo.di_idxsize);
		return;
	}

	/**
	 * prepares in delrecnode a new node for deleted record numbers, linked at the head of the list
	 * 
	 * @return the address of the new node
	 * @throws IsamException
	 */
	private long allocRecDel() throws IsamException {
		long result = getFreeNode();
		Util.memset(delrecnode, (byte) 0, dictInfo.di_idxsize);
		delrecnode[0] = RECDEL_NODE;
		Util.putShort(delrecnode, 1, (short) 0);
		Util.putLong(delrecnode, 3, firstDelRecNode);
		firstDelRecNode = result;
		return result;
	}

	/**
	 * create a new key this writes the header
	 * 
	 * @param k
	 * @return
	 * @throws IsamException
	 */
	final short newKey(KeyDesc k) throws IsamException {
		short result;

		KeyDesc64 key = new KeyDesc64();
                k.check();
		key.assign(k);
		key.k_len = 0;
		int i;
		for (i = 0; i < key.k_nparts; i++) {
			key.k_part[i].check(dictInfo.di_recsize64);
			key.k_len += key.k_part[i].kp_leng;
		}
		if (key.k_len > 255)
			throw new IsamException(IsamException.EBADKEY);
		// check for another identical key
                boolean keyExists;
		// A key with the same part starts and lengths as an existing one is rejected with error
		// 108. Part types are not compared, and keys with no parts are never matched.
		for (int j = 0; j < dictInfo.di_nkeys; j++) {
			if (key.k_nparts > 0 && key.k_nparts == keyDesc[j].k_nparts) {
				// same number of parts. Must have same offsets
                                keyExists = true;
				for (i = 0; i < key.k_nparts; i++) {
					if (key.k_part[i].kp_start != keyDesc[j].k_part[i].kp_start ||
                                                key.k_part[i].kp_leng != keyDesc[j].k_part[i].kp_leng)
                                        {
                                                keyExists = false;
                                        }
				}
                                if (keyExists)
                                        throw new IsamException(IsamException.EKEXISTS);
			}
		}

		result = dictInfo.di_nkeys++;
		// vecchia keydesc : crea una keydesc di nkeys
		KeyDesc64[] oldKeyDesc = keyDesc;
		KeyDesc64[] newKeyDesc = new KeyDesc64[dictInfo.di_nkeys];
		for (i = 0; i < result; i++)
			newKeyDesc[i] = oldKeyDesc[i];
		newKeyDesc[i] = key;
		// assegna poi keynum
		keyDesc = newKeyDesc;
		// writeheader
                key.setRootNode(getFreeNode());
		writeHeader(false);
		// write new node as root node
		fdIndex.seek(key.getRootNode64());
		Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
		hndeArea[0] = LEAF_NODE;
		fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize); // leaf vuoto
		return result;
	}

	/**
	 * finds the number of the key with the same parts
	 * 
	 * @param key
	 * @return
	 * @throws IsamException
	 */
	final short getKeyNum(KeyDesc key) throws IsamException {
		short i;
		for (i = 0; i < dictInfo.di_nkeys; i++) {
			if (key.k_nparts == keyDesc[i].k_nparts) {
				// same offsets and lengths
				short j;
				for (j = 0; j < key.k_nparts; j++) {
					if (key.k_part[j].kp_start != keyDesc[i].k_part[j].kp_start ||
					key.k_part[j].kp_leng != keyDesc[i].k_part[j].kp_leng)
						break;
				}
				if (j == key.k_nparts)
					break;
			}
		}
		if (i == dictInfo.di_nkeys)
			throw new IsamException(IsamException.EBADKEY);
		return i;
	}

	/**
	 * get the length of the key build with only the enabled parts
	 * 
	 * @param keyNum
	 * @return
	 */
	final short getKeyLen(int keyNum) {
		return keyDesc[keyNum].k_len;
	}

	/**
	 * deletes the tree of a key and removes the key from the descriptors
	 * 
	 * @param keyNum
	 * @throws IsamException
	 */
	final void delTree(short keyNum) throws IsamException {
		delTree(keyDesc[keyNum].getRootNode64(), keyNum);
		byte[][] keySup = new byte[dictInfo.di_nkeys][];
		keySup[keyNum] = new byte[keyDesc[keyNum].k_len];
		KeyDesc64 swapKeyDesc = keyDesc[keyNum];
		for (int i = keyNum + 1; i < dictInfo.di_nkeys; i++, keyNum++) {
			keyDesc[keyNum] = keyDesc[i];
		}
		keyDesc[keyNum] = swapKeyDesc;
		keyDesc[keyNum].k_nparts = 0;
		dictInfo.di_nkeys--;
		return;
	}

	// delete a node and its subtree
	private void delTree(long addr, short keynum) throws IsamException {
		long nextAddr;

		byte[] buffer = new byte[dictInfo.di_idxsize];
		// before must read from the file
		NodeDesc thisNode = readNode(keynum, addr);
		// all its child
		if (thisNode.nodeType == BRANCH_NODE) {
			// Children are freed before the node itself. Any node type other than leaf or branch
			// raises error 105.
			int ltksz = thisNode.kdesc.k_len + sizeOfADDR;
			for (int i = 0; i < thisNode.numElem; i++) {
				nextAddr = Util.getLong(thisNode.nodeArea, KEYSTART_POS + i * (ltksz) + thisNode.kdesc.k_len);
				delTree(nextAddr, keynum);
			}
		}
		if (thisNode.nodeType == BRANCH_NODE || thisNode.nodeType == LEAF_NODE) {
			delNode(addr, buffer);
			return;
		} else {
			throw new IsamException(IsamException.EBADFILE);
		}
	}

	/**
	 * counts the deleted nodes
	 * 
	 * @throws IsamException
	 */
	final long checkDeleteNodes() throws IsamException {
		byte[] buffer = new byte[9];
		long result;
		long nnd;

		if (firstDeletedNode == 0)
		{
			result = 0;
		}
		else
		{
			result = 0;
			nnd = firstDeletedNode;
			while (nnd != 0) {
				fdIndex.seek(nnd);
				fdIndex.read(buffer, 0, buffer.length);
				if (fdIndex.encrypt)
					buffer = fdIndex.decrypt(buffer, 0, buffer.length);
				// Every node on the chain must carry the deleted marker. A loop of links would
				// keep this walk going forever.
				if (buffer[0] != DELETED_NODE) {
					throw new IsamException(IsamException.EBADFILE);
				}
				nnd = Util.getLong(buffer, 1);
				result++;
			}
		}
		return result;
	}

	final long checkDeleteRecords() throws IsamException {
		long offset;
		long result;
		short numelem;

		offset = firstDelRecNode;
		result = 0;
		
		while(offset != 0) {
			fdIndex.seek(offset);
			fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
			if (delrecnode[0] != RECDEL_NODE) {
				throw new IsamException(IsamException.EBADFILE);
			}
			//numelem
			numelem = Util.getShort(delrecnode, 1);
			result += numelem;
			offset = Util.getLong(delrecnode, 3);
		}

		return result;
	}

	/**
	 * Data records are recsize bytes plus one flag byte: 10 means live and 0 means deleted. Record
	 * numbers start at 1, so record i sits at (recsize + 1) * (i - 1). Any failure removes the
	 * half-built index before the error is rethrown. The count covers live and deleted records
	 * alike.
	 */
	final long addIndex(KeyDesc key, OSFile fdData, boolean delDups, PrintStream log) throws IsamException
	{
		fdData.seek(0);
		int recsize = dictInfo.di_recsize64;
		byte[] irecord = new byte[recsize + 1];
		String msg;

		short keyNum = newKey(key);
		long result = 0;
		key = keyDesc[keyNum];
		try
		{
			if (key.k_nparts > 0)
			{
				byte[] keySup = new byte[key.k_len];
				for(long i = 1; fdData.readBlk(irecord, 0, recsize) == recsize; i++)
				{
					// read the nonDeleted flag: I expect it is 0 or newline
					try
					{
						//	if not an EOF
						fdData.read(irecord, recsize, 1);
					}
					catch(IsamException readEx)
					{
						//	there is no newLineChar
						irecord[recsize] = 10;
					}
					if(irecord[dictInfo.di_recsize64] == 10)
					{
						key.buildKey(irecord, 0, keySup);
						try
						{
							insertKey(keySup, keyNum, i);
						}
						catch(IsamException insertEx)
						{
							msg = insertEx.getMessage();
							msg += ",#";
							msg += i;
							msg += ",k=";
							for(int k = 0; k < key.k_nparts; k++)
							{
								msg += "[";
								msg += key.k_part[k].kp_start;
								msg += ",";
								msg += key.k_part[k].kp_leng;
								msg += "]";
							}
							//	if asked to, remove it
							if(delDups)
							{
								for(short j = 0; j < keyNum; j++)
								{
									if(keyDesc[j].k_nparts > 0)
									{
										byte[] oldKey = new byte[keyDesc[j].k_len];
										keyDesc[j].buildKey(irecord, 0, oldKey);
										deleteKey(oldKey, keyDesc[j].getRootNode64(), j, keyDesc[j], i);
									}
								}
								irecord[dictInfo.di_recsize64] = 0;
								fdData.seek(((long)recsize + 1) * (i - 1));
								fdData.write(irecord, 0, recsize + 1);
								if(log != null)
								{
									log.println("removed " + msg);
								}
							}
							else
							{
								throw new IsamException(insertEx.getIserrno(), msg);
							}
						}
					}
					// neither a valid nor a deleted record
					else if(irecord[dictInfo.di_recsize64] != 0)
					{
						msg = "#";
						msg += i;
						throw new IsamException(IsamException.EBADFILE, msg);
					}
					result++;
				}
			}
		}
		catch(IsamException ex)
		{
			try {
				delTree(keyNum);
			} catch(IsamException e1){
				//	non mi interessa se non lo ha cancellato
			}
			throw ex;
		}
	return result;
	}

	final long addIndex(KeyDesc key, OSFile fdData) throws IsamException
	{
		return addIndex(key, fdData, false, null);
	}

	/**
	 * Errors are swallowed: the caller gets whatever was loaded, with a deleted count of zero when
	 * counting failed. The header lock is always released.
	 */
	final void indexInfo(DictInfo dict) {
		long deletedRecords = 0;
		try {
			readHeader(false);
			deletedRecords = getDelRecNum();
			dictInfo.moveTo(dict, deletedRecords);
		}
		catch (IsamException ex) {
			dictInfo.moveTo(dict, deletedRecords);
		}
		finally {
			try {
				headerUnlock();
			} catch (IsamException ex1) {
			}
		}

	}

	/**
	 * num counts from 1. Zero or a value above the key count raises error 102.
	 */
	public void indexInfo(KeyDesc key, int num) throws IsamException {
		try {
			readHeader(false);
			if (num <= 0 || num > dictInfo.di_nkeys)
				throw new IsamException(IsamException.EBADARG);
			key.assign(keyDesc[num - 1]);
		}
		finally {
			headerUnlock();
		}
	}

	final byte[] getCollatingSequence() throws IsamException
	{
		return bac.getCollatingSequence();
	}

	/**
	 * Walks the data file and puts every non-live record number on the deleted-record list.
	 * Returns true if any were stored, meaning the header needs saving.
	 */
	private final boolean storeDelRecords(OSFile fdData) throws IsamException
	{
		boolean result = false;
		int recsize = dictInfo.di_recsize64;
		recsize++;
		byte[] irecord = new byte[recsize];
		fdData.seek(0);
		int i = 1;
		while(fdData.read(irecord, 0, recsize) == recsize)
		{
			if(irecord[dictInfo.di_recsize64] != 10)
			{
				storeRecDel(i);
				result = true;
			}
			i++;
		}
		return result;
	}

	/**
	 * The index is rebuilt into a temporary file with empty trees and lists, then every key is
	 * re-added from the data file. The temporary file is removed on failure; on success it
	 * replaces the old index and is reopened under the old name.
	 */
	final OSFile rebuild(OSFile fdData, String indexName, boolean delDups, PrintStream errs) throws IsamException
	{
		int pos = indexName.length();
		OSFile saveFdIndex = fdIndex;
		OSFile newIdxFd = OSFile.get(par.encrPasswd);
		byte[] headerArea = new byte[headerSize];
		readHeader(true);
		// Nodes changed in the cache belong to the old index: write them there before switching.
		cacheClear();
		String newName = Isam.getTemporaryFile(indexName);
		newIdxFd.open(newName, OSFile.O_RDWR | OSFile.O_CREAT | OSFile.O_TRUNC);
		fdIndex = newIdxFd;
		long saveFreeNode = firstFreeNode;
		long saveAddKeyNode = firstAddKeyNode;
		long saveDeletedNode = firstDeletedNode;
		long saveDelRecNode = firstDelRecNode;
		long saveNRecords = dictInfo.di_nrecords64;
		// read and write the collating sequence if needed
		byte[] colSeq = bac.getCollatingSequence();
		// The collating table must be written before any node is allocated, because nodes start
		// after it.
		if(colSeq != null)
		{
			fdIndex.seek(headerSize);
			fdIndex.write(colSeq, 0, 256);
		}
		// inizialize the header
		firstFreeNode = getFirstNodeAddr();
		firstAddKeyNode = 0;
		firstDeletedNode = 0;
		firstDelRecNode = 0;
		int nkeys = dictInfo.di_nkeys;
		dictInfo.di_nkeys = 0;
		dictInfo.di_nrecords64 = 0;
		fdIndex.seek(0);
		Util.memcpy(headerArea, 0, SIGN, 0, 6); // only first 6 bytes
		Util.putShort(headerArea, 6, releaseLevel);
		Util.putLong(headerArea, O_HEADER_WRITE_PROG, ++headerWriteProg);
		Util.putLong(headerArea, O_FIRST_FREE_NODE, firstFreeNode);
		Util.putShort(headerArea, O_N_KEYS, dictInfo.di_nkeys);
		Util.putInt(headerArea, O_REC_SIZE, dictInfo.di_recsize64);
		Util.putShort(headerArea, O_IDX_SIZE, dictInfo.di_idxsize);
		Util.putLong(headerArea, O_N_RECORDS, dictInfo.di_nrecords64);
		Util.putShort(headerArea, O_HEADER_SIZE, headerSize);
		Util.putLong(headerArea, O_FIRST_DEL_NODE, firstDeletedNode);
		Util.putLong(headerArea, O_FIRST_DELREC_NODE, firstDelRecNode);

		Util.putInt(headerArea, 18, (int)dictInfo.di_nrecords64);
		Util.putShort(headerArea, 22, headerSize);
		Util.putInt(headerArea, 24, (int)firstDeletedNode);
		Util.putInt(headerArea, 28, (int)firstDelRecNode);

		int pnt = headerSize - sizeOfADDR;
		Util.putLong(headerArea, pnt, firstAddKeyNode);

		fdIndex.write(headerArea);
		// Re-reading loads the new file's header and resets the comparator state. The old
		// descriptors are kept in tmpDesc to be re-added one by one.
		readHeader(true);
		KeyDesc64[] tmpDesc = keyDesc;
		keyDesc = null;
		try
		{
			for(int i = 0; i < nkeys; i++)
			{
				long nrecords = addIndex(tmpDesc[i], fdData, delDups, errs);
				// Every addIndex pass scans the whole data file, so any non-zero count is the
				// total number of records.
				if(nrecords > 0)
					dictInfo.di_nrecords64 = nrecords;
				writeHeader(false);
			}
		}
		catch(IsamException ex)
		{
			cacheClear();
			newIdxFd.close();
			fdIndex = saveFdIndex;
			OSFile.unlink(newName);
			keyDesc = tmpDesc;
			firstFreeNode = saveFreeNode;
			firstAddKeyNode = saveAddKeyNode;
			firstDeletedNode = saveDeletedNode;
			firstDelRecNode = saveDelRecNode;
			dictInfo.di_nkeys = (short) nkeys;
			dictInfo.di_nrecords64 = saveNRecords;
			throw ex;
		}
		//	now I should add the deleted records...
		if(storeDelRecords(fdData))
			writeHeader(false);
		// transfer
		saveFdIndex.close();
		OSFile.unlink(indexName);
		fdIndex.close();
		saveFdIndex = fdIndex;
		OSFile.rename(newName, indexName);
		fdIndex.open(indexName, OSFile.O_RDWR);
		return fdIndex;
	}

	int getVersion(){
		return RELEASE;
	}

	/**
	 * With a collating table, nodes start after the header plus a slot of max(idxsize, 256) bytes.
	 * Example: a 1024-byte header with 512-byte nodes gives 1536.
	 */
	int getFirstNodeAddr() {
		if((releaseLevel & 0xFF00) == 256)
		{
			short colSeqNodeSize = dictInfo.di_idxsize > 256 ? dictInfo.di_idxsize : (short)256;
			return colSeqNodeSize + headerSize;
		}
		return headerSize;
	}

}
