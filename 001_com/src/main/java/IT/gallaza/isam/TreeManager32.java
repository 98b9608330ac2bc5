/*
 * Maintains the on-disk B-tree indexes of a record file using 4-byte node addresses. The file
 * holds a header with counters and key descriptors, which overflow into chained key-descriptor
 * nodes when they don't fit. It also holds one B-tree per key, a chain of freed nodes, and a chain
 * of nodes listing free record numbers. Searches, inserts and deletes start at a key's root and
 * read nodes through readNode, which checks a node cache before the file; changes are saved
 * through writeNode and writeHeader. init or newIndex must run first, since they size the node
 * buffers and load or create the key descriptors that every other method indexes into. Leaves are
 * linked to their neighbours, which next and prev walk for sequential reads.
 */
package IT.gallaza.isam;

import java.io.PrintStream;

/**
 * Class for managing BTree indexes in 32 bit format
 */
public class TreeManager32 extends TreeManager {

    /**
     * Release level written at header offset 6; readHeader1 rejects any file whose stored value
     * differs.
     */
    private final static int RELEASE = 1;
    /**
     * Size of the fixed header part: signature, release and counters occupy offsets 0 to 31, and
     * key descriptors start here.
     */
    private final static int FIRSTKEYDISP = 32;   // First key offset in header
    /**
     * Slot size per key descriptor, used to count how many fit in the header or in a
     * key-descriptor node; e.g. a 512-byte header holds (512-32-4)/58 = 8 descriptors.
     */
    private final static int HEADERKEYSIZE = 58;  // Key size in header
    /**
     * Byte widths of a record number, a node address and a duplicate progressive counter as stored
     * in nodes and record lists.
     */
    static final int sizeOfRECNUM = 4, sizeOfADDR = 4, sizeOfPROG = 4;
    /**
     * Node layout: type byte at 0, 2-byte element count at 1, left and right brother addresses at
     * 3 and 7, and entries from 11.
     */
    private final static int TYPE_POS = 0;
    private final static int NUMELEM_POS = 1;
    private final static int LEFTBROT_POS = 3;
    private final static int RIGHTBROT_POS = 7;
    private final static int KEYSTART_POS = 11;

    /**
     * Counters mirrored from the header: number of keys, record size, node size and highest record
     * number issued.
     */
    private DictInfo dictInfo = new DictInfo();
    /**
     * Key Desriptions array
     */
    private KeyDesc[] keyDesc;
    /**
     * Node Item Description for searching BTREE
     */
    private NodeItemDesc tnid;
    /**
     * Header size
     */
    private short headerSize;
    /**
     * First Free Node
     */
    private int firstFreeNode;
    /**
     * First additional key descriptors node
     */
    private int firstAddKeyNode;
    /**
     * First deleted node
     */
    private int firstDeletedNode;
    /**
     * First Deleted record Node
     */
    private int firstDelRecNode;
    /**
     * Release version
     */
    private short releaseLevel;
    /**
     * Buffer for additional key descriptor nodes and new root nodes
     */
    private byte[] hndeArea;
    /**
     * Delete Records buffer
     */
    private byte[] delrecnode;
    /**
     * If TRUE Index is locked for exclusive use
     */
    private boolean exclLock;
    /**
     * If TRUE Index is untouched
     */
    private boolean untouched;

    /**
     * Constructor for new TreeManager instance
     * @param f File Descriptor of the tree
     * @param exLck If TRUE Index is locked
     */
    TreeManager32(OSFile f, boolean exLck) {
        fdIndex = f;
        exclLock = exLck;
        // With an exclusive lock nobody else can alter the index, so unchangedNode may trust saved
        // node images without rereading them.
        untouched = exLck;
    }

    /**
     * Init method, reads the index header and prepares the structure for BTREE functions
     */
    final void init() throws IsamException {
        fdIndex.seek(0);
        readHeader1(false);
        // Node-sized buffers can only be allocated once the header has given the node size, and
        // readHeader2 needs hndeArea to read overflow key descriptors.
        hndeArea = new byte[dictInfo.di_idxsize];
        delrecnode = new byte[dictInfo.di_idxsize];

        tnid = new NodeItemDesc(dictInfo.di_idxsize);
        readHeader2();
        // readHeader1 took the header lock; it is released once the descriptors are loaded.
        headerUnlock();
    }

    /**
     * New indexes creation method
     * @param reclength Length of record
     * @param keyd KeyDescription of base key
     * @param hdsize Header Size
     * @param nodesize BTREE node size
     * @param colSeq Collating sequence (not used)
     */
    final void newIndex(int reclength, KeyDesc keyd, short hdsize, short nodesize,
            byte[] colSeq) throws IsamException {
        releaseLevel = RELEASE;
        dictInfo.di_nkeys = 1;
        dictInfo.di_recsize = (short) reclength;
        dictInfo.di_idxsize = nodesize;
        dictInfo.di_nrecords = 0;
        // The first node after the header is the root of key 0, so free space starts one node
        // later; e.g. a 512-byte header and 512-byte nodes put free space at 1024.
        firstFreeNode = hdsize + nodesize;
        headerSize = hdsize;
        firstAddKeyNode = 0;
        firstDeletedNode = 0;
        firstDelRecNode = 0;

        hndeArea = new byte[dictInfo.di_idxsize];
        delrecnode = new byte[dictInfo.di_idxsize];
        tnid = new NodeItemDesc(dictInfo.di_idxsize);

        keyDesc = new KeyDesc[1];
        keyDesc[0] = new KeyDesc();

        /* Compute new key parameters */
        keyDesc[0].assign(keyd);
        // Key length is recomputed as the sum of part lengths after each part is checked against
        // the record length; e.g. parts of 4 and 6 bytes give 10.
        keyDesc[0].k_len = 0;
        for (int i = 0; i < keyDesc[0].k_nparts; ++i) {
            keyDesc[0].k_part[i].check(reclength);
            keyDesc[0].k_len += keyDesc[0].k_part[i].kp_leng;
        }
        // 255 bytes is the ceiling for a key; deleteKeys builds keys into a 255-byte buffer.
        if (keyDesc[0].k_len > 255) {
            throw new IsamException(IsamException.EBADKEY);
        }
        // The root of key 0 sits right after the header, at offset headerSize.
        keyDesc[0].setRootNode(headerSize);

        /* Write index file header */
        writeHeader(true);
        NodeDesc aNode = new NodeDesc(dictInfo.di_idxsize, keyDesc[0]);
        // The root starts as an empty leaf with no brothers, so any search in it finds nothing.
        aNode.nodeType = LEAF_NODE;
        aNode.numElem = 0;
        aNode.leftBrot = 0L;
        aNode.rightBrot = 0L;
        aNode.nodeAddr = keyDesc[0].getRootNode();
        writeNode(aNode);

        /* Clear the buffer cache */
        cacheClear();
    }

    private boolean readHeader1(boolean wlck) throws IsamException {
        // Locks the header (for writing if wlck), reads its first 32 bytes and loads the counters
        // into the fields, throwing EBADFILE unless the signature and release match. The lock
        // stays held for the caller to release.
        byte[] header1 = new byte[FIRSTKEYDISP];

        headerLock(wlck);
        // readHeader2 reads on from where this read stops, so it must follow this call without
        // another seek.
        fdIndex.read(header1, 0, FIRSTKEYDISP);
        if (!Util.equals(header1, SIGN, SIGN.length)) {
            throw new IsamException(IsamException.EBADFILE);
        }
        releaseLevel = Util.getShort(header1, 6);
        if (releaseLevel != RELEASE) {
            throw new IsamException(IsamException.EBADFILE);
        }
        firstFreeNode = Util.getInt(header1, 8);
        dictInfo.di_nkeys = Util.getShort(header1, 12);
        dictInfo.di_recsize = Util.getShort(header1, 14);
        dictInfo.di_idxsize = Util.getShort(header1, 16);
        dictInfo.di_nrecords = Util.getInt(header1, 18);
        headerSize = Util.getShort(header1, 22);
        firstDeletedNode = Util.getInt(header1, 24);
        firstDelRecNode = Util.getInt(header1, 28);

        return (true);
    }

    private void readHeader2() throws IsamException {
        // Loads all key descriptors, from the rest of the header and, when they overflow, from the
        // chain of key-descriptor nodes.
        int i, reminder, pnt, firstNodeNKeys;

        // The rest of the header holds the descriptors from offset 32 and, in its last 4 bytes,
        // the address of the first key-descriptor node.
        reminder = headerSize - FIRSTKEYDISP;
        byte[] headerArea = new byte[reminder];
        firstNodeNKeys = dictInfo.di_nkeys;
        // Clear the buffer cache
        cacheClear();

        // Read key descriptions
        fdIndex.read(headerArea, 0, reminder);

        pnt = reminder - sizeOfADDR;
        firstAddKeyNode = Util.getInt(headerArea, pnt);

        // Descriptor objects are created for every key; the overflow loop and the header loop then
        // fill disjoint index ranges.
        keyDesc = new KeyDesc[dictInfo.di_nkeys];
        for (i = 0; i < firstNodeNKeys; i++) {
            keyDesc[i] = new KeyDesc();
        }

        /* reads multiple nodes for key descriptors */
        if ((dictInfo.di_nkeys * HEADERKEYSIZE) > (headerSize - FIRSTKEYDISP - sizeOfADDR)) {
            long newNode = firstAddKeyNode;
            int j, endNode = dictInfo.di_idxsize - sizeOfADDR;

            // Starting pnt at endNode forces the first iteration to load the first chained node.
            pnt = endNode;
            i = (headerSize - FIRSTKEYDISP - sizeOfADDR) / HEADERKEYSIZE;
            firstNodeNKeys = i;
            while (i < dictInfo.di_nkeys) {
                // A descriptor that would cross the trailing link word moves to the next node of
                // the chain. A zero link while descriptors remain means the chain is shorter than
                // the key count, so the file is rejected.
                if (pnt + HEADERKEYSIZE > endNode) {
                    if (newNode == 0) {
                        throw new IsamException(IsamException.EBADFILE);
                    }
                    fdIndex.seek(newNode);
                    fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
                    // The last 4 bytes of each chained node link to the next one.
                    newNode = Util.getInt(hndeArea, endNode);
                    if (hndeArea[0] != KEY_NODE) {
                        throw new IsamException(IsamException.EBADFILE);
                    }
                    // Descriptors in a chained node start after its KEY_NODE type byte.
                    pnt = 1;
                }
                keyDesc[i].k_flags = Util.getShort(hndeArea, pnt);
                pnt += 2;

                keyDesc[i].k_nparts = Util.getShort(hndeArea, pnt);
                pnt += 2;
                // More parts than a descriptor can hold marks a corrupt file and would overrun
                // k_part.
                if (keyDesc[i].k_nparts > KeyDesc.NPARTS) {
                    throw new IsamException(IsamException.EBADFILE);
                }
                for (j = 0; j < keyDesc[i].k_nparts; j++) {
                    keyDesc[i].k_part[j] = new KeyPart();

                    keyDesc[i].k_part[j].kp_start = Util.getShort(hndeArea, pnt);
                    pnt += 2;

                    keyDesc[i].k_part[j].kp_leng = Util.getShort(hndeArea, pnt);
                    pnt += 2;
                    keyDesc[i].k_part[j].kp_type = Util.getShort(hndeArea, pnt);
                    pnt += 2;
                }

                // Unused part slots are still stored, 6 bytes each, so they are skipped to reach
                // the key length and root address.
                pnt += (KeyDesc.NPARTS - j) * (2 + 2 + 2);

                keyDesc[i].k_len = Util.getShort(hndeArea, pnt);
                pnt += 2;

                keyDesc[i].setRootNode(Util.getInt(hndeArea, pnt));
                pnt += sizeOfADDR;

                i++;
            }

        }

        // Descriptors stored in the header itself, read from the buffer filled before the chained
        // nodes were read.
        pnt = 0;
        for (i = 0; i < firstNodeNKeys; i++) {
            int j;
            keyDesc[i].k_flags = Util.getShort(headerArea, pnt);
            pnt += 2;

            keyDesc[i].k_nparts = Util.getShort(headerArea, pnt);
            pnt += 2;
            if (keyDesc[i].k_nparts > KeyDesc.NPARTS) {
                throw new IsamException(IsamException.EBADFILE);
            }
            for (j = 0; j < keyDesc[i].k_nparts; j++) {
                keyDesc[i].k_part[j] = new KeyPart();
                keyDesc[i].k_part[j].kp_start = Util.getShort(headerArea, pnt);
                pnt += 2;

                keyDesc[i].k_part[j].kp_leng = Util.getShort(headerArea, pnt);
                pnt += 2;
                keyDesc[i].k_part[j].kp_type = Util.getShort(headerArea, pnt);
                pnt += 2;
            }

            pnt += (KeyDesc.NPARTS - j) * (2 + 2 + 2);

            keyDesc[i].k_len = Util.getShort(headerArea, pnt);
            pnt += 2;

            keyDesc[i].setRootNode(Util.getInt(headerArea, pnt));
            pnt += sizeOfADDR;
        }
    }

    /**
     * Write index file header.
     * Key descriptors are stored from offset 32, those that don't fit in the header are
     * written in additional key descriptor nodes
     * @param full If TRUE write full header
     */
    final void writeHeader(boolean full) throws IsamException {
        // Descriptors that don't fit in the header are written into the chain, reusing existing
        // chain nodes in place before appending new ones.
        int i, j, pnt, pntx, nodeRead, endNode, nodeWrite, offs, firstNodeNKeys;

        // Starts by assuming all keys fit in the header; the count is reduced below when they
        // don't.
        firstNodeNKeys = dictInfo.di_nkeys;

        byte[] headerArea = new byte[headerSize];

        /* New additional key descriptor nodes are appended at the end of the file */
        /* writes multiple nodes for key descriptors */
        if ((dictInfo.di_nkeys * HEADERKEYSIZE) > (headerSize - FIRSTKEYDISP - sizeOfADDR)) {
            endNode = dictInfo.di_idxsize - sizeOfADDR;
            i = (headerSize - FIRSTKEYDISP - sizeOfADDR) / HEADERKEYSIZE;
            firstNodeNKeys = i;
            if (firstAddKeyNode == 0) {
                firstAddKeyNode = firstFreeNode;
                firstFreeNode += dictInfo.di_idxsize;
                nodeRead = 0;
                Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
            } else {
                fdIndex.seek(firstAddKeyNode);
                fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
                nodeRead = Util.getInt(hndeArea, endNode);
                Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize - sizeOfADDR);
            }
            hndeArea[0] = KEY_NODE;
            pnt = 1;
            // offs tracks where the next descriptor would end, so that before writing it the code
            // knows whether it still fits ahead of the link word.
            offs = pnt;
            fdIndex.seek(firstAddKeyNode);

            for (i = firstNodeNKeys; i < dictInfo.di_nkeys; i++) {
                offs += HEADERKEYSIZE;
                // The current node is full: it is linked to the next node (reused if the old chain
                // continues, otherwise appended at firstFreeNode), written, and a fresh buffer is
                // started.
                if (offs > endNode) {
                    if (nodeRead == 0) {
                        nodeWrite = firstFreeNode;
                        firstFreeNode += dictInfo.di_idxsize;
                    } else {
                        nodeWrite = nodeRead;
                    }
                    Util.putInt(hndeArea, endNode, nodeWrite);
                    fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize);
                    if (nodeRead == 0) {
                        Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
                    } else {
                        fdIndex.seek(nodeWrite);
                        fdIndex.readBlk(hndeArea, 0, dictInfo.di_idxsize);
                        nodeRead = Util.getInt(hndeArea, endNode);
                        Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize - sizeOfADDR);
                    }
                    hndeArea[0] = KEY_NODE;
                    pnt = 1;
                    // The descriptor about to be written is the first in the new node, so its end
                    // is already counted.
                    offs = pnt + HEADERKEYSIZE;
                    fdIndex.seek(nodeWrite);
                }

                Util.putShort(hndeArea, pnt, keyDesc[i].k_flags);
                pnt += 2;
                Util.putShort(hndeArea, pnt, keyDesc[i].k_nparts);
                pnt += 2;
                for (j = 0; j < keyDesc[i].k_nparts; j++) {
                    Util.putShort(hndeArea, pnt, keyDesc[i].k_part[j].kp_start);
                    pnt += 2;
                    Util.putShort(hndeArea, pnt, keyDesc[i].k_part[j].kp_leng);
                    pnt += 2;
                    Util.putShort(hndeArea, pnt, keyDesc[i].k_part[j].kp_type);
                    pnt += 2;
                }

                pnt += (KeyDesc.NPARTS - j) * (2 + 2 + 2);
                Util.putShort(hndeArea, pnt, keyDesc[i].k_len);
                pnt += 2;
                Util.putInt(hndeArea, pnt, keyDesc[i].getRootNode());
                pnt += sizeOfADDR;
            }
            // Flushes the last, partly filled node; its link word is left as it was found.
            fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize);
        }

        /* Write index file header */
        if (full) {
            // A partial write skips the 6-byte signature, which is set only by a full write.
            fdIndex.seek(0);
            Util.memcpy(headerArea, 0, SIGN, 0, 6);
        } else {
            fdIndex.seek(6);
        }
        Util.putShort(headerArea, 6, releaseLevel);    // releaseLevel
        Util.putInt(headerArea, 8, firstFreeNode);
        Util.putShort(headerArea, 12, dictInfo.di_nkeys);
        Util.putShort(headerArea, 14, dictInfo.di_recsize); // record size
        Util.putShort(headerArea, 16, dictInfo.di_idxsize); // block size
        Util.putInt(headerArea, 18, dictInfo.di_nrecords);   // num records
        Util.putShort(headerArea, 22, headerSize); // header size
        Util.putInt(headerArea, 24, firstDeletedNode);   // first deleted node
        Util.putInt(headerArea, 28, firstDelRecNode);   // first deleted record node
        // The link to the first descriptor node occupies the last 4 bytes of the header.
        Util.putInt(headerArea, headerSize - sizeOfADDR, firstAddKeyNode);

        // Writes key descriptors from disp FIRSTKEYDISP

        pntx = FIRSTKEYDISP;
        for (i = 0; i < firstNodeNKeys; ++i) {
            Util.putShort(headerArea, pntx, keyDesc[i].k_flags);    // flags
            pntx += 2;
            Util.putShort(headerArea, pntx, keyDesc[i].k_nparts);     // number of key segments
            pntx += 2;
            for (j = 0; j < keyDesc[i].k_nparts; ++j) {
                Util.putShort(headerArea, pntx, keyDesc[i].k_part[j].kp_start);   // field offset
                pntx += 2;
                Util.putShort(headerArea, pntx, keyDesc[i].k_part[j].kp_leng);     // field length
                pntx += 2;
                Util.putShort(headerArea, pntx, keyDesc[i].k_part[j].kp_type);     // field type
                pntx += 2;
            }

            // Unused part slots are skipped so every descriptor keeps its fixed layout.
            pntx += (KeyDesc.NPARTS - j) * (2 + 2 + 2);
            Util.putShort(headerArea, pntx, keyDesc[i].k_len);// key length

            pntx += 2;
            Util.putInt(headerArea, pntx, keyDesc[i].getRootNode());    // root node
            pntx += sizeOfADDR;
        }

        /* Write the index header */
        if (full) {
            fdIndex.write(headerArea, 0, headerSize);
        } else {
            // Only bytes from offset 6 are written, matching the seek above.
            fdIndex.write(headerArea, 6, headerSize - 6);
        }
    }

    /**
     * Writes the buffer of a node to disk
     * @param thisNode NodeDescription object of node to write
     */
    private void writeNode(NodeDesc thisNode) throws IsamException {
        // Copies the descriptor fields into the node buffer so the block on disk carries its own
        // type, count and brother links.
        byte[] buffer = thisNode.nodeArea;

        buffer[TYPE_POS] = thisNode.nodeType;
        Util.putShort(buffer, NUMELEM_POS, thisNode.numElem);
        Util.putInt(buffer, LEFTBROT_POS, thisNode.leftBrot);
        Util.putInt(buffer, RIGHTBROT_POS, thisNode.rightBrot);

        // Under an exclusive lock the write is deferred: the node is only flagged cached instead
        // of being written here.
        if (exclLock) {
            thisNode.cached = true;
        } else {
            write(thisNode);
        }

        // Capacity depends on node type: branch entries take btksz bytes and leaf entries tksz;
        // e.g. a 512-byte node with 20-byte leaf entries holds (512-11)/20 = 25.
        thisNode.usableSize = dictInfo.di_idxsize - KEYSTART_POS;
        if (thisNode.nodeType == BRANCH_NODE) {
            thisNode.maxElem = thisNode.usableSize / thisNode.kdesc.btksz;
        } else {
            thisNode.maxElem = thisNode.usableSize / thisNode.kdesc.tksz;
        }

        // If the caller's current position is on this node, it is flagged modified so
        // unchangedNode reports the change.
        NodeItemDesc curr = par.getCurr();
        if (curr != null && curr.nodeAddr == thisNode.nodeAddr) {
            curr.modified = true;
        }
        cachePut(thisNode);
    }

    // writes to disk new node image
    final void write(NodeDesc thisNode) throws IsamException {
        // Writes the whole node block at its address, with no cache handling.
        fdIndex.seek(thisNode.nodeAddr);
        fdIndex.writeBlk(thisNode.nodeArea, 0, dictInfo.di_idxsize);
    }

    /**
     * Reads the buffer of a node from index file
     * @param addr Location of node in file
     * @return NodeDescription object of node read
     */
    private NodeDesc readNode(short keyNum, long addr) throws IsamException {
        NodeDesc Return;

        // A cached image is returned without touching the file.
        if ((Return = cacheGet(addr)) != null) {
            return (Return);
        }
        Return = new NodeDesc(dictInfo.di_idxsize, keyDesc[keyNum]);
        fdIndex.seek(addr);
        fdIndex.readBlk(Return.nodeArea, 0, dictInfo.di_idxsize);
        Return.nodeType = Return.nodeArea[TYPE_POS];
        Return.numElem = Util.getShort(Return.nodeArea, NUMELEM_POS);
        Return.leftBrot = Util.getInt(Return.nodeArea, LEFTBROT_POS);
        Return.rightBrot = Util.getInt(Return.nodeArea, RIGHTBROT_POS);
        // The address is narrowed to int, as all node addresses here are 4 bytes.
        Return.nodeAddr = (int) addr;
        // maxElem is derived as in writeNode, from the node type read from disk.
        Return.usableSize = dictInfo.di_idxsize - KEYSTART_POS;
        if (Return.nodeType == BRANCH_NODE) {
            Return.maxElem = Return.usableSize / Return.kdesc.btksz;
        } else {
            Return.maxElem = Return.usableSize / Return.kdesc.tksz;
        }
        cachePut(Return);
        return (Return);
    }

    /**
     * Tells whether the node behind a saved position still has the same image. It returns false
     * once the position is flagged modified, true without I/O while untouched, and otherwise
     * compares the saved image byte for byte with the one readNode returns.
     */
    final boolean unchangedNode(short keynum, NodeItemDesc curr) throws IsamException {
        if (curr.modified) {
            return (false);
        } else if (untouched) {
            return (true);
        }

        NodeDesc aNode = readNode(keynum, curr.nodeAddr);
        return (Util.equals(curr.node.nodeArea, aNode.nodeArea, dictInfo.di_idxsize));
    }

    final short getKeyParts(int kNum) {
        return (keyDesc[kNum].k_nparts);
    }

    final short getIndexSize() {
        return (dictInfo.di_idxsize);
    }

    final int getRecSize() {
        return (dictInfo.di_recsize);
    }

    final long getNRecords() {
        return (dictInfo.di_nrecords);
    }

    /**
     * Reads header if needed
     * @param wlck If TRUE locks the header for writing
     */
    final void readHeader(boolean wlck) throws IsamException {
        // With an exclusive lock the in-memory header is used as is and nothing is reread.
        if (exclLock == false) {
            // When isHeadUnlk reports the header unlocked, the header is reread from offset 0,
            // which also locks it; otherwise only a write lock is taken, if asked for.
            if (isHeadUnlk()) {
                fdIndex.seek(0);
                if (readHeader1(wlck)) {
                    readHeader2();
                }
            } else if (wlck) {
                headerLock(wlck);
            }
        }
    }

    /**
     * Fills the shared tnid with entry pos of node and returns it, or returns null for a position
     * outside 0..numElem-1. Every call overwrites the same object, so callers must copy what they
     * need before the next search.
     */
    private NodeItemDesc getKeyDescNC(int pos, NodeDesc node) {
        NodeItemDesc Return;

        if (pos < 0 || pos >= node.numElem) {
            return (null);
        }
        Return = tnid;
        Return.keyPos = pos;
        Return.nodeAddr = node.nodeAddr;
        Return.node = node;
        // Branch entries hold the key then a child address, which lands in numRec with keyProg 0;
        // leaf entries hold the key, the progressive (psz bytes) and the record number.
        if (node.nodeType == BRANCH_NODE) {
            Util.memcpy(Return.keyVal, 0,
                    node.nodeArea, KEYSTART_POS + (pos * node.kdesc.btksz), node.kdesc.k_len);
            Return.numRec = Util.getInt(node.nodeArea, KEYSTART_POS + (pos * node.kdesc.btksz)
                    + node.kdesc.k_len);
            Return.keyProg = 0;
        } else {
            Util.memcpy(Return.keyVal, 0,
                    node.nodeArea, KEYSTART_POS + (pos * node.kdesc.tksz), node.kdesc.k_len);
            Return.numRec = Util.getInt(node.nodeArea, KEYSTART_POS + (pos * node.kdesc.tksz)
                    + node.kdesc.k_len + node.kdesc.psz);
            Return.keyProg = Util.getInt(node.nodeArea, KEYSTART_POS + (pos * node.kdesc.tksz)
                    + node.kdesc.k_len);
        }
        return (Return);
    }

    final NodeItemDesc next(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        // Keys with flag bits 1-3 all set (mask 0xe equal to 14) take the CP routines; all other
        // keys take the NC ones.
        if ((keyDesc[keynum].k_flags & 0xe) == 14) {
            return (nextCP(keynum, key, keypos, addr, kprog, equal));
        } else {
            return (nextNC(keynum, key, keypos, addr, kprog, equal));
        }
    }

    final NodeItemDesc prev(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        if ((keyDesc[keynum].k_flags & 0xe) == 14) {
            return (prevCP(keynum, key, keypos, addr, kprog, equal));
        } else {
            return (prevNC(keynum, key, keypos, addr, kprog, equal));
        }
    }

    private NodeItemDesc nextCP(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        return (null);
    }

    /**
     * Finds the first leaf entry after keypos that sorts above (key, kprog), or at it when equal
     * is true; the progressive is compared only for duplicate keys. Entries below the key are
     * skipped, and a finished leaf continues in its right brother, ending with null. E.g. after
     * ("AB", prog 2) with equal false, a following ("AB", 3) is returned.
     */
    private NodeItemDesc nextNC(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        NodeItemDesc Return = null;
        boolean dup = (keyDesc[keynum].k_flags & 1) == 1;

        NodeDesc node = readNode(keynum, addr);
        if (node.nodeType == LEAF_NODE) {
            // keypos -1 makes the scan start at entry 0, as used when moving into the right
            // brother.
            int i = keypos + 1;
            while (i < node.numElem) {
                int rc = Util.memcmp(node.nodeArea, KEYSTART_POS + (i * node.kdesc.tksz),
                        key, 0, node.kdesc.k_len);
                if (rc >= 0) {
                    if (rc > 0) {
                        break;
                    }
                    // For duplicate keys the progressive breaks ties: lower ones are passed, a
                    // higher one is the answer, and an equal one is returned only when equal is
                    // set.
                    if (dup) {
                        rc = Util.getInt(node.nodeArea,
                                KEYSTART_POS + (i * node.kdesc.tksz)
                                + node.kdesc.k_len) - kprog;
                        if (rc < 0) {
                            ++i;
                            continue;
                        }
                        if (rc > 0) {
                            break;
                        }
                    }
                    if (equal == true) {
                        break;
                    }
                }
                ++i;
            }
            if (i < node.numElem) {
                Return = getKeyDescNC(i, node);
            } else if (node.rightBrot != 0L) {
                Return = nextNC(keynum, key, -1, node.rightBrot, kprog, equal);
            }
            return (Return);
        } else {
            // Sequential reads happen only on leaves; any other node type at this address is
            // reported as a bad file.
            throw new IsamException(IsamException.EBADFILE);
        }
    }

    /**
     * Mirror of nextNC: finds the nearest leaf entry before keypos that sorts below (key, kprog),
     * or at it when equal is set, continuing into left brothers.
     */
    private NodeItemDesc prevNC(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        NodeItemDesc Return = null;
        boolean dup = (keyDesc[keynum].k_flags & 1) == 1;

        NodeDesc node = readNode(keynum, addr);
        // keypos may exceed the count, e.g. when maxElem is passed on stepping into a left
        // brother, so it is clamped to start from the last entry.
        if (keypos > node.numElem) {
            keypos = node.numElem;
        }
        if (node.nodeType == LEAF_NODE) {
            int i = keypos - 1;
            while (i >= 0) {
                int rc = Util.memcmp(node.nodeArea, KEYSTART_POS + (i * node.kdesc.tksz),
                        key, 0, node.kdesc.k_len);
                if (rc <= 0) {
                    if (rc < 0) {
                        break;
                    }
                    if (dup) {
                        rc = Util.getInt(node.nodeArea,
                                KEYSTART_POS + (i * node.kdesc.tksz)
                                + node.kdesc.k_len) - kprog;
                        if (rc > 0) {
                            --i;
                            continue;
                        }
                        if (rc < 0) {
                            break;
                        }
                    }
                    if (equal == true) {
                        break;
                    }
                }
                --i;
            }
            if (i >= 0) {
                Return = getKeyDescNC(i, node);
            } else if (node.leftBrot != 0L) {
                Return = prevNC(keynum, key, node.maxElem, node.leftBrot, kprog, equal);
            }
            return (Return);
        }
        throw new IsamException(IsamException.EBADFILE);

    }

    private NodeItemDesc prevCP(short keynum, byte[] key, int keypos, long addr,
            int kprog, boolean equal) throws IsamException {
        return (null);
    }

    /**
     * Returns the first branch entry whose separator is >= key, stopping at the last entry, whose
     * all-0xFF separator bounds everything. Separators are the highest key of their child; e.g.
     * separators D, H, FF and key F give entry 1.
     */
    private short searchGeBranchNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        int i;

        for (i = 0; i < node.numElem - 1 &&
                Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.btksz), keyArea, 0, kLen) < 0; i++) {
            ;
        }
        return ((short) i);
    }

    /**
     * Like searchGeBranchNC but it passes separators equal to the key; with D, H, FF and key H it
     * returns 2 rather than 1.
     */
    private short searchGtBranchNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        int i;

        for (i = 0; i < node.numElem - 1 &&
                Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.btksz), keyArea, 0, kLen) <= 0; i++) {
            ;
        }
        return ((short) i);
    }

    /**
     * Linear scan for the first leaf entry equal to the first kLen bytes of key. rc[0] keeps the
     * last comparison, so it stays negative when every entry is smaller or the leaf is empty,
     * telling the caller a match may lie in the right brother.
     */
    private NodeItemDesc searchEqInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc,
            int kLen, int[] rc) {
        NodeItemDesc Return = null;

        rc[0] = -1;
        for (int i = 0; i < node.numElem && rc[0] < 0; i++) {
            rc[0] = Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen);
            if (rc[0] == 0) {
                Return = getKeyDescNC(i, node);
                break;
            }
        }
        return (Return);
    }

    /**
     * Same scan as searchEqInNodeNC, but it accepts the first entry not below the key.
     */
    private NodeItemDesc searchGeInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc,
            int kLen, int[] rc) {
        NodeItemDesc Return = null;

        rc[0] = -1;
        for (int i = 0; i < node.numElem && rc[0] < 0; i++) {
            rc[0] = Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen);
            if (rc[0] >= 0) {
                Return = getKeyDescNC(i, node);
                break;
            }
        }
        return (Return);
    }

    /**
     * Returns the first entry whose kLen-byte prefix is above the key, or null if none is.
     */
    private NodeItemDesc searchGtInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        NodeItemDesc Return = null;

        for (int i = 0; i < node.numElem; i++) {
            if (Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen) > 0) {
                Return = getKeyDescNC(i, node);
                break;
            }
        }
        return (Return);
    }

    /**
     * Scans from the last entry down and returns the first one not above the key, i.e. the highest
     * entry <= key.
     */
    private NodeItemDesc searchLeInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        NodeItemDesc Return = null;
        int i;

        for (i = node.numElem - 1; i >= 0; i--) {
            if (Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen) <= 0) {
                Return = getKeyDescNC(i, node);
                break;
            }
        }
        return (Return);
    }

    /**
     * Scans from the last entry down and returns the highest entry strictly below the key.
     */
    private NodeItemDesc searchLtInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        NodeItemDesc Return = null;
        int i;

        for (i = node.numElem - 1; i >= 0; i--) {
            if (Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen) < 0) {
                Return = getKeyDescNC(i, node);
                break;
            }
        }
        return (Return);
    }

    /**
     * Scans from the last entry down to the first one not above the key and returns it only if it
     * is equal, i.e. the last duplicate in this leaf. cfrt[0] is negative if a smaller entry
     * stopped the scan, positive if all entries are greater, and left as passed when the leaf is
     * empty.
     */
    private NodeItemDesc searchRevEqInNodeNC(NodeDesc node, byte[] keyArea, KeyDesc kdesc,
            int kLen, int[] cfrt) {
        NodeItemDesc Return = null;

        int i = node.numElem - 1;
        while (i >= 0) {
            cfrt[0] = Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen);
            if (cfrt[0] <= 0) {
                if (cfrt[0] == 0) {
                    Return = getKeyDescNC(i, node);
                }
                break;
            }
            i--;
        }
        return (Return);
    }

    /**
     * Returns the last entry of node, or null when it is empty.
     */
    private NodeItemDesc searchLastInNodeNC(NodeDesc node, int dup) {
        int i = node.numElem - 1;
        NodeItemDesc Return = null;

        if (node.numElem > 0) {
            Return = getKeyDescNC(i, node);
        }
        return (Return);
    }

    /**
     * Insertion point in a leaf: the index just after every entry <= key, so a new duplicate goes
     * after the existing equal keys; e.g. A, B, B, C and key B give 3.
     */
    private short searchGtLeaf(NodeDesc node, byte[] keyArea, KeyDesc kdesc, int kLen) {
        int i;

        for (i = 0; i < node.numElem &&
                Util.memcmp(node.nodeArea, KEYSTART_POS + (i * kdesc.tksz), keyArea, 0, kLen) <= 0; i++) {
            ;
        }
        return ((short) i);
    }

    /**
     * Child address stored after the key in branch entry i.
     */
    private int getNumRecBranch(NodeDesc node, int i) {
        return (Util.getInt(node.nodeArea, KEYSTART_POS + (i * node.kdesc.btksz) + node.kdesc.k_len));
    }

    /**
     * Recursive search from addr that returns the shared tnid or null. Modes as handled here are 0
     * first, 1 last, 5 equal, 6 greater, 7 greater or equal, 8 less and 9 less or equal; any other
     * mode throws EBADARG. In a branch one child is chosen; in a leaf, when nothing qualifies, the
     * search continues in a brother.
     */
    private NodeItemDesc findKeyNC(byte[] key, long addr, short keyNum, KeyDesc kdesc,
            int kLen, int mode) throws IsamException {
        NodeItemDesc Return = null;
        NodeDesc thisNode;
        int[] rc = {0};
        short nextNodePos;

        // Zero ends a brother chain, so the search ends here with null.
        if (addr == 0) {
            return (Return);
        }
        thisNode = readNode(keyNum, addr);

        if (thisNode.nodeType == LEAF_NODE) {
            if (thisNode.numElem == 0) {
                /* Empty node */
                if (mode != 1 && mode != 9) {
                    Return = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
                } else {
                    Return = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
                }
            } else { /* Not an empty node */
                switch (mode) {
                    case 0:
                        Return = getKeyDescNC(0, thisNode);
                        break;
                    case 1:
                        Return = getKeyDescNC(thisNode.numElem - 1, thisNode);
                        break;
                    case 5:
                        Return = searchEqInNodeNC(thisNode, key, kdesc, kLen, rc);
                        // A match can only lie to the right when every entry here was smaller; a
                        // larger entry ends the search with null.
                        if (Return == null && rc[0] < 0 && thisNode.rightBrot != 0L) {
                            Return = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
                        }
                        break;
                    case 6:
                        Return = searchGtInNodeNC(thisNode, key, kdesc, kLen);
                        if (Return == null && thisNode.rightBrot != 0L) {
                            Return = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
                        }
                        break;
                    case 7:
                        Return = searchGeInNodeNC(thisNode, key, kdesc, kLen, rc);
                        if (Return == null && rc[0] < 0 && thisNode.rightBrot != 0L) {
                            Return = findKeyNC(key, thisNode.rightBrot, keyNum, kdesc, kLen, mode);
                        }
                        break;
                    case 8:
                        Return = searchLtInNodeNC(thisNode, key, kdesc, kLen);
                        if (Return == null && thisNode.leftBrot != 0L) {
                            Return = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
                        }
                        break;
                    case 9:
                        Return = searchLeInNodeNC(thisNode, key, kdesc, kLen);
                        if (Return == null && thisNode.leftBrot != 0L) {
                            Return = findKeyNC(key, thisNode.leftBrot, keyNum, kdesc, kLen, mode);
                        }
                        break;
                    default:
                        throw new IsamException(IsamException.EBADARG);
                }
            }
        } else if (thisNode.nodeType == BRANCH_NODE) {
            switch (mode) {
                case 0:
                    // Modes 0 and 1 descend along the outermost child at each level.
                    nextNodePos = 0;
                    Return = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos),
                            keyNum, kdesc, kLen, mode);
                    break;
                case 1:
                    nextNodePos = (short) (thisNode.numElem - 1);
                    Return = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos),
                            keyNum, kdesc, kLen, mode);
                    break;
                case 5:
                case 7:
                case 8:
                    // Modes 5, 7 and 8 descend into the first child whose highest key is >= key;
                    // for mode 8, searchLtInNodeNC then steps left if that leaf has no smaller
                    // key.
                    nextNodePos = searchGeBranchNC(thisNode, key, kdesc, kLen);
                    Return = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos),
                            keyNum, kdesc, kLen, mode);
                    break;
                case 6:
                case 9:
                    // Modes 6 and 9 pass equal separators so the descent lands beyond all equal
                    // keys; mode 9 then looks back with searchLeInNodeNC.
                    nextNodePos = searchGtBranchNC(thisNode, key, kdesc, kLen);
                    Return = findKeyNC(key, getNumRecBranch(thisNode, nextNodePos),
                            keyNum, kdesc, kLen, mode);
                    break;
                default:
                    throw new IsamException(IsamException.EBADARG);
            }
        } else {
            throw new IsamException(IsamException.EBADFILE);
        }

        return (Return);
    }

    private NodeItemDesc findKeyCP(byte[] key, int addr, short keyNum, KeyDesc kdesc,
            int kLen, int mode) throws IsamException {
        return (null);
    }

    /**
     * Builds a key from a record
     * @param keyNum Key number (0 base)
     * @param record Buffer in which the record is
     * @param offs Record offset
     * @param keySup Buffer receiving the key
     */
    final void buildKey(short keyNum, byte[] record, int offs, byte[] keySup) {
        keyDesc[keyNum].buildKey(record, offs, keySup);
    }

    /**
     * Builds all keys of a record, checking that unique keys are not already used by another record
     * @param record Buffer in which the record is
     * @param offs Record offset
     * @param numRec Record number
     * @return List of keys, one for each index
     */
    final byte[][] buildAllKeys(byte[] record, int offs, long numRec) throws IsamException {
        // One buffer per key, sized k_len; keys with no parts keep an unbuilt buffer.
        byte[][] keySup = new byte[dictInfo.di_nkeys][];
        for (short i = 0; i < dictInfo.di_nkeys; ++i) {
            keySup[i] = new byte[keyDesc[i].k_len];
            if (keyDesc[i].k_nparts > 0) {
                keyDesc[i].buildKey(record, offs, keySup[i]);
                // Bit 0 clear marks a unique key: an equal key owned by a different record number
                // is reported as EDUPL before anything is changed. The same record number is
                // accepted, so a rewrite can keep its own key.
                if ((keyDesc[i].k_flags & 1) == 0) {
                    NodeItemDesc found = findKey(keySup[i], i, keyDesc[i].k_len, 5);
                    if (found != null && found.numRec != numRec) {
                        throw new IsamException(IsamException.EDUPL);
                    }
                }
            }
        }
        return (keySup);
    }

    /**
     * Replaces the keys that changed between the old and the new record image
     * @param oldRec Old record image
     * @param newRec New record image
     * @param offs New record offset
     * @param recNum Record number
     * @param keySup Buffers for the old keys
     */
    final void rewriteAllKeys(byte[] oldRec, byte[] newRec, int offs, long recNum,
            byte[][] keySup) throws IsamException {
        // 259 bytes covers any key, since newKey and newIndex cap key length at 255.
        byte[] keyBuf = new byte[259];
        for (short i = 0; i < dictInfo.di_nkeys; ++i) {
            // The old image is read from offset 0 and the new one from offs; the old keys are left
            // in keySup for the caller.
            keyDesc[i].buildKey(oldRec, 0, keySup[i]);
            keyDesc[i].buildKey(newRec, offs, keyBuf);
            // Only keys whose bytes changed are moved: the old entry is removed by record number
            // and the new one inserted, which may split nodes or replace the root.
            if (!Util.equals(keySup[i], keyBuf, keyDesc[i].k_len)) {
                deleteKey(keySup[i], keyDesc[i].getRootNode(), i, keyDesc[i], recNum);
                insertKey(keyBuf, i, recNum);
            }
        }
        // Roots and free-chain heads may have moved, so the header is rewritten.
        writeHeader(false);
    }

    /**
     * Search a key based on BTREE search mode
     * @param key Value of key to search
     * @param keyNum Number of key (0 base) as returned by getKeyNum
     * @param kLen Key length for partial search
     * @param mode BTREE Search mode (EQ,GE,GT,..)
     * @return NodeItemDesc reference containing position of key in BTREE as NodeItemDesc
     *          null if key not found
     */
    final NodeItemDesc findKey(byte[] key, short keyNum, int kLen, int mode) throws IsamException {

        KeyDesc kdesc = keyDesc[keyNum];
        int addr = kdesc.getRootNode();

        // kLen 0 means the full key; a shorter kLen compares only that prefix, e.g. 3 bytes of a
        // 10-byte key.
        if (kLen == 0) {
            kLen = keyDesc[keyNum].k_len;
        }
        if ((keyDesc[keyNum].k_flags & 0xe) == 14) {
            return (findKeyCP(key, addr, keyNum, kdesc, kLen, mode));
        } else {
            return (findKeyNC(key, addr, keyNum, kdesc, kLen, mode));
        }
    }

    /**
     * Builds a branch root over the two halves of a split: the left half's highest key points to
     * nodeAddrKMin, and an all-0xFF key, above any real key, points to nodeAddrKMax.
     */
    final long newRoot(NewNodes children, short keynum) throws IsamException {
        int Return = getFreeNode();

        NodeDesc thisNode = new NodeDesc(dictInfo.di_idxsize, keyDesc[keynum]);
        thisNode.nodeType = BRANCH_NODE;
        thisNode.numElem = 2;
        thisNode.leftBrot = 0L;
        thisNode.rightBrot = 0L;
        thisNode.nodeAddr = Return;

        thisNode.usableSize = dictInfo.di_idxsize - KEYSTART_POS;
        // Branch capacity counts k_len plus a 4-byte child address per entry.
        thisNode.maxElem = thisNode.usableSize / (thisNode.kdesc.k_len + sizeOfADDR);
        if ((keyDesc[keynum].k_flags & 0xe) != 14) {
            int pnt = KEYSTART_POS;
            Util.memcpy(thisNode.nodeArea, pnt, children.keyValMin, 0, keyDesc[keynum].k_len);
            pnt += keyDesc[keynum].k_len;
            Util.putInt(thisNode.nodeArea, pnt, children.nodeAddrKMin);
            pnt += sizeOfADDR;

            Util.memset(thisNode.nodeArea, pnt, (byte) 0xFF, keyDesc[keynum].k_len);
            pnt += keyDesc[keynum].k_len;
            Util.putInt(thisNode.nodeArea, pnt, children.nodeAddrKMax);
        }
        writeNode(thisNode);
        // Returns the new address, which insertKey stores as the key's root.
        return (Return);
    }

    /**
     * Splits a full node while inserting one entry. The lower entries move to a newly allocated
     * node placed to the left, and the upper ones stay at the old address. The returned NewNodes
     * carries the new node's address and highest key for the parent. E.g. 10 entries plus the new
     * one give 5 left and 6 right.
     */
    private NewNodes breakNode(NodeDesc node, short keynum, short pos,
            byte[] key, long recNum,
            byte type, boolean dup, int keyProg) throws IsamException {
        int i, ltksz;
        short numElemNew, numElemOld;

        numElemNew = (short) ((node.numElem + 1) / 2);
        numElemOld = (short) (node.numElem - numElemNew + 1);

        NewNodes children = new NewNodes();
        KeyDesc kdesc = keyDesc[keynum];

        // Entry size follows the node type, as in nodeInsert.
        ltksz = node.nodeType == BRANCH_NODE ? node.kdesc.btksz : node.kdesc.tksz;

        // The work node is built from node with one leaf entry more than a block, so the insert
        // fits before the split.
        NodeDesc newNode = new NodeDesc(dictInfo.di_idxsize + kdesc.tksz, node);
        children.nodeAddrKMin = getFreeNode();
        children.nodeAddrKMax = node.nodeAddr;

        if (node.nodeType == LEAF_NODE) {
            // Leaves place the key by value; branches insert at pos, the position of the child
            // that split.
            leafInsertNC(newNode, key, recNum, dup, keyProg);
        } else {
            nodeInsert(newNode, pos, key, recNum, dup, keyProg);
        }
        // The old buffer is cleared, as its entries are refilled from the work node.
        Util.memset(node.nodeArea, (byte) 0, dictInfo.di_idxsize);

        /* moves numElemNew or more elements from newNode to new leaf */
        /* continues until can't divide duplicates */
        i = numElemNew - 1;
        // While the entry at the split point equals the next one, the split moves right (up to
        // maxElem) so equal keys stay in one node; e.g. if entries 4 and 5 both hold K, the left
        // node takes at least 6 entries.
        while (numElemNew < node.maxElem &&
                Util.equals(newNode.nodeArea, KEYSTART_POS + (i * ltksz),
                newNode.nodeArea, KEYSTART_POS + ((i + 1) * ltksz),
                node.kdesc.k_len)) {
            numElemNew++;
            ++i;
        };
        numElemOld = (short) (node.numElem - numElemNew + 1);
        // The separator for the parent is the left node's last, highest key.
        Util.memcpy(children.keyValMin, 0,
                newNode.nodeArea, KEYSTART_POS + ((numElemNew - 1) * ltksz), node.kdesc.k_len);

        // Old left node brother must have the rightbrother aligned
        if (node.leftBrot != 0L) {
            changeLeftBrother(node.leftBrot, keynum, children.nodeAddrKMin, type);
        }

        // Both halves take the given type, so a split branch stays a branch.
        node.nodeType = type;
        node.numElem = numElemOld;
        // The old node keeps its address and now lies to the right of the new node.
        node.leftBrot = children.nodeAddrKMin;
        Util.memcpy(node.nodeArea, KEYSTART_POS, newNode.nodeArea,
                KEYSTART_POS + (numElemNew * ltksz), numElemOld * ltksz);
        node.nodeAddr = children.nodeAddrKMax;
        writeNode(node);

        newNode.nodeType = type;
        newNode.numElem = numElemNew;
        newNode.rightBrot = children.nodeAddrKMax;
        // Upper entries, already copied to the old node, are cleared so the new node holds only
        // its numElemNew entries.
        Util.memset(newNode.nodeArea, KEYSTART_POS +
                (numElemNew * ltksz), (byte) 0, numElemOld * ltksz);
        newNode.nodeAddr = children.nodeAddrKMin;
        writeNode(newNode);
        return (children);
    }

    /**
     * Rewrites the right-brother link of the node at thisAddr, the neighbour on the left; the type
     * check stops a leaf chain from being linked into a branch chain.
     */
    private void changeLeftBrother(long thisAddr, short keynum, long rightAddr, byte type) throws IsamException {
        NodeDesc thisNode = readNode(keynum, thisAddr);
        if (thisNode.nodeType != type) {
            throw new IsamException(IsamException.EBADFILE);
        }
        thisNode.rightBrot = rightAddr;
        writeNode(thisNode);
    }

    /**
     * Rewrites the left-brother link of the node at thisAddr, the neighbour on the right, with the
     * same type check.
     */
    private void changeRightBrother(long thisAddr, short keynum, long leftAddr, byte type) throws IsamException {
        NodeDesc thisNode = readNode(keynum, thisAddr);
        if (thisNode.nodeType != type) {
            throw new IsamException(IsamException.EBADFILE);
        }
        thisNode.leftBrot = leftAddr;
        writeNode(thisNode);
    }

    /**
     * Puts a node on the deleted-node chain by marking it DELETED_NODE, storing the previous head
     * at offset 1 and making it the new head. The buffer is overwritten and written directly, and
     * the cache is cleared so no stale image of the node is returned afterwards.
     */
    private void delNode(int addr, byte[] buffer) throws IsamException {
        buffer[0] = DELETED_NODE;
        Util.putInt(buffer, 1, firstDeletedNode);
        firstDeletedNode = addr;

        fdIndex.seek(addr);
        fdIndex.writeBlk(buffer, 0, dictInfo.di_idxsize);
        cacheClear();
    }

    private short deleteKey(byte[] key, int addr, short keynum, KeyDesc kdesc,
            long recnum) throws IsamException {
        // Keys with the 0xe flag combination are refused with ENOTSUPP.
        if ((keyDesc[keynum].k_flags & 0xe) == 14) {
            throw new IsamException(IsamException.ENOTSUPP);
        }

        return (deleteKeyNC(key, addr, keynum, kdesc, recnum));
    }

    /**
     * Removes the leaf entry of recnum under key. It returns -1 when the entry is not found under
     * addr, and 0 when the node at addr was freed and the parent must drop its entry. Otherwise it
     * returns an element count: a leaf's count before removal, or a branch's count after it.
     */
    private short deleteKeyNC(byte[] key, int addr, short keynum, KeyDesc kdesc,
            long recnum) throws IsamException {
        int i;
        short Return = -1, nextNodePos;

        if (addr == 0) {
            return (Return);
        }
        NodeDesc thisNode = readNode(keynum, addr);
        if (thisNode.nodeType == LEAF_NODE) {
            /* Leaf: look for the key of the record */
            for (i = 0; i < thisNode.numElem; i++) {
                // Leaf entries are matched by record number rather than by key, which singles out
                // one duplicate.
                if (recnum == Util.getInt(thisNode.nodeArea,
                        KEYSTART_POS + (i * kdesc.tksz) +
                        kdesc.k_len + kdesc.psz)) {

                    /* Found key */
                    if (thisNode.numElem == 1 && addr != keyDesc[keynum].getRootNode()) {
                        delNode(addr, thisNode.nodeArea);
                        if (thisNode.rightBrot != 0L) {
                            changeRightBrother(thisNode.rightBrot, keynum, thisNode.leftBrot, LEAF_NODE);
                        }
                        if (thisNode.leftBrot != 0L) {
                            changeLeftBrother(thisNode.leftBrot, keynum, thisNode.rightBrot, LEAF_NODE);
                        }
                        return (0);
                    }
                    Return = thisNode.numElem;
                    deleteKeyFromNodeNC(thisNode, i, kdesc.tksz,
                            (kdesc.k_flags & 1) == 1);
                    writeNode(thisNode);
                    break;
                }
            }
        } else if (thisNode.nodeType == BRANCH_NODE) {
            int ltksz;
            // The search starts at the first child whose highest key is >= key; duplicates can
            // spread over several children, so the loop moves right while a child reports not
            // found.
            nextNodePos = searchGeBranchNC(thisNode, key, kdesc, kdesc.k_len);
            while (true) {
                if ((Return = deleteKeyNC(key, getNumRec(thisNode, nextNodePos),
                        keynum, kdesc, recnum)) >= 0) {
                    if (Return == 0) { // Brother to delete
                        // If the freed child was the only one, the root turns back into an empty
                        // leaf, and any other branch is freed and unlinked.
                        if (thisNode.numElem == 1) {
                            if (addr == keyDesc[keynum].getRootNode()) {
                                // Set the Btree root to empty node
                                thisNode.nodeType = LEAF_NODE;
                                thisNode.numElem = 0;
                                thisNode.leftBrot = 0L;
                                thisNode.rightBrot = 0L;
                                writeNode(thisNode);
                            } else {
                                delNode(addr, thisNode.nodeArea);
                                if (thisNode.rightBrot != 0L) {
                                    changeRightBrother(thisNode.rightBrot,
                                            keynum, thisNode.leftBrot, BRANCH_NODE);
                                }
                                if (thisNode.leftBrot != 0L) {
                                    changeLeftBrother(thisNode.leftBrot,
                                            keynum, thisNode.rightBrot, BRANCH_NODE);
                                }
                                return (0);
                            }
                        } else {
                            // Removing the last entry would leave a real key as the new last
                            // separator, so its key is reset to all 0xFF to stay the upper bound.
                            if (thisNode.numElem - 1 == nextNodePos) {
                                ltksz = kdesc.k_len + sizeOfADDR;
                                deleteKeyFromNodeNC(thisNode, nextNodePos, ltksz, false);
                                // Clear the former last key greater than everyone
                                Util.memset(thisNode.nodeArea, KEYSTART_POS +
                                        ((thisNode.numElem - 1) * ltksz),
                                        (byte) 0xFF, thisNode.kdesc.k_len);

                                writeNode(thisNode);
                                return (thisNode.numElem);
                            } else {
                                ltksz = kdesc.k_len + sizeOfADDR;
                                deleteKeyFromNodeNC(thisNode, nextNodePos, ltksz, false);
                                writeNode(thisNode);
                                return (thisNode.numElem);
                            }
                        }
                    }
                    break;
                } else {
                    ltksz = kdesc.k_len + sizeOfADDR;
                    nextNodePos++;
                    // Past the last child the record is not in this subtree. If the separator just
                    // passed is already above the key, no later child can hold it and the tree is
                    // inconsistent.
                    if (nextNodePos >= thisNode.numElem) {
                        break;
                    }
                    if (Util.memcmp(thisNode.nodeArea, KEYSTART_POS +
                            ((nextNodePos - 1) * ltksz), key, 0, kdesc.k_len) > 0) {
                        throw new IsamException(IsamException.EBADFILE);
                    }
                }
            }
        } else {
            throw new IsamException(IsamException.EBADFILE);
        }
        return (Return);
    }

    /**
     * Shifts the entries after pos one slot left and blanks the vacated last slot with an all-0xFF
     * key and a zero progressive and record number. E.g. with 3 entries and pos 0, entries 1 and 2
     * move to 0 and 1, slot 2 is blanked, and the count becomes 2.
     */
    private void deleteKeyFromNodeNC(NodeDesc thisNode, int pos, int ltksz,
            boolean dup) {

        int pnt = KEYSTART_POS + (pos + 1) * ltksz;
        int epnt = KEYSTART_POS + (thisNode.numElem - 1) * ltksz;
        while (pnt <= epnt) {
            Util.memcpy(thisNode.nodeArea, pnt - ltksz, thisNode.nodeArea, pnt, ltksz);
            pnt += ltksz;
        }
        Util.memset(thisNode.nodeArea, epnt, (byte) 0xFF, thisNode.kdesc.k_len);
        epnt += thisNode.kdesc.k_len;
        if (dup) {
            Util.putInt(thisNode.nodeArea, epnt, 0);
            epnt += sizeOfPROG;
        }
        Util.putInt(thisNode.nodeArea, epnt, 0);

        thisNode.numElem--;
    }

    /**
     * Returns a node address, preferring the head of the deleted-node chain and otherwise
     * appending at firstFreeNode. Only the type byte and link, 5 bytes, are read, and they are
     * decrypted when the file is encrypted; the caller overwrites the block's old contents.
     */
    private int getFreeNode() throws IsamException {
        int Return, bufferSize = NUMELEM_POS + sizeOfADDR;
        byte[] buffer = new byte[bufferSize];;

        if (firstDeletedNode == 0) {
            Return = firstFreeNode;
            firstFreeNode += dictInfo.di_idxsize;
        } else {
            Return = firstDeletedNode;
            fdIndex.seek(Return);
            fdIndex.read(buffer, 0, bufferSize);
            if (fdIndex.encrypt) {
                buffer = fdIndex.decrypt(buffer, 0, buffer.length);
            }
            firstDeletedNode = Util.getInt(buffer, NUMELEM_POS);
        }

        return (Return);
    }

    /**
     * Inserts into a leaf that has room, or into breakNode's enlarged work node, and returns
     * recNum.
     */
    private long leafInsertNC(NodeDesc node, byte[] key, long recNum, boolean dup, int keyProg) {

        short pos;
        long Return = recNum;

        if (node.numElem == 0) {

            Util.memcpy(node.nodeArea, KEYSTART_POS, key, 0, node.kdesc.k_len);
            int pnt = KEYSTART_POS + node.kdesc.k_len;
            if (dup) {
                Util.putInt(node.nodeArea, pnt, keyProg);
                pnt += sizeOfPROG;
            }
            Util.putInt(node.nodeArea, pnt, Return);

            node.numElem++;

        } else {

            pos = searchGtLeaf(node, key, node.kdesc, node.kdesc.k_len);

            nodeInsert(node, pos, key, Return, dup, keyProg);
        }

        return (Return);
    }

    /**
     * Opens a slot at pos by moving each entry from the end one slot right, then writes the key,
     * the progressive for duplicate leaves, and the record number or child address. The buffer
     * must hold numElem+1 entries; callers check maxElem or use breakNode's enlarged node.
     */
    private void nodeInsert(NodeDesc node, short pos, byte[] key,
            long recNum, boolean dup, int keyProg) {

        int pnt, ipnt, ltksz;
        ltksz = node.nodeType == BRANCH_NODE ? node.kdesc.btksz : node.kdesc.tksz;
        pnt = KEYSTART_POS + pos * ltksz;
        ipnt = KEYSTART_POS + node.numElem * ltksz;
        while (ipnt > pnt) {
            Util.memcpy(node.nodeArea, ipnt, node.nodeArea, ipnt - ltksz, ltksz);
            ipnt -= ltksz;
        }
        Util.memcpy(node.nodeArea, pnt, key, 0, node.kdesc.k_len);
        pnt += node.kdesc.k_len;
        if (dup) {
            Util.putInt(node.nodeArea, pnt, keyProg);
            pnt += sizeOfPROG;
        }
        Util.putInt(node.nodeArea, pnt, recNum);
        node.numElem++;
    }

    /**
     * Recursive insert below node. It returns null when everything fit, or the NewNodes of a split
     * that the caller must add to its own node, or to a new root at the top.
     */
    private NewNodes insertKeyNC(byte[] key, int node, short keynum, long recNum) throws IsamException {
        boolean dup;
        short nextNodePos;
        NewNodes Return = null;
        int keyProg;
        NodeItemDesc found;

        dup = (keyDesc[keynum].k_flags & 1) == 1;

        NodeDesc thisNode = readNode(keynum, node);

        if (thisNode.nodeType == LEAF_NODE) {

            int[] cfrt = {0};
            // Finds the last entry in this leaf equal to the key, if any.
            found = searchRevEqInNodeNC(thisNode, key, thisNode.kdesc,
                    thisNode.kdesc.k_len, cfrt);
            // For duplicate keys the new entry's progressive is one more than the last equal
            // key's, keeping equal keys in insertion order; e.g. existing progressives 0, 1, 2
            // give 3.
            if (dup) {
                if (found == null) {
                    // With no equal key here, the progressive starts at 0 if a smaller key ended
                    // the scan or there is no left brother. Otherwise the leaf is empty or all its
                    // keys are greater, and the progressive follows the last entry of the nearest
                    // non-empty left brother.
                    if (cfrt[0] < 0 || thisNode.leftBrot == 0L) {
                        keyProg = 0;
                    } else {
                        long newAddr = thisNode.leftBrot;
                        NodeItemDesc last = null;
                        // last key of the first non empty left brother
                        do {
                            NodeDesc newNode = readNode(keynum, newAddr);
                            newAddr = newNode.leftBrot;
                            if (newNode.numElem != 0) {
                                last = searchLastInNodeNC(newNode, 1);
                                break;
                            }

                        } while (newAddr != 0L);
                        if (last != null) {
                            keyProg = last.keyProg + 1;
                        } else {
                            keyProg = 0;
                        }
                    }
                } else {
                    keyProg = found.keyProg + 1;
                }
            } else {
                // A unique key already present is refused with the owning record number in the
                // message.
                if (found != null) {
                    throw new IsamException(IsamException.EDUPL, "#" + found.numRec);
                }
                keyProg = 0;
            }
            if (thisNode.maxElem > thisNode.numElem) {
                leafInsertNC(thisNode, key, recNum, dup, keyProg);
                this.writeNode(thisNode);
                Return = null;
            } else {
                // A full leaf is split; pos is not used for leaves, which place the key by value.
                Return = breakNode(thisNode, keynum, (short) 0, key, recNum, LEAF_NODE, dup, keyProg);
            }
        } else if (thisNode.nodeType == BRANCH_NODE) {
            // Duplicates descend past equal separators toward the rightmost child that can hold
            // the key, while unique keys take the first child whose highest key is >= key.
            if (dup) {
                nextNodePos = searchGtBranchNC(thisNode, key, thisNode.kdesc, thisNode.kdesc.k_len);
            } else {
                nextNodePos = searchGeBranchNC(thisNode, key, thisNode.kdesc, thisNode.kdesc.k_len);
            }
            Return = insertKeyNC(key, getNumRec(thisNode, nextNodePos), keynum, recNum);

            if (Return != null) {
                // get a new instance of thisNode, because it was changed in storing keys
                thisNode = readNode(keynum, node);

                if (thisNode.maxElem > thisNode.numElem) {
                    // The new left node's separator goes at the child's old position, pushing the
                    // child's entry one slot right, since the new node holds the lower keys.
                    nodeInsert(thisNode, nextNodePos, Return.keyValMin,
                            Return.nodeAddrKMin, false, 0);
                    this.writeNode(thisNode);
                    Return = null;
                } else {
                    Return = breakNode(thisNode, keynum, nextNodePos, Return.keyValMin,
                            Return.nodeAddrKMin, BRANCH_NODE, false, 0);
                }
            }
        } else {
            throw new IsamException(IsamException.EBADFILE);
        }
        return (Return);
    }

    /**
     * Child address of branch entry i, assuming k_len plus a 4-byte address per entry.
     */
    private int getNumRec(NodeDesc node, int i) {
        return (Util.getInt(node.nodeArea, KEYSTART_POS + i *
                (node.kdesc.k_len + sizeOfADDR) + node.kdesc.k_len));
    }

    /**
     * deletes all keys in a record
     * @param record Buffer in which the record is
     * @param offs Record offset
     * @param recNum Record number which keys are to delete
     */
    final void deleteKeys(byte[] record, int offs, long recNum) throws IsamException {
        // 255 bytes fits any key, given the cap that newKey and newIndex enforce.
        byte[] keySup = new byte[255];
        for (short i = 0; i < dictInfo.di_nkeys; ++i) {
            /* Construct segmented key */
            if (keyDesc[i].k_nparts > 0) {
                keyDesc[i].buildKey(record, offs, keySup);
                // The result of deleteKey is discarded, so a key that is not found is not an error
                // here.
                deleteKey(keySup, keyDesc[i].getRootNode(), i, keyDesc[i], recNum);
            }
        }

        // store record in deleted record list
        storeRecDel(recNum);

        // Rewrite index header
        writeHeader(false);
    }

    /**
     * insert all keys in a record
     * @param keySup List of key keys to be inserted in indexes
     * @param recNum Record number which keys are to
     */
    final void insertKeys(byte[][] keySup, long recNum) throws IsamException {
        /* Construct segmented key */
        for (short i = 0; i < dictInfo.di_nkeys; ++i) {
            if (keyDesc[i].k_nparts > 0) {
                insertKey(keySup[i], i, recNum);
            }
        }
        // Root splits change key descriptors, so the header is rewritten after all keys are
        // inserted.
        writeHeader(false);
    }

    /**
     * Inserts a key in index
     * @param key Key value
     * @param keyNum Key number (0 base)
     * @param recNum Record number
     */
    final void insertKey(byte[] key, short keyNum, long recNum) throws IsamException {
        // Keys with the 0xe flag combination are not stored; the call returns without inserting.
        if ((keyDesc[keyNum].k_flags & 0xe) == 14) {
            return;
        }
        NewNodes children = insertKeyNC(key, keyDesc[keyNum].getRootNode(), keyNum, recNum);
        int newRoot;
        // A split at the root yields a new two-entry root whose address becomes the key's root; it
        // reaches the file when the header is next written.
        if (children != null && (newRoot = (int) newRoot(children, keyNum)) != 0) {
            keyDesc[keyNum].setRootNode(newRoot);
        }
    }

    /**
     * Call the method to get number of deleted records
     * @return Number of deleted records
     */
    final long getDelRecNum() throws IsamException {
        // Walks the chain of record-list nodes adding up their counts. Each node must carry
        // RECDEL_NODE, its count at offset 1 and the next node's address at offset 3.
        long Return;
        int delRecNum;

        if (firstDelRecNode == 0) {
            Return = 0;
        } else {
            delRecNum = firstDelRecNode;
            Return = 0;
            do {
                fdIndex.seek(delRecNum);
                fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
                if (delrecnode[0] != RECDEL_NODE) {
                    throw new IsamException(IsamException.EBADFILE);
                }
                Return += Util.getShort(delrecnode, NUMELEM_POS);
                delRecNum = Util.getInt(delrecnode, 3);
            } while (delRecNum != 0);
        }
        return (Return);
    }

    /**
     * Gets next record number to use
     * @return Record number to use
     */
    final long getNewRecNum() throws IsamException {

        // Reuses the most recently freed record number if there is one, otherwise issues
        // nrecords+1.
        long Return = 0;
        // Entries start at offset 7: type byte, 2-byte count, 4-byte link.
        short pnt, numelem, startele = NUMELEM_POS + 2 + sizeOfADDR;
        int addr = firstDelRecNode;

        if (firstDelRecNode == 0) {
            // With no free number the counter grows, e.g. from 41 to 42, and 42 is returned.
            Return = ++dictInfo.di_nrecords;
        } else {
            fdIndex.seek(firstDelRecNode);
            fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);

            if (delrecnode[0] != RECDEL_NODE) {
                throw new IsamException(IsamException.EBADFILE);
            }
            numelem = Util.getShort(delrecnode, NUMELEM_POS);
            numelem--;
            // Takes the last entry; e.g. with 3 entries numelem becomes 2 and the entry at 7 + 2*4
            // = 15 is returned and zeroed.
            pnt = (short) (startele + (numelem * sizeOfRECNUM));
            Return = Util.getInt(delrecnode, pnt);
            Util.putInt(delrecnode, pnt, 0);

            // An emptied node is unlinked from the record chain and pushed onto the deleted-node
            // chain, with its new type and link written below.
            if (numelem == 0) {
                firstDelRecNode = Util.getInt(delrecnode, 3);
                delrecnode[0] = DELETED_NODE;
                Util.putInt(delrecnode, 1, firstDeletedNode);
                firstDeletedNode = addr;
            } else {
                Util.putShort(delrecnode, NUMELEM_POS, numelem);
            }
            fdIndex.seek(addr);
            fdIndex.writeBlk(delrecnode, 0, dictInfo.di_idxsize);
        }
        return (Return);
    }

    /**
     * Reinserts a deleted number in list of free recNums
     * @param recnum Record number to reusage
     */
    final void resetGetNewRecNum(long recnum) throws IsamException {
        // Undoes getNewRecNum: the highest number just issued lowers the counter, and any other
        // number goes back on the free list.
        if (recnum == dictInfo.di_nrecords) {
            dictInfo.di_nrecords--;
        } else {
            storeRecDel(recnum);
        }
    }

    /**
     * Store Record as Deleted
     * @param recnum Record number to delete
     */
    private void storeRecDel(long recnum) throws IsamException {

        short pnt, numelem = 0;
        short startele = NUMELEM_POS + 2 + sizeOfADDR;
        // Capacity of one record-list node; e.g. a 512-byte node holds (512-7)/4 = 126 numbers.
        int addr, maxelem = (dictInfo.di_idxsize - startele) / sizeOfRECNUM;

        if (firstDelRecNode == 0) {
            addr = allocRecDel();
            numelem = 0;
        } else {
            fdIndex.seek(firstDelRecNode);
            fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);

            addr = firstDelRecNode;

            if (delrecnode[0] != RECDEL_NODE) {
                throw new IsamException(IsamException.EBADFILE);
            }

            numelem = Util.getShort(delrecnode, NUMELEM_POS);

            // When the head node is full, a new head is allocated in front of it and linked to the
            // old one.
            if (numelem == maxelem) {
                addr = allocRecDel();
                numelem = 0;
            }
        }
        // The number is appended after the existing entries; e.g. the fourth goes at 7 + 3*4 = 19.
        pnt = (short) (startele + numelem * sizeOfRECNUM);

        Util.putInt(delrecnode, pnt, recnum);
        numelem++;
        Util.putShort(delrecnode, NUMELEM_POS, numelem);
        fdIndex.seek(addr);
        fdIndex.writeBlk(delrecnode, 0, dictInfo.di_idxsize);
    }

    /**
     * Allocate a node for deleted record numbers
     */
    private int allocRecDel() throws IsamException {
        // Takes a free node and prepares delrecnode as an empty record-list node linked to the
        // current head, which it replaces; storeRecDel writes the buffer.
        int Return = getFreeNode();
        Util.memset(delrecnode, (byte) 0, dictInfo.di_idxsize);
        delrecnode[0] = RECDEL_NODE;
        Util.putShort(delrecnode, NUMELEM_POS, (short) 0);
        Util.putInt(delrecnode, 3, firstDelRecNode);
        firstDelRecNode = Return;
        return (Return);
    }

    /**
     * Adds an additional key to the index
     * @param k Description of new key
     */
    final short newKey(KeyDesc k) throws IsamException {

        KeyDesc key;
        KeyDesc[] oldKeyDesc;
        int i, j;
        short Return;

        // Copy the key desc in local one
        key = new KeyDesc();
        k.check();
        key.assign(k);
        key.k_len = 0;
        // Length is recomputed from the parts after each is checked against the record size.
        for (i = 0; i < key.k_nparts; i++) {
            key.k_part[i].check(dictInfo.di_recsize);
            key.k_len += key.k_part[i].kp_leng;
        }
        if (key.k_len > 255) {
            throw new IsamException(IsamException.EBADKEY);
        }
        // A definition with the same number of parts and the same part starts and lengths as an
        // existing key is refused with EKEXISTS; part types are not compared.
        for (j = 0; j < dictInfo.di_nkeys; j++) {
            if (key.k_nparts > 0 && key.k_nparts == keyDesc[j].k_nparts) {
                boolean keyEx = true;
                for (i = 0; i < key.k_nparts; i++) {
                    if (key.k_part[i].kp_start != keyDesc[j].k_part[i].kp_start
                            || key.k_part[i].kp_leng != keyDesc[j].k_part[i].kp_leng) {
                        keyEx = false;
                    }
                }
                if (keyEx == true) {
                    throw new IsamException(IsamException.EKEXISTS);
                }
            }
        }

        // The new key takes the next number, which is returned to the caller.
        Return = dictInfo.di_nkeys++;
        oldKeyDesc = keyDesc;
        keyDesc = new KeyDesc[dictInfo.di_nkeys];
        // Descriptors are copied into a larger array; with no existing keys, as during rebuild,
        // nothing is read from the old array.
        for (i = 0; i < Return; i++) {
            keyDesc[i] = oldKeyDesc[i];
        }

        keyDesc[i] = key; // assign the last to the key
        // The root is allocated before writeHeader, so the header records its address.
        key.setRootNode(getFreeNode());
        this.writeHeader(false);

        // The root is written directly as an empty leaf, bypassing the cache.
        fdIndex.seek(key.getRootNode());
        Util.memset(hndeArea, (byte) 0, dictInfo.di_idxsize);
        hndeArea[0] = LEAF_NODE;
        fdIndex.writeBlk(hndeArea, 0, dictInfo.di_idxsize);

        return (Return);
    }

    /**
     * Get the key number of a key description
     * @param key Key description object
     * @return Key number
     */
    final short getKeyNum(KeyDesc key) throws IsamException {
        // Matches on part count and on each part's start and length, returning the 0-based number
        // of the first match or throwing EBADKEY.
        short i, j;

        for (i = 0; i < dictInfo.di_nkeys; i++) {
            if (key.k_nparts == keyDesc[i].k_nparts) {
                for (j = 0; j < key.k_nparts &&
                        key.k_part[j].kp_start == keyDesc[i].k_part[j].kp_start &&
                        key.k_part[j].kp_leng == keyDesc[i].k_part[j].kp_leng; j++) {
                    ;
                }
                if (j == key.k_nparts) {
                    break;
                }
            }
        }
        if (i == dictInfo.di_nkeys) {
            throw new IsamException(IsamException.EBADKEY);
        } else {
            return (i);
        }
    }

    /**
     * Get the key length of a key number
     * @param keyNum Key number
     * @return length 
     */
    final short getKeyLen(int keyNum) {
        return (keyDesc[keyNum].k_len);
    }

    /**
     * Delete indexes
     * @param keyNum Number of BTREE to delete
     */
    final void delTree(short keyNum) throws IsamException {
        int i;
        short j;
        byte[][] keySup;
        KeyDesc swapKeyDesc;

        // Every node of the tree goes to the deleted-node chain first.
        delTree(keyDesc[keyNum].getRootNode(), keyNum);

        keySup = new byte[dictInfo.di_nkeys][];

        keySup[keyNum] = new byte[keyDesc[keyNum].k_len];
        swapKeyDesc = keyDesc[keyNum];
        j = keyNum;
        // Later descriptors shift down one place, so key numbers above keyNum drop by one.
        for (i = (short) (j + 1); i < dictInfo.di_nkeys; i++, j++) {
            keyDesc[j] = keyDesc[i];
        }
        // Clear the last descriptor nparts to avoid descriptors duplication in list
        keyDesc[j] = swapKeyDesc;
        keyDesc[j].k_nparts = 0;
        // The array keeps its length and only the count shrinks; the header is not rewritten here.
        dictInfo.di_nkeys--;
    }

    /**
     * Recursive private method for delete btree indexes
     */
    private void delTree(int addr, short keynum) throws IsamException {

        // Frees a subtree in post-order, children of a branch first and then the node itself,
        // overwriting each block with a zeroed buffer marked deleted.
        int i, ltksz, nextAddr;
        byte[] buffer = new byte[dictInfo.di_idxsize];

        // delNode clears the cache, so each child is read back from the file.
        NodeDesc thisNode = readNode(keynum, addr);
        if (thisNode.nodeType == BRANCH_NODE) {
            ltksz = thisNode.kdesc.k_len + sizeOfADDR;
            for (i = 0; i < thisNode.numElem; i++) {
                nextAddr = Util.getInt(thisNode.nodeArea,
                        KEYSTART_POS + (i * ltksz) + thisNode.kdesc.k_len);
                delTree(nextAddr, keynum);
            }
        }
        if (thisNode.nodeType == BRANCH_NODE || thisNode.nodeType == LEAF_NODE) {
            delNode(addr, buffer);
        } else {
            throw new IsamException(IsamException.EBADFILE);
        }
    }

    /**
     * Returns number of deleted index nodes
     * @return number of deleted nodes
     */
    final long checkDeleteNodes() throws IsamException {
        // Counts the deleted-node chain, reading only each node's type byte and link and failing
        // with EBADFILE on a node not marked deleted.
        long Return;
        int nnd;
        byte buffer[] = new byte[NUMELEM_POS + sizeOfADDR];

        if (firstDeletedNode == 0) {
            Return = 0;
        } else {
            Return = 0;
            nnd = firstDeletedNode;

            while (nnd != 0) {
                fdIndex.seek(nnd);
                fdIndex.read(buffer, 0, buffer.length);
                if (fdIndex.encrypt) {
                    buffer = fdIndex.decrypt(buffer, 0, buffer.length);
                }
                if (buffer[0] != DELETED_NODE) {
                    throw new IsamException(IsamException.EBADFILE);
                }
                nnd = Util.getInt(buffer, NUMELEM_POS);
                ++Return;
            }
        }
        return (Return);
    }

    /**
     * Counts the free record numbers over the record-list chain, checking each node's type as
     * getDelRecNum does.
     */
    final long checkDeleteRecords() throws IsamException {
        int offset, Return;
        offset = firstDelRecNode;
        Return = 0;
        while (offset != 0) {
            fdIndex.seek(offset);
            fdIndex.readBlk(delrecnode, 0, dictInfo.di_idxsize);
            if (delrecnode[0] != RECDEL_NODE) {
                throw new IsamException(IsamException.EBADFILE);
            }

            short numelem = Util.getShort(delrecnode, NUMELEM_POS);
            Return += numelem;
            offset = Util.getInt(delrecnode, 3);
        }
        return (Return);
    }

    /**
     * Adds an additional key for an open index
     * @param k Description of key to add
     * @param fdData File for the data file
     * @param delDups If TRUE delete data records with duplicates in unique keys
     * @param log If different by null (es. System.err) writes log of key duplicated
     * @return Number of records
     */
    final long addIndex(KeyDesc k, OSFile fdData, boolean delDups, PrintStream log) throws IsamException {
        // Defines a new key and fills its tree from the data file, whose records are recsize bytes
        // plus a status byte: 10 marks an active record, 0 an inactive one, and anything else a
        // corrupt file. Record numbers start at 1 in file order. The return counts records
        // scanned, active or not. On any failure the new key is removed again and the exception
        // rethrown.
        long Return, i;
        short keyNum;
        int reclength;
        byte[] irecord, keySup;
        String msg;
        KeyDesc key;

        fdData.seek(0);
        reclength = dictInfo.di_recsize + 1;
        irecord = new byte[reclength];
        keyNum = newKey(k);
        Return = 0;
        key = keyDesc[keyNum];

        try {

            // If all keys have no components they are not memorized in the index
            if (key.k_nparts > 0) {

                keySup = new byte[key.k_len];
                i = 1;
                // The record body and status byte are read separately; a short read of either ends
                // the scan.
                while (fdData.readBlk(irecord, 0, reclength - 1) == reclength - 1 && fdData.read(irecord, reclength - 1, 1) == 1) {

                    // Insert key only in active records
                    if (irecord[dictInfo.di_recsize] == 10) {
                        key.buildKey(irecord, 0, keySup);
                        try {
                            insertKey(keySup, keyNum, i);
                        } catch (IsamException ex) {
                            // Any insert failure, not only a duplicate, is described with the
                            // record number and the key's part starts and lengths.
                            msg = ex.getMessage();
                            msg += ",#";
                            msg += i;
                            msg += ",k=";
                            for (int k1 = 0; k1 < key.k_nparts; ++k1) {
                                msg += "[";
                                msg += key.k_part[k1].kp_start;
                                msg += ",";
                                msg += key.k_part[k1].kp_leng;
                                msg += "]";
                            }
                            if (delDups == false) {
                                throw new IsamException(ex.getIserrno(), msg);
                            } else {
                                // With delDups the offending record is dropped: its entries in
                                // keys numbered below keyNum are deleted and its status byte set
                                // to 0. Writing it back at (i-1)*reclength leaves the file
                                // positioned after it, so the scan goes on with the next record.
                                for (short j = 0; j < keyNum; j++) {
                                    if (keyDesc[j].k_nparts > 0) {
                                        byte[] oldKey = new byte[keyDesc[j].k_len];
                                        keyDesc[j].buildKey(irecord, 0, oldKey);
                                        deleteKey(oldKey, keyDesc[j].getRootNode(), j, keyDesc[j], i);
                                    }
                                }
                                irecord[dictInfo.di_recsize] = 0;
                                fdData.seek(reclength * (i - 1));
                                fdData.write(irecord, 0, reclength);
                                if (log != null) {
                                    log.println("removed " + msg);
                                }
                            }
                        }
                    } else if (irecord[dictInfo.di_recsize] != 0) {
                        msg = "#";
                        msg += i;
                        throw new IsamException(IsamException.EBADFILE, msg);
                    }
                    ++Return;
                    ++i;
                }
            }
        } catch (IsamException ex) {
            // return key space to the header
            try {
                // A failure while freeing is ignored so that ex is the exception rethrown.
                delTree(keyNum);
            } catch (IsamException e2) {
            };
            throw ex;
        }
        return (Return);
    }

    final long addIndex(KeyDesc k, OSFile fdData) throws IsamException {
        return (addIndex(k, fdData, false, null));
    }

    /**
     * Gets information about the index
     * @param dict reference to a DictInfo object where data is stored
     */
    final void indexInfo(DictInfo dict) {

        // Fills dict even when reading the header or counting fails, using the counters as they
        // stand then, and releases the header lock in every case.
        long deletedRecords = 0;
        try {
            readHeader(false);
            deletedRecords = getDelRecNum();
            dict.assign(dictInfo, deletedRecords);
        } catch (IsamException ise) {
            dict.assign(dictInfo, deletedRecords); // assigns info on exception
        } finally {
            try {
                headerUnlock();
            } catch (IsamException iex) {
                // Exception while unlocking, but ignore it
            }
        }
    }

    /**
     * Gets a description of a key given the key number
     * @param key         Description of the key in the index
     * @param num         Key number in the index (start from 1)
     */
    public void indexInfo(KeyDesc key, int num) throws IsamException {

        // num is 1-based here while key numbers elsewhere are 0-based; a value outside 1..nkeys
        // gives EBADARG.
        try {
            readHeader(false);
            if (num <= 0 || num > dictInfo.di_nkeys) {
                throw new IsamException(IsamException.EBADARG);
            }

            key.assign(keyDesc[num - 1]);
        } finally {
            headerUnlock();
        }
    }

    final byte[] getCollatingSequence() throws IsamException {
        return (null);
    }

    // stores the numbers of the inactive data records in the deleted records list
    private final boolean storeDelRecords(OSFile fdData) throws IsamException {
        // Walks the data file in record order and puts every record whose status byte isn't 10 on
        // the free record list; returns whether any was stored.
        boolean Return = false;
        int reclength = dictInfo.di_recsize + 1;
        byte[] irecord = new byte[reclength];

        fdData.seek(0);

        int i = 1;
        while (fdData.read(irecord, 0, reclength) == reclength) {
            if (irecord[dictInfo.di_recsize] != 10) {
                storeRecDel(i);
                Return = true;
            }
            ++i;
        }
        return (Return);
    }

    /**
     * rebuild all defined keys for a index without to rebuild the data file
     * @param fdData File datadescriptor
     * @param indexName Index name
     * @param delDups if true duplicates keys are removed with the record
     * @param errs print stream for key errors or null
     * @return the new index file OSFile after closing the old and renaming the new
     */
    final OSFile rebuild(OSFile fdData, String indexName, boolean delDups,
            PrintStream errs) throws IsamException {

        // Builds a fresh index in a temporary file from the data file. The key descriptors are
        // saved, an empty header is written, each key is re-added with addIndex, and inactive
        // records are listed as free. The old file is then replaced by the new one and reopened.
        // On failure the temporary file is deleted and the saved state restored.
        String newName;
        OSFile saveFdIndex, newIdxFd;

        indexName.length();
        saveFdIndex = fdIndex;
        newIdxFd = OSFile.get(par.encrPasswd);

        byte[] headerArea = new byte[headerSize];

        // Write-locks the header and rereads it, unless the index is exclusively locked.
        readHeader(true);
        // Nodes changed in the cache belong to the old index: write them there before switching.
        cacheClear();
        newName = Isam.getTemporaryFile(indexName);
        newIdxFd.open(newName, OSFile.O_RDWR | OSFile.O_CREAT | OSFile.O_TRUNC);

        fdIndex = newIdxFd;

        // Saved so that a failed rebuild can put the old file's state back.
        int saveFreeNode = firstFreeNode;
        int saveAddKeyNode = firstAddKeyNode;
        int saveDeletedNode = firstDeletedNode;
        int saveDelRecNode = firstDelRecNode;
        long saveNRecords = dictInfo.di_nrecords;

        // re-write new header file
        firstFreeNode = headerSize;
        firstAddKeyNode = 0;
        firstDeletedNode = 0;
        firstDelRecNode = 0;
        int nkeys = dictInfo.di_nkeys;
        dictInfo.di_nkeys = 0;
        dictInfo.di_nrecords = 0;

        fdIndex.seek(0);
        Util.memcpy(headerArea, 0, SIGN, 0, 6);
        Util.putShort(headerArea, 6, releaseLevel);    // releaseLevel
        Util.putInt(headerArea, 8, firstFreeNode);
        Util.putShort(headerArea, 12, dictInfo.di_nkeys);
        Util.putShort(headerArea, 14, dictInfo.di_recsize); // record size
        Util.putShort(headerArea, 16, dictInfo.di_idxsize); // block size
        Util.putInt(headerArea, 18, dictInfo.di_nrecords);   // num records
        Util.putShort(headerArea, 22, headerSize); // header size
        Util.putInt(headerArea, 24, firstDeletedNode);   // first deleted node
        Util.putInt(headerArea, 28, firstDelRecNode);   // first deleted record node
        Util.putInt(headerArea, headerSize - sizeOfADDR, firstAddKeyNode);
        fdIndex.write(headerArea);

        readHeader(true);

        // clear the key list to add keys 1 by 1
        KeyDesc[] tmpDesc = keyDesc;
        // With keyDesc null and di_nkeys 0, newKey starts a new descriptor array, so keys are
        // renumbered 0, 1, ... in their old order.
        keyDesc = null;
        try {
            for (int i = 0; i < nkeys; i++) {
                int nrecords = (int) addIndex(tmpDesc[i], fdData, delDups, errs);
                // addIndex returns the number of records scanned, which becomes the record
                // counter; a key with no parts scans nothing and leaves it unchanged.
                if (nrecords > 0) {
                    dictInfo.di_nrecords = nrecords;
                }
                // The header is rewritten after each key so its descriptor and root reach the new
                // file.
                writeHeader(false);
            }
        } catch (IsamException ex) {
            // Failure: the temporary file is dropped and the old file, descriptors and counters
            // are restored before rethrowing.
            cacheClear();
            newIdxFd.close();
            OSFile.unlink(newName);
            fdIndex = saveFdIndex;
            keyDesc = tmpDesc;
            firstFreeNode = saveFreeNode;
            firstAddKeyNode = saveAddKeyNode;
            firstDeletedNode = saveDeletedNode;
            firstDelRecNode = saveDelRecNode;
            dictInfo.di_nkeys = (short) nkeys;
            dictInfo.di_nrecords = (int) saveNRecords;
            throw ex;
        }
        // stored removed records
        if (this.storeDelRecords(fdData)) {
            writeHeader(false); // rewrite header only if removed real records
        }

        // adjust of indexes managed on new file
        saveFdIndex.close();
        // The old file is closed and deleted, and the new one is closed and renamed over it. It is
        // then reopened under the original name through the same OSFile, which is returned.
        OSFile.unlink(indexName);
        fdIndex.close();
        saveFdIndex = fdIndex;
        OSFile.rename(newName, indexName);

        // reopens the new index
        fdIndex.open(indexName, OSFile.O_RDWR);
        return (fdIndex);
    }

    int getVersion() {
        // Release level this class reads and writes.
        return (RELEASE);
    }

    int getFirstNodeAddr() {
        // Nodes start right after the header; newIndex places key 0's root there.
        return headerSize;
    }
}
