package IT.gallaza.isam;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Main class.
 * Allows managing indexed records files.
 * It can be instantiated using the 'open' or 'build' static methods.
 */
public class Isam implements IsamConst {
	public static final String revision = "r2.41 ($Revision: 24538 $)";
	public static final short NULLSHORT = -32768;
	public static final int NULLLONG = -2147483648;

	// lock bits of the open mode
	private static final int MASK_LOCK = 0xF00;
	// access bits of the open mode
	private static final int MASK_OPEN = 3;

	private static final long MAXRECNUM = Long.MAX_VALUE;
	private static final short MAXNODESIZE = 1024;
	private static final short HEADERSIZE = 1024;

	private static String DEFAULT_INDEX_EXT = ".idx";
	private static String DEFAULT_DATA_EXT = ".dat";

	public static boolean LOCK_READ_ANYHOW = false;

	private long recNum; /* current record number or '0' */
	private final String indexName;
	private final String dataName;
	private TreeManager tree;
	private OSFile fdData; // see also 'indxShFile' and 'dataShFile' !
	private int openMode;
	private int osMode;
	private byte[] irecord; /* data record space */
	private short currIndex;
	private NodeItemDesc curr; /* key info of current record */
	private boolean fileLock; /* file is locked */
	private long lastRecordLock; /* record locked (if data file shared) */
	private SharedFile dataShFile;
	private SharedFile indxShFile;
	boolean inWriteFlag;

	private boolean isOpen = false;

	private static Vector sharedFiles = new Vector(); // of SharedFile

	private boolean strictLock; // a record locked by another instance raises ELOCKED

	final String encrPasswd;

	// class object used as the monitor for the file name extensions
	static Class isamClass;

	/**
	 * Change the default file name extensions (.dat and .idx).
	 * 
	 * @param dat
	 *           The name of the extension for the data file
	 * @param idx
	 *           The name of the extension for the index file
	 */
	public static synchronized void setFileNameExtension(String dat, String idx)
	{
		synchronized (isamClass == null ? isamClass = classForName("IT.gallaza.isam.Isam") : isamClass)
		{
			// A null argument keeps the current extension, not the original default. Equal
			// extensions are refused because data and index would be the same file.
			if (dat == null)
				dat = DEFAULT_DATA_EXT;
			if (idx == null)
				idx = DEFAULT_INDEX_EXT;
			if (dat.equals(idx)) throw new IllegalArgumentException("Extensions data=" + dat + ",index=" + idx + " invalid");
			DEFAULT_DATA_EXT = dat;
			DEFAULT_INDEX_EXT = idx;
		}
	}

	private Isam(String name, String passwd) throws IsamException
	{
		encrPasswd = passwd;

		checkFileName(name);

		// Both names are built under the same monitor as setFileNameExtension, so they never mix
		// old and new extensions.
		synchronized (isamClass == null ? isamClass = classForName("IT.gallaza.isam.Isam") : isamClass)
		{
			indexName = name + DEFAULT_INDEX_EXT;
			dataName = name + DEFAULT_DATA_EXT;
		}

		fileLock = false;
		lastRecordLock = 0;
		currIndex = 0;
	}

	/**
	 * isam construction (open) (isam: see open);
	 */
	public Isam(String name, int mode, boolean sLock) throws IsamException
	{
		this(name, mode, sLock, null);
	}

	/**
	 * isam construction (open) (isam: see open);
	 */
	public Isam(String name, int mode, boolean sLock, String passwd) throws IsamException
	{
		this(name, passwd);

		checkMode(mode);

		openMode = mode;
		strictLock = sLock;

		try
		{
			dataShFile = sharedOpen(dataName, osMode, 438, encrPasswd);
			fdData = dataShFile.fd;

			indxShFile = sharedOpen(indexName, osMode, 438, encrPasswd);
			synchronized (indxShFile.canonicalPath)
			{
				// Lock mode 2048 takes the exclusive file lock now. Other modes only check that no
				// conflicting lock is recorded for the shared index.
				boolean exlck = (mode & MASK_LOCK) == 2048;
				tree = TreeManager.get(indxShFile.fd, exlck, 0, this);
				if (exlck)
					fileExLock();
				else
					testFileLock();

				tree.init();

				// One extra byte holds the record's flag byte.
				irecord = new byte[tree.getRecSize() + 1];
				curr = new NodeItemDesc(tree.getIndexSize());
				isOpen = true;
			}
		}
		catch (IsamException ex)
		{
			// finalize releases whatever was opened before the failure. isOpen is still false.
			finalize();
			throw ex;
		}
	}

	/**
	 * build a new file
	 * 
	 * @param filename
	 * @param recordlength
	 * @param keyd
	 * @param mode
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam build(String filename, short recordlength, KeyDesc keyd, int mode) throws IsamException
	{
		return buildNodeSize(filename, recordlength, keyd, mode, null, HEADERSIZE, MAXNODESIZE, 0);
	}

	/**
	 * build a new file
	 * 
	 * @param filename
	 * @param recordlength
	 * @param keyd
	 * @param mode
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam build(String filename, int recordlength, KeyDesc keyd, int mode) throws IsamException
	{
		return buildNodeSize(filename, recordlength, keyd, mode, null, HEADERSIZE, MAXNODESIZE, 0);
	}

	/**
	 * build a new file
	 * 
	 * @param filename
	 * @param recordlength
	 * @param keyd
	 * @param mode
	 * @param colSeq
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam build(String filename, int recordlength, KeyDesc keyd, int mode, byte[] colSeq)
	    throws IsamException
	{
		return buildNodeSize(filename, recordlength, keyd, mode, colSeq, HEADERSIZE, MAXNODESIZE, 0);
	}

	/**
	 * build a new file
	 * @param filename
	 * @param recordlength
	 * @param keyd
	 * @param mode
	 * @param colSeq
	 * @param encrKey
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam build(String filename, int recordlength, KeyDesc keyd, int mode, byte[] colSeq, String encrKey)
	    throws IsamException
	{
		return buildNodeSize(filename, recordlength, keyd, mode, colSeq, encrKey, HEADERSIZE, MAXNODESIZE, 0);
	}

	/**
	 * build a new file without using collating sequence
	 * 
	 * @param name
	 * @param reclength
	 * @param keyd
	 * @param mode
	 * @param headersize
	 * @param nodesize
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam buildNodeSize(String name, short reclength, KeyDesc keyd, int mode, short headersize, short nodesize)
	    throws IsamException
	{
		return buildNodeSize(name, reclength, keyd, mode, null, headersize, nodesize, 0);
	}

	/**
	 * build a new file without using collating sequence
	 * 
	 * @param name
	 * @param reclength
	 * @param keyd
	 * @param mode
	 * @param headersize
	 * @param nodesize
	 * @param rel
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam buildNodeSize(
	                                 String name,
	                                 int reclength,
	                                 KeyDesc keyd,
	                                 int mode,
	                                 short headersize,
	                                 short nodesize,
	                                 int rel)
	    throws IsamException
	{
		return buildNodeSize(name, reclength, keyd, mode, null, headersize, nodesize, rel);
	}

	/**
	 * build a new file
	 * 
	 * @param name
	 * @param reclength
	 * @param keyd
	 * @param mode
	 * @param colSeq
	 * @param headersize
	 * @param nodesize
	 * @param rel
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam buildNodeSize(
	                                 String name,
	                                 int reclength,
	                                 KeyDesc keyd,
	                                 int mode,
	                                 byte[] colSeq,
	                                 short headersize,
	                                 short nodesize,
	                                 int rel)
	    throws IsamException
	{
		return buildNodeSize(name, reclength, keyd, mode, colSeq, null, headersize, nodesize, rel);
	}

	/**
	 * build a new file
	 * 
	 * @param name
	 * @param reclength
	 * @param keyd
	 * @param mode
	 * @param colSeq
	 * @param encrPasswd
	 * @param headersize
	 * @param nodesize
	 * @param rel
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam buildNodeSize(
	                                 String name,
	                                 int reclength,
	                                 KeyDesc keyd,
	                                 int mode,
	                                 byte[] colSeq,
	                                 String encrPasswd,
	                                 short headersize,
	                                 short nodesize,
	                                 int rel)
	    throws IsamException
	{
		Isam isam = new Isam(name, encrPasswd);

		isam.checkMode(mode);
		keyd.check();

		// A header or node size of 0 means the 1024 default.
		if (headersize == 0)
			headersize = HEADERSIZE;
		if (nodesize == 0)
			nodesize = MAXNODESIZE;
		try
		{
			// Flags 0x40 and 0x80 are added to the access bits for building. sharedOpen passes
			// them through as xattr.
			isam.dataShFile = sharedOpen(isam.dataName, isam.osMode | OSFile.O_CREAT | OSFile.O_EXCL, 438, encrPasswd);
			isam.fdData = isam.dataShFile.fd;

			isam.indxShFile = sharedOpen(isam.indexName, isam.osMode | OSFile.O_CREAT | OSFile.O_EXCL, 438, encrPasswd);

			isam.openMode = mode;
			// fileLock is left to fileExLock, which takes the exclusive lock only while it is false.
			boolean exlck = (mode & MASK_LOCK) == 2048;
			isam.tree = TreeManager.get(isam.indxShFile.fd, exlck, rel, isam);

			isam.tree.newIndex(reclength, keyd, headersize, nodesize, colSeq);

			isam.irecord = new byte[reclength + 1];
			isam.curr = new NodeItemDesc(isam.tree.getIndexSize());

			// Unlike open, the index is written before the file lock is taken or tested.
			if (exlck)
				isam.fileExLock();
			else
				isam.testFileLock();
			isam.isOpen = true;

			return isam;
		}
		catch (IsamException ex)
		{
			isam.finalize();
			throw ex;
		}
	}

	/**
	 * return record number of current record.
	 * 
	 * @return record number
	 */
	public int getRecNum()
	{
		// Record numbers above Integer.MAX_VALUE are truncated; getLRecNum gives the full value.
		return (int) recNum;
	}

	/**
	 * return record number of current record.
	 * 
	 * @return record number
	 */
	public long getLRecNum()
	{
		return recNum;
	}

	/**
	 * set the current record number for {@link #wrcurr} use.
	 */
	public void setRecNum(int n)
	{
		recNum = n; // hack for wrcurr
	}

	/**
	 * return the index_size of the index file.
	 * 
	 * @return index size
	 */
	public short getIndexSize()
	{
		return tree.getIndexSize();
	}

	/**
	 * return the record_size of the data file.
	 * 
	 * @return record size
	 */
	public int getRecSize()
	{
		return tree.getRecSize();
	}

	/**
	 * The new isam object is tied to the file referenced by <I>name</I>.
	 * <p>
	 * file names are name plus the data and index extensions (by default .dat and .idx), which
	 * may be changed with {@link #setFileNameExtension}.
	 * 
	 * @param name
	 * @param mode
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam open(String name, int mode) throws IsamException
	{
		return new Isam(name, mode, false);
	}

	/**
	 * See above.
	 * 
	 * @param name
	 * @param mode
	 * @param encPw
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam open(String name, int mode, String encPw) throws IsamException
	{
		return new Isam(name, mode, false, encPw);
	}

	/**
	 * See above.
	 * 
	 * @param name
	 * @param mode
	 * @param sLock
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam open(String name, int mode, boolean sLock) throws IsamException
	{
		return new Isam(name, mode, sLock, null);
	}

	/**
	 * See above.
	 * 
	 * @param name
	 * @param mode
	 * @param sLock
	 * @param encPw
	 * @return new isam instance
	 * @throws IsamException
	 */
	public static Isam open(String name, int mode, boolean sLock, String encPw) throws IsamException
	{
		return new Isam(name, mode, sLock, encPw);
	}

	/**
	 * lock file
	 * 
	 * @throws IsamException
	 */
	public void lock() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		// Explicit file lock and unlock are allowed only in lock mode 1024.
		if ((openMode & MASK_LOCK) == 1024)
			fileLock();
		else
			throw new IsamException(IsamException.EBADOPENMODE);
	}

	/**
	 * unlock file
	 * 
	 * @throws IsamException
	 */
	public void unlock() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_LOCK) == 1024)
			fileUnlock();
		else
			throw new IsamException(IsamException.EBADOPENMODE);
	}

	/**
	 * release record lock
	 * 
	 * @throws IsamException
	 */
	public void release() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		allRecordUnlock(); // non isc.. function
	}

	/**
	 * close file
	 * 
	 * @throws IsamException
	 */
	public void close() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		tree.cacheClear();
		tree.headerUnlock();

		sharedClose(tree.getFd(), this);

		tree.finalize();

		if (fdData != null)
			sharedClose(fdData, this);
		dataShFile = null;
		indxShFile = null;
		fdData = null;
		tree = null;
		isOpen = false;
	}

	/**
	 * get dictionary information
	 * 
	 * @param dict
	 * @throws IsamException
	 */
	public void indexInfo(DictInfo dict) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		synchronized (indxShFile.canonicalPath)
		{
			tree.indexInfo(dict);
		}
	}

	/**
	 * get key information
	 * 
	 * @param key
	 * @param num
	 * @throws IsamException
	 */
	public void indexInfo(KeyDesc key, int num) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		synchronized (indxShFile.canonicalPath)
		{
			tree.indexInfo(key, num);
		}
	}

	public long getDeletedRecords() throws IsamException
	{
		long deleted = 0;

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(false); // can raise exceptions

				deleted = tree.getDelRecNum();
			}
			finally
			{
				tree.headerUnlock();
			}

		}

		return deleted;
	}

	public byte[] getCollatingSequence() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		return tree.getCollatingSequence();
	}

	/**
	 * start
	 * 
	 * @param key
	 * @param length
	 * @param record
	 * @param mode
	 * @throws IsamException
	 */
	public void start(KeyDesc key, int length, byte[] record, int mode) throws IsamException
	{
		start(key, length, record, 0, mode);
	}

	/**
	 * start
	 * 
	 * @param key
	 * @param kLen
	 * @param record
	 * @param offs
	 * @param mode
	 * @throws IsamException
	 */
	public void start(KeyDesc key, int kLen, byte[] record, int offs, int mode) throws IsamException
	{
		if (key == null || key.k_nparts == 0)
			start((short) -1, kLen, record, offs, mode);
		else
		{
			short nk = tree.getKeyNum(key);
			start(nk, kLen, record, offs, mode);
		}
	}

	/**
	 * start
	 * 
	 * @param kNum
	 * @param kLen
	 * @param record
	 * @param offs
	 * @param mode
	 * @throws IsamException
	 */
	public void start(short kNum, int kLen, byte[] record, int offs, int mode) throws IsamException
	{
		// Only the low byte selects the start mode; the lock bits are ignored here.
		mode &= 0xFF;

		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 1)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(false);

				// the record number set by setRecNum, for a start by record number (mode 5)
				long startRec = recNum;
				recNum = 0;

				currIndex = kNum;
				if (currIndex == -1)
				{
					byte flag_can = 0;

					switch (mode)
					{
						case 0: /* first */
						{
							curr.numRec = 1;
							curr.positioned = true;
							// The scan stops at the first non-zero flag. Only '\n' is a found
							// record; anything else, or reaching the end, gives 110.
							while (flag_can == 0 && curr.numRec <= tree.getNRecords())
							{
								flag_can = checkDeleted(curr.numRec);
								if (flag_can == 0)
									curr.numRec++;
							}
							if (flag_can != '\n')
							{
								curr.numRec = MAXRECNUM;
								throw new IsamException(IsamException.EENDFILE);
							}
							recNum = curr.numRec;
							return;
						}
						case 1: /* last */
						{
							curr.numRec = tree.getNRecords();
							curr.positioned = true;
							while (flag_can == 0 && curr.numRec > 0)
							{
								flag_can = checkDeleted(curr.numRec);
								if (flag_can == 0)
									curr.numRec--;
							}
							if (flag_can != '\n')
							{
								curr.numRec = 0;
								throw new IsamException(IsamException.EENDFILE);
							}
							recNum = curr.numRec;
							return;
						}
						case 5: /* equal */
							if (startRec <= 0 || startRec > tree.getNRecords())
								throw new IsamException(IsamException.ENOREC);
							flag_can = checkDeleted(startRec);
							if (flag_can != '\n')
								throw new IsamException(IsamException.ENOREC);
							curr.numRec = recNum = startRec;
							curr.positioned = true;
							return;
						default:
							throw new IsamException(IsamException.EBADARG);
					}
				}
				short k_len = tree.getKeyLen(currIndex);
				byte[] keySup = new byte[k_len];

				// First and last use an all-0x00 or all-0xFF search key, the lowest and highest
				// possible values. Otherwise a kLen outside 1..key length means the full key.
				if (mode == 0)
				{
					Util.memset(keySup, (byte) 0, k_len);
					kLen = k_len;
				}
				else if (mode == 1)
				{
					Util.memset(keySup, (byte) 0xFF, k_len);
					kLen = k_len;
				}
				else
				{
					tree.buildKey(currIndex, record, offs, keySup);
					if (kLen <= 0 || kLen > k_len)
						kLen = k_len;
				}
				NodeItemDesc found = tree.findKey(keySup, currIndex, kLen, mode);
				if (found == null)
				{
					curr.numRec = MAXRECNUM;
					throw new IsamException(IsamException.ENOREC);
				}
				curr.assign(found);
				curr.positioned = true;
				recNum = found.numRec;
			}
			finally
			{
				tree.headerUnlock();
			}
		}

	}

	/**
	 * read
	 * 
	 * @param record
	 * @param mode
	 * @throws IsamException
	 */
	public void read(byte[] record, int mode) throws IsamException
	{
		read(record, 0, mode);
	}

	/**
	 * read
	 * 
	 * @param record
	 * @param offs
	 * @param mode
	 * @throws IsamException
	 */
	public void read(byte[] record, int offs, int mode) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 1)
			throw new IsamException(IsamException.EBADOPENMODE);

		// Bit 0x1000 retries on 107: the record lock is awaited, dropped at once, and the read
		// repeated. The loop ends only on success or on another error.
		if ((mode & 0x1000) == 4096)
		{
			int lastErr = 0;
			do
			{
				try
				{
					pIread(record, offs, mode);
					lastErr = 0; // success ...
				}
				catch (IsamException ex)
				{
					lastErr = ex.getIserrno();

					if (lastErr != IsamException.ELOCKED)
						throw ex;

					// This record is locked.
					// We wait for the lock, we release it, we try again...
					recordLock(recNum, true, true);
					recordUnlock(recNum);
				}

			}
			while (lastErr == IsamException.ELOCKED);
		}
		else
		{
			pIread(record, offs, mode);
		}
	}

	/**
	 * write
	 * 
	 * @param record
	 * @throws IsamException
	 */
	public void write(byte[] record) throws IsamException
	{
		write(record, 0);
	}

	/**
	 * write
	 * 
	 * @param record
	 * @param offs
	 * @throws IsamException
	 */
	public void write(byte[] record, int offs) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // can raise exceptions

				byte[][] keySup = tree.buildAllKeys(record, offs, 0);

				// Keys are built before a record number is taken, so a bad record fails without
				// using a number. If inserting the keys fails, the number is given back.
				long numrec = tree.getNewRecNum();

				try
				{
					tree.insertKeys(keySup, numrec);
				}
				catch (IsamException ex)
				{
					tree.resetGetNewRecNum(numrec);
					recordUnlock(numrec);
					throw ex;
				}

				int recSize = tree.getRecSize();
				// Records are 1-based slots of recSize+1 bytes, the last byte being the flag. With
				// recSize 100, record 3 starts at offset 202.
				fdData.seek((numrec - 1) * (recSize + 1));

				// A caller record shorter than recSize is copied to irecord and zero-padded so
				// exactly recSize bytes are written.
				if (recSize > record.length)
				{
					// pad with zeros
					System.arraycopy(record, 0, irecord, 0, record.length);
					Arrays.fill(irecord, record.length, irecord.length, (byte) 0);
					writeData(irecord, offs);
				}
				else
				{
					writeData(record, offs);
				}

				recNum = numrec;
				recordUnlock(numrec);
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * non ISC.. last write.
	 * 
	 * @param lrecord
	 * @throws IsamException
	 */
	public void wrcurr(byte[] lrecord) throws IsamException
	{
		write(lrecord);
		currIndex = -1;
		curr.numRec = recNum;
	}

	/**
	 * delrec
	 * 
	 * @param nrec
	 * @throws IsamException
	 */
	public void delrec(int nrec) throws IsamException
	{
		delrec((long) nrec);
	}

	/**
	 * delrec
	 * 
	 * @param nrec
	 * @throws IsamException
	 */
	public void delrec(long nrec) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // read_header can raise Exceptions

				if (nrec == 0 || nrec > tree.getNRecords())
					throw new IsamException(IsamException.EBADARG);

				recNum = nrec;
				delByNumrec();
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * delcurr
	 * 
	 * @throws IsamException
	 */
	public void delcurr() throws IsamException
	{
		NodeItemDesc found = new NodeItemDesc(tree.getIndexSize());

		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // can raise Exceptions

				if (curr.numRec == 0 || curr.numRec > tree.getNRecords())
					throw new IsamException(IsamException.ENOCURR);

				recNum = curr.numRec;
				delByNumrec();
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * delete
	 * 
	 * @param erecord
	 * @param offs
	 * @throws IsamException
	 */
	public void delete(byte[] erecord, int offs) throws IsamException
	{

		NodeItemDesc found = new NodeItemDesc(tree.getIndexSize());

		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // can raise Exceptions

				byte[] keySup = new byte[255];
				// Always searches with index 0.
				tree.buildKey((short) 0, erecord, offs, keySup);

				found = tree.findKey(keySup, (short) 0, 0, 5);
				if (found == null)
					throw new IsamException(IsamException.ENOREC);

				recNum = found.numRec;
				delByNumrec();
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * rewrec
	 * 
	 * @param numRec
	 * @param newRec
	 * @param offs
	 * @throws IsamException
	 */
	public void rewrec(int numRec, byte[] newRec, int offs) throws IsamException
	{
		rewrec((long) numRec, newRec, offs);
	}

	/**
	 * rewrec
	 * 
	 * @param numRec
	 * @param newRec
	 * @param offs
	 * @throws IsamException
	 */
	public void rewrec(long numRec, byte[] newRec, int offs) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		if (numRec <= 0)
			throw new IsamException(IsamException.EBADARG);

		if (numRec > tree.getNRecords())
			throw new IsamException(IsamException.EENDFILE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // can raise Exceptions

				byte[][] keySup = tree.buildAllKeys(newRec, offs, numRec);

				recNum = numRec;

				boolean lckAdded = false;
				try
				{
					lckAdded = recordLock(recNum, false, false);

					fdData.seek((numRec - 1) * (tree.getRecSize() + 1));
					byte flagcan = readData(irecord);

					if (flagcan == 0)
						throw new IsamException(IsamException.ENOREC);
					if (flagcan != '\n')
						throw new IsamException(IsamException.EBADFILE);
					tree.rewriteAllKeys(irecord, newRec, offs, recNum, keySup);

					int recSize = tree.getRecSize();
					fdData.seek((numRec - 1) * (recSize + 1));

					if (recSize > newRec.length)
					{
						// pad with zeros
						System.arraycopy(newRec, 0, irecord, 0, newRec.length);
						Arrays.fill(irecord, newRec.length, irecord.length, (byte) 0);
						fdData.writeBlk(irecord, offs, recSize);
					}
					else
						fdData.writeBlk(newRec, offs, recSize);
				}
				finally
				{
					// In lock mode 1024 only a lock this call added is dropped, so a lock the
					// caller took before rewriting survives. Other modes always unlock.
					if ((openMode & MASK_LOCK) != 1024)
					{
						recordUnlock(recNum);
					}
					else if (lckAdded)
					{
						recordUnlockIsfd(this, recNum, dataShFile);
					}
				}
			}
			finally
			{
				tree.headerUnlock();
			}

		}
	}

	/**
	 * rewrite
	 * 
	 * @param newRec
	 * @param offs
	 * @throws IsamException
	 */
	public void rewrite(byte[] newRec, int offs) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true); // can raise Exceptions

				byte[] keySup = new byte[255];

				tree.buildKey((short) 0, newRec, offs, keySup);

				NodeItemDesc found = tree.findKey(keySup, (short) 0, 0, 5);
				if (found == null)
					throw new IsamException(IsamException.ENOREC);

				rewrec(found.numRec, newRec, offs);
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * rewcurr
	 * 
	 * @param newRec
	 * @param offs
	 * @throws IsamException
	 */
	public void rewcurr(byte[] newRec, int offs) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if (curr.numRec == 0 || curr.numRec > tree.getNRecords())
			throw new IsamException(IsamException.ENOCURR);

		rewrec(curr.numRec, newRec, offs);
	}

	/**
	 * add a new index
	 * 
	 * @param keydesc
	 * @throws IsamException
	 */
	public void addindex(KeyDesc keydesc) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true);

				tree.addIndex(keydesc, fdData);

				tree.writeHeader(false);
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * delete a key
	 * 
	 * @param keydesc
	 * @throws IsamException
	 */
	public void delindex(KeyDesc keydesc) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(true);

				short j;
				// Key number 0 is refused, so index 0, which delete and rewrite search, cannot be
				// removed.
				if ((j = tree.getKeyNum(keydesc)) == 0)
					throw new IsamException(IsamException.EPRIMKEY);

				tree.delTree(j);

				tree.writeHeader(false);
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * delete a file
	 * 
	 * @param name
	 * @throws IsamException
	 */
	public static void erase(String name) throws IsamException
	{
		IsamException failure = null;

		synchronized (isamClass == null ? isamClass = classForName("IT.gallaza.isam.Isam") : isamClass)
		{
			// Both files are always attempted. If both fail, the data file's error is the one
			// thrown.
			try
			{
				OSFile.unlink(name + DEFAULT_INDEX_EXT);
			}
			catch (IsamException ex)
			{
				failure = ex;
			}

			try
			{
				OSFile.unlink(name + DEFAULT_DATA_EXT);
			}
			catch (IsamException ex)
			{
				failure = ex;
			}

			if (failure != null)
				throw failure;

		}
	}

	/**
	 * rename a file
	 * 
	 * @param src
	 * @param dst
	 * @throws IsamException
	 */
	public static void rename(String src, String dst) throws IsamException
	{
		synchronized (isamClass == null ? isamClass = classForName("IT.gallaza.isam.Isam") : isamClass)
		{
			OSFile.rename(src + DEFAULT_INDEX_EXT, dst + DEFAULT_INDEX_EXT);
			OSFile.rename(src + DEFAULT_DATA_EXT, dst + DEFAULT_DATA_EXT);
		}
	}

	/**
	 * get a temporary filename
	 * 
	 * @param fn
	 * @return temp filename
	 * @throws IsamException
	 */
	static String getTemporaryFile(String fn) throws IsamException
	{
		try
		{
			int i = 1;
			String tmpName;
			File tmp;
			// Tries fn1, fn2, ... until a name is created. The returned file already exists and is
			// empty.
			do
			{
				tmpName = fn + i++;
				tmp = new File(tmpName);
			}
			while (!tmp.createNewFile());

			return tmpName;
		}
		catch (IOException ex)
		{
			throw new IsamException(ex);
		}
	}

	/**
	 * return version information
	 * 
	 * @return version description string
	 */
	public static String version()
	{
		return "JIsam; 2; " + revision;
	}

	/**
	 * return version information
	 * 
	 * @return version number
	 */
	public int getVersion()
	{
		return tree.getVersion();
	}

	/**
	 * check for unreached records
	 * 
	 * @return number of deleted records
	 * @throws IsamException -
	 *            exception
	 */
	public long checkDeleteRecords() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		synchronized (indxShFile.canonicalPath)
		{
			return tree.checkDeleteRecords();
		}
	}

	/**
	 * check for unreachable nodes
	 * 
	 * @throws IsamException -
	 *            exception
	 */
	public long checkDeleteNodes() throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		synchronized (indxShFile.canonicalPath)
		{
			return tree.checkDeleteNodes();
		}
	}

	/**
	 * rebuild an index and reallocate records of first index
	 * 
	 * @throws IsamException
	 */
	public void rebuild(boolean delDups, PrintStream log) throws IsamException
	{
		if (!isOpen)
			throw new IsamException(IsamException.ENOTOPEN);

		if ((openMode & MASK_OPEN) == 0)
			throw new IsamException(IsamException.EBADOPENMODE);

		// Rebuild needs lock mode 2048. The shared entry takes the new index descriptor so other
		// users of the entry see it.
		if ((openMode & MASK_LOCK) != 2048)
			throw new IsamException(IsamException.ENOTEXCL);

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				indxShFile.fd = tree.rebuild(fdData, indexName, delDups, log);
				// The new index is a newly opened file, without the exclusive open lock: take it again.
				FLock lck = new FLock();
				tree.fileExLock(lck, lockType());
				indxShFile.fileLock = lck;
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * rebuild an index and reallocate records of first index
	 * 
	 * @throws IsamException
	 */
	public void rebuild() throws IsamException
	{
		rebuild(false, null);
	}

	/* returns the length of the data file */
	public long getDataLength() throws IsamException
	{
		return fdData.length();
	}

	/**
	 * finalizer. Runs when the garbage collector calls 'finalize'.
	 */
	public synchronized void finalize()
	{
		// Each step is guarded on its own, so a missing tree or file from a failed open does not
		// stop the later closes.
		try
		{
			tree.headerUnlock();
		}
		catch (Exception ex)
		{
		}

		if (indxShFile != null && indxShFile.fd != null)
			try
			{
				sharedClose(indxShFile.fd, this);
			}
			catch (Exception ex)
			{
			}

		if (fdData != null)
			try
			{
				sharedClose(fdData, this);
			}
			catch (Exception ex)
			{
			}

		dataShFile = null;
		indxShFile = null;
		fdData = null;
		tree = null;

	}

	private static synchronized SharedFile sharedOpen(String fileName, int mode, int perm, String encPasswd)
	    throws IsamException
	{
		// check for identical instance
		try
		{
			fileName = new File(fileName).getCanonicalPath();
		}
		catch (IOException ex)
		{
		}

		// A file already open in this JVM is shared, not reopened, when the existing handle is
		// read/write (2) or has the same access mode. Because every user gets the same SharedFile,
		// its canonicalPath string is the common monitor for all Isam instances on that file.
		for (Enumeration e = sharedFiles.elements(); e.hasMoreElements();)
		{
			SharedFile shared = (SharedFile) e.nextElement();
			if (shared != null && fileName.equals(shared.canonicalPath))
			{
				// Reusing the stored string means a second SharedFile for the same path, with a
				// different mode, still synchronizes on the same object.
				fileName = shared.canonicalPath;

				if (shared.mode == OSFile.O_RDWR || shared.mode == mode)
				{
					// yes
					shared.cnt++;
					return shared;
				}
			}
		}
		SharedFile shared = new SharedFile(fileName);

		shared.fd = OSFile.get(encPasswd);
		// xattr keeps every bit except the access bits, for example the extra flags build adds, so
		// they reach both open attempts.
		int xattr = mode & ~3;
		mode &= 3;
		try
		{
			// opening in read/write mode
			shared.fd.open(fileName, OSFile.O_RDWR | xattr);
			shared.mode = OSFile.O_RDWR;
		}
		catch (IsamException ex)
		{
			// Read/write is tried first so later users can share the handle. The requested mode is
			// used only for a non read/write request that failed with 131; any other failure is
			// thrown.
			if (mode == OSFile.O_RDWR || ex.getIserrno() != IsamException.EPERMISSION)
				throw ex;

			// a non read/write request to open in a non-writable file
			// I have to open it with the passed mode

			shared.fd.open(fileName, mode | xattr);
			shared.mode = mode;
		}

		shared.cnt = 1;
		shared.lckChain = null;
		sharedFiles.addElement(shared);

		return shared;
	}

	/**
	 * sharedClose
	 * 
	 * @param fd
	 * @param isfd
	 * @throws IsamException
	 */
	static synchronized void sharedClose(OSFile fd, Isam isfd) throws IsamException
	{
		for (Enumeration en = sharedFiles.elements(); en.hasMoreElements();)
		{
			SharedFile shFile = (SharedFile) en.nextElement();
			if (shFile != null && shFile.fd == fd)
			{
				// Record locks of isfd are released before the use count drops. The descriptor is
				// closed and forgotten only when the last user leaves.
				if (isfd.fileLock == false)
				{ // record locking
					for (RecordLock rl = shFile.lckChain; rl != null; rl = rl.next)
					{
						if (rl.isfd == isfd)
						{
							recordUnlockIsfd(isfd, rl.numRec, shFile);
						}
					}
				}

				if (--shFile.cnt == 0)
				{
					fd.close();
					sharedFiles.remove(shFile);
				}

				break;
			}
		}
	}

	/**
	 * delByNumrec
	 * 
	 * @throws IsamException
	 */
	private void delByNumrec() throws IsamException
	{
		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				fdData.seek((recNum - 1) * (tree.getRecSize() + 1));
				byte flagcan = readData(irecord);

				if (flagcan == 0)
					throw new IsamException(IsamException.ENOREC);
				if (flagcan != '\n')
					throw new IsamException(IsamException.EBADFILE);

				// Keys are removed before the flag byte is cleared. The finally block drops the
				// record lock whether or not the delete succeeded.
				tree.deleteKeys(irecord, 0, recNum);
				deleteData(recNum);
			}
			finally
			{
				recordUnlock(recNum);
			}
		}
	}

	/**
	 * deleteData
	 * 
	 * @param numrec
	 * @throws IsamException
	 */
	private void deleteData(long numrec) throws IsamException
	{
		byte[] can = { 0 };
		// Deleting only clears the record's trailing flag byte. Slot n ends at n*(recSize+1)-1;
		// for example, with recSize 100, record 3 has its flag at 302.
		fdData.seek(recNum * (tree.getRecSize() + 1) - 1);
		fdData.write(can, 0, 1);
	}

	/**
	 * pIread
	 * 
	 * @param erecord
	 * @param offs
	 * @param mode
	 * @throws IsamException
	 */
	private void pIread(byte[] erecord, int offs, int mode) throws IsamException
	{
		byte flagcan = 0;

		recNum = 0;

		synchronized (indxShFile.canonicalPath)
		{
			try
			{
				tree.readHeader(false); // can raise exceptions

				if (currIndex != -1 && tree.getKeyParts(currIndex) != 0)
				{
					NodeItemDesc found;

					switch (mode & 0xFF)
					{
						case 0: /* first */
						{
							// The key search only places the cursor. The recursive read with next
							// (2) or previous (3) returns the record, keeping the caller's lock
							// bits.
							start(currIndex, 0, erecord, offs, 0);
							read(erecord, offs, 2 | (mode & MASK_LOCK));
							return;
						}
						case 1: /* last */
						{
							start(currIndex, 0, erecord, offs, 1);
							read(erecord, offs, 3 | (mode & MASK_LOCK));
							return;
						}
						case 2: /* next */
						{
							// curr.numRec holds MAXRECNUM after the end was reached, so another
							// next gives 112 and clears positioned.
							if (curr.numRec > tree.getNRecords())
							{
								curr.positioned = false;
								throw new IsamException(IsamException.ENOCURR);
							}
							/* not positioned yet: start from the first key */
							if (curr.numRec <= 0)
							{
								try
								{
									start(currIndex, 0, erecord, offs, 0);
								}
								catch (IsamException ex)
								{
									if (ex.getIserrno() == IsamException.ENOREC)
										throw new IsamException(IsamException.EENDFILE);
									throw ex;
								}
								pIread(erecord, offs, mode);
								return;
							}
							// positioned is set by start and cleared after each record is
							// returned. It is passed to next so the key start placed the cursor on
							// can be delivered first.
							if (curr.positioned)
							{
								// If the node holding the current key is unchanged, curr is
								// reused. Otherwise the key is searched again, because other
								// writers may have moved it.
								if (tree.unchangedNode(currIndex, curr))
									found = curr;
								else
								{
									found = tree.findKey(curr.keyVal, currIndex, 0, 7);
									if (found != null)
										found = tree.next(currIndex, curr.keyVal, found.keyPos - 1, found.nodeAddr,
										    curr.keyProg, true);
								}
							}
							else
							{
								if (tree.unchangedNode(currIndex, curr))
									found = curr;
								else
									found = tree.findKey(curr.keyVal, currIndex, 0, 7);
								if (found != null)
									found = tree.next(currIndex, curr.keyVal, found.keyPos - 1, found.nodeAddr,
									    curr.keyProg, false);
							}
							if (found != null)
							{
								flagcan = lockAndReadData(mode, found.numRec, erecord, offs);
								if (flagcan == '\n')
								{
									curr.assign(found);
									curr.positioned = false;
									recNum = curr.numRec;
									return;
								}
								else
									throw new IsamException(IsamException.EBADFILE);
							}
							curr.numRec = MAXRECNUM;
							curr.positioned = true;
							throw new IsamException(IsamException.EENDFILE);
						}
						case 3: /* previous */
						{
							if (curr.numRec <= 0)
							{
								if (curr.positioned)
								{
									curr.positioned = false;
									throw new IsamException(IsamException.EENDFILE);
								}
								throw new IsamException(IsamException.ENOCURR);
							}
							// A cursor at MAXRECNUM that is still positioned restarts from the
							// last key. Without positioned it is an error.
							if (curr.numRec > tree.getNRecords())
							{
								/* positioned past the end: start from the last key */
								if (curr.positioned)
								{
									try
									{
										start(currIndex, 0, erecord, offs, 1);
									}
									catch (IsamException ex)
									{
										if (ex.getIserrno() == IsamException.ENOREC)
											throw new IsamException(IsamException.EENDFILE);
										throw ex;
									}
									pIread(erecord, offs, mode);
									return;
								}
								throw new IsamException(IsamException.ENOCURR);
							}
							if (curr.positioned)
							{
								if (tree.unchangedNode(currIndex, curr))
									found = curr;
								else
								{
									found = tree.findKey(curr.keyVal, currIndex, 0, 9);
									if (found != null)
										found = tree.prev(currIndex, curr.keyVal, found.keyPos + 1, found.nodeAddr,
										    curr.keyProg, true);
								}
							}
							else
							{
								if (tree.unchangedNode(currIndex, curr))
									found = curr;
								else
									found = tree.findKey(curr.keyVal, currIndex, 0, 9);
								if (found != null)
									found = tree.prev(currIndex, curr.keyVal, found.keyPos + 1, found.nodeAddr,
									    curr.keyProg, false);
							}
							if (found != null)
							{
								flagcan = lockAndReadData(mode, found.numRec, erecord, offs);
								if (flagcan == '\n')
								{
									curr.assign(found);
									curr.positioned = false;
									recNum = curr.numRec;
									return;
								}
								else
									throw new IsamException(IsamException.EBADFILE);
							}
							curr.numRec = 0;
							curr.positioned = false;
							throw new IsamException(IsamException.EENDFILE);
						}
						case 4: /* current */
						{
							if (curr.numRec == 0)
							{
								// A cursor left at 0 but still positioned is restarted from the
								// first key and read again.
								if (curr.positioned)
								{
									start(currIndex, 0, erecord, offs, 0);
									pIread(erecord, offs, mode);
									return;
								}
								throw new IsamException(IsamException.ENOCURR);
							}
							if (curr.numRec > tree.getNRecords())
							{
								curr.positioned = false;
								throw new IsamException(IsamException.ENOCURR);
							}
							if (tree.unchangedNode(currIndex, curr))
							{
								flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
								if (flagcan != '\n')
								{
									curr.positioned = false;
									throw new IsamException(IsamException.ENOCURR);
								}
							}
							else
							{
								found = tree.findKey(curr.keyVal, currIndex, 0, 7);
								if (found != null)
									found = tree.next(currIndex, curr.keyVal, found.keyPos - 1, found.nodeAddr,
									    curr.keyProg, true);
								if (found == null)
								{
									curr.positioned = false;
									throw new IsamException(IsamException.ENOCURR);
								}
								flagcan = lockAndReadData(mode, found.numRec, erecord, offs);
								if (flagcan != '\n')
								{
									curr.positioned = false;
									throw new IsamException(IsamException.ENOCURR);
								}
								curr.assign(found);
							}
							recNum = curr.numRec;
							return;
						}
						case 5: /* equal */
							start(currIndex, 0, erecord, offs, 5);
							read(erecord, offs, 2 | (mode & MASK_LOCK));
							return;
						// Modes 6 and 7 are followed by next (2); modes 8 and 9 by previous (3).
						case 6:
							start(currIndex, 0, erecord, offs, 6);
							read(erecord, offs, 2 | (mode & MASK_LOCK));
							return;
						case 7:
							start(currIndex, 0, erecord, offs, 7);
							read(erecord, offs, 2 | (mode & MASK_LOCK));
							return;
						case 8:
							start(currIndex, 0, erecord, offs, 8);
							read(erecord, offs, 3 | (mode & MASK_LOCK));
							return;
						case 9:
							start(currIndex, 0, erecord, offs, 9);
							read(erecord, offs, 3 | (mode & MASK_LOCK));
							return;
						default:
							throw new IsamException(IsamException.EBADARG);
					}
				}
				else /* physical record order */
				{
					// Key -1, or a key with no parts, means physical order. Cursor 0 is before the
					// first record, MAXRECNUM past the last.
					currIndex = -1;
					switch (mode & 0xFF)
					{
						case 0: /* first */
						{
							curr.numRec = 1;
							// Deleted records (flag 0) are unlocked and skipped. Any other
							// non-'\n' flag ends the scan with 110.
							while (flagcan == 0 && curr.numRec <= tree.getNRecords())
							{
								flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
								if (flagcan == 0)
								{
									unlockData(mode, curr.numRec); /* unlock record */
									curr.numRec++;
								}
							}
							if (flagcan != '\n')
							{
								curr.positioned = false;
								throw new IsamException(IsamException.EENDFILE);
							}
							curr.positioned = false;
							recNum = curr.numRec;
							return;
						}
						case 1: /* last */
						{
							curr.numRec = tree.getNRecords();
							while (flagcan == 0 && curr.numRec > 0)
							{
								flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
								if (flagcan == 0)
								{
									unlockData(mode, curr.numRec); /* unlock record */
									curr.numRec--;
								}
							}
							if (flagcan != '\n')
							{
								curr.positioned = false;
								throw new IsamException(IsamException.EENDFILE);
							}
							curr.positioned = false;
							recNum = curr.numRec;
							return;
						}
						case 2: /* next */
						{
							if (curr.numRec > tree.getNRecords())
							{
								curr.positioned = false;
								throw new IsamException(IsamException.ENOCURR);
							}
							// A cursor that is still positioned reads its own slot; otherwise next
							// moves one slot on.
							if (curr.numRec <= 0)
							{
								curr.numRec = 1;
								curr.positioned = true;
							}
							else if (!curr.positioned)
								curr.numRec++;
							while (flagcan == 0 && curr.numRec <= tree.getNRecords())
							{
								flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
								if (flagcan != '\n')
								{
									if (flagcan == 0)
									{
										unlockData(mode, curr.numRec); /* unlock record */
										curr.numRec++;
									}
								}
								else
								/* found */
								{
									recNum = curr.numRec;
									curr.positioned = false;
								}
							}
							if (flagcan != '\n')
							{
								curr.numRec = MAXRECNUM;
								curr.positioned = true;
								throw new IsamException(IsamException.EENDFILE);
							}
							return;
						}
						case 3: /* previous */
						{
							// Previous from past the end starts at the last slot only while
							// positioned.
							if (curr.numRec > tree.getNRecords())
							{
								if (!curr.positioned)
									throw new IsamException(IsamException.ENOCURR);
								curr.numRec = tree.getNRecords();
							}
							if (!curr.positioned)
							{
								curr.numRec--;
								curr.positioned = true;
							}
							if (curr.numRec <= 0)
							{
								if (curr.positioned)
								{
									curr.positioned = false;
									throw new IsamException(IsamException.EENDFILE);
								}
								throw new IsamException(IsamException.ENOCURR);
							}
							while (flagcan == 0 && curr.numRec > 0)
							{
								flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
								if (flagcan != '\n')
								{
									if (flagcan == 0)
									{
										unlockData(mode, curr.numRec); /* unlock record */
										curr.numRec--;
									}
								}
								else
								/* found */
								{
									recNum = curr.numRec;
									curr.positioned = false;
								}
							}
							if (flagcan != '\n')
							{
								curr.numRec = 0;
								curr.positioned = true;
								throw new IsamException(IsamException.EENDFILE);
							}
							return;
						}
						case 4: /* current */
							if (curr.numRec == 0 || curr.numRec > tree.getNRecords())
								throw new IsamException(IsamException.ENOCURR);
							flagcan = lockAndReadData(mode, curr.numRec, erecord, offs);
							if (flagcan == '\n')
							{
								recNum = curr.numRec;
								curr.positioned = false;
								return;
							}
							unlockData(mode, curr.numRec); /* unlock record */
							throw new IsamException(IsamException.ENOCURR);
						default:
							throw new IsamException(IsamException.EBADARG);
					}
				}
			}
			finally
			{
				tree.headerUnlock();
			}
		}
	}

	/**
	 * readData
	 * 
	 * @param rec
	 * @return record flag byte
	 * @throws IsamException
	 */
	private byte readData(byte[] rec) throws IsamException
	{
		int rs = tree.getRecSize();

		fdData.readBlk(rec, 0, rs);
		try
		{
			// A flag byte missing past the end of file is taken as '\n', that is as a live record.
			// A zero flag means deleted.
			fdData.read(rec, rs, 1);
		}
		catch (IsamException ex)
		{
			rec[rs] = '\n';
		}
		return rec[rs];
	}

	/**
	 * _readData
	 * 
	 * @param rec
	 * @param offs
	 * @return record flag byte
	 * @throws IsamException
	 */
	private byte _readData(byte[] rec, int offs) throws IsamException
	{
		int rs = tree.getRecSize();
		fdData.readBlk(irecord, 0, rs);
		try
		{
			fdData.read(irecord, rs, 1);
		}
		catch (IsamException ex)
		{
			irecord[rs] = '\n';
		}
		// The caller's buffer is filled only for a live record. For a deleted one it keeps its
		// previous contents.
		if (irecord[rs] == '\n')
			Util.memcpy(rec, offs, irecord, 0, rs);
		return irecord[rs];
	}

	/**
	 * checkDeleted
	 * 
	 * @param numRec
	 * @return record flag byte
	 * @throws IsamException
	 */
	private byte checkDeleted(long numRec) throws IsamException
	{
		byte[] result = { 0 };

		fdData.seek((numRec - 1) * (tree.getRecSize() + 1) + tree.getRecSize());
		try
		{
			fdData.read(result, 0, 1);
		}
		catch (IsamException ex)
		{
			result[0] = '\n';
		}
		return result[0];
	}

	/**
	 * writeData
	 * 
	 * @param s
	 * @param offs
	 * @throws IsamException
	 */
	private void writeData(byte[] s, int offs) throws IsamException
	{
		byte[] flagCan = { '\n' };
		fdData.writeBlk(s, offs, tree.getRecSize());
		fdData.write(flagCan, 0, 1);
	}

	/**
	 * checkMode
	 * 
	 * @throws IsamException
	 */
	private void checkMode(int mode) throws IsamException
	{
		// first of all we check open mode
		switch (mode & MASK_OPEN)
		{
			// Access value 3 is refused. Elsewhere 1 refuses reads and 0 refuses writes.
			case 0:
				osMode = OSFile.O_RDONLY;
				break;
			case 1:
				osMode = OSFile.O_WRONLY;
				break;
			case 2:
				osMode = OSFile.O_RDWR;
				break;
			default:
				throw new IsamException(IsamException.EBADARG);
		}

		// second we check lock mode
		int lckmode = mode & MASK_LOCK;
		switch (lckmode)
		{
			// Falls through on purpose: lock mode 2048 forces the OS access to read/write (2)
			// whatever access bits were asked for, then is accepted like 512 and 1024.
			case 2048:
				osMode = OSFile.O_RDWR;
			case 512:
			case 1024:
				break;
			default:
				throw new IsamException(IsamException.EBADARG);
		}
	}

	private static void checkFileName(String name) throws IsamException
	{
		if (name == null || name.length() == 0)
			throw new IsamException(IsamException.EBADARG);
	}

	private short lockType()
	{
		return (short) ((openMode & MASK_OPEN) == 0 ? 0 : 1);
	}

	private void fileExLock() throws IsamException
	{
		if (!fileLock)
		{
			// Another instance in this JVM that has already recorded a file lock on the same index
			// refuses the exclusive lock.
			if (indxShFile.cnt > 0 && indxShFile.fileLock != null)
				throw new IsamException(IsamException.EFLOCKED);

			FLock lck = new FLock();

			tree.fileExLock(lck, lockType());
			indxShFile.fileLock = lck;
			fileLock = true;
		}
	}

	private void testFileLock() throws IsamException
	{
		// A recorded lock with a non-zero type refuses the open. Otherwise the OS lock state is
		// tested and recorded for later openers.
		if (indxShFile.cnt > 0 && indxShFile.fileLock != null)
		{
			if (indxShFile.fileLock.l_type != 0)
				throw new IsamException(IsamException.EFLOCKED);
		}
		else
		{
			FLock lck = new FLock();
			tree.testFileLock(lck);
			indxShFile.fileLock = lck;
		}
	}

	/**
	 * Drops only isfd's entry for nrec. The OS lock on the shared descriptor is released only when
	 * no other instance still has an entry for the same record, because all instances on this file
	 * share that one OS lock.
	 */
	static void recordUnlockIsfd(Isam isfd, long nrec, SharedFile shfile) throws IsamException
	{
		// (re)locate same isfd
		boolean locked = false;
		RecordLock irl = shfile.lckChain;
		RecordLock iprl = null;
		RecordLock rl = null;
		RecordLock prl = null;
		while (irl != null)
		{
			if (irl.numRec == nrec)
			{
				if (irl.isfd == isfd)
				{
					prl = iprl;
					rl = irl;
				}
				else
					locked = true; // still locked, no OS unlock
			}

			iprl = irl;
			irl = irl.next;
		}

		if (!locked)
		{
			FLock lck = new FLock();
			lck.l_whence = 0;
			lck.l_start = nrec * (isfd.tree.getRecSize() + 1) - 1;
			lck.l_len = 1;
			lck.l_type = 2;

			isfd.fdData.fcntl(6, lck);
		}

		if (prl == null)
			shfile.lckChain = rl.next;
		else
		{

			prl.next = rl.next;
		}
	}

	private void fileLock() throws IsamException
	{
		if (!fileLock)
		{
			FLock lck = new FLock();
			lck.l_whence = 0;
			lck.l_start = 0;
			lck.l_len = 0;
			lck.l_type = lockType();

			fdData.fcntl(6, lck);
			fileLock = true;
		}
	}

	private void fileUnlock() throws IsamException
	{
		if (fileLock)
		{
			FLock lck = new FLock();
			lck.l_whence = 0;
			lck.l_start = 0;
			lck.l_len = 0;
			lck.l_type = 2;
			fdData.fcntl(6, lck);
			fileLock = false;
		}
	}

	private void unlockData(int lmode, long nrec) throws IsamException
	{
		if ((openMode & MASK_LOCK) == 512 || (lmode & MASK_LOCK) == 256)
		{
			recordUnlock(nrec);
		}
	}

	private byte lockAndReadData(int lmode, long nrec, byte[] rec, int offs) throws IsamException
	{
		byte result;

		// In this branch the record is read before the lock is taken. A lock failure then comes
		// after rec was already filled.
		if (LOCK_READ_ANYHOW || (lmode & 0x2000) == 8192)
		{
			/* read first, then lock */
			fdData.seek((nrec - 1) * (tree.getRecSize() + 1));
			result = _readData(rec, offs);
			_lockData(lmode, nrec);
		}
		else
		{
			_lockData(lmode, nrec);
			fdData.seek((nrec - 1) * (tree.getRecSize() + 1));
			result = _readData(rec, offs);
		}
		return result;
	}

	private void _lockData(int lmode, long nrec) throws IsamException
	{
		if ((openMode & MASK_LOCK) == 512 || (lmode & MASK_LOCK) == 256)
		{

			// Lock mode 512 keeps at most one record locked: earlier locks are dropped before the
			// new one. The per-call bit 256 locks in any lock mode without dropping.
			if ((openMode & MASK_LOCK) == 512)
			{
				allRecordUnlock(); /* one at a time (do NOT mix with manual lock) */
			}
			recNum = nrec;
			recordLock(nrec, false, true);

			// With bit 0x2000 the lock is taken and released at once. It only waits for or checks
			// the other holder.
			if ((lmode & 0x2000) == 8192)
			{
				recordUnlock(nrec);
			}
		}
	}

	private boolean recordLock(long nrec, boolean isWait, boolean checkMe) throws IsamException
	{
		boolean result = false;

		if (!fileLock) // nothing to do when the whole file is locked
		{
			SharedFile shFile = dataShFile;
			boolean locked = false;
			boolean addRdLck = false;
			RecordLock rl = shFile.lckChain;
			short lckType = lockType();

			// Own entry: already locked, nothing to add. Another instance's read lock while this
			// one also locks for reading: no OS call, but an entry is still added. Any other
			// holder: strict mode refuses with 107; otherwise the record counts as locked without
			// an OS call.
			while (rl != null)
			{
				if (rl.numRec == nrec)
				{
					if (rl.isfd == this)
					{
						locked = true;
						addRdLck = false;
						break;
					}
					else
					{
						// not strict by default
						if (rl.readLock && lckType == 0)
						{
							locked = true;
							addRdLck = true;
						}
						else
						{
							if (checkMe && strictLock)
								throw new IsamException(IsamException.ELOCKED);

							locked = true;

							if (rl.isfd == this)
							{
								// some nested lock/check/unlock triplet
								break;
							}

							if (strictLock)
								throw new IsamException(IsamException.ELOCKED);
						}
					}
				}
				rl = rl.next;
			}

			if (!locked)
			{
				FLock lck = new FLock();
				lck.l_whence = 0;
				// The record lock covers only the record's flag byte, the same byte deleteData
				// writes, so each lock covers one byte.
				lck.l_start = nrec * (tree.getRecSize() + 1) - 1;
				lck.l_len = 1;
				lck.l_type = lckType;
				try
				{
					// When isWait is set, the waiting command is used, so the call blocks until
					// the other holder releases. Otherwise error 113 from the OS is reported as
					// 107.
					fdData.fcntl(isWait ? 7 : 6, lck);
				}
				catch (IsamException ex)
				{
					if (ex.getIserrno() == IsamException.EFLOCKED)
						throw new IsamException(IsamException.ELOCKED);
					else
						throw ex;
				}
				lastRecordLock = nrec;
			}

			// rl is non-null here only after the break on this instance's own entry, so no second
			// entry is pushed for the same record.
			if (rl != null && !addRdLck)
			{
				// there was a lock from the same isfd. We skip all
				return result;
			}

			// New entries are pushed at the head of the chain. allRecordUnlock depends on this
			// order.
			rl = new RecordLock(this, nrec, lckType == 0);
			rl.next = shFile.lckChain;
			shFile.lckChain = rl;
			lastRecordLock = nrec;
			result = true;
		}

		return result;
	}

	private void recordUnlock(long nrec) throws IsamException
	{
		if (!fileLock) // nothing to do when the whole file is locked
		{
			SharedFile shFile = dataShFile;
			boolean locked = false;
			// Every entry for nrec is removed, whoever owns it, and the OS lock on its flag byte
			// is released once. prl is not moved after a removal because it is still the
			// predecessor of the next entry.
			for (RecordLock rl = shFile.lckChain, prl = null; rl != null;)
			{
				if (rl.numRec == nrec)
				{
					locked = true; // one unlock by isfd is enough
					RecordLock nrl = rl.next; // save next pointer
					if (prl == null)
						shFile.lckChain = rl.next;
					else
						prl.next = rl.next;
					rl = nrl; // -- do NOT update prl --
				}
				else
				{
					prl = rl;
					rl = rl.next;
				}
			}
			if (locked)
			{
				FLock lck = new FLock();
				lck.l_whence = 0;
				lck.l_start = nrec * (tree.getRecSize() + 1) - 1;
				lck.l_len = 1;
				lck.l_type = 2;

				fdData.fcntl(6, lck);
			}
		}
	}

	private void allRecordUnlock() throws IsamException
	{
		if (lastRecordLock != 0) // only when some record lock was taken
		{
			SharedFile shFile = dataShFile;
			// Every entry of this instance is released, wherever it stands in the chain. The scan
			// starts again from the head after each unlock, because recordUnlock unlinks entries.
			for (RecordLock rl = shFile.lckChain; rl != null;)
			{
				if (rl.isfd == this)
				{
					recordUnlock(rl.numRec);
					rl = shFile.lckChain;
				}
				else
					rl = rl.next;
			}
			lastRecordLock = 0;
		}
	}

	/*
	 * internal helper methods to use from other utils classes
	 */
	NodeItemDesc getCurr()
	{
		return curr;
	}

	OSFile getFd()
	{
		return tree.getFd();
	}

	int getFirstNodeAddr()
	{
		return tree.getFirstNodeAddr();
	}

	/*
	 * resolves a class by name, failing with NoClassDefFoundError
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
