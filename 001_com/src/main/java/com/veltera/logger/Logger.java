package com.veltera.logger;

import java.io.IOException;

/**
 * A runtime log, made by LoggerFactory from the class named by veltera.logclass; the class needs
 * a public no-argument constructor.
 */
public interface Logger {
	/**
	 * Takes one trace line; EsqlCursor.callExecuteHook and Factory.log each pass a whole message.
	 */
	void info(String msg);

	void close();

	/**
	 * Writes to the named file from now on; null detaches the log from its file.
	 */
	void setFileName(String name) throws IOException;

	/**
	 * Writes to the named file; past maxLen bytes (0 or less: no limit) the next of count files
	 * is used. With append an existing file is continued, else it is started anew.
	 */
	void setFileName(String name, int maxLen, int count, boolean append) throws IOException;

	String getFileName();
}
