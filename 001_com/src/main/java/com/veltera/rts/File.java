package com.veltera.rts;

/**
 * Path helpers of the runtime: files named by a program are relative to the current directory of
 * the run unit (the JVM's user.dir).
 */
public class File {
	/**
	 * The file of a path; a relative path is taken from the current directory.
	 */
	public static java.io.File get(String path) {
		java.io.File Return = new java.io.File(path);
		if (!isAbsolute(path, Return)) {
			// getcwd ends with a separator, so path is appended as it is: user.dir /work and
			// "data/f" give /work/data/f.
			Return = new java.io.File(getcwd(java.io.File.separator) + path);
		}
		return Return;
	}

	/**
	 * The current directory, ending with separator.
	 */
	public static String getcwd(String separator) {
		String Return = System.getProperty("user.dir", ".");
		// Either the given separator or the platform's counts as an ending, so no second one is
		// added.
		if (!Return.endsWith(separator) && !Return.endsWith(java.io.File.separator)) {
			Return += separator;
		}
		return Return;
	}

	/**
	 * True for a path that does not depend on the current directory: an absolute path, one that
	 * starts with a separator or with a drive letter ("C:").
	 */
	public static boolean isAbsolute(String path, java.io.File file) {
		if (file.isAbsolute()) {
			return true;
		}
		// A leading '/' or '\' counts on any platform.
		if (path.length() > 0 && (path.charAt(0) == '/' || path.charAt(0) == '\\')) {
			return true;
		}
		// "C:x" counts as absolute here too, even without a separator after the drive.
		return path.length() > 1 && path.charAt(1) == ':'
			&& Character.isLetter(path.charAt(0));
	}
}
