/*
 * Hands out one shared Logger, but only to callers whose trace category bit is set in the current
 * trace mask. The logger is built lazily on the first request from settings read through Config.
 * setTraceLevel and setLogFile change the mask or the target file at run time, and setTraceLevel
 * notifies listeners of the change. decodeName expands time and directory placeholders in file
 * names and creates the parent directory. Files already opened in this run are remembered, so
 * reopening one appends to it instead of starting it afresh.
 */
package com.veltera.logger;

import com.veltera.rts.Config;
import com.veltera.rts.Finalizable;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.VelteraSystem;
import com.veltera.rts.Version;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Only one factory is kept per VelteraSystem; it owns the current Logger, the trace mask and the
 * set of files already written in this run.
 */
public class LoggerFactory implements Finalizable {
	static final String rcsid = "$Id: LoggerFactory.java 24487 2017-09-28 14:40:05Z dev_one $";
	/**
	 * Each category is a single bit, so categories combine with |. For example, TR_IO | TR_IO_KEY
	 * is 0x18, and get(type) tests a request against the mask with &.
	 */
	public static final int TR_NONE = 0;
	public static final int TR_ENV = 0x01;
	public static final int TR_C_STACK = 0x02;
	public static final int TR_P_STACK = 0x04;
	public static final int TR_IO = 0x08;
	public static final int TR_IO_KEY = 0x10;
	public static final int TR_IO_RECORD = 0x20;
	public static final int TR_TC_PROBLEMS = 0x40;
	public static final int TR_TC_RPC_CALL = 0x80;
	public static final int TR_ESQL = 0x100;
	public static final int TR_GUI = 0x200;
	public static final int TR_LIB_STACK = 0x400;
	/**
	 * logLen, count and append cache .logfile.maxlen (default -1), .logfile.number (default 1) and
	 * .logfile.append (default false). They are reread before every setFileName call.
	 */
	private int logLen;
	private int count = 1;
	private boolean append;
	private PropertyChangeSupport changeListeners;
	/**
	 * Holds names as passed to setFileName. A name found here forces append mode, so a second
	 * logger on the same file keeps the earlier output.
	 */
	private Set logFiles = new HashSet();
	private Logger logger;
	/**
	 * Makes sure .tracelevel is read only on the first get call, unless a caller passes createNew.
	 */
	private boolean firstTime = true;
	private int traceLevel = TR_NONE;

	/**
	 * Both hooks go through intCloseLog, which nulls logger after closing it, so a second call
	 * does nothing.
	 */
	public void myFinalize() {
		intCloseLog();
	}

	public void finalize() {
		intCloseLog();
	}

	private void intCloseLog() {
		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	/**
	 * Adds PropertyChangeListener to this object.
	 * 
	 * @param l -
	 *            listener object
	 */
	public static void addPropertyChangeListener(PropertyChangeListener l) {
		if (l == null) {
			return;
		}
		// The PropertyChangeSupport is created on the first add, under the factory's monitor, with
		// the factory as the event source.
		LoggerFactory lf = get();
		synchronized (lf) {
			if (lf.changeListeners == null) {
				lf.changeListeners = new PropertyChangeSupport(lf);
			}
			lf.changeListeners.addPropertyChangeListener(l);
		}
	}

	/**
	 * Removes argument listener from this object.
	 * 
	 * @param l -
	 *            listener object
	 */
	public static void removePropertyChangeListener(PropertyChangeListener l) {
		if (l == null) {
			return;
		}
		LoggerFactory lf = get();
		// If no listener was ever added, changeListeners is still null and removal does nothing.
		if (lf.changeListeners != null) {
			synchronized (lf) {
				lf.changeListeners.removePropertyChangeListener(l);
			}
		}
	}

	/**
	 * Looks the factory up in VelteraSystem by class and stores a new one there on first use.
	 */
	private static LoggerFactory get() {
		LoggerFactory factory = (LoggerFactory) VelteraSystem
				.get(LoggerFactory.class);
		if (factory == null) {
			VelteraSystem.set(LoggerFactory.class, factory = new LoggerFactory());
		}
		return factory;
	}

	/**
	 * Takes the mask from .tracelevel, read from cf when it is given and from the global settings
	 * otherwise, with TR_NONE as the default.
	 */
	private static void createLogger(Config cf, LoggerFactory lf) {
		createLogger(cf, lf, cf == null ? Config.getProperty(".tracelevel", TR_NONE)
				: Config.getProperty(cf, ".tracelevel", TR_NONE));
	}

	private static void createLogger(Config cf, LoggerFactory lf, int traceLevel) {
		String logClass, logFile;
		// The mask is stored even when it is TR_NONE; in that case nothing else runs and any
		// existing logger is kept as it is.
		lf.traceLevel = traceLevel;
		if (lf.traceLevel != TR_NONE) {
			String name = Config.getPrefix();
			int l = 0;
			// A trailing dot is removed from the prefix, so "veltera." becomes "veltera" and the
			// default file is "%t/veltera%g.log"; decodeName leaves %g unchanged.
			if (name == null || (l = name.length()) <= 0) {
				name = "";
			} else if (name.charAt(l - 1) == '.') {
				name = name.substring(0, l - 1);
			}
			if (cf == null) {
				logClass = Config.getProperty(".logclass",
						"com.veltera.logger.Java14Logger");
				logFile = Config.getProperty(".logfile", "%t/" + name + "%g.log");
				lf.logLen = Config.getProperty(".logfile.maxlen", -1);
				lf.count = Config.getProperty(".logfile.number", 1);
				lf.append = Config.getProperty(".logfile.append", false);
			} else {
				logClass = Config.getProperty(cf, ".logclass",
						"com.veltera.logger.Java14Logger");
				logFile = Config.getProperty(cf, ".logfile", "%t/" + name
						+ "%g.log");
				lf.logLen = Config.getProperty(cf, ".logfile.maxlen", -1);
				lf.count = Config.getProperty(cf, ".logfile.number", 1);
				lf.append = Config.getProperty(cf, ".logfile.append", false);
			}
			// Names are expanded before the duplicate check, so logFiles holds expanded names.
			// With %ss in the pattern, a name built a second later differs and gets a file of its
			// own.
			logFile = decodeName(logFile);
			try {
				Class loggerClass = Class.forName(logClass);
				if (loggerClass == null) {
					throw new InstantiationException(logClass
							+ " is not found!!!");
				}
				// Classes that are not Logger subtypes are rejected before instantiation, so the
				// cast below cannot fail. Any failure is wrapped in VelteraRuntimeException.
				if (!Logger.class.isAssignableFrom(loggerClass)) {
					throw new InstantiationException(logClass + "!="
							+ Logger.class);
				}
				// The previous logger is detached from its file before the new instance takes its
				// place.
				if (lf.logger != null) {
					lf.logger.setFileName(null);
				}
				lf.logger = (Logger) Class.forName(logClass).newInstance();
				// Append is forced for a file already opened in this run. For example,
				// .logfile.append=false with the name already in logFiles still passes true.
				boolean logFileAlreadyExists = lf.logFiles.contains(logFile);
				lf.logger.setFileName(logFile, lf.logLen, lf.count,
						lf.append || logFileAlreadyExists);
				// A header line is written only into a file that is new to this run: the version
				// for one prefix, or the upper-cased prefix name otherwise.
				if (!logFileAlreadyExists) {
					lf.logFiles.add(logFile);
					if (Config.getPrefix() == "veltera.") {
						lf.logger.info("VELTERA " + Version.getVersion());
					} else {
						lf.logger.info(name.toUpperCase());
					}
				}
			} catch (Exception e) {
				throw new VelteraRuntimeException(e);
			}
		}
	}

	public static Logger get(int type) {
		return get(null, type);
	}

	public static Logger get(Config cf, int type) {
		return get(cf, type, false);
	}

	/**
	 * The logger is returned only if type shares a bit with the mask, and null otherwise, so null
	 * means tracing is off for that category. For example, with mask 0x0A, TR_IO returns the
	 * logger and TR_GUI returns null.
	 */
	public static Logger get(Config cf, int type, boolean createNew) {
		LoggerFactory lf = get();
		if (createNew || lf.firstTime) {
			createLogger(cf, lf);
		}
		// firstTime is cleared even when the mask is TR_NONE. After that, only createNew or
		// setTraceLevel can turn tracing on.
		lf.firstTime = false;
		if ((lf.traceLevel & type) != TR_NONE) {
			return lf.logger;
		}
		return null;
	}

	/**
	 * TR_NONE detaches the file and drops the logger. A nonzero value builds a logger from the
	 * global settings only when none exists; an existing logger keeps its file and class.
	 */
	public static void setTraceLevel(int value) {
		LoggerFactory lf = get();
		int oldValue = lf.traceLevel;
		lf.traceLevel = value;
		if (value == TR_NONE) {
			if (lf.logger != null) {
				setLogFile(lf, null);
				lf.logger = null;
			}
		} else {
			if (lf.logger == null) {
				createLogger(null, lf, value);
				lf.firstTime = false;
			}
		}
		if (lf.changeListeners != null) {
			// The event name is prefix + "tracelevel", which FactoryData matches to refresh its
			// cached logger. PropertyChangeSupport fires nothing when the old and new values are
			// equal.
			lf.changeListeners.firePropertyChange(Config.getPrefix()
					+ "tracelevel", oldValue, value);
		}
	}

	public static int getTraceLevel() {
		return get().traceLevel;
	}

	public static void setLogFile(String logFileName) {
		setLogFile(get(), logFileName);
	}

	/**
	 * The length, count and append settings always come from the global Config, even when no
	 * logger exists. The name is used as given, without decodeName, and a null name detaches the
	 * logger from its file.
	 */
	private static void setLogFile(LoggerFactory lf, String logFileName) {
		Logger l = lf.logger;
		lf.logLen = Config.getProperty(".logfile.maxlen", -1);
		lf.count = Config.getProperty(".logfile.number", 1);
		lf.append = Config.getProperty(".logfile.append", false);
		try {
			if (l != null) {
				if (logFileName != null) {
					l.setFileName(logFileName, lf.logLen, lf.count, lf.append
							|| lf.logFiles.contains(logFileName));
					lf.logFiles.add(logFileName);
				} else {
					l.setFileName(null);
				}
			}
		} catch (IOException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	/**
	 * Returns null whenever no logger exists, for example while the mask is TR_NONE.
	 */
	public static String getLogFile() {
		Logger l;
		if ((l = get().logger) != null) {
			return l.getFileName();
		}
		return null;
	}

	/**
	 * Reads the registry directly instead of calling get(), so it never creates a factory just to
	 * close it.
	 */
	public static void closeLog() {
		LoggerFactory lf = (LoggerFactory) VelteraSystem
				.get(LoggerFactory.class);
		if (lf != null) {
			lf.intCloseLog();
		}
	}

	/**
	 * Expands placeholders using the current local time. For example, at 09:05:07.042,
	 * "%t/x%hh%nn%ss%cc.log" becomes tmpdir + "/x09050704.log", because 42 ms has two digits and
	 * so gives "04".
	 */
	public static String decodeName(String name) {
		String result = name;
		GregorianCalendar gc = new GregorianCalendar();
		String tempDir = System.getProperty("java.io.tmpdir");
		String userDir = System.getProperty("user.home");
		String yyyy = "" + gc.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1. Each time field is padded to two digits.
		String mm = gc.get(Calendar.MONTH) + 1 > 9 ? "" + (gc.get(Calendar.MONTH) + 1)
				: "0" + (gc.get(Calendar.MONTH) + 1);
		String dd = gc.get(Calendar.DAY_OF_MONTH) > 9 ? "" + gc.get(Calendar.DAY_OF_MONTH)
				: "0" + gc.get(Calendar.DAY_OF_MONTH);
		String hh = gc.get(Calendar.HOUR_OF_DAY) > 9 ? "" + gc.get(Calendar.HOUR_OF_DAY)
				: "0" + gc.get(Calendar.HOUR_OF_DAY);
		String nn = gc.get(Calendar.MINUTE) > 9 ? "" + gc.get(Calendar.MINUTE)
				: "0" + gc.get(Calendar.MINUTE);
		String ss = gc.get(Calendar.SECOND) > 9 ? "" + gc.get(Calendar.SECOND)
				: "0" + gc.get(Calendar.SECOND);
		String cc = "" + gc.get(Calendar.MILLISECOND);
		// Hundredths of a second: 5 ms gives 00, 50 ms gives 05, 123 ms gives 12.
		switch (cc.length()) {
		case 1:
			cc = "00";
			break;
		case 2:
			cc = "0" + cc.charAt(0);
			break;
		case 3:
			cc = cc.substring(0, 2);
			break;
		}
		// Backslashes are converted first, so the directory split below only has to look for '/'.
		result = result.replace('\\', '/');
		result = result.replace("%yyyy", yyyy);
		result = result.replace("%mm", mm);
		result = result.replace("%dd", dd);
		result = result.replace("%hh", hh);
		result = result.replace("%nn", nn);
		result = result.replace("%ss", ss);
		result = result.replace("%cc", cc);
		// %t and %h are replaced after %hh; otherwise the hour token would be swallowed by the
		// home directory.
		result = result.replace("%t", tempDir);
		result = result.replace("%h", userDir);

		// The parent directory is everything before the last '/'. The result of mkdirs is ignored.
		String dir = "";
		if (result.contains("/")) {
			dir = result.substring(0, result.lastIndexOf('/'));
		}
		File dirs = new File(dir);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}
		return result;
	}

}
