package com.veltera.io;

import IT.gallaza.isam.FLock;
import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.IOConstants;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.VelteraRuntimeException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles relative files; also the base of the sequential handlers (DynamicSequential,
 * DynamicLSeq8bit), which replace the record layout and keep the open, the locks and the errors.
 * <p>
 * Layout: record number n (from 1) takes the slot at (n-1)*(maxRecordSize+1): the record, padded
 * with zeros, then one flag byte, '\n' for a record present and 0 for an empty (or deleted) slot.
 * Slots past the end of the file, or cut short, are empty.
 * <p>
 * The record number of the next random operation is set by setCurrentRecord (the RELATIVE KEY);
 * with sequential access a WRITE goes to the slot after the last one written.
 */
public class DynamicRelative implements DynamicFile, RuntimeErrorsNumbers, IOConstants {
	/**
	 * Flag byte of a slot; any other value, or a slot cut short, reads as empty.
	 */
	private static final byte PRESENT = '\n';
	private static final byte EMPTY = 0;

	protected OSFile theFile;
	protected int errno;
	protected int openMode;
	protected int maxRecordSize;
	protected int minRecordSize;
	/** the whole file is locked: no record locks are taken */
	protected boolean exclusiveLock;
	/** opened for INPUT: record locks are shared */
	protected boolean readLock;
	/** LOCK ON MULTIPLE RECORDS: a new record lock does not release the others */
	protected boolean multipleLock;
	/** the record locks held, by position (Long -> FLock) */
	protected Hashtable allLocks = new Hashtable();

	private Exception errio;
	private String path = "";
	private int accessMode;
	/** record number of the last record read, written or found by START; -1 after the end */
	private long recNum;
	/** after START: the next sequential read returns recNum itself */
	private boolean positioned;

	/**
	 * Keeps the error of ex for getCobErrno.
	 *
	 * @return always 0
	 */
	protected int mapError(IsamException ex) {
		// The ISAM code and its cause are kept for getCobErrno and getErrMsg; callers pass the 0
		// on as their failure result.
		errno = ex.getIserrno();
		errio = ex.getIserrio();
		return 0;
	}

	/**
	 * The runtime error number of the last operation: the ISAM error codes pass through; -1 (a
	 * REWRITE that would change the record length) gives 145, -2 (REWRITE or DELETE with no
	 * record read before) 143, -3 (operation not supported) 126.
	 */
	public int getCobErrno() {
		switch (errno) {
		case -1:
			return 145;
		case -2:
			return 143;
		case -3:
			return 126;
		default:
			return errno;
		}
	}

	public String getSysErrno() {
		return errio == null ? "" : errio.getMessage();
	}

	public String getErrMsg() {
		return errio == null ? "" : errio.getMessage();
	}

	/**
	 * The path of the file.
	 */
	public String getDescription() {
		return path;
	}

	/**
	 * The OSFile for the file: <code>BufferedOSFile</code> when the file is held exclusively.
	 */
	protected OSFile getOSFile(boolean xLock) {
		// Writes are buffered only while the whole file is held, as no other process reads it
		// meanwhile.
		if (xLock) {
			return new BufferedOSFile();
		}
		return new OSFile();
	}

	/**
	 * Creates the file, empty, when it does not exist. An existing file is emptied by OPEN
	 * OUTPUT, once it holds the file.
	 */
	public int build(String path, String comment, int blockingFactor, int preAllocate,
			int extensionFactor, int compressionFactor, int encryptionFlag,
			int maxRecordSize, int minRecordSize, KeyDescription[] keys,
			byte[] collating, boolean assignExt) {
		errno = 0;
		if (assignExt) {
			path = BaseFile.expandFileName(path);
		}
		try {
			OSFile f = new OSFile();
			// O_CREAT without truncation: an existing file is left as it is.
			f.open(path, OSFile.O_RDWR | OSFile.O_CREAT);
			f.close();
			// 1 means success and 0 failure, as in every method of this class.
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	/**
	 * Opens the file. INPUT reads it, OUTPUT creates it empty, I-O and EXTEND need it to exist
	 * (error 130 otherwise). Lock modes 1 and 6, and OUTPUT, hold the whole file (error 113 when
	 * someone else has it open so).
	 *
	 * @return 1, or 0 with the error in getCobErrno
	 */
	public int open(String path, int openType, int lockType, KeyDescription[] keys,
			int maxRecordSize, int minRecordSize, int nKeys, int accessMode,
			boolean optional, boolean assignExt) {
		int mode;
		errno = 0;
		if (assignExt) {
			path = BaseFile.expandFileName(path);
		}
		switch (openType) {
		case OPEN_INPUT:
			mode = OSFile.O_RDONLY;
			break;
		case OPEN_OUTPUT:
			// emptied below, once the file is held
			mode = OSFile.O_RDWR | OSFile.O_CREAT;
			break;
		case OPEN_IO:
		case OPEN_EXTEND:
			mode = OSFile.O_RDWR;
			break;
		default:
			// An unknown open type is a runtime error 3, not a 0 return.
			throw new VelteraRuntimeException(3,
					new IllegalArgumentException("OPEN").toString());
		}
		this.openMode = openType;
		this.maxRecordSize = maxRecordSize;
		this.minRecordSize = minRecordSize;
		this.accessMode = accessMode;
		// lockType carries both the lock mode and the LOCK_MULTIPLE flag.
		int lockMode = lockType & LOCK_MODE_MASK;
		multipleLock = (lockType & LOCK_MULTIPLE) != 0;
		// OUTPUT always holds the whole file, because it empties it.
		exclusiveLock = lockMode == LOCK_EXCLUSIVE || lockMode == LOCK_EXCLUSIVE_6
			|| openType == OPEN_OUTPUT;
		readLock = openType == OPEN_INPUT;
		allLocks.clear();
		OSFile f = getOSFile(exclusiveLock);
		try {
			f.open(path, mode);
		} catch (IsamException ex) {
			return mapError(ex);
		}
		if (exclusiveLock) {
			FLock lck = new FLock();
			lck.l_whence = 0;
			lck.l_start = 0;
			lck.l_len = 0;
			// A shared lock for INPUT, exclusive otherwise; l_len 0 from 0 also covers the file as
			// it grows.
			lck.l_type = readLock ? 0 : 1;
			try {
				// cmd 6 does not wait: a file held elsewhere fails at once with 113, and the file
				// is closed again.
				f.fcntl(6, lck);
			} catch (IsamException ex) {
				try {
					f.close();
				} catch (IsamException ex2) {
				}
				return mapError(ex);
			}
		}
		// Set only once the lock is taken, so a failed open leaves the object closed.
		theFile = f;
		this.path = path;
		positioned = false;
		recNum = 0;
		try {
			if (openType == OPEN_OUTPUT) {
				// Emptied only now, under the exclusive lock, so a file someone else holds is
				// never cut short.
				f.setLength(0);
			} else if (openType == OPEN_EXTEND) {
				// EXTEND starts after the last whole slot, e.g. with 3 slots a sequential write
				// goes to record 4.
				recNum = getSlots();
			}
		} catch (IsamException ex) {
			// close also releases the whole-file lock.
			close();
			return mapError(ex);
		}
		return 1;
	}

	public int close() {
		int Return = 1;
		errno = 0;
		if (theFile != null) {
			try {
				// The locks are released before the file is closed; the file is closed even when
				// this fails, and the last error is the one kept.
				unlockAll();
			} catch (IsamException ex) {
				Return = mapError(ex);
			}
			try {
				theFile.close();
			} catch (IsamException ex) {
				Return = mapError(ex);
			}
			theFile = null;
		}
		openMode = 0;
		return Return;
	}

	public boolean isOpen() {
		return theFile != null;
	}

	private long slotPos(long n) {
		// E.g. with maxRecordSize 80 a slot is 81 bytes: record 1 is at 0, record 3 at 162.
		return (n - 1) * (maxRecordSize + 1);
	}

	/**
	 * The number of whole slots in the file.
	 */
	private long getSlots() throws IsamException {
		// A partial slot at the end is not counted, e.g. 170 bytes with 81-byte slots gives 2.
		return theFile.length() / (maxRecordSize + 1);
	}

	/**
	 * Reads slot n (record and flag) into slot; true when a record is present.
	 */
	private boolean readSlot(long n, byte[] slot) throws IsamException {
		// Record numbers start at 1; 0 and -1 (the end state) are always empty.
		if (n <= 0) {
			return false;
		}
		theFile.seek(slotPos(n));
		int rc = theFile.read(slot, 0, slot.length);
		// A short read is a slot cut short: empty.
		return rc == slot.length && slot[maxRecordSize] == PRESENT;
	}

	/**
	 * Writes len bytes of record into slot n, padded with zeros, with the flag.
	 */
	private void writeSlot(long n, byte[] record, int offs, int len, byte flag)
			throws IsamException {
		byte[] slot = new byte[maxRecordSize + 1];
		// Longer records are cut to maxRecordSize; shorter ones end in zeros, as the slot is new.
		if (len > maxRecordSize) {
			len = maxRecordSize;
		}
		if (record != null) {
			System.arraycopy(record, offs, slot, 0, len);
		}
		slot[maxRecordSize] = flag;
		theFile.seek(slotPos(n));
		theFile.write(slot, 0, slot.length);
	}

	/**
	 * The first record present from record number from upwards (step 1) or downwards (step -1);
	 * 0 when there is none.
	 */
	private long find(long from, int step, byte[] slot) throws IsamException {
		long last = getSlots();
		// Past the end nothing is found upwards, and a downward search starts at the last slot.
		if (from > last) {
			if (step > 0) {
				return 0;
			}
			from = last;
		}
		// The search stops at record 1 and at the last slot, so a start below 1 finds nothing.
		for (long n = from; n >= 1 && n <= last; n += step) {
			if (readSlot(n, slot)) {
				return n;
			}
		}
		return 0;
	}

	/**
	 * Copies the record of slot into record; returns its length.
	 */
	private int copyRecord(byte[] slot, byte[] record, int offs) {
		// Copies what fits from offs, at most maxRecordSize, e.g. a 50-byte buffer with offs 10
		// gets 40 bytes.
		int len = record.length - offs;
		if (len > maxRecordSize) {
			len = maxRecordSize;
		}
		System.arraycopy(slot, 0, record, offs, len);
		return len;
	}

	/**
	 * Writes a record: at the record number set by setCurrentRecord, or with sequential access
	 * after the last record written. A record already present gives 100.
	 */
	public long write(byte[] record, int offs, int len, boolean lock) {
		errno = 0;
		// Sequential access takes the slot after recNum; otherwise recNum is the RELATIVE KEY as
		// set.
		long n = accessMode == ACCESS_SEQUENTIAL ? recNum + 1 : recNum;
		try {
			// No valid record number (0, or -1 after the end) gives 139.
			if (n <= 0) {
				return mapError(new IsamException(139));
			}
			// An occupied slot gives 100 and is left untouched.
			if (readSlot(n, new byte[maxRecordSize + 1])) {
				return mapError(new IsamException(100));
			}
			writeSlot(n, record, offs, len, PRESENT);
			// recNum follows the write, so the next sequential WRITE takes the next slot.
			recNum = n;
			positioned = false;
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	/**
	 * The record number of REWRITE and DELETE: the last record read with sequential access, the
	 * one set by setCurrentRecord otherwise; 0 with errno set when there is none.
	 */
	private long getUpdateRecord() throws IsamException {
		// Sequential REWRITE and DELETE need a record read first: none yet, or only a START since,
		// gives -2 (143).
		if (accessMode == ACCESS_SEQUENTIAL && (recNum <= 0 || positioned)) {
			errno = -2;
			return 0;
		}
		// The slot must still hold a record, else 111.
		if (!readSlot(recNum, new byte[maxRecordSize + 1])) {
			mapError(new IsamException(111));
			return 0;
		}
		return recNum;
	}

	public long rewrite(byte[] record, int offs, int len, boolean lock) {
		errno = 0;
		try {
			long n = getUpdateRecord();
			if (n == 0) {
				return 0;
			}
			// Overwrites the whole slot; a shorter record is padded with zeros.
			writeSlot(n, record, offs, len, PRESENT);
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public long delete(byte[] record, int offs) {
		errno = 0;
		try {
			long n = getUpdateRecord();
			if (n == 0) {
				return 0;
			}
			// Only the flag byte is cleared; the record bytes stay in the file but read as empty.
			theFile.seek(slotPos(n) + maxRecordSize);
			theFile.write(new byte[] {EMPTY}, 0, 1);
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	/**
	 * Reads the next (step 1) or previous (step -1) record present.
	 */
	private synchronized long readSeq(byte[] record, int offs, int lock, int step) {
		errno = 0;
		if (theFile == null) {
			return mapError(new IsamException(110));
		}
		// In the end state every further read gives 112, until START, setCurrentRecord or a write
		// sets recNum again.
		if (recNum < 0) {
			return mapError(new IsamException(112));
		}
		try {
			byte[] slot = new byte[maxRecordSize + 1];
			// After START the found record itself is returned, otherwise the search starts one
			// slot further; from 0 a next read starts at record 1.
			long n = find(positioned ? recNum : recNum + step, step, slot);
			if (n == 0) {
				// -1 marks the end state, so the next read gives 112.
				recNum = -1;
				return mapError(new IsamException(110));
			}
			// The lock covers the whole slot, flag byte included.
			if (lock > 0) {
				lock(slotPos(n), maxRecordSize + 1);
			}
			recNum = n;
			positioned = false;
			return copyRecord(slot, record, offs);
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public long next(byte[] record, int offs, int lock) {
		return readSeq(record, offs, lock, 1);
	}

	public long previous(byte[] record, int offs, int lock) {
		return readSeq(record, offs, lock, -1);
	}

	/**
	 * Reads the record set by setCurrentRecord; an empty slot gives 111.
	 */
	public synchronized long read(byte[] record, int offs, int keyNum, int lock) {
		errno = 0;
		try {
			byte[] slot = new byte[maxRecordSize + 1];
			// recNum is the RELATIVE KEY; 0, or a missing record, gives 111.
			if (!readSlot(recNum, slot)) {
				return mapError(new IsamException(111));
			}
			if (lock > 0) {
				lock(slotPos(recNum), maxRecordSize + 1);
			}
			// recNum is unchanged, so a following sequential read goes on after this record.
			positioned = false;
			return copyRecord(slot, record, offs);
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public long read(byte[] record, int offs, KeyDescription key, int lock) {
		return read(record, offs, 0, lock);
	}

	/**
	 * Positions on the first record that meets mode against the record number set by
	 * setCurrentRecord (modes 5 to 9), or on the first (0) or last (1) record; 111 when there is
	 * none.
	 */
	public synchronized long start(byte[] record, int offs, int keyNum, int keyLen, int mode) {
		errno = 0;
		long k = recNum, n;
		try {
			byte[] slot = new byte[maxRecordSize + 1];
			switch (mode) {
			case START_FIRST:
				n = find(1, 1, slot);
				break;
			case START_LAST:
				// Long.MAX_VALUE makes find start at the last slot.
				n = find(Long.MAX_VALUE, -1, slot);
				break;
			case START_EQUAL:
				n = readSlot(k, slot) ? k : 0;
				break;
			case START_GREATER:
				// Math.max keeps the search at record 1 or above for a key of 0 or less.
				n = find(Math.max(k + 1, 1), 1, slot);
				break;
			case START_NOT_LESS:
				n = find(Math.max(k, 1), 1, slot);
				break;
			case START_LESS:
				n = find(k - 1, -1, slot);
				break;
			case START_NOT_GREATER:
				n = find(k, -1, slot);
				break;
			default:
				throw new VelteraRuntimeException(3,
						new IllegalArgumentException("START").toString());
			}
			if (n == 0) {
				// A failed START also sets the end state: the next sequential read gives 112.
				recNum = -1;
				return mapError(new IsamException(111));
			}
			recNum = n;
			// The next sequential read returns this record, not the one after it.
			positioned = true;
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public long start(byte[] record, int offs, KeyDescription key, int keyLen, int mode) {
		return start(record, offs, 0, keyLen, mode);
	}

	/**
	 * Releases every record lock and empties the table.
	 */
	private synchronized void unlockAll() throws IsamException {
		Enumeration e = allLocks.elements();
		while (e.hasMoreElements()) {
			FLock lck = (FLock)e.nextElement();
			// Each lock's own FLock is reused to release its range.
			lck.l_type = 2;
			// When one release fails, the table is not cleared and the locks after it stay held.
			theFile.fcntl(6, lck);
		}
		allLocks.clear();
	}

	/**
	 * Locks len bytes from pos (a record) and keeps the lock under pos. Nothing is done while
	 * the whole file is held; without multipleLock the other record locks are released first.
	 * A record locked by someone else gives 107.
	 */
	protected synchronized void lock(long pos, int len) throws IsamException {
		if (exclusiveLock) {
			return;
		}
		FLock lck = new FLock();
		lck.l_whence = 0;
		lck.l_start = pos;
		lck.l_len = len;
		// Shared for INPUT, exclusive otherwise.
		lck.l_type = (readLock || openMode == OPEN_INPUT) ? 0 : 1;
		try {
			if (!multipleLock) {
				// Without LOCK ON MULTIPLE the previous locks go first, even when the new lock
				// then fails.
				unlockAll();
			}
			theFile.fcntl(6, lck);
			// Keyed by position: locking the same record again replaces its entry.
			allLocks.put(new Long(pos), lck);
		} catch (IsamException ex) {
			if (ex.getIserrno() == 113) {
				// A conflict on a record is 107, not 113, which stands for a held file.
				throw new IsamException(107);
			}
			throw ex;
		}
	}

	public int unlock() {
		errno = 0;
		try {
			unlockAll();
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public int recover() {
		return 1;
	}

	public void sync(int allFiles) {
	}

	public int remove(String path) {
		errno = 0;
		try {
			OSFile.unlink(path);
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	public int rename(String src, String dst) {
		errno = 0;
		try {
			OSFile.rename(src, dst);
			return 1;
		} catch (IsamException ex) {
			return mapError(ex);
		}
	}

	/**
	 * No transactions: begin, commit and rollback do nothing and report success.
	 */
	public int begin() {
		return 1;
	}

	public int commit(int ctx) {
		return 1;
	}

	public int rollback() {
		return 1;
	}

	public void setCurrentRecord(long nRec) {
		// Setting the key cancels a START: the next sequential read goes past nRec.
		recNum = nRec;
		positioned = false;
	}

	public long getCurrentRecord() {
		return recNum;
	}

	/**
	 * The number of records present.
	 */
	public long getNumRecords() {
		long Return = 0;
		try {
			byte[] slot = new byte[maxRecordSize + 1];
			long last = getSlots();
			// Reads every slot, so the time grows with the size of the file.
			for (long n = 1; n <= last; n++) {
				if (readSlot(n, slot)) {
					Return++;
				}
			}
		} catch (IsamException ex) {
			// On error the count so far is returned, and the error is kept for getCobErrno.
			mapError(ex);
		}
		return Return;
	}

	public int getNumKeys() {
		return 0;
	}

	public KeyDescription getKey(int num) {
		return null;
	}

	public int getMaxRecordSize() {
		return maxRecordSize;
	}

	public int getMinRecordSize() {
		return minRecordSize;
	}

	public byte[] getSequence() {
		return null;
	}

	public String getVersion() {
		return "1";
	}

	public boolean isKeySelectedByNum() {
		return false;
	}
}
