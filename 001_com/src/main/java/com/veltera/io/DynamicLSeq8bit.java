package com.veltera.io;

import IT.gallaza.isam.FLock;
import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;

import com.veltera.rts.Config;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.util.Enumeration;

/**
 * Manages line sequential files.
 */
public class DynamicLSeq8bit extends DynamicRelative 
	  implements RuntimeErrorsNumbers {
		public final String rcsid = "$Id: DynamicLSeq8bit.java 23768 2017-05-08 10:49:43Z dev_user $";
		
	    /**
	     *  Operating system's <i>end of line</i> sequence
	     */
	    protected static byte[] eol =
	    	System.getProperty("line.separator", "\n").getBytes();

		protected boolean stripTrailingSpace;
	    protected long currPos;
	    protected int currLen;
	    protected byte[] buffer;

	    /**
	     * Get a new OSFile object for the file.
	     * @param xLock boolean true if it is necessary to use a BufferedOSFile.
	     * @return a new OSFile instance.
	     */
	    protected OSFile getOSFile(boolean xLock){
	    	if (xLock)
	    		return new BufferedOSFile();
	    	else
	    		return new OSFile();
	    	
	    }
	    /**
	     * Returns the number of real bytes which have to be written, from an array of bytes.<br>
	     * From right to left, removes trailing space bytes. The result is never
	     * lower than the minimum record size.
	     * @param buf a bytes array.
	     * @param offs int starting index for the trim.
	     * @param maxLen int the maximum length of the string.
	     * @return int the effective length.
	     */
	    public int tailTrim(byte[] buf, int offs, int maxLen) {
	        // The result is the count of kept bytes starting at offs. For example, "AB  " with
	        // maxLen 4 gives 2, and it would give 1 if minRecordSize were 1 and the record were
	        // all spaces.
	        int i = offs + maxLen - 1;

	        while (i >= offs &&  buf[i] == 0x20) {
	            i--;
	        }
	        // An all-space record still yields minRecordSize, so that many bytes are written
	        // rather than an empty line.
	        if (++i - offs < minRecordSize) {
	            i = offs + minRecordSize;
	        }
	        return  i - offs;
	    }
	    /**
	     * Initialize to space a Cobol record
	     * @param record a byte array
	     * @param offs int the beginning of the bytes array
	     * @param end int the end of the bytes array.
	     * 
	     */
	    protected void fillSpace(byte[] record, int offs, int end)
	    {
	    	for (int i = offs; i < end ; i++)
	    		record[i] = 0x20;
	    }
	    /**
	     * Returns the number of records in the file.
	     * @return number of records in the file
	     */
	    public long getNumRecords() {
	        long   n = 0L;
	        
	        // The count assumes every line is exactly maxRecordSize plus the eol. That holds only
	        // when trailing spaces are not stripped; otherwise 0 is returned. For example,
	        // maxRecordSize 80, a 2-byte eol and a length of 820 give 10.
	        if (theFile != null && !stripTrailingSpace) {
		        try {
		            n = theFile.length() / (maxRecordSize + eol.length);
		        }
		        catch (IsamException ex) {
		        }
	        }
	        return  n;
	    }
	    /**
	     * Releases all locks.
	     * @exception IsamException
	     */
	    synchronized private void unlockAll() throws IsamException {
	        for (Enumeration en = allLocks.elements() ; en.hasMoreElements() ; ) {
	            FLock   lck = (FLock)en.nextElement();
	            // Each held lock is passed back to fcntl with type 2 before the table is cleared.
	            lck.l_type = 2;
	            theFile.fcntl(6, lck);
	        }
	        allLocks.clear();
	    }
	    
	    /**
	     * Lock the record at position <code>pos</code>.
	     * @param   pos  record position.
	     * @exception IsamException
	     */
	    synchronized protected void lock(long pos, int len) throws IsamException {
	        // While exclusiveLock is set, no record lock is taken and nothing is added to
	        // allLocks.
	        if (exclusiveLock) {
	        	return;
	        }
	        FLock   lck = new FLock();
	        try {
		        lck.l_whence = 0;
		        lck.l_start = pos;
		        lck.l_len = len;
		        // A read lock, or openMode 1, requests type 0; every other case requests type 1.
		        if (readLock || openMode == OPEN_INPUT) {
		            lck.l_type = 0;
		        }
		        else {
		            lck.l_type = 1;
		        }
		        // Without multipleLock, earlier locks are released first, so at most one record
		        // lock is held at a time.
		        if (!multipleLock) {
		            unlockAll();
		        }
		        theFile.fcntl(6, lck);
		        // Locks are keyed by record position; locking the same position again replaces the
		        // stored entry.
		        allLocks.put(new Long(pos), lck);
	        }
	        catch (IsamException ex) {
	            // Error 113 from fcntl is reported to the caller as 107; every other error passes
	            // through unchanged.
	            if (ex.getIserrno() == 113) {
	                throw  new IsamException(107);
	            }
	            else {
	                throw  ex;
	            }
	        }
	    }

	    /**
	     * open a line sequential file.
	     * 
	     * @param path file to open
	     * @param openType the open mode (INPUT, OUTPUT, EXTEND or IO).
	     * @param lockType the file's lock mode:
	     * (OPEN_MANUAL_LOCK, OPEN_EXCLUSIVE_LOCK, OPEN_AUTO_LOCK, OPEN_READ_LOCK)
	     * @param key array of key descriptions
	     * @param maxRec the maximum file's record length
	     * @param minRec the minimum file's record length
	     * @param nKeys number of keys
	     * @param accessMode one of ACCESS*
	     * @param optional true if OP_OPT
	     * @param assignExt use default file extension
	     * @return one of OPEN_* for result
	     */
	    public int open(
	    		String path, 
	    		int openType, 
	    		int lockType,
	            KeyDescription key[],
	            int maxRec,
	            int minRec,
	            int nKeys,
	            int accessMode,
	            boolean optional ,
	            boolean assignExt) {
	        // This is read before super.open because this class's open logic depends on it.
	        stripTrailingSpace = Config.getProperty(".file.strip_trailing_spaces", 
	        		".strip_trailing_spaces", false);
	    	int rc = super.open(path, openType, lockType, key, maxRec, minRec, nKeys, 
	    			accessMode, optional, assignExt);
	    	// 1 means the open succeeded. Only then are the minimum size and the read buffer set
	    	// up.
	    	if (rc == 1)
	    	{
		    	if (stripTrailingSpace) {
		            minRecordSize = Config.getProperty(".file.min_rec_size", 
		            		".min_rec_size", 1);
		            // A negative configured minimum is clamped to 0, so tailTrim never returns a
		            // negative length.
		            if (minRecordSize < 0) {
		                minRecordSize = 0;
		            }
		        }
		    	// The buffer holds one maximum-length record plus its terminator, which is the
		    	// most next() reads at once.
		    	buffer = new byte[maxRecordSize + eol.length];
	    	}
	        return  rc;
	    }

	    /**
	     * Writes a record. <br>The record length is limited to the maximum
	     * record size. If the file is not in extend mode and the current position
	     * is not the end of the file, an error is reported.<br>
	     * Otherwise the record is added at the end of the file
	     * @param record the array from where the record is taken
	     * @param offs the position in the array from where the record is taken
	     * @param len record length
	     * @param lock Reserving/Releasing the record
	     * @return 1 if write is successful else return value 0
	     */
	    public long write(byte record[], int offs, int len, boolean lock) {
	   		errno = 0;
	   		if (len > maxRecordSize)
	   			len = maxRecordSize;
	        try {
		        long fLen = theFile.length();
		        // Records are appended only in openMode 6 or when the position is already at end
		        // of file. Anywhere else, errno becomes 101 and nothing is written.
		        if (openMode == OPEN_EXTEND ||
			        currPos == fLen) {
			        theFile.seek(theFile.length());
			        if (stripTrailingSpace)
			        {
			        	currLen = tailTrim(record, offs, len);
			        	theFile.write(record, offs, currLen);
			        }
			        else
			        {
			        	currLen = len;
			        	theFile.write(record, offs, len);
			        }
			        theFile.write(eol, 0, eol.length);
			        // The position advances by exactly the bytes written, so a following write
			        // still finds currPos equal to the file length.
			        currPos += currLen + eol.length;
			        return 1;
		        }
		        else
		        {
		        	errno = 101;
		        	return 0;
		        }
	        }
	        catch (IsamException ex) {
	        	currLen = 0;
	            return  mapError(ex);
	        }
	    }

	    /**
	     * Rewrites a record. The record is written on the file on the 
	     * current position.
	     * 
	     * @param record the array from where the record is taken
	     * @param offs the position in the array from where the record is taken
	     * @param len record length 
	     * @param lock Reserving/Releasing the record
	     * @return 1 if rewrite is successful else return value 0	     
	     */
	    public long rewrite(byte record[], int offs, int len, boolean lock) {
	   		errno = 0;
	        if (len > maxRecordSize)
	        	len = maxRecordSize;
	        // A rewrite needs a current record; the current record starts at currPos - currLen -
	        // eol.length.
	        if (currPos == 0 || currPos - currLen - eol.length < 0)
	        {
	        	errno = - 2;
	        	return 0;
	        }
	            try {
	                theFile.seek(currPos - currLen - eol.length);
			        if (stripTrailingSpace)
			        {
			        	int rlen = tailTrim(record, offs, len);
			        	// When stripping, a rewrite may not grow the line; a longer trimmed record
			        	// sets errno to -1.
			        	if (rlen > currLen)
			        	{
			        		errno = -1;
			        		return 0;
			        	}
			        }
			        // Exactly currLen bytes are written, the old line length, so the following
			        // lines keep their offsets.
			        theFile.write(record, offs, currLen);
			        theFile.write(eol, 0, eol.length);
	                return 1;
	            }
	            catch (IsamException ex) {
	                return  mapError(ex);
	            }
	    }

	    /**
	     * Deletes the current record. Not implemented (always sets errno to -3).
	     * @return always 0 and set the errno
	     */
	    public long delete(byte record[], int offs) {
    		errno = - 3;     
    		return 0;  
	    }

	    /**
	     * Reads sequentially the record, the next record.
	     * @param   record array of bytes to be received
	     * @param offs starting position in the <code>record</code> byte array
	     * @param   lock lock the record
	     * @return  the record length, or the mapped error
	     */
	    synchronized public long next(
	        byte   record[],
	        int    offs,
	        int    lock) {
	    	
	        boolean eolFound = false;
	        int len = record.length - offs;
	   		errno = 0;
	        if (len > maxRecordSize)
	        	len = maxRecordSize;
	        if (theFile == null) {
	            return  mapError(new IsamException(110));
	        }
	        try {
	            theFile.seek(currPos);
	            // Up to len plus eol bytes are read, so the terminator of a full-length record is
	            // seen in the same read.
	            int rc = theFile.read(buffer, 0, len + eol.length);
	            if (rc <= 0) {
	                return  mapError(new IsamException(110));
	            }
	            // The search stops at the requested length or at the bytes actually read,
	            // whichever is smaller.
	            int maxSearch = (rc < len ? rc : len);
	            int i;
	            for (i = 0 ; i < maxSearch ; i++) {
	                if (buffer[i] == eol[0]) {
	                	eolFound = true;
	                    for (int j = 1 ; j < eol.length ; j++) {
	                        if (buffer[i + j] != eol[j]) {
	                        	eolFound = false;
	                            break;
	                        }
	                    }
	                }
	                if (eolFound)
	                	break;
	            }
	            // manage case in which eol lenght is > 1 and eol chars 
	            // begin at last characters of record.
	            if (!eolFound && i < rc && buffer[i] == eol[0]) {
	            	eolFound = true;
	                for (int j = 1 ; j < eol.length ; j++) {
	                    if (buffer[i + j] != eol[j]) {
	                    	eolFound = false;
	                        break;
	                    }
	                }                
	            }
	            // currLen excludes the terminator. A line longer than len is split, and its rest
	            // is returned by the next call.
	            currLen = i;
	            if (lock > 0) {
	                lock(currPos, currLen);
	            }
	            
	            // The terminator is skipped only when it was found; otherwise the next read starts
	            // at the first unread byte.
	            if (eolFound)
	            	currPos += i + eol.length;
	            else
	            	currPos += i;
	            System.arraycopy(buffer, 0, record, offs, i);
	            // The unread part of the record area, up to len, is padded with spaces.
	            fillSpace(record, offs + i, offs + len);
	        }
	        catch (IsamException ex) {
	            return  mapError(ex);
	        }
	        return  currLen;
	    }
	    
	    /**
	     * Reads sequentially the record, the previous record.
	     * @param   record array of bytes to be received
	     * @param offs starting position in the <code>record</code> byte array
	     * @param   lock lock the record
	     * @return  the record length, or the mapped error
	     */
	    synchronized public long previous(
	        byte   record[],
	        int    offs,
	        int    lock) {
	        boolean eolFound = false;

	        int len = record.length - offs;
	   		errno = 0;
	        if (len > maxRecordSize)
	        	len = maxRecordSize;
	    	if (theFile == null) {
	    		return  mapError(new IsamException(110));
	    	}
	        // To step back, there must be room for the current record and at least one terminator
	        // before it.
	        if (currPos == 0 || currPos - currLen - eol.length - eol.length < 0)
	        {
	            return  mapError(new IsamException(110));
	        }
	        try {
		    	// ppos is the start of the current record, which is also the end of the previous
		    	// line including its terminator.
		    	long ppos  = currPos - currLen - eol.length;
		    	int rl;
		    	// The read window ends at ppos and holds at most one maximum record plus its
		    	// terminator.
		    	if (ppos > maxRecordSize + eol.length)
		    	{
		           	theFile.seek(ppos - maxRecordSize - eol.length);
		           	rl = maxRecordSize + eol.length;
		    	}
		    	else
		    	{
		    		rl = (int)ppos;
		           	theFile.seek(0);
		    	}
	            int rc = theFile.read(buffer, 0, rl);
	            int i = 0;
		        // The window must end with the previous line's terminator; otherwise 105 is
		        // returned and the position is unchanged.
		        for (i = eol.length - 1 ; i >= 0; i--) {
	                if (buffer[rc - i - 1] != eol[eol.length - i - 1]) {
	                	break;
	                }
		        }
		        if (i >= 0)
		        {
		            return  mapError(new IsamException(105));
		        }
		        rc -= eol.length;
		        // The scan goes backwards for the terminator before the previous line. Without
		        // one, it runs to the window start and rc ends at 0.
		        for ( ; --rc >= 0 ; ) {
	                if (buffer[rc] == eol[eol.length - 1]) {
	                	eolFound = true;
	                    for (int j = eol.length - 2 ; j >= 0 ; j--) {
	                        if (buffer[rc - eol.length + 1 + j] != eol[j]) {
	                        	eolFound = false;
	                            break;
	                        }
	                    }
	                }
	                if (eolFound)
	                	break;
	            }
		        // rc now indexes the first byte of the previous record within the window.
		        rc++;
		        // The position moves back to the start of the current record, which is just after
		        // the returned record and its terminator.
		        currPos -= currLen + eol.length;
		        currLen = rl - rc - eol.length;
		        System.arraycopy(buffer, rc, record, offs, currLen);
		        fillSpace(record, offs + currLen, offs + len);
	        }
	        catch (IsamException ex) {
	            return  mapError(ex);
	        }
	        return  currLen;
	    }

	    /**
	     * Reads a record using the key number.<br> Not implemented.
	     * @param   record byte array to ne received
	     * @param offs position in byte array from which the record is put
	     * @param keyNum key number used to reed the record
	     * @param   lock lock the record
	     * @return  always return 0
	     */
	    public long read(
	        byte   record[],
	        int    offs,
	        int    keyNum,
	        int    lock) {
	    	
	    		errno = - 3;     
	    		return 0;
	    }

	    /**
	     * Read a record with the specified key. Not implemented.
	     * @param   record byte array to ne received
	     * @param offs position in byte array from which the record is put
	     * @param key key description used to reed the record
	     * @param   lock lock the record
	     * @return  always return 0	     
	     */
	    public long read(
	        byte   record[],
	        int    offs,
	        KeyDescription key,
	        int    lock) {
	    	
	    		errno = - 3;     
	    		return 0;
	    }

	    /**
	     * Positions the file at its beginning (condition 0) or after its
	     * end (condition 1). Any other condition sets errno to -3.
	     * @param   record array from where the key is taken
	     * @param offs position in array from where the key is taken
	     * @param   keyLen key length
	     * @param   condition start condition mode
	     * @return 1 if ok, else 0 or the mapped error
	     */
	    private long start(byte record[], int offs,
	        int    keyLen,
	        int    condition) {
			if (theFile == null) {
				return  mapError(new IsamException(111));
			}
			
			if (condition == START_FIRST)
			{
				currPos = 0;
				currLen = 0;
			}
			else if (condition == START_LAST)
			{
				try {
					// The position is set one terminator past the end, so previous() computes ppos
					// as the file length and returns the last line.
					currPos = theFile.length() + eol.length;
					currLen = 0;
				}
				catch (IsamException ex) {
					return  mapError(ex);
				}
			}
			else
			{
				errno = - 3;     
				return 0;  
			}
	
	        return  1;
	    }

	    /**
	     * Positions the file according to the start condition.
	     * The index number is ignored.
	     * @param   record the byte array from where the start key is taken
	     * @param offs the offset of the key record
	     * @param   indexNumber the number of the index to use
	     * @param   keyLen key length
	     * @param   condition start condition mode
	     * @return  1 if ok, else 0 or the mapped error
	     */
	    public long start(byte record[], int offs, 
	    		int    indexNumber,
	    		int    keyLen,
	    		int    condition) {

	        // indexNumber is ignored; only the condition is used.
	        return start(record, offs, keyLen, condition);
	    }

	    /**
	     * Positions the file according to the start condition.
	     * The key description is ignored.
	     * @param   record array to read key from
	     * @param offs offset in the <code>record</code> to begin
	     * @param   keyDesc key description
	     * @param   keyLen key length
	     * @param   condition start condition mode
	     * @return  1 if ok, else 0 or the mapped error
	     */
	    public long start(byte record[], int offs, 
	    		KeyDescription keyDesc,
	                             int    keyLen,
	                             int    condition) {
	    	
	    		// keyDesc is ignored; only the condition is used.
	    		return start(record, offs, keyLen, condition);
	    }

	    /**
	     * Releases all locks in the current opened file.
	     * @return  1 if no errors occurred else the error code.
	     */
	    public int unlock() {
	        try {
	            unlockAll();
	        }
	        catch (IsamException ex) {
	            return  mapError(ex);
	        }
	        return  1;
	    }
}
