package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File handler for on-disk/printer files.
 * 
 */
public class PrinterFileMF extends PrinterFile implements CobolFile, RuntimeErrorsNumbers {
	
	private RandomAccessFile fileRewrite = null;
	/**
	 * -1 means no record read since an open in mode 3; after a read it is the position just past
	 * the record's counted chars, excluding the newline.
	 */
	private int offset = -1;
	private int bufLen = 0;
	/**
	 * The length of the last record read, without its line end: what REWRITE replaces.
	 */
	private int recLen = 0;

	public PrinterFileMF(String nam,
			int maxLen,
			ICobolVar memBuf,
			int minLen,
			boolean opt,
			boolean binary,
			Class clazz)
	{
		super(nam, maxLen, memBuf, minLen, opt, binary, clazz);
	}

	public PrinterFileMF(String nam,
			int maxLen,
			ICobolVar memBuf,
			int minLen,
			boolean opt,
			boolean binary,
			String clazz)
	{
		super(nam, maxLen, memBuf, minLen, opt, binary, clazz);
	}

	public PrinterFileMF(String nam,
			int maxLen,
			ICobolVar memBuf,
			int minLen,
			boolean opt,
			boolean binary)
	{
		super(nam, maxLen, memBuf, minLen, opt, binary);
	}

	
	public PrinterFileMF(String nam,
			int maxLen,
			ICobolVar memBuf,
			int minLen,
			boolean opt)
	{
		super(nam, maxLen, memBuf, minLen, opt, false);
	}

	public void peerOpen(String path, int openType, int lockType) {
		// Mode 3 opens the file for input and also keeps a read-write RandomAccessFile for
		// rewriting in place.
		if (openType != OPEN_IO) {
			super.peerOpen(path,openType,lockType);
		} else {
			offset = -1;
			// open for input and rewrite in place through a random access file
			super.peerOpen(path,OPEN_INPUT,lockType);
			
			try {
				fileRewrite = new RandomAccessFile(path,"rw");
			} catch (Exception e) {
				CobolIOException.get(142, String.valueOf(e.getMessage()), this, OP_OPEN);
			}

			// The requested mode is recorded, not the input mode used to open the stream.
			setOpenMode(openType);
		}
		if (outFile != null) {
			int minRecSize = Config.getProperty(".file.min_rec_size",
					".min_rec_size", 1);
			if (minRecSize < 0) {
				minRecSize = 0;
			}
			outFile.setMinRecSize(minRecSize);
		}
	}

	public void rewrite(boolean lock, int len) {
		try {
			// offset - bufLen is the start of the last record read. For "AB\r\n" read from offset
			// 0: bufLen is 3, offset becomes 3, so the seek goes to 0.
			if (offset > 0) {
				fileRewrite.seek(offset - bufLen);
			}
			
			//we should normalize the string from the memory buffer (there could be small data in the record)
			if (recLen > 0) {
				// recLen bytes are written. In the "AB\r\n" example that is 2 bytes, so the \r
				// and \n stay in place.
				fileRewrite.write((new String(getBufferAsVar().getBytes())).substring(0, recLen).getBytes());
			}
		} catch (Exception e) {
			CobolIOException.get(131, String.valueOf(e.getMessage()), this, 1);
		}
	}

	public int readNext(boolean lock, ICobolVar into) {
		return readNext(lock ? 1 : 0, into);
	}

	public int readNext(int lock, ICobolVar into) {
		int result=0;
		if (inpFile == null) {
			AtEndException.get(this, OP_READ_NEXT);
			return result;
		}
		try {
			// Adding 1 steps over the newline that ended the previous record, since it is not
			// counted in bufLen; binary records have no newline.
			if (offset >= 0) {
				offset = offset + (isBinary() ? 0 : 1);
			} else {
				offset = 0;
			}
			byte in[];
			if (isBinary()) {
				in = new byte[getBufferLength()];
				result = inpFile.read(in, 0, getBufferLength());
				if (result <= 0) {
					AtEndException.get(this, OP_READ_NEXT);
					return result;
				}
				bufLen = result;
				recLen = result;
				updateBuffer(in);
			} else {
				char inc[] = new char[2];
				String buff = "";
				int len = 1;
				bufLen = 0;
				//read character by character
				while (len >= 0 && inc[0] != '\n') {
					len = inpFile.read(inc, 0, 1);
					// A \r is counted in bufLen, which places the rewrite, but it is kept out of
					// the record data.
					if (len > 0 && inc[0] != '\n') {
						bufLen++;
					}
					if (len > 0 && inc[0] != '\n' && inc[0] != '\r') {
						buff += inc[0];
					}
				}
				
				if (len <= 0 && bufLen == 0) {
					AtEndException.get(this, OP_READ_NEXT);
					return result;
				}
				// At end of file without a newline, one extra is counted in bufLen (the length
				// returned); REWRITE writes recLen bytes, so it does not reach past the record.
				if (len < 0) {
					bufLen++;
				}
				result = buff.length();
				recLen = result;
				in = (buff).getBytes();
				updateBuffer((buff).getBytes());
			}
			
			result = bufLen;
			offset = offset + bufLen;
			if (into != null) {
				into.setUsingMaxLen(in);
			}
		}
		catch (IOException ex) {
			CobolIOException.get(ex, this, OP_READ_NEXT);
		}
		return result;
	}
	/**
	 * The form feed here is written directly, without the byte and char fallback used by the
	 * superclass, and the superclass closes without its own (dfPeerClose), so one is written.
	 */
	protected void peerClose(int opts) {
		if (outFile != null && Config.getProperty(".file.page_eject_on_close", false) && (opts & 1) == 0) {
			outFile.write(12);
		}
		try {
			// the rewrite file and the streams of the open are all closed, and the next open
			// starts without a rewrite file
			if (fileRewrite != null) {
				fileRewrite.close();
				fileRewrite = null;
			}
			dfPeerClose(opts);
		}
		catch (IOException ex) {
			CobolIOException.get(ex, this, 6);
		}
		// offset is reset after close; an open in mode 3 sets it back to -1.
		offset = 0;
	}

}
