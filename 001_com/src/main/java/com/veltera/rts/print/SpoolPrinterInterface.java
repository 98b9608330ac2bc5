package com.veltera.rts.print;

import java.io.IOException;

/**
 * A print job that a printer file writes to (DeviceFile.Output). Text comes as chars or as
 * bytes in the runtime encoding (writeBytes); a binary file's data comes as raw bytes (write of
 * bytes). The job is handed to the printer at printAndClose().
 */
public interface SpoolPrinterInterface {

	/**
	 * The page setup asked for at open; false when it is refused.
	 */
	boolean setup() throws IOException;

	/**
	 * True when the job goes to the printer as it is, with no rendering (a direct printer).
	 */
	boolean isDirect();

	/**
	 * Passes buffered output on to the job. It may do nothing for a job that is only rendered at
	 * close.
	 */
	void flush() throws IOException;

	/**
	 * Ends the job and prints it.
	 *
	 * @return the error that stopped it, or null
	 */
	IOException printAndClose();

	/**
	 * One char of text.
	 */
	void write(int c) throws IOException;

	/**
	 * One raw byte of a binary file.
	 */
	void write(byte b) throws IOException;

	/**
	 * Text chars; the job encodes or gathers them itself.
	 */
	void write(char[] buf, int offs, int len) throws IOException;

	/**
	 * Raw bytes of a binary file.
	 */
	void write(byte[] buf, int offs, int len) throws IOException;

	/**
	 * Text given as bytes in the runtime encoding.
	 */
	void writeBytes(byte[] buf, int offs, int len) throws IOException;

	/**
	 * The whole array as text in the runtime encoding.
	 */
	void writeBytes(byte[] buf) throws IOException;
}
