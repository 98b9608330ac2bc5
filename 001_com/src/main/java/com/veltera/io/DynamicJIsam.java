package com.veltera.io;

import IT.gallaza.isam.DictInfo64;
import IT.gallaza.isam.Isam;
import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.KeyDesc64;
import IT.gallaza.isam.KeyPart;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.IOConstants;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;

/**
 * A class to access a JISAM library.
 * <p>
 * Title: VelteRa
 * </p>
 * <p>
 * Description: ISAM indexed access
 * </p>
 * 
 */

public class DynamicJIsam implements DynamicFile, RuntimeErrorsNumbers, Cloneable {

	public static final String rcsid = "$Id: DynamicJIsam.java 23676 2017-04-13 15:50:46Z devuser $";

	/**
	 * Constant returned when there is no encryption key.
	 */
	public static final int ISAM_NO_ENCR_KEY = 140; /* No encryption key */

	/**
	 * The associated Isam structure.
	 */
	private Isam theFile;

	/**
	 * The current opened mode.
	 */
	private int openMode = 0;

	/**
	 * The keys associated to this file.
	 */
	private KeyDescription[] keys;

	/**
	 * Kept in step with keys: slot n is filled together with keys[n] by getKey, so findKey can
	 * return the library's key form for the same number.
	 */
	private KeyDesc64[] isamKeys;

	/**
	 * The maximum record size.
	 */
	private int maxRecordSize;

	/**
	 * The minimum record size.
	 */
	private int minRecordSize;

	/**
	 * Set by mapOpen when the lock type has bit 0x100; while it is set, write, rewrite, delete and
	 * reads do not release earlier locks, so several records can stay locked.
	 */
	private boolean lockMulti;

	/**
	 * Set by mapOpen for record lock types 1 and 6. It stops the automatic releases after each
	 * operation and keeps setLock from adding the per-read lock flag.
	 */
	private boolean exclLock;

	/**
	 * The path associated at the index file.
	 */
	private String path = ""; //$NON-NLS-1$

	/**
	 * Last recorded errno.
	 */
	private int errno;

	/**
	 * Last recorded IOException detected.
	 */
	private Exception errio;

	// Flags to control the lock read behaviour
	private static boolean readLockWait = false;
	private static boolean readLockTest = false;

	static {
		// These flags are static and are read once at class load, so later changes to the
		// configuration have no effect on instances created afterwards.
		if (Config.getProperty(".file.index.lock_wait", false)) { //$NON-NLS-1$
			readLockWait = true;
		}
		if (Config.getProperty(".file.index.read_lock_test", false)) { //$NON-NLS-1$
			readLockTest = true;
		}
		// set static property for: return lock error even it there are existing
		// locks
		if (Config.getProperty(".file.index.lock_read_anyhow", false)) { //$NON-NLS-1$
			// This switch is process-wide on the library and applies to every Isam file, not only
			// to those opened through this class.
			Isam.LOCK_READ_ANYHOW = true;
		}

		// A null suffix is passed straight through when a property is unset.
		Isam.setFileNameExtension(Config.getProperty(
				".file.index.data_suffix", null), Config.getProperty( //$NON-NLS-1$
				".file.index.index_suffix", null)); //$NON-NLS-1$
	}

	/**
	 * Method to get the string representation of last errno
	 */
	@Override
	public String getSysErrno() {
		if (errio != null)
			return (errio.getMessage());
		else
			return ("");
	}

	/**
	 * The errnoDescriptions for the last operation done accordingly to JISAM
	 * codes.
	 */
	@Override
	public String getErrMsg() {
		if (errio != null)
			return (errio.getMessage());
		else
			return ("");
	}

	/**
	 * Get the encryption key.
	 * 
	 * @return Returns the encryption key.
	 * @throws IsamException
	 */
	private static String getEncryptionKey() throws IsamException {
		String Return = Config.getProperty(".file.encryption.key", null); //$NON-NLS-1$
		if (Return == null || Return.length() == 0)
			throw (new IsamException(ISAM_NO_ENCR_KEY, "Missing encription key")); //$NON-NLS-1$

		return (Return);
	}

	/**
	 * Get Cobol ErrorCode based on the last errno recorded.
	 */
	@Override
	public int getCobErrno() {
		// Library codes that match COBOL codes pass through unchanged. The missing-key code 140
		// becomes 149, and any code not listed, including 101, 109 and 114, becomes 134.
		switch (errno) {
		case 0:
			return (0);
		case 100:
			return (100);

		case 102:
			return (102);
		case 103:
			return (103);
		case 104:
			return (104);

		case 105:
			return (105);
		case 106:
			return (106);
		case 107:
			return (107);
		case 108:
			return (108);

		case 110:
			return (110);
		case 111:
			return (111);
		case 112:
			return (112);
		case 113:
			return (113);

		case 116:
			return (116);

		case 122:
			return (122);

		case 125:
			return (125);
		case 126:
			return (126);

		case 127:
			return (127);
		case 128:
			return (128);
		case 129:
			return (129);
		case 130:
			return (130);

		case 131:
			return (131);
		case 132:
			return (132);
		case 133:
			return (133);

		case ISAM_NO_ENCR_KEY:
			return (149);
		}
		return (134);
	}

	/**
	 * Get information over current file: number of records.
	 */
	@Override
	public synchronized long getNumRecords() {
		// If indexInfo fails, the error is recorded and the count from the freshly built
		// DictInfo64 is returned, so callers must check errno to tell a failure from an empty
		// file.
		DictInfo64 dict = new DictInfo64();

		try {
			theFile.indexInfo(dict);
		} catch (IsamException ex) {
			mapError(ex);
		}

		return (dict.di_nrecords64);
	}

	/**
	 * Get information over current file: number of keys.
	 */
	@Override
	public synchronized int getNumKeys() {
		DictInfo64 dict;

		// The keys array is a lazy cache. close() clears it so the next file opened on this
		// instance loads its own dictionary. Both record sizes are set to the single size the
		// dictionary reports.
		if (keys == null) {
			dict = new DictInfo64();
			try {
				theFile.indexInfo(dict);
			} catch (IsamException ex) {
				mapError(ex);
			}
			maxRecordSize = minRecordSize = dict.di_recsize64;
			keys = new KeyDescription[dict.di_nkeys];
			isamKeys = new KeyDesc64[dict.di_nkeys];
		}
		return (keys.length);
	}

	@Override
	public int getMaxRecordSize() {
		if (keys == null)
			getNumKeys();
		return (maxRecordSize);
	}

	@Override
	public int getMinRecordSize() {
		if (keys == null)
			getNumKeys();
		return (minRecordSize);
	}

	/**
	 * Get the given key.
	 */
	@Override
	public synchronized KeyDescription getKey(int num) {
		KeyDescription Return;

		// Going out of range records library error 102 and returns null instead of throwing.
		if (num < 0 || num >= getNumKeys()) {
			mapError(new IsamException(102));
			Return = null;
		} else {
			if (keys[num] == null) // New key

			{
				isamKeys[num] = new KeyDesc64();
				try {
					// The library numbers keys from 1, so key 0 here is index 1 there.
					theFile.indexInfo(isamKeys[num], num + 1);
				} catch (IsamException ex) {
					mapError(ex);
				}
				keys[num] = new KeyDescription(isamKeys[num].k_nparts,
						(isamKeys[num].k_flags & 1) == 1);
				for (int i = 0; i < isamKeys[num].k_nparts; i++) {
					keys[num].setSegment(i, isamKeys[num].k_part[i].kp_leng,
							isamKeys[num].k_part[i].kp_start);
				}
			}

			Return = keys[num];
		}

		return (Return);
	}

	/**
	 * Get information over current file: key sequence.
	 */
	@Override
	public byte[] getSequence() {
		byte[] Return;

		try {
			Return = theFile.getCollatingSequence();
		} catch (IsamException ex) {
			Return = null;
			mapError(ex);
		}

		return (Return);
	}

	/**
	 * Find key.
	 */
	private KeyDesc64 findKey(int num) {
		// This call fills isamKeys[num] as a side effect. For an out-of-range num, the array
		// access below throws.
		getKey(num);
		return (isamKeys[num]);
	}

	private KeyDesc64 findKey(KeyDescription key) {
		int nKeys = getNumKeys();

		try {
			for (int i = 0; i < nKeys; i++) {
				if (key.equals(getKey(i)))
					return (isamKeys[i]);
			}
			return (null);
		} catch (NullPointerException e) {
			return (null);
		}
	}

	/**
	 * Map an IsamException.
	 * 
	 * @param ex
	 * @return Always 0.
	 */
	private int mapError(IsamException ex) {
		errno = ex.getIserrno();
		errio = ex.getIserrio();
		return (0);
	}

	/**
	 * Map from a mode open to one for Isam
	 * 
	 * @param mode
	 * @return Mapped open mode
	 */
	int mapOpen(int mode, int lockType) {
		int Return;

		// Open type 2 maps to library mode 1 and types 3 and 6 map to mode 2; types 1 and 3 are
		// read-only and read-write only as this switch treats them. Every other type maps to 0.
		switch (mode) {
		case IOConstants.OPEN_OUTPUT:
			Return = 1;
			break;
		case IOConstants.OPEN_IO:
		case IOConstants.OPEN_EXTEND:
			Return = 2;
			break;

		default:
			Return = 0;
		}

		lockMulti = false;
		exclLock = false;
		// Multi lock (lock on multi record)
		if ((lockType & IOConstants.LOCK_MULTIPLE) != 0) {
			lockMulti = true;
			Return |= 0x400;
		}

		// Record lock
		switch (lockType & 0x0f) {
		case IOConstants.LOCK_EXCLUSIVE:
		case IOConstants.LOCK_EXCLUSIVE_6:
			// Exclusive replaces the manual lock bit of a multi-record lock: Isam refuses 0xC00.
			Return = (Return & ~0x400) | 0x800;
			exclLock = true; // Memorize exclusive mode.
			break;
		case 3:
		case 4:
		case 5:
			Return |= 0x400;
			break;
		default:
			Return |= 0x400;
			break;
		}

		// Bit 0x800 of the lock type adds library flag 4 to the open mode.
		if ((lockType & 0x800) != 0) {
			Return |= 4;
		}

		return (Return);
	}

	/**
	 * Build the given index file.
	 * 
	 * @param path
	 *            The path to operate.
	 * @param comment
	 *            The comment.
	 * @param blockingFactor
	 *            Blocking factor.
	 * @param preAllocate
	 *            Size to pre-allocate.
	 * @param extensionFactor
	 *            The extension factor.
	 * @param compressionFactor
	 *            The compression factor.
	 * @param encryptionFlag
	 *            The encryption flag.
	 * @param maxRecordSize
	 *            Maximum record size.
	 * @param minRecordSize
	 *            Minimum record size.
	 * @param keys
	 *            Keys descriptions.
	 * @param collating
	 *            Collating sequence.
	 * @param assignExt
	 *            Assign extension to path
	 * @return 0 if an error occured , 1 if build is ok.
	 */
	@Override
	public int build(String path, String comment, int blockingFactor,
			int preAllocate, int extensionFactor, int compressionFactor,
			int encryptionFlag, int maxRecordSize, int minRecordSize,
			KeyDescription[] keys, byte collating[], boolean assignExt) {

		Isam isamFile = null;

		if (assignExt)
			path = BaseFile.expandFileName(path);

		/* Definisce l' indice primario */
		KeyDesc64 kdi = new KeyDesc64();
		// A missing or empty key list builds a primary key with no parts. Segments beyond 16 are
		// dropped, both here and for the secondary keys.
		if (keys != null && keys.length > 0 && keys[0] != null) {
			kdi.k_flags = keys[0].isDup() ? (short) 1 : (short) 0;
			kdi.k_nparts = (short) keys[0].getNumSegments();
			for (int i = 0; i < kdi.k_nparts && i < 16; i++) {
				kdi.k_part[i] = new KeyPart();
				kdi.k_part[i].kp_leng = (short) keys[0].segment[i].size;
				kdi.k_part[i].kp_start = (short) keys[0].segment[i].offset;
				kdi.k_part[i].kp_type = 0;
			}
		} else {
			kdi.k_flags = 0;
			kdi.k_nparts = 0;
		}

		String encrKey = null;
		try {
			// This probe open detects an existing file so that it can be erased before the build.
			// Codes 105 and 130 erase it anyway. Code 133 erases it only if a handle was obtained,
			// which never happens because isamFile is set only on success.
			if (encryptionFlag != 0) {
				encrKey = getEncryptionKey();
				isamFile = Isam.open(path, 2050, encrKey);
			} else {
				isamFile = Isam.open(path, 2050);
			}
			Isam.erase(path);
			isamFile.close();
		} catch (IsamException ex) {
			switch (ex.getIserrno()) {
			case 105:
				try {
					Isam.erase(path);
				} catch (IsamException ex2) {
				}
				break;
			case 130:
				if (isamFile == null)
					try {
						Isam.erase(path);
					} catch (IsamException ex2) {
					}
				break;
			case 133:
				if (isamFile != null)
					try {
						isamFile.close();
						Isam.erase(path);
					} catch (IsamException ex2) {
						return mapError(ex2);
					}
				else
					return mapError(ex);
				break;
			default:
				return mapError(ex);
			}
		}

		try {
			// With .jisam.version set to 1, the older node-size build is used. It passes no
			// collating sequence and no encryption key, even when encryptionFlag is set.
			if (Config.getProperty(".jisam.version", 2) == 1) { //$NON-NLS-1$
				isamFile = Isam.buildNodeSize(path, maxRecordSize, kdi,
						2049, (short) 0,
						(short) 0L,
						1
						);
			} else {
				if (encryptionFlag != 0) {
					isamFile = Isam.build(path, maxRecordSize, kdi, 2049,
							collating, encrKey);
				} else {
					isamFile = Isam.build(path, maxRecordSize, kdi, 2049,
							collating);
				}
			}

			// Definisce gli indici secondari
			if (keys != null && keys.length > 1) {
				for (int j = 1; j < keys.length; j++) {

					if (keys[j] != null) {
						kdi.k_flags = keys[j].isDup() ? (short) 1
								: (short) 0;
						kdi.k_nparts = (short) keys[j].getNumSegments();
						for (int i = 0; i < kdi.k_nparts
								&& i < 16; i++) {
							kdi.k_part[i] = new KeyPart();
							kdi.k_part[i].kp_leng = (short) keys[j].segment[i].size;
							kdi.k_part[i].kp_start = (short) keys[j].segment[i].offset;
							kdi.k_part[i].kp_type = 0;
						}
						isamFile.addindex(kdi);
					}
				}
			}

			isamFile.close();
		} catch (IsamException ex) {
			return (mapError(ex));
		}
		return (1);
	}

	/**
	 * Open the index file.
	 * 
	 * @param path
	 *            full path of the file to open
	 * @param openType
	 *            the open type
	 * @param lockType
	 *            lock model
	 * @param k
	 *            descriptions of the keys
	 * @param maxRec
	 *            maximum record size
	 * @param minRec
	 *            minimum record size
	 * @param nKeys
	 *            number of keys described
	 * @param accessMode
	 *            ignored
	 * @param optional
	 *            ignored
	 * @param assignExt
	 *            Assign extension to path
	 * @return 1 if the operation is ok , 0 if a problem occur
	 */
	@Override
	public synchronized int open(String path, int openType, int lockType,
			KeyDescription[] k, int maxRec, int minRec, int nKeys,
			int accessMode, boolean optional, boolean assignExt) {
		int Return;
		// Bit 0x1000 of the lock type asks for an encrypted file. In that case the key must be set
		// in .file.encryption.key, or the open fails with code 140.
		boolean encrypted = (lockType & IOConstants.LOCK_ENCRYPTED) != 0;

		if (assignExt)
			path = BaseFile.expandFileName(path);

		switch (openType) {
		case IOConstants.OPEN_INPUT:
		case IOConstants.OPEN_IO:
			break;
		case IOConstants.OPEN_OUTPUT:
		case IOConstants.OPEN_EXTEND:
			// For open types 2 and 6 the caller's lock type is replaced by 1, which is exclusive
			// record locking.
			lockType = IOConstants.LOCK_EXCLUSIVE;
			break;
		default: {
			// An unknown open type throws a runtime exception instead of returning 0.
			throw (new VelteraRuntimeException(3, (new IllegalArgumentException(
					"OPEN")).toString())); //$NON-NLS-1$
		}
		}
		try {
			if (encrypted) {
				theFile = Isam.open(path, mapOpen(openType, lockType), !Config
						.getProperty(
								".jisam.autolock_allowed", false), getEncryptionKey()); //$NON-NLS-1$
			} else {
				theFile = Isam.open(path, mapOpen(openType, lockType), !Config
						.getProperty(
								".jisam.autolock_allowed", false)); //$NON-NLS-1$
			}
			Return = 1;
			// Set only after a successful open, so isOpen() stays false if the open failed.
			this.openMode = openType;
			this.path = path;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Go to a certain record.
	 * 
	 * @param nRec
	 *            the number of the record
	 */
	@Override
	public synchronized void setCurrentRecord(long nRec) {
		// Record numbers above the int range are truncated by this cast.
		theFile.setRecNum((int) nRec);
	}

	/**
	 * Get the current record.
	 * 
	 * @return the number of the record
	 */
	@Override
	public synchronized long getCurrentRecord() {
		return (theFile.getRecNum());
	}

	/**
	 * Get the associate path description.
	 * 
	 * @return the path
	 */
	@Override
	public String getDescription() {
		return (path);
	}

	/**
	 * Close the connection to the handler file.
	 * 
	 * @return 0 is an error occurs, 1 otherwise.
	 */
	@Override
	public synchronized int close() {
		int Return;

		if (theFile != null) {
			try {
				theFile.close();
				Return = 1;
				theFile = null;
				// The keys cache is dropped on close, but isamKeys, lockMulti and exclLock are
				// kept until the next open changes them.
				keys = null;
				openMode = 0;
				path = ""; //$NON-NLS-1$
			} catch (IsamException ex) {
				Return = mapError(ex);
			}
		} else
			Return = 1;

		return (Return);
	}

	/**
	 * Test if the file is open or not.
	 * 
	 * @return <code>true</code> if the file is open, <code>false</code>
	 *         otherwise.
	 */
	@Override
	public boolean isOpen() {
		return (openMode != 0);
	}

	/**
	 * Write a record.
	 * 
	 * @param record
	 *            the array of byte to write
	 * @param offs
	 *            offset of the first byte
	 * @param size
	 *            size to write
	 * @param lock
	 *            ignored
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	@Override
	public synchronized long write(byte[] record, int offs, int size,
			boolean lock) {
		int Return;

		errno = 0;

		try {
			theFile.write(record, offs);
			// In the default lock mode, locks taken by the library during the operation are
			// released right away. With exclusive or multi-record locking they stay until unlock()
			// is called.
			if (!exclLock && !lockMulti)
				theFile.release();
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Rewrite a record.
	 * 
	 * @param record
	 *            the array of byte to write
	 * @param offs
	 *            offset of the first byte
	 * @param size
	 *            size to write
	 * @param lock
	 *            ignored
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	@Override
	public synchronized long rewrite(byte[] record, int offs, int size,
			boolean lock) {
		int Return;
		errno = 0;

		try {
			theFile.rewrite(record, offs);
			if (!exclLock && !lockMulti)
				theFile.release();
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Delete a record.
	 * 
	 * @param record
	 *            the array of byte to use as primary key
	 * @param offs
	 *            offset of the first byte to taken into account.
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	@Override
	public synchronized long delete(byte[] record, int offs) {
		int Return;

		try {
			theFile.delete(record, offs);
			if (!exclLock && !lockMulti)
				theFile.release();
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Set lock according to options
	 * 
	 * @param mode
	 *            the input mode
	 * @param lock
	 *            Lock model
	 * @return The Isam mode
	 */
	private synchronized int setLock(int mode, int lock) throws IsamException {
		int Return = mode;

		// A lock value above 0 adds the lock flag 0x100 unless the file is exclusive. Without
		// multi-record locking, earlier locks are first released, so a single record stays locked.
		// Lock 3, or the lock_wait property, also adds the wait flag 0x1000.
		if (lock > 0 && !exclLock) {
			Return |= 0x100;
			if (!lockMulti)
				theFile.release();
		}
		// Wait for the lock when requested
		if (lock > 0 && (readLockWait || lock == 3))
			Return |= 0x1000;

		// With read_lock_test set, a read with no lock still asks the library to test the lock
		// (0x2000 | 0x100), so it fails on a record locked by someone else.
		if (lock == 0 && readLockTest) {
			Return |= 0x2000;
			Return |= 0x100;
		}

		return (Return);
	}

	/**
	 * Seek for the next record.
	 * 
	 * @param record
	 *            array of byte containing the return record.
	 * @param offs
	 *            offset
	 * @param lock
	 *            used to check if the record should be locked.
	 * @return the size of the record readed.
	 */
	@Override
	public synchronized long next(byte[] record, int offs, int lock) {
		int Return;

		errno = 0;

		try {
			// release all previous locks
			if (!exclLock && !lockMulti)
				theFile.release();
			theFile.read(record, offs, setLock(2, lock));
			// On success this returns the fixed maximum size, not the actual length of the record.
			Return = getMaxRecordSize();
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Seek for the previous record.
	 * 
	 * @param record
	 *            array of byte containing the return record.
	 * @param offs
	 *            offset
	 * @param lock
	 *            used to check if the record should be locked.
	 * @return the size of the record readed.
	 */
	@Override
	public synchronized long previous(byte[] record, int offs, int lock) {
		int Return;
		errno = 0;
		try {
			// release all previous locks
			if (!exclLock && !lockMulti)
				theFile.release();
			theFile.read(record, offs, setLock(3, lock));
			Return = getMaxRecordSize();
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Read a record following a key.
	 * 
	 * @param record
	 *            the array of byte representing the key and containing the
	 *            record if successfull
	 * @param offs
	 *            offset in the record array.
	 * @param key
	 *            description of key
	 * @return the size of the record read, 0 otherwise.
	 */
	private synchronized int read(byte[] record, int offs, KeyDesc64 key,
			int lock) {
		int Return;
		errno = 0;
		try {
			// Positions with mode 5 and key length 0 (whole key) before reading the current
			// record. If positioning fails, nothing is read and 0 is returned.
			theFile.start(key, 0, record, offs, 5);
			// release all previous locks
			if (!exclLock && !lockMulti) {
				theFile.release();
			}
			theFile.read(record, offs, setLock(2, lock));
			Return = getMaxRecordSize();
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Read a record following a key.
	 * 
	 * @param record
	 *            the array of byte representing the key and containing the
	 *            record if successfull.
	 * @param offs
	 *            offset in the record array.
	 * @param keyNum
	 *            the number of the key.
	 * @return the size of the record read, 0 otherwise.
	 */
	@Override
	public long read(byte[] record, int offs, int keyNum, int lock) {
		return (read(record, offs, findKey(keyNum), lock));
	}

	/**
	 * Read a record following a key.
	 * 
	 * @param record
	 *            the array of byte representing the key and containing the
	 *            record if successfull
	 * @param offs
	 *            offset in the record array.
	 * @param key
	 *            description of key
	 * @return the size of the record read, 0 otherwise.
	 */
	@Override
	public long read(byte[] record, int offs, KeyDescription key, int lock) {
		return (read(record, offs, findKey(key), lock));
	}

	/**
	 * Execute a positioning on a given key.
	 * 
	 * @param record
	 *            the array of byte representing the key
	 * @param offs
	 *            offset in the record array.
	 * @param key
	 *            description of the key
	 * @param kSize
	 *            the key size
	 * @param mode
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	private synchronized int start(byte[] record, int offs, KeyDesc64 key,
			int kSize, int mode) {
		int Return;
		try {
			switch (mode) {
			case IOConstants.START_FIRST:
				theFile.start(key, kSize, record, offs, 0);
				break;
			case IOConstants.START_LAST:
				theFile.start(key, kSize, record, offs, 1);
				break;
			case IOConstants.START_EQUAL:
				theFile.start(key, kSize, record, offs, 5);
				break;
			case IOConstants.START_GREATER:
				theFile.start(key, kSize, record, offs, 6);
				break;
			case IOConstants.START_NOT_LESS:
				theFile.start(key, kSize, record, offs, 7);
				break;
			case IOConstants.START_LESS:
				theFile.start(key, kSize, record, offs, 8);
				break;
			case IOConstants.START_NOT_GREATER:
				theFile.start(key, kSize, record, offs, 9);
				break;
			default: {
				// Only modes 0, 1 and 5 to 9 are accepted; any other mode throws instead of
				// returning 0.
				throw (new VelteraRuntimeException(3,
						(new IllegalArgumentException("START")).toString())); //$NON-NLS-1$
			}
			}
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Execute a positioning on a given key.
	 * 
	 * @param record
	 *            the array of byte representing the key
	 * @param offs
	 *            offset in the record array.
	 * @param kNum
	 *            the number of the key.
	 * @param kSize
	 *            the key size
	 * @param mode
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	@Override
	public long start(byte[] record, int offs, int kNum, int kSize, int mode) {
		return (start(record, offs, findKey(kNum), kSize, mode));
	}

	/**
	 * Execute a positioning on a given key.
	 * 
	 * @param record
	 *            the array of byte representing the key
	 * @param offs
	 *            offset in the record array.
	 * @param k
	 *            the description of the key.
	 * @param kSize
	 *            the key size
	 * @param mode
	 * @return 1 if Return in ok, 0 otherwise.
	 */
	@Override
	public long start(byte[] record, int offs, KeyDescription k, int kSize,
			int mode) {
		return (start(record, offs, findKey(k), kSize, mode));
	}

	/**
	 * Unlock all the selected records.
	 */
	@Override
	public synchronized int unlock() {
		int Return;

		try {
			theFile.release();
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}
		return (Return);
	}

	/**
	 * Force the rebuild of the index and an update of the information
	 */
	@Override
	public synchronized int recover() {
		int Return;

		try {
			theFile.rebuild();
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Force a sync of the information (NOP in this case).
	 * 
	 * @param allFiles
	 *            ignored
	 */
	@Override
	public void sync(int allFiles) {
	}

	/**
	 * Erase the index file.
	 * 
	 * @param name
	 *            the name of the file to remove
	 * @return 1 or 0 according to th operation result.
	 */
	@Override
	public int remove(String name) {
		int Return;

		try {
			Isam.erase(name);
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Rename a file .
	 * 
	 * @param src
	 * 
	 * @param dst
	 * 
	 * @return 1 if all is ok, 0 otherwise
	 */
	@Override
	public int rename(String src, String dst) {
		int Return;

		try {
			Isam.rename(src, dst);
			Return = 1;
		} catch (IsamException ex) {
			Return = mapError(ex);
		}

		return (Return);
	}

	/**
	 * Begin a transaction (NOP in this case).
	 * 
	 * @return return 1.
	 */
	@Override
	public int begin() {
		return (1);
	}

	/**
	 * End a transaction (NOP in this case).
	 * 
	 * @param ctx
	 *            ignored
	 * @return return 1.
	 */
	@Override
	public int commit(int ctx) {
		return (1);
	}

	/**
	 * Ask for a rollback (NOP in this case).
	 * 
	 * @return return 1.
	 */
	@Override
	public int rollback() {
		return (1);
	}

	@Override
	public String getVersion() {
		return (Isam.version());
	}

	@Override
	public boolean isKeySelectedByNum() {
		return (false);
	}

	/**
	 * Closes the file when the object is garbage collected, so an Isam handle left open is still
	 * released.
	 */
	@Override
	public void finalize() {
		close();
	}

}
