package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class CallLoader {
	static final String rcsid = "$Id: CallLoader.java 23799 2017-05-12 13:13:41Z dev_two $";
	public static final String separator = java.io.File.separator;
	public static final char separatorChar = java.io.File.separatorChar;
	public static final String ext = ".class";
	/**
	 * Shared by all CallLoader instances. Keys are the canonical class file path or "jar!class".
	 * Entries are only ever overwritten, never removed.
	 */
	private static Hashtable repos = new Hashtable();
	private final PathItem[] callpath;

	/**
	 * isJar is fixed at construction: an existing regular file counts as a jar, and a missing path
	 * counts as a directory.
	 */
	static final class PathItem {
		final String path;
		final boolean isJar;

		PathItem(String p) {
			this.path = p;
			this.isJar = new java.io.File(p).isFile();
		}

		public final String toString() {
			return this.path;
		}
	}

	/**
	 * The parent is the thread's context class loader. timestamp is the file time that loadClass
	 * compares against to decide whether to reload.
	 */
	public static class LoaderWithTime extends URLClassLoader {
		final long timestamp;
		final Class clazz;
		private final java.io.File classLocation;

		/**
		 * The class name is the bare file name without ".class". For example, /x/Call1.class is
		 * loaded as Call1 from folder /x.
		 */
		LoaderWithTime(java.io.File classFolder, java.io.File classFile)
				throws ClassNotFoundException, MalformedURLException {
			super(new URL[] { classFolder.toURI().toURL() }, Thread
					.currentThread().getContextClassLoader());
			this.classLocation = classFolder;
			String className = classFile.getName();
			className = className.substring(0,
					className.length() - ext.length());
			timestamp = classFile.lastModified();
			clazz = loadClass(className);
		}

		/**
		 * If the class is missing, the loader is closed so the jar is not held open. Close errors
		 * are ignored and the original exception is rethrown.
		 */
		LoaderWithTime(java.io.File jarFile, String className)
				throws ClassNotFoundException, MalformedURLException {
			super(new URL[] { jarFile.toURI().toURL() }, Thread
					.currentThread().getContextClassLoader());
			this.classLocation = jarFile;
			timestamp = jarFile.lastModified();
			try {
				clazz = loadClass(className);
			} catch (ClassNotFoundException e) {
				try {
					close();
				} catch (IOException ce) {
				}
				throw e;
			}
		}

		public java.io.File getClassLocation() {
			return this.classLocation;
		}

		public String toString() {
			return getClass().getName() + "[class location: "
					+ classLocation + "]";
		}
	}

	private CallLoader(String[] path) {
		// A null path (main) leaves callpath null, so loadClass loads each name as a file.
		this.callpath = path == null ? null : new PathItem[path.length];
		for (int i = 0; path != null && i < this.callpath.length; i++) {
			this.callpath[i] = new PathItem(path[i]);
		}
	}

	/**
	 * Relative names are searched along a non-empty callpath. Absolute names, or a null or empty
	 * callpath, load name + ".class" directly. For example, with path {"lib/a.jar", "classes"},
	 * "Foo" tries Foo inside a.jar, then classes/Foo.class.
	 */
	public Class loadClass(String className) throws ClassNotFoundException {
		java.io.File classFile = new java.io.File(className + ext);
		// The logger is fetched once per call and is null when TR_C_STACK is off.
		Logger log = LoggerFactory.get(LoggerFactory.TR_C_STACK);
		if (this.callpath != null && this.callpath.length > 0
				&& !classFile.isAbsolute()) {
			ClassNotFoundException excpt = null;
			for (int i = 0; i < this.callpath.length; i++) {
				if (this.callpath[i].isJar) {
					try {
						if (log != null) {
							log.info("TRY LOADING:" + this.callpath[i].path
									+ "/" + className);
						}
						return loadClass(this.callpath[i].path, className);
					} catch (ClassNotFoundException e) {
						excpt = e;
						if (log != null) {
							log.info(this.callpath[i].path + "/" + className
									+ " FAILED!");
						}
					}
				} else {
					StringBuffer sb = new StringBuffer(this.callpath[i].path);
					try {
						sb.append(separator);
						sb.append(className);
						sb.append(ext);
						if (log != null) {
							log.info("TRY LOADING:" + sb.toString());
						}
						return loadClass(new java.io.File(sb.toString()));
					} catch (ClassNotFoundException e) {
						excpt = e;
						if (log != null) {
							log.info(sb.toString() + " FAILED!");
						}
					}
				}
			}
			// Every iteration either returns or sets excpt, so excpt is never null here. Only the
			// last entry's failure is reported.
			throw excpt;
		}
		return loadClass(classFile);
	}

	public static CallLoader getInstance(String codePfx) {
		CallLoader loader = null;
		StringTokenizer st = new StringTokenizer(codePfx, "\n"
				+ java.io.File.pathSeparatorChar);
		if (st.countTokens() > 0) {
			List<String> codePrefix = new ArrayList<String>();
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				java.io.File f = new java.io.File(path);
				if ("*".equals(f.getName())) {
					java.io.File p;
					if ((p = f.getParentFile()) != null && p.exists()) {
						String dir = p.getPath() + java.io.File.separator;
						for (java.io.File jar : p.listFiles(new FilenameFilter() {
							public boolean accept(java.io.File dir, String name) {
								return name.endsWith(".jar");
							};

						})) {
							codePrefix.add(dir + jar.getName());
						}
					}
				} else {
					codePrefix.add(path);
				}
			}
			loader = new CallLoader(codePrefix
					.toArray(new String[codePrefix.size()]));
			try {
				Class.forName("com.veltera.rts.VelteraCall");
			} catch (ClassNotFoundException e) {
				// A failure here is only printed, and the loader is still returned.
				System.err.println("!! " + e);
			}
		}
		return loader;
	}

	/**
	 * A new loader is built when the cache has none for this jar and class, or when the jar's
	 * modification time changed.
	 */
	private Class loadClass(String jarName, String className)
			throws ClassNotFoundException {
		String repId = jarName + "!" + className;
		java.io.File jarFile = new java.io.File(jarName);
		LoaderWithTime cl = (LoaderWithTime) repos.get(repId);
		if (cl == null || jarFile.lastModified() != cl.timestamp) {
			try {
				cl = new LoaderWithTime(jarFile, className);
			} catch (MalformedURLException e) {
				throw new ClassNotFoundException(className + ", " + e);
			}
			repos.put(repId, cl);
			System.gc();
		}
		return cl.clazz;
	}

	/**
	 * Canonicalizing the path makes "../../tmp/Call1" and "/tmp/Call1" resolve to one cache key
	 * and therefore one Class.
	 */
	private Class loadClass(java.io.File classFile)
			throws ClassNotFoundException {
		// A missing file fails early, with its path as the message.
		if (!classFile.exists()) {
			throw new ClassNotFoundException(classFile.getPath());
		}
		java.io.File parent;
		String repId;
		try {
			classFile = new java.io.File(classFile.getCanonicalPath());
			parent = classFile.getParentFile();
			repId = classFile.getCanonicalPath();
		} catch (IOException e) {
			throw new ClassNotFoundException(classFile.getPath() + ", " + e);
		}
		LoaderWithTime cl = (LoaderWithTime) repos.get(repId);
		if (cl == null || classFile.lastModified() != cl.timestamp) {
			try {
				cl = new LoaderWithTime(parent, classFile);
			} catch (MalformedURLException e) {
				throw new ClassNotFoundException(classFile.getPath() + ", "
						+ e);
			}
			repos.put(repId, cl);
			System.gc();
		}
		return cl.clazz;
	}

	/**
	 * Loads the same class through absolute and relative paths. Names that resolve to one
	 * canonical file share a cached loader.
	 */
	public static void main(String[] argv) throws Exception {
		CallLoader loader = new CallLoader(null);
		VelteraCall a = (VelteraCall) loader.loadClass("/tmp/Call1")
				.newInstance();
		VelteraCall b = (VelteraCall) loader.loadClass("/usr/tmp/Call1")
				.newInstance();
		VelteraCall c = (VelteraCall) loader.loadClass(
				"../../../../../../tmp/Call1").newInstance();
		VelteraCall d = (VelteraCall) loader.loadClass(
				"../../../../../../usr/tmp/Call1").newInstance();
		VelteraCall e = (VelteraCall) loader.loadClass(
				"../../../../../../usr/tmp/Call1").newInstance();
		a.call(null);
		b.call(null);
		c.call(null);
		d.call(null);
		e.call(null);
	}
}
