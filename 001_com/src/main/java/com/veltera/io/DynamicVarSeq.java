package com.veltera.io;

import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;

import com.veltera.rts.VelteraRuntimeException;

/**
 * Handles Variable Sequential file. Each record is preceded by
 * a 2-byte field that keeps the record len.
 */

public class DynamicVarSeq extends DynamicSequential {
    public final String rcsid = "$Id: DynamicVarSeq.java 23786 2017-05-10 09:10:10Z builder $";
    /**
     * Length of the last record written or read; rewrite accepts only this length.
     */
    private long lastLen;

    /** 
     * Always uses a plain OSFile
     */
    protected OSFile getOSFile(boolean xLock) {
        // xLock is ignored, so the buffered implementation is never used for this format.
        return new OSFile();                  
    }

    /**
     * Write a record at the end of the file (length included)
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
            if (currPos >= fileLen) {
                // Each record is stored as a 2-byte length followed by the data, so a 30-byte
                // record takes 32 bytes.
                theFile.writeChar(len);
                theFile.write(record, offs, len);
                // No padding is added, unlike fixed-length records.
                currPos += len + 2;
                fileLen += len + 2;
                lastLen = len;
                return 1;
            }
            else {
                return mapError(new IsamException(100));
            }
        } catch(IsamException ex) {
            return mapError(ex);
        }
    }

    /**
     * Rewrite a record
     *
     * @param record is the record to be written
     * @param offs is the starting position into record
     * @param len is the record length; it must match the length of the last record
     * @param lock not used
     * @return 1 if ok, 0 or the error result upon errors
     */
    public long rewrite(byte record[], int offs, int len, boolean lock) {
        errno = 0;
        // A record cannot change size in place, so a rewrite must have the same length as the last
        // record.
        if (lastLen != len) {
            errno = -2;
            return 0;
        }
        if (currPos == 0 || (currPos - len - 2) < 0) {
            // no record before the current position
            errno = -2;
            return 0;
        } 
        else {
            try {
                // currPos - len is where the last record's data starts, after its length field: a
                // 30-byte record at offset 0 gives currPos 32 and a rewrite at 2.
                theFile.seek(currPos - len);
                theFile.write(record, offs, len);
                return 1;
            } catch(IsamException ex) {
                return mapError(ex);
            }
        }
    }

    /**
     * Delete not implemented.
     *
     * @param record not used
     * @param offs not used
     * @return always 0
     */
    public long delete(byte record[], int offs) {
        // Delete is refused with errno -3, and no data is changed.
        errno = -3;
        return 0;
    }

    /**
     * Read next record (a short int first containing its length)
     *
     * @param record is the record where to store the data
     * @param offs is the starting position where to store datas
     * @param lock if greater than 0 the record read is locked
     * @return the number of bytes read, or the error result
     */
    public synchronized long next(byte record[], int offs, int lock) {
        int len;
        int ret;
        
        try {
            errno = 0;
            if (currPos < 0)
                return mapError(new IsamException(112));
            len = theFile.readChar();
            // A length outside minRecordSize..maxRecordSize is not a valid record header; error
            // 105 is returned without moving currPos.
            if (len < minRecordSize || len > maxRecordSize)
                return mapError(new IsamException(105));
            // lastLen records the bytes actually read, which is what a later rewrite must match.
            lastLen = ret = theFile.read(record, offs, len);
            if (ret <= 0 ) {
                currPos = -1;
                return mapError(new IsamException(110));
            }
            if (lock > 0) {
                // The lock starts at the length field and covers len bytes.
                lock(currPos, len);
            }
            currPos += len + 2; // short len of the var data
        } catch(IsamException ex) {
            return mapError(ex);
        }
        return ret;
    }

    /**
     * Not implemented.
     *
     * @param record is the buffer where the record has to be stored
     * @param offs is the starting position where to store datas
     * @param lock not used
     * @exception VelteraRuntimeException is thrown.
     */
    public synchronized long previous(byte record[], int offs, int lock) {
        // Only the length in front of each record is stored, so records cannot be located walking
        // backward.
        throw new VelteraRuntimeException(4,
                                          "READ PREVIOUS " + getDescription());
    }
}
