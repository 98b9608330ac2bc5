/*
 * Loads program classes by name from a list of code-prefix folders and jars. Each class file or
 * jar gets its own URLClassLoader, except in one mode where all folders feed a single shared
 * loader. getInstance parses the prefix string into a CallLoader, and loadClass normalizes the
 * name, consults the caches, then walks the prefix entries in order. Static maps shared by every
 * instance cache loaders by location id and, in on-demand mode, by requested name. The reload mode
 * read by init decides whether a changed file is reloaded, whether cached names are reused, and
 * what unloadClass releases.
 */
package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CallLoader {

	public static final String separator = File.separator;
	public static final char separatorChar = File.separatorChar;

	/**
	 * Appended to a class name to find its file, and stripped from a file name to get the class
	 * name.
	 */
	public final static String ext = ".class";

	/**
	 * Reload modes held in codePrefixReload: 0 caches by requested name and reloads only after
	 * unloadClass, 1 reloads a class whose file or jar timestamp changed, and 2 loads everything
	 * through one shared loader.
	 */
	public final static int RELOAD_ON_DEMAND = 0;
	public final static int RELOAD_WHEN_MODIFIED = 1;
	public final static int RELOAD_ALL_ON_DEMAND = 2;

	/**
	 * Maps a requested class name to its loader; it is filled only in RELOAD_ON_DEMAND and is
	 * checked first by loadClass, so a hit skips all file lookups.
	 */
	private static Map<String, LoaderWithTime> fastRepos = new ConcurrentHashMap<>();
	/**
	 * Maps a location id to its loader: "jarPath!className" for jars, or the canonical class-file
	 * path for folders.
	 */
	private static Map<String, LoaderWithTime> repos = new ConcurrentHashMap<>();
	private static int codePrefixReload;
	private static SharedClassLoader currentSharedClassLoader; // used to reuse the previous sharedClassLoader in case of noExit

	// Used only if option RELOAD_ALL_ON_DEMAND is set
	public static class SharedClassLoader extends URLClassLoader {
		SharedClassLoader() {
			super(new URL[0], Thread.currentThread().getContextClassLoader());
		}
		
		/**
		 * Widens the protected addURL so appendURLs can add folders to the shared loader after it
		 * is created.
		 */
		public void addURL(URL url) {
			super.addURL(url);
		}
	}
	
	/**
	 * One loader per class folder or jar; it loads its class eagerly and keeps the file timestamp
	 * taken at creation, which RELOAD_WHEN_MODIFIED compares against later.
	 */
	public static class LoaderWithTime extends URLClassLoader {
		final long timestamp;
		final Class clazz;
		private final File classLocation;
		private final String callPath;
		/**
		 * Other requested names that reuse this loader in fastRepos; unloadClass removes them
		 * together with the loader.
		 */
		private Vector<String> fastRepIds = new Vector<String>();
		private String repId;

		LoaderWithTime(String callPath, File classFolder, File classFile)
				throws ClassNotFoundException, MalformedURLException {
			super(new URL[] { classFolder.toURI().toURL() },
					Thread.currentThread().getContextClassLoader());
			this.callPath = callPath;
			this.classLocation = classFolder;
			String className = classFile.getName();
			// The class name is the file name without ".class", so "Prog.class" gives "Prog"; the
			// containing folder is the loader's only URL.
			className = className.substring(0, className.length() - ext.length());
			timestamp = classFile.lastModified();
			clazz = intLoadClass(className);
		}

		LoaderWithTime(java.io.File jarFile, String className)
				throws ClassNotFoundException, MalformedURLException {
			super(new URL[] { jarFile.toURI().toURL() },
					Thread.currentThread().getContextClassLoader());
			callPath = jarFile.getPath();
			classLocation = jarFile;
			timestamp = jarFile.lastModified();
			// On failure the new loader closes itself before rethrowing, since no caller holds a
			// reference to it.
			try {
				clazz = intLoadClass(className);
			} catch (ClassNotFoundException e) {
				try {
					close();
				} catch (IOException ce) {
				}
				throw e;
			}
		}

		private Class intLoadClass(String className) throws ClassNotFoundException {
			// Assertions are enabled for this loader's classes in unit-test runs; the status has
			// to be set before the class is loaded to apply to it.
			if (VelteraSystem.isUnitTest()) {
				setDefaultAssertionStatus(true);
			}
			Class c;
			ICoverage cov;
			// When a coverage tool is registered, it loads the class under a lock on itself, given
			// the location path and this loader; otherwise ordinary parent-first loading applies.
			if ((cov = VelteraSystem.getCoverage()) != null) {
				synchronized(cov) {
					c = cov.loadClass(classLocation.getAbsolutePath(), className, false, this);
				}
			} else {
				c = loadClass(className);
			}
			return c;
		}
		
		public File getClassLocation() {
			return classLocation;
		}

		public String toString() {
			return getClass().getName()+"[class location: "+classLocation+"]";
		}
	}


	/**
	 * One code-prefix entry; isJar is fixed at construction as whether the path names an existing
	 * regular file, so a missing path counts as a folder.
	 */
	static final class PathItem {
		final String path;
		final boolean isJar;

		PathItem(String p) {
			this.path = p;
			this.isJar = (new File(p)).isFile();
		}

		public final String toString() {
			return path;
		}
	}

	private final PathItem callpath[];
	private final boolean applyCodePath;
	private final SharedClassLoader sharedClassLoader;

	private CallLoader(String[] path, boolean applyCodePath, SharedClassLoader scl) {
		callpath = new PathItem[path.length];
		for (int i = 0; i < callpath.length; i++) {
			callpath[i] = new PathItem(path[i]);
		}
		this.applyCodePath = applyCodePath;
		sharedClassLoader = scl;
	}

	public Class loadClass(String className) throws ClassNotFoundException {
		File classFile = new File(className);
		
		Path p = classFile.toPath();
		Path r = p.getRoot();
		// With applyCodePath set, a rooted name "/app/Prog" becomes "app/Prog" so the prefix loop
		// below applies; a Windows root "\" without a drive gets the current drive prepended
		// unless applyCodePath is set.
		if (r != null) {
			String rs = r.toString();
			if (rs.equals("\\")) {
				if (!applyCodePath) {
					// rooted path without drive: prefix the root of the absolute path
					className = p.toAbsolutePath().getRoot().toString() + p.subpath(0, p.getNameCount()).toString();
					classFile = new File(className);
				}
			} else if (rs.equals("/")) {
				if (applyCodePath) {
					// rooted path: make it relative so that the code prefix is applied
					className = p.subpath(0, p.getNameCount()).toString();
					classFile = new File(className);
				}
			}
		}
		// RELOAD_WHEN_MODIFIED has no case here and goes straight to the file lookup below.
		switch (codePrefixReload) {
		case RELOAD_ON_DEMAND:
			LoaderWithTime cl = fastRepos.get(className);
			if (cl != null) {
				return cl.clazz;
			}
			break;
		case RELOAD_ALL_ON_DEMAND:
			File parentDir = classFile.getParentFile();
			if (parentDir != null) {
				if (!parentDir.isAbsolute()) {
					// Example: "sub/Prog" with folder entry "/app" containing /app/sub/Prog.class
					// adds "/app/sub" to the shared loader and loads "Prog"; the first folder
					// holding the file wins and jars are skipped.
					for (int i = 0; i < callpath.length; i++) {
						if (!callpath[i].isJar) {
							if (new File(callpath[i].path + separator + className + ext).exists()) {
								appendURLs(sharedClassLoader, new String[] {callpath[i].path + separator + parentDir.getPath()});
								return sharedClassLoader.loadClass(classFile.getName());
							}
						}
					}
					// No folder had the file, but the shared loader still tries the URLs added
					// earlier.
					return sharedClassLoader.loadClass(classFile.getName());
				}
				if ((new File(className + ext)).exists()) {
					appendURLs(sharedClassLoader, new String[] {parentDir.getPath()});
				}
			}
			// Also reached for a name without a folder, such as "Prog", which the shared loader
			// looks up by simple name.
			return sharedClassLoader.loadClass(classFile.getName());
		}
		Logger log = LoggerFactory.get(2);
		// A relative name with prefix entries tries each entry in order and returns the first
		// success; if every entry fails, the last exception is thrown.
		if (callpath != null && callpath.length > 0 && !classFile.isAbsolute()) {
			ClassNotFoundException excpt = null;
			for (int i = 0; i < callpath.length; i++) {
				if (callpath[i].isJar) {
					try {
						if (log!=null) log.info("TRY LOADING:" + callpath[i].path + "/" + className);
						return loadClass(callpath[i].path, className);
					} catch (ClassNotFoundException e) {
						excpt = e;
						if (log!=null) log.info(callpath[i].path + "/" + className+" FAILED!");
					}
				} else {
					StringBuffer sb = new StringBuffer(callpath[i].path);
					try {
						sb.append(separator).append(className).append(ext);
						if (log!=null) log.info("TRY LOADING:" + sb.toString());
						return loadClass(callpath[i].path, new File(sb.toString()), className);
					} catch (ClassNotFoundException e) {
						excpt = e;
						if (log!=null) log.info(sb.toString()+" FAILED!");
					}
				}
			}
			throw excpt;
		}
		// Absolute names load straight from the name plus ".class", with an empty call path.
		return loadClass("", new File(className + ext), className);
	}

	// manages absolute and relative paths and UNC names:
	//  -) create an absolute file and get the canonical path (previous invalid paths could become valid) 
	//  -) create the url using the file uri
	private static void appendURLs(SharedClassLoader scl, String[] paths) {
		for (String path : paths) {
			File f = new File(path);
			try {
				// If canonicalization fails the path is used as given, and an entry whose URL
				// cannot be built is skipped silently.
				f = f.getCanonicalFile();
			} catch (IOException e) {
			}
			try {
				scl.addURL(f.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
	}
	
	public static CallLoader getInstance(String codePfx) {
		return getInstance(codePfx, false);
	}

	public static CallLoader getInstance(String codePfx, boolean applyCodePath) {
		CallLoader Return = null;
		// Entries are split on newlines and the platform path separator; an input with no tokens
		// returns null.
		StringTokenizer st = new StringTokenizer(codePfx, "\n" + File.pathSeparatorChar);
		int nt = st.countTokens();
		if (nt > 0) {
			List<String> codePrefix = new ArrayList<String>();
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				File f = new File(path);
				if ("*".equals(f.getName())) {
					File p;
					if ((p = f.getParentFile()) != null && p.exists()) {
						String dir = p.getPath() + File.separator;
						for (File jar : p.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".jar");
							}
						})) {
							codePrefix.add(dir + jar.getName());
						}
					}
					continue;
				}
				if (".".equals(f.getName())) {
					codePrefix.add(0, path);
				} else {
					codePrefix.add(path);
				}
			}
			String[] paths = codePrefix.toArray(new String[codePrefix.size()]);
			SharedClassLoader scl;
			// In shared mode the loader comes from the thread environment, or else is the one kept
			// from an earlier run; every path is added to it up front.
			if (codePrefixReload == RELOAD_ALL_ON_DEMAND) {
				scl = (SharedClassLoader) VelteraSystem.get(SharedClassLoader.class);
				if (scl == null) {
					if (currentSharedClassLoader == null) { // reuse the previous sharedClassLoader in case of noExit 
						currentSharedClassLoader = new SharedClassLoader();
					}
					scl = currentSharedClassLoader;
					VelteraSystem.set(SharedClassLoader.class, scl);
				}
				appendURLs(scl, paths);
			} else {
				scl = null;
			}
			Return = new CallLoader(paths, applyCodePath, scl);
		}
		return Return;
	}

	/**
	 * Loads from a jar keyed "jar!class"; a cached loader is reused unless the mode is
	 * RELOAD_WHEN_MODIFIED and the jar's lastModified differs from the stored timestamp.
	 */
	private Class loadClass(String jarName, String className)
			throws ClassNotFoundException {
		String repId = jarName + "!" + className;
		File jarFile = new File(jarName);
		LoaderWithTime cl = repos.get(repId);
		if (cl == null
				|| (codePrefixReload == RELOAD_WHEN_MODIFIED && jarFile
						.lastModified() != cl.timestamp)) {
			// The replaced loader is closed before the new one takes its repos slot.
			if (cl != null) {
				try {
					cl.close();
				} catch(IOException e) {
				}
			}
			try {
				cl = new LoaderWithTime(jarFile, className);
			} catch (MalformedURLException e) {
				throw new ClassNotFoundException(className + ", " + e);
			}
			repos.put(repId, cl);
			// In on-demand mode the loader records its repos key so that unloadClass can remove it
			// there too.
			if (codePrefixReload == RELOAD_ON_DEMAND) {
				cl.repId = repId;
				fastRepos.put(className, cl);
			}
			System.gc();
		} else if (cl != null && codePrefixReload == RELOAD_ON_DEMAND) {
			fastRepos.put(className, cl);
			cl.fastRepIds.add(className);
		}
		return cl.clazz;
	}

	/**
	 * Same caching as the jar variant, but keyed by the class file's canonical path, so different
	 * spellings of one file share a loader.
	 */
	private Class loadClass(String callPath, File classFile, String className)
			throws ClassNotFoundException {
		String repId;
		File parent;
		try {
			repId = classFile.getCanonicalPath();
			classFile = new File(repId);
			parent = classFile.getParentFile();
		} catch (IOException e) {
			// A failure to canonicalize is reported as ClassNotFoundException, like every other
			// lookup failure.
			throw new ClassNotFoundException(classFile.getPath() + ", " + e);
		}
		LoaderWithTime cl = repos.get(repId);
		if (cl == null
				|| (codePrefixReload == RELOAD_WHEN_MODIFIED && classFile
						.lastModified() != cl.timestamp)) {
			if (cl != null) {
				try {
					cl.close();
				} catch(IOException e) {
				}
			}
			try {
				cl = new LoaderWithTime(callPath, parent, classFile);
			} catch (MalformedURLException e) {
				throw new ClassNotFoundException(classFile.getPath() + ", " + e);
			}
			repos.put(repId, cl);
			if (codePrefixReload == RELOAD_ON_DEMAND) {
				cl.repId = repId;
				fastRepos.put(className, cl);
			}
			System.gc();
		} else if (cl != null && codePrefixReload == RELOAD_ON_DEMAND) {
			fastRepos.put(className, cl);
			cl.fastRepIds.add(className);
		}
		return cl.clazz;
	}

	/**
	 * Closes cached loaders whose requested names match the given patterns, or all of them when
	 * className is null, and returns how many were closed.
	 */
	public static int unloadClass(String[] className) {
		switch (codePrefixReload) {
		// Nothing is cached by name in this mode, so nothing is released.
		case RELOAD_WHEN_MODIFIED:
			return 0;
		case RELOAD_ALL_ON_DEMAND:
			// Nothing is closed in shared mode; a fresh shared loader is kept for the next run,
			// and the result is 1 only when a RuntimeInfo exists and is not standalone,
			// character-mode standalone or mobile.
			currentSharedClassLoader = new SharedClassLoader(); // create a new classLoader and make it accessible to the next noExit run
			// unload only outside standalone and mobile environments, use runtimeInfo of the previous or current run
			RuntimeInfo rInfo = (RuntimeInfo) VelteraSystem.get(RuntimeInfo.class);
			if (rInfo != null) {
				switch (rInfo.getRuntimeEnvironmentType()) {
				case STANDALONE:
				case STANDALONE_CHARVA:
				case MOBILE:
					return 0;
				default:
					return 1;
				}
			}
			return 0;
		}
		boolean unloadAll = className == null;
		String[] regex;
		if (unloadAll) {
			// The single null entry only makes the loop below run once, because unloadAll bypasses
			// matching.
			regex = new String[1];
		} else {
			regex = new String[className.length];
			for (int i = 0; i < className.length; i++) {
				StringBuilder sb = new StringBuilder();
				StringBuilder sb0 = new StringBuilder();
				// Each "*" becomes ".*" and the text between stars is quoted literally, so "pay*"
				// becomes the quoted "pay" followed by ".*".
				for (char c : className[i].toCharArray()) {
					if (c == '*') {
						if (sb0.length() > 0) {
							sb.append(Pattern.quote(sb0.toString()));
						}
						sb.append(".*");
						sb0 = new StringBuilder();
					} else {
						sb0.append(c);
					}
				}
				if (sb0.length() > 0) {
					sb.append(Pattern.quote(sb0.toString()));
				}
				regex[i] = sb.toString();
			}
		}
		int Return = 0;
		if (regex.length > 0) {
			// Keys are copied to an array because entries are removed during the loop.
			for (Object k : fastRepos.keySet().toArray()) {
				for (String r : regex) {
					if (unloadAll || k.toString().matches(r)) {
						LoaderWithTime cl = fastRepos.remove(k);
						// Null when an earlier match already removed this key as another name's
						// alias, so each loader is closed and counted once.
						if (cl != null) {
							try {
								cl.close();
							} catch(IOException e) {
							}
							for (String fRepId : cl.fastRepIds) {
								fastRepos.remove(fRepId);
							}
							repos.remove(cl.repId);
							Return++;
						}
					}
				}
			}
		}
		if (Return > 0) {
			System.gc();
		}
		return Return;
	}

	/**
	 * Reads veltera.code_prefix.reload with default 1; an out-of-range number such as 5 becomes 1,
	 * and a non-number becomes 1 if Config treats it as true, else 0.
	 */
	public static void init() {
		String val = Config.getProperty("veltera.code_prefix.reload", Integer
				.toString(RELOAD_WHEN_MODIFIED));
		try {
			codePrefixReload = Integer.parseInt(val);
			if (codePrefixReload < RELOAD_ON_DEMAND
					|| codePrefixReload > RELOAD_ALL_ON_DEMAND)
				codePrefixReload = RELOAD_WHEN_MODIFIED;
		} catch (NumberFormatException ex) {
			if (Config.isTrue(val))
				codePrefixReload = RELOAD_WHEN_MODIFIED;
			else
				codePrefixReload = RELOAD_ON_DEMAND;
		}
	}
	static {
		// Runs once when the class initializes; init is public, so the mode can be read again
		// later.
		init();
	}

	/**
	 * Groups cached entries by call path; each inner vector holds the path followed by
	 * "key,timestamp" strings, with both levels sorted and case ignored on Windows.
	 */
	public static Vector<Vector<String>> getLoadedClasses() {
		Vector<Vector<String>> Return = new Vector<Vector<String>>();
		// Shared-mode classes are not tracked per loader, so the list stays empty.
		if (codePrefixReload == RELOAD_ALL_ON_DEMAND) {
			return Return;
		}
		final boolean isWindows = OSValidator.isWindows();
		Comparator<String> comp = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return isWindows ? o1.compareToIgnoreCase(o2) : o1
						.compareTo(o2);
			}
		};
		Map<String, Set<String>> map = new TreeMap<String, Set<String>>(comp);
		Map<String, LoaderWithTime> rep;
		// When-modified mode reports repos keys, which are location ids; on-demand mode reports
		// the requested names in fastRepos.
		if (codePrefixReload == RELOAD_WHEN_MODIFIED) {
			rep = repos;
		} else {
			rep = fastRepos;
		}
		for (String className : rep.keySet()) {
			LoaderWithTime cl = rep.get(className);
			String classLoc = cl.callPath;
			Set<String> l = map.get(classLoc);
			if (l == null) {
				map.put(classLoc, l = new TreeSet<String>(comp));
			}
			l.add(className + "," + cl.timestamp);
		}
		for (String path : map.keySet()) {
			Vector<String> v = new Vector<String>();
			Return.addElement(v);
			v.addElement(path);
			for (String className : map.get(path)) {
				v.addElement(className);
			}
		}
		return Return;
	}
}
