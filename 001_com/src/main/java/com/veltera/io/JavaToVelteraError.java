package com.veltera.io;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

/**
 * Maps a Java exception to the runtime error number that FileStatus turns into a file status;
 * 134 (unknown error) when none fits.
 */
public class JavaToVelteraError {
	public static int map(Exception ex) {
		// Lower case so the text tests ignore case; a null message is treated as "".
		String msg = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
		// Checked before not-found, because a denied access can also come as
		// FileNotFoundException.
		if (ex instanceof AccessDeniedException || ex instanceof SecurityException) {
			return 131;
		}
		if (ex instanceof FileNotFoundException || ex instanceof NoSuchFileException) {
			// FileInputStream reports a file that exists but cannot be read as "not found" too.
			if (msg.indexOf("permission denied") >= 0 || msg.indexOf("access is denied") >= 0) {
				return 131;
			}
			return 130;
		}
		if (ex instanceof FileAlreadyExistsException) {
			return 132;
		}
		if (ex instanceof EOFException) {
			return 110;
		}
		if (ex instanceof InterruptedException || ex instanceof InterruptedIOException
				|| ex instanceof ClosedByInterruptException) {
			return 133;
		}
		// No exception type exists for a full disk, so the message is matched, in Unix and in
		// Windows wording.
		if (msg.indexOf("no space left") >= 0 || msg.indexOf("not enough space") >= 0) {
			return 127;
		}
		// Runtime.exec of a missing program: "Cannot run program ...: error=2, No such file ..."
		if (msg.startsWith("cannot run program") && msg.indexOf("error=2,") >= 0) {
			return 130;
		}
		return 134;
	}
}
