package com.veltera.io;

import IT.gallaza.isam.IsamException;

import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;

/**
 * Manages MF Line Sequential files :
 * - characters lower than 32 are escaped with a leading NULL CHAR.
 * - '\n' is the new line delimiter; '\r\n' is treated like a single '\n'.
 * 
 */

public class DynamicLSeqMF_N extends DynamicLSeq8bit 
	  implements RuntimeErrorsNumbers {
	public final String rcsid = "$Id: DynamicLSeqMF_N.java 23786 2017-05-10 09:10:10Z dev_user $";

	private byte[] myRec;
	private int actEolLength;
	private int realCurrLen;
	private boolean eolFound = false;
	/**
	 * Set File members in order to make the open.
	 * 
	 * @param path file to open
	 * @param openType the open mode (INPUT, OUTPUT, EXTEND or IO).
	 * @param lockType the file's lock mode:
	 * (OPEN_MANUAL_LOCK, OPEN_EXCLUSIVE_LOCK, OPEN_AUTO_LOCK, OPEN_READ_LOCK)
	 * @param keyDesc array of key descriptions
	 * @param maxRec the maximum file's record length
	 * @param minRec the minimum file's record length
	 * @param nKeys number of keys
	 * @param accessMode one of ACCESS*
	 * @param optional true if OP_OPT
	 * @param assignExt use default file extension
	 * @return OPEN_OK, OPEN_ERR_* (depending on the specified open mode)
	 */
	public int open(
			String path, 
			int openType,
			int lockType,
			KeyDescription keyDesc[],
			int maxRec,
			int minRec,
			int nKeys,
			int accessMode,
			boolean optional,
			boolean assignExt) {
		actEolLength = eol.length;
		// A file starts at the beginning of a line, so a leading LF is an empty first record.
		eolFound = true;
		myRec = new byte[maxRec << 1 + eol.length];
		return super.open(path, openType, lockType, 
				keyDesc, maxRec, minRec, nKeys, 
				accessMode, optional, assignExt);
	 }    	
    
    /**
     * Writes the record, escaping characters lower than 32 with a leading
     * NULL CHAR following the MF rules.
     * 
     * @param record to write
     * @param offs
     * @param len
     * @param lock false
     * @return 1 OK 0 in case of error
     * @see com.veltera.io.DynamicLSeq8bit#write(byte[], int, int, boolean)
     */
    public long write(byte record[], int offs, int len, boolean lock) {
   		errno = 0;
   		if (len > maxRecordSize)
   			len = maxRecordSize;
        try {
        	{
        		int j=0;
        		for (int i = 0; i < len;)	{
	        		// Every byte below 32 is written as 0x00 followed by the byte, so a record can
	        		// grow to twice its length. For example, "A", TAB, "B" (3 bytes) becomes 5
	        		// bytes.
	        		if ((record[offs + i]&0xff) < 32) //control char => escape it with NULL
	        			myRec[j++] = 0x00;
	        		myRec[j++] = record[offs + i++];
        		}
        		// From here on, len is the escaped length that is written to disk.
        		len = j;
        	}
	        long fLen = theFile.length();
	        if (openMode == OPEN_EXTEND ||
		        currPos == fLen) {
		        theFile.seek(theFile.length());
		        if (stripTrailingSpace)
		        {
		        	// Trailing spaces are trimmed on the escaped bytes, and currLen holds the
		        	// on-disk length.
		        	currLen = tailTrim(myRec, 0, len);
		        	theFile.write(myRec, 0, currLen);
		        }
		        else
		        {
		        	currLen = len;
		        	theFile.write(myRec, 0, len);
		        }
		        theFile.write(eol, 0, eol.length);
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
     * Rewrites the current record, escaping characters lower than 32 with a
     * leading NULL CHAR following the MF rules.
     * 
     * @param record to be rewritten
     * @param offs
     * @param len
     * @param lock false
     * @return 1 OK, <br>
     * 			0 in case of error; <code>errno</code> is -1 if the record size
     * 			is different from the current size, -2 if there is no current record
     */
    public long rewrite(byte record[], int offs, int len, boolean lock) {
   		errno = 0;
        if (len > maxRecordSize)
        	len = maxRecordSize;
        // The bounds check uses the on-disk length and the terminator length found by the last
        // next(), not the unescaped currLen.
        if (currPos == 0 || currPos - realCurrLen - actEolLength < 0)
        {
        	errno = - 2;
        	return 0;
        }
        try {
        	{
        		int j=0;
        		for (int i = 0; i < len;)	{
	        		if ((record[offs + i]&0xff) < 32) //control char => escape it with NULL
	        			myRec[j++] = 0x00;
	        		myRec[j++] = record[offs + i++];
        		}
        		len = j;
        	}
            theFile.seek(currPos - realCurrLen - actEolLength);
	        if (stripTrailingSpace)
	        {
	        	int rlen = tailTrim(myRec, 0, len);
	        	// When stripping, the escaped and trimmed record must have exactly the old on-disk
	        	// length; otherwise errno is -1.
	        	if (rlen != realCurrLen)
	        	{
	        		errno = -1;
	        		return 0;
	        	}
	        }
	        // Unstripped, the escaped record must also keep the old on-disk length, or its tail
	        // would be cut or old bytes left behind.
	        else if (len != realCurrLen)
	        {
	        	errno = -1;
	        	return 0;
	        }
	        // Exactly realCurrLen bytes are written over the old line, and its terminator stays in
	        // place.
	        theFile.write(myRec, 0, realCurrLen);
            return 1;
        }
        catch (IsamException ex) {
            return  mapError(ex);
        }
    }
    /**
     * Reads sequentially the record, the next record.
     * Looks for the first "\n" and takes the length 
     * of the line Feed (\n or \r\n).
     * If it finds a "\n" the algorithm 
     * verifies whether it is preceded by the '\r' by considering 
     * the escape sequence.
     * 
     * @param record to read
     * @param offs
     * @param lock
     * @return record length, or the mapped error
     */
    synchronized public long next(
        byte   record[],
        int    offs,
        int    lock) {
        int len = record.length - offs;
   		errno = 0;
        if (len > maxRecordSize)
        	len = maxRecordSize;
        if (theFile == null) {
            return  mapError(new IsamException(110));
        }
        try {
            // These are reset first, so a failed read leaves no stale lengths for rewrite.
            actEolLength = 0;
            realCurrLen = 0;
            theFile.seek(currPos);
            // The read can be up to twice len, since every byte may be escaped, plus the
            // terminator and one extra byte for a CR LF check.
            int rc = theFile.read(myRec, 0, (len<<1) + eol.length+1);
            if (rc <= 0) {
                return  mapError(new IsamException(110));
            }
            int i = 0,j = 0;
            // If the previous call stopped at len without finding a terminator, the line's LF or
            // CR LF may be next; it is skipped so that it is not read as an empty record.
            if (!eolFound && myRec[0] == 10) { //skip a single leading Line Feed 
	            	theFile.seek(++currPos);
	                rc = theFile.read(myRec, 0, (len<<1)+eol.length+1);
		            if (rc <= 0) {
		                return  mapError(new IsamException(110));
		            }
            }
            else if (!eolFound && myRec[0] == 13 && myRec[1] == 10) { 
            		//look for a leading CRLF - jump it and set current position
	            	currPos += 2;
	            	theFile.seek(currPos);
	                rc = theFile.read(myRec, 0, (len<<1)+eol.length+1);
		            if (rc <= 0) {
		                return  mapError(new IsamException(110));
		            }
            }
            // This is reset here because the flag carries over from the previous call to drive the
            // skip above.
            eolFound = false;
            for (; i < len && j < rc; i++,j++) { 
	            // A 0x00 byte is an escape: the byte after it is taken literally, even if it is
	            // LF.
	            if (myRec[j] == 0) {// verify null chars; it means that it's escape
	            	buffer[i] = myRec[++j]; 
	            }
	            else {//normal char
	            	buffer[i] = myRec[j];
		            if (buffer[i] == 10) {//looks for the \n
		            	eolFound = true;
		            	// A CR before the LF makes a 2-byte terminator unless that CR is itself
		            	// escaped. Stepping i and j back drops the CR from the record.
		            	if (j > 0 && myRec[j-1] == 13 && (j < 2 || myRec[j-2] != 0)) { // look at \r\n and verify the escape,
		            		actEolLength = 2;
		            		i--;j--;
		            		break;
		            	}
		            	actEolLength = 1;
		            	break;
		            }
	            }
            }
            // manage the case where the \r\n is over the end of buffer
            if (!eolFound && j < rc) {
	            if (myRec[j] == 10) {
	            	eolFound = true;
	            	// \r\n unless the \r is escaped
	            	if (j > 0 && myRec[j-1] == 13 && (j < 2 || myRec[j-2] != 0)) {
	            		actEolLength = 2;
	            		i--;j--;
	            	}
	            	else
	            		actEolLength = 1;
	            }
	            else if (myRec[j] == 13 && j+1<rc && myRec[j+1] == 10) {
	            	eolFound = true;
	            	actEolLength = 2;
	            }
            }

            currLen = i;
            
            // realCurrLen counts on-disk bytes including escapes, and currLen counts the unescaped
            // bytes returned.
            realCurrLen = j;
            
            if (lock > 0) {
                lock(currPos, currLen);
            }
            
            // The position moves by the on-disk bytes, not by currLen, because escapes take extra
            // bytes in the file.
            if (eolFound)
            	currPos += j + actEolLength;
            else
            	currPos += j;
            System.arraycopy(buffer, 0, record, offs, i);
            // The rest of the record area, up to len, is padded with spaces.
            for (j = offs+i; i < len; i++, j++)
            	record[j] = 0x20;
        }
        catch (IsamException ex) {
            return  mapError(ex);
        }
        return  currLen;
    }
    /**
     * Previous action is unsupported in LINE SEQUENTIAL
     * @param record what we want read 
     * @param offs offset in the record 
     * @param lock flag for lock
     * @return always 0
     */
    synchronized public long previous(
        byte   record[],
        int    offs,
        int    lock) {
    	// Reading backwards is not supported for this format.
    	errno = - 3;
    	return  0;
    }
}
