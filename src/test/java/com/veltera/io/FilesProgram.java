package com.veltera.io;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a compiled program: the FD record and the FILE STATUS item are laid over memory the way
 * generated code does, every I/O statement moves the file's status to the status item, and an
 * I/O error, AT END or INVALID KEY ends the statement. call() runs the program's steps and
 * returns what it saw, one line per step: "status" or "status:record".
 */
abstract class FilesProgram implements VelteraCall {
	final byte[] recordArea;
	final PicX rec;
	/**
	 * Two bytes of their own, like a PIC XX status item.
	 */
	final PicX fileStatus = new PicX(new byte[2], 0, 2, null, null, "FS", false, false);
	final List<String> seen = new ArrayList<>();

	FilesProgram(int recLen) {
		recordArea = new byte[recLen];
		// The record is laid over recordArea, so the record and every field() view share the same
		// bytes.
		rec = new PicX(recordArea, 0, recLen, null, null, "REC", false, false);
	}

	/** a field of the record */
	PicX field(int offs, int len, String name) {
		return new PicX(rec, offs, len, null, null, name, false, false);
	}

	static ICobolVar name(String path) {
		return new PicX(path);
	}

	/** one I/O statement; its status is moved to the FILE STATUS item and noted */
	String io(DataStream f, Runnable statement) {
		try {
			statement.run();
		} catch (CobolIOException ex) {
			// AT END / INVALID KEY / USE procedure: the program goes on with the status set
		}
		String st = status(f);
		seen.add(st);
		return st;
	}

	/** the status the program sees: the file's status moved to the FILE STATUS item */
	String status(DataStream f) {
		fileStatus.set(f.getFileStatus());
		return fileStatus.toString();
	}

	/** a READ statement: the status, and the record when it succeeded */
	String read(DataStream f, Runnable statement) {
		String st = io(f, statement);
		// Only a status beginning with 0 counts as a record read. The entry io just added is
		// replaced, so each statement still leaves one entry.
		if (st.startsWith("0")) {
			seen.set(seen.size() - 1, st + ":" + shown());
		}
		return st;
	}

	/** the record as a READ notes it */
	String shown() {
		// trim() drops control characters at both ends as well as spaces, so a record of "\r" plus
		// padding is noted as empty.
		return rec.toString().trim();
	}

	/** the steps of the program */
	abstract void run() throws Exception;

	public Object call(Object[] args) {
		// Each call reports only the steps of that run.
		seen.clear();
		try {
			run();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		// This is a copy, so a later call that clears seen leaves this list as it is.
		return new ArrayList<>(seen);
	}

	@SuppressWarnings("unchecked")
	List<String> runProgram() {
		return (List<String>)call(new Object[0]);
	}
}
