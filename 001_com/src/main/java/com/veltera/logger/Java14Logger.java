package com.veltera.logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The default Logger (veltera.logclass): java.util.logging with a FileHandler, one line per
 * message: date, time to the millisecond, thread name and the message. In the file name, %g is the
 * number of the file when more than one is kept (veltera.logfile.number).
 */
public class Java14Logger implements Logger {
	private final java.util.logging.Logger logger;
	private FileHandler handler;
	private String fileName;

	static class LineFormatter extends Formatter {
		/**
		 * SimpleDateFormat is not thread-safe, which is why format is synchronized.
		 */
		private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		public synchronized String format(LogRecord rec) {
			// FileHandler formats in the thread that publishes the record, so this is the logging
			// thread.
			return df.format(new Date(rec.getMillis())) + " [" + Thread.currentThread().getName() + "] "
					+ rec.getMessage() + System.lineSeparator();
		}
	}

	public Java14Logger() {
		// An anonymous logger is not registered with LogManager, and without parent handlers
		// nothing reaches the root console handler.
		logger = java.util.logging.Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.INFO);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public synchronized void close() {
		if (handler != null) {
			logger.removeHandler(handler);
			handler.close();
			handler = null;
		}
	}

	public synchronized void setFileName(String name) throws IOException {
		if (name == null) {
			close();
			fileName = null;
		} else {
			setFileName(name, 0, 1, true);
		}
	}

	public synchronized void setFileName(String name, int maxLen, int count, boolean append) throws IOException {
		// maxLen 0 means no size limit; count is at least 1.
		FileHandler h = new FileHandler(name, maxLen > 0 ? maxLen : 0, count > 0 ? count : 1, append);
		h.setFormatter(new LineFormatter());
		h.setLevel(Level.INFO);
		// The new handler is built before the old one is closed, so if FileHandler throws, the old
		// file stays in use.
		close();
		handler = h;
		logger.addHandler(h);
		fileName = name;
	}

	public String getFileName() {
		return fileName;
	}
}
