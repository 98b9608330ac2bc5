/*
 * STAND-IN for the operating system's print spooler (printer queues, the printer-choice and
 * page-setup dialogs). No printer or spooler can be had here: every print job is appended to
 * the file named by the setting ".printer.spool_file" (veltera.printer.spool_file). Without that
 * setting the spooler cannot be reached and opening a job fails with an IOException.
 */
package com.veltera.rts.print;

import com.veltera.rts.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SystemSpooler {

	private SystemSpooler() {
	}

	/**
	 * Opens a job on a printer (null: the default printer). Raw jobs and rendered ones end in
	 * the same file here.
	 */
	public static OutputStream openJob(String printer, boolean raw) throws IOException {
		String file = Config.getProperty(".printer.spool_file", "");
		if (file.length() == 0) {
			throw new IOException("print spooler not available (.printer.spool_file is not set)");
		}
		return new FileOutputStream(file, true);
	}

	/**
	 * The printer-choice dialog: with no dialog to show, the default printer (null).
	 */
	public static String choosePrinter() {
		return null;
	}

	/**
	 * The page-setup dialog: with no dialog to show, the printer's page stands.
	 */
	public static boolean pageSetup(String printer) {
		return true;
	}
}
