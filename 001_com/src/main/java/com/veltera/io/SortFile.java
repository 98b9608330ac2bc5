package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.SortKeyItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A temporary work file of a sort: one run of fixed-size records, written once and then read
 * back from the start. The file is created in the directory named by ".sort.dir", or in the
 * system temporary directory, and deleted by finalize().
 */
public class SortFile {

	/**
	 * The record last read.
	 */
	public ItemToSort buffer;

	private final int recSize;
	private final SortKeyItem[] keys;
	private File file;
	private OutputStream out;
	private InputStream in;
	private boolean atEnd;
	private IOException closeError;

	public SortFile(int recSize, SortKeyItem[] keys) {
		this.recSize = recSize;
		this.keys = keys;
	}

	public void create() throws IOException {
		String dir = Config.getProperty(".sort.dir", "");
		// With a null directory createTempFile uses java.io.tmpdir; an empty setting means that
		// default.
		file = File.createTempFile("vsort", ".tmp",
				dir.length() > 0 ? new File(dir) : null);
		out = new BufferedOutputStream(new FileOutputStream(file), 65536);
		atEnd = false;
	}

	public void write(ItemToSort item) throws IOException {
		// Exactly recSize bytes of each item are written, so memory must be at least recSize long.
		out.write(item.memory, 0, recSize);
	}

	/**
	 * Ends writing. An error here is kept and thrown by the next openRead(), since the run may
	 * be incomplete.
	 */
	public void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ex) {
				closeError = ex;
			}
			out = null;
		}
	}

	public void openRead() throws IOException {
		// Flushes buffered output to the file before it is read.
		close();
		if (closeError != null) {
			throw closeError;
		}
		// Reading always starts again at the beginning; an earlier reader is closed.
		closeInput();
		in = new BufferedInputStream(new FileInputStream(file), 65536);
		atEnd = false;
	}

	/**
	 * Reads the next record into buffer; at the end of the file isAtEnd() becomes true.
	 */
	public void read() throws IOException {
		if (atEnd) {
			return;
		}
		byte[] mem = new byte[recSize];
		int n = 0;
		// read may return fewer bytes than asked, so the loop runs until a full record or end of
		// stream.
		while (n < recSize) {
			int r = in.read(mem, n, recSize - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		// No bytes is a clean end; a partial record means a damaged run and throws EOFException.
		if (n == 0) {
			atEnd = true;
			closeInput();
		} else if (n < recSize) {
			throw new EOFException(file.getPath());
		} else {
			buffer = new ItemToSort(keys, mem);
		}
	}

	public boolean isAtEnd() {
		return atEnd;
	}

	/**
	 * Closes and deletes the file; calling it again does nothing.
	 */
	public void finalize() {
		close();
		closeInput();
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	private void closeInput() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {
				// nothing more is read from it
			}
			in = null;
		}
	}
}
