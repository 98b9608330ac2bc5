package com.veltera.io;

import IT.gallaza.isam.FLock;
import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;

import com.veltera.rts.KeyDescription;

import java.util.Enumeration;

/**
 * Handles sequential files.
 */

public class DynamicSequential extends DynamicRelative {
    public final String rcsid = "$Id: DynamicSequential.java 23768 2017-05-08 10:49:43Z builder $";
    /**
     * Byte offset where the next record starts; set to -1 after a failed read, so later reads fail
     * with 112 until the position is set again.
     */
    protected long currPos;
    /* file length stored for optimization */
    protected long fileLen;
    protected FLock lckExt = new FLock(); // lock used in EXTEND mode

    /**
     * Error 100 is what write raises when the current position is before the end of the file; it
     * is reported as 137.
     */
    public int getCobErrno() {
        switch(errno) {
            case(100) : return 137;
            default: return super.getCobErrno();
        }
    }

    /**
     * Returns the OSFile object: <code>BufferedOSFile</code> when <code>xLock</code> is set,
     * <code>OSFile</code> otherwise.
     *
     * @param xLock selects the buffered implementation
     * @return the OSFile object
     */
    protected OSFile getOSFile(boolean xLock) {
        if (xLock) {
            return new BufferedOSFile();
        }
        return new OSFile();
    }

    /**
     * Releases every lock held in allLocks and only then empties the table, so no region is
     * dropped from it while still locked.
     */
    private synchronized void unlockAll() throws IsamException
    {
        FLock lck;
        Enumeration e = allLocks.elements();
        while (e.hasMoreElements())
        {
            lck = (FLock)e.nextElement();
            // Reusing the stored start and length releases exactly the region that was locked.
            lck.l_type = 2;
            theFile.fcntl(6,lck);
        }
        allLocks.clear();
    }


    /**
     * Locks len bytes from pos and records the lock under pos; does nothing while the file is held
     * with an exclusive lock.
     */
    protected synchronized void lock(long pos, int len) throws IsamException {
        if (exclusiveLock) {
            return;
        } 
        FLock lck = new FLock();
        try {
            lck.l_whence = 0;
            lck.l_start = pos;
            lck.l_len = len;
            // Type 0 when readLock is set or the file is in open mode 1, type 1 otherwise.
            lck.l_type = (readLock || openMode == OPEN_INPUT) ? 0 : 1;
            // Without multipleLock only one record stays locked: earlier locks are released before
            // the new one is taken.
            if (!multipleLock)
                unlockAll();
            theFile.fcntl(6,lck);
            // Keyed by start offset, so locking the same record again replaces its entry instead
            // of adding one.
            allLocks.put(new Long(pos), lck);
        }
        catch(IsamException ex) {
            switch(ex.getIserrno()) {
                // Error 113 from the lock call is reported to the caller as 107.
                case 113:
                    throw new IsamException(107); 

                default:
                    throw ex;
            }
        }
    }
      
    /**
     * Open the file and store its length.
     *
     * @param path is the name of the file or its prefix (see <code>assignExt</code>)
     * @param openType open mode
     * @param lockType lock type
     * @param k key descriptions
     * @param maxRec maximum record len
     * @param minRec minimum record len
     * @param nKeys number of keys
     * @param accessMode access mode
     * @param optional true if the file is optional
     * @param assignExt if true add the extension to file name
     * @return 1 if ok, otherwise the error result
     */
    public int open(String path, int openType, int lockType, KeyDescription k[],
                    int maxRec, int minRec, int nKeys, int accessMode, 
                    boolean optional, boolean assignExt) {
        int ret = super.open(path, openType, lockType, k, maxRec, minRec, nKeys, accessMode, 
                             optional, assignExt);
        // The length is cached only after a successful open; write compares against it instead of
        // querying the file each time.
        if (ret == 1) {
            try {
                fileLen = theFile.length();
                // Mode 6 is EXTEND: the append lock covers only the first byte, and the position
                // starts at the current end of file.
                if (openMode == OPEN_EXTEND) {
                    lckExt.l_whence = 0;
                    lckExt.l_start = 0;
                    lckExt.l_len = 1;
                    theFile.seek(currPos = fileLen);
                }
            } catch(IsamException ex) {
                return mapError(ex);
            }
        }
        return ret;
    }

    /**
     * write a record in sequence at the end of the file
     *
     * @param record is the record to be written
     * @param offs is the starting position into record
     * @param len is the record length (limited to the maximum record size)
     * @param lock not used
     * @return 1 if ok, otherwise the error result
     */
    public long write(byte record[], int offs, int len, boolean lock) {
        errno = 0;
        if (len > maxRecordSize)
            len = maxRecordSize;
        try {
            // Writing is allowed only at or past the end of the file; anywhere else it fails with
            // error 100.
            if (currPos >= fileLen)
            {
                if (openMode == OPEN_EXTEND)
                {
                    if (!exclusiveLock)
                    {
                        /* Use lckExt only for EXTEND mode */
                        lckExt.l_type = 1;
                        // Unless the file is exclusive, the first-byte lock serializes appends,
                        // and the seek goes to the file's real length so records added by another
                        // writer are not overwritten.
                        theFile.fcntl(6,lckExt);
                    }
                    theFile.seek(theFile.length());
                }
                theFile.write(record, offs, len);
                // Outside EXTEND mode each record fills a whole slot: with maxRecordSize 80 and
                // len 50, 50 bytes are written and the position moves 80. In EXTEND mode only len
                // bytes are added.
                if (openMode != OPEN_EXTEND && len < maxRecordSize) {
                    len = maxRecordSize;
                    theFile.seek(currPos + len);
                }
                else if (openMode == OPEN_EXTEND && !exclusiveLock) {
                    // The append lock is released only after the record has been written.
                    lckExt.l_type = 2;
                    theFile.fcntl(6,lckExt);
                }
                currPos += len;
                fileLen += len;
                return 1;
            }
            else
                return mapError(new IsamException(100));
        } catch(IsamException ex) {
            return mapError(ex);
        }
    }

    /**
     * Rewrite the last read record
     *
     * @param record is the record to be written
     * @param offs is the starting position into record
     * @param len is the record length (limited to the maximum record size)
     * @param lock not used in this kind of file
     * @return 1 if ok, 0 or the error result upon errors
     */
    public long rewrite(byte record[], int offs, int len, boolean lock) {
        errno = 0;
        if (len > maxRecordSize)
            len = maxRecordSize;
        // The last record read occupies the slot just before currPos; if currPos is below
        // maxRecordSize there is none, and the call fails with errno -2.
        if (currPos == 0 || (currPos - maxRecordSize) < 0) {
            // no record before the current position
            errno = -2;
            return 0;
        } 
        else {
            try {
                theFile.seek(currPos - maxRecordSize);
                theFile.write(record, offs, len);
                // A short write leaves the file position inside the slot, so it is moved back to
                // currPos for the next read.
                if (len < maxRecordSize)
                    theFile.seek(currPos);
                return 1;
            } catch(IsamException ex) {
                return mapError(ex);
            }
        }
    }

    /**
     * Read next record. This method can be overriden to provide a different behavior 
     * (see <code>DynamicVarSeq</code>)
     *
     * @param record is the buffer where the record has to be stored
     * @param offs is the starting position where to store datas
     * @param lock if greater than 0 the record read is locked
     * @return number of bytes read, or the error result
     */
    public synchronized long next(byte record[], int offs, int lock) {
        // Reads at most maxRecordSize bytes, and fewer when the buffer after offs is smaller.
        int len = record.length - offs;
        int ret;
        errno = 0;
        if (len > maxRecordSize)
            len = maxRecordSize;
        
        try {
            if (currPos < 0)
                return mapError(new IsamException(112));
            ret = theFile.read(record, offs, len);
            if (ret <= 0 )
            {
                // End of file or a read error invalidates the position, so later next or previous
                // calls fail with 112.
                currPos = -1;
                return mapError(new IsamException(110));
            }
            if (lock > 0) {
                // currPos still holds the start of the record just read, so that whole slot is
                // locked.
                lock(currPos, maxRecordSize);
            }
            // After a short read the rest of the slot is skipped, keeping currPos and the file
            // position on a record boundary.
            if (len < maxRecordSize) {
                len = maxRecordSize;
                theFile.seek(currPos + len);
            }
            currPos += len;
        } catch(IsamException ex) {
            return mapError(ex);
        }
        return ret;
    }

   /**
    * Read previous record.
    *
    * @param record is the buffer where the record has to be stored
    * @param offs is the starting position where to store datas
    * @param lock if greater than 0 the record read is locked
    * @return number of bytes read, or the error result
    */
    public synchronized long previous(byte record[], int offs, int lock) {
        int len = record.length - offs;
        long ppos;
        int ret;
        errno = 0;
        if (len > maxRecordSize)
            len = maxRecordSize;

        if (theFile == null)
            return mapError(new IsamException(110));
        if (currPos < 0)
            return mapError(new IsamException(112));
        // currPos is just past the last record read, so the previous record begins two slots back:
        // with maxRecordSize 100 and currPos 300, it is read from 100.
        if ((ppos = currPos - (maxRecordSize << 1)) < 0)
            return mapError(new IsamException(110));

        try {
            currPos = ppos;
            theFile.seek(ppos);
            ret = theFile.read(record, offs, len);
            if (ret <= 0 )
            {
                currPos = -1;
                return mapError(new IsamException(110));
            }
            if (lock > 0) {
                lock(currPos, maxRecordSize);
            }
            if (len < maxRecordSize) {
                len = maxRecordSize;
                theFile.seek(currPos + len);
            }
            currPos += len;
        } catch(IsamException ex) {
            return mapError(ex);
        }
        return ret;
    }

    /**
     * Releases every record lock; returns 1, or the mapped error if a release fails.
     */
    public int unlock() {
        try {
            unlockAll();
            return 1;
        }
        catch(IsamException ex) {
            return mapError(ex);
        }
    }
}
