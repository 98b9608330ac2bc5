package com.veltera.io;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a compiled program for the printer, device and sort tests: its record is laid over
 * memory the way generated code does, each I/O statement notes the file's status (an I/O error
 * or AT END ends the statement, as with a FILE STATUS clause), and call() returns what the
 * program saw, one entry a statement: "status" or "status:record".
 */
abstract class DeviceProgram implements VelteraCall {
	final byte[] recordArea;
	final PicX rec;
	final List<String> seen = new ArrayList<>();

	DeviceProgram(int recLen) {
		recordArea = new byte[recLen];
		rec = new PicX(recordArea, 0, recLen, null, null, "REC", false, false);
	}

	PicX field(int offs, int len, String name) {
		return new PicX(rec, offs, len, null, null, name, false, false);
	}

	static ICobolVar name(String path) {
		return new PicX(path);
	}

	String io(DataStream f, Runnable statement) {
		try {
			statement.run();
		} catch (CobolIOException ex) {
			// the program goes on with the status set
		}
		seen.add(f.getFileStatus());
		return f.getFileStatus();
	}

	/** a READ or RETURN: the status, and the record (trailing spaces off) when it worked */
	String read(DataStream f, Runnable statement) {
		String st = io(f, statement);
		if (st.startsWith("0")) {
			seen.set(seen.size() - 1, st + ":" + rec.toString().replaceAll(" +$", ""));
		}
		return st;
	}

	abstract void run() throws Exception;

	public Object call(Object[] args) {
		seen.clear();
		try {
			run();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return new ArrayList<>(seen);
	}

	@SuppressWarnings("unchecked")
	List<String> runProgram() {
		return (List<String>) call(new Object[0]);
	}
}
