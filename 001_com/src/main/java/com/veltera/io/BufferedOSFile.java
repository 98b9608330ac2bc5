/*
 * Small writes collect in one 8192-byte array until it would overflow. Every other override first
 * pushes the pending bytes out through super.write and then delegates to OSFile. All public
 * overrides are synchronized on this object, so buf and count change together.
 */
package com.veltera.io;

import IT.gallaza.isam.FLock;
import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;

/**
 * An OSFile that gathers consecutive writes in a buffer, for files held with an exclusive lock
 * (no one else reads them meanwhile). The buffer is written out before any other operation, so
 * seek, tell, length and the reads always see the data written.
 */
public class BufferedOSFile extends OSFile {
	/**
	 * A write of this many bytes or more skips the buffer.
	 */
	private static final int SIZE = 8192;

	private final byte[] buf = new byte[SIZE];
	private int count = 0;

	private void flush() throws IsamException {
		if (count > 0) {
			// count is cleared before the write, so if super.write throws, the pending bytes are
			// dropped instead of being written a second time by the next flush.
			int n = count;
			count = 0;
			super.write(buf, 0, n);
		}
	}

	public synchronized void write(byte[] b, int offset, int len) throws IsamException {
		if (len >= SIZE) {
			// The pending bytes go out first so the file keeps write order; with 100 bytes pending
			// and a 9000-byte write, the 100 are written, then the 9000.
			flush();
			super.write(b, offset, len);
			return;
		}
		// With 8000 bytes pending and len 500, 8500 > 8192: the 8000 are written and the 500 start
		// again at buf[0].
		if (count + len > SIZE) {
			flush();
		}
		System.arraycopy(b, offset, buf, count, len);
		count += len;
	}

	public synchronized void writeBlk(byte[] b, int offset, int len) throws IsamException {
		flush();
		super.writeBlk(b, offset, len);
	}

	public synchronized void writeChar(int v) throws IsamException {
		flush();
		super.writeChar(v);
	}

	public synchronized void writeInt(int v) throws IsamException {
		flush();
		super.writeInt(v);
	}

	public synchronized int read(byte[] b, int offs, int len) throws IsamException {
		flush();
		return super.read(b, offs, len);
	}

	public synchronized int readBlk(byte[] b, int offs, int len) throws IsamException {
		flush();
		return super.readBlk(b, offs, len);
	}

	public synchronized char readChar() throws IsamException {
		flush();
		return super.readChar();
	}

	public synchronized int readInt() throws IsamException {
		flush();
		return super.readInt();
	}

	public synchronized long tell() throws IsamException {
		flush();
		return super.tell();
	}

	public synchronized long length() throws IsamException {
		flush();
		return super.length();
	}

	public synchronized void setLength(long nlen) throws IsamException {
		flush();
		super.setLength(nlen);
	}

	public synchronized void seek(long pos) throws IsamException {
		flush();
		super.seek(pos);
	}

	public synchronized void fcntl(int cmd, FLock arg) throws IsamException {
		flush();
		super.fcntl(cmd, arg);
	}

	public synchronized void close() throws IsamException {
		try {
			flush();
		} finally {
			// In finally, so the file is closed even when writing the last bytes fails.
			super.close();
		}
	}
}
