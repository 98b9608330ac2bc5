package com.veltera.rts;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The runtime settings. A name that begins with '.' is relative to the prefix, so ".jdbc.driver"
 * means "veltera.jdbc.driver"; any other name is used as it is.
 * <p>
 * A setting is looked up first among the values given at run time (setProperty, loadProperties),
 * then among the JVM's system properties (-Dveltera.x=...). unsetProperty hides both. The
 * version settings (veltera.runtime.version, veltera.runtime.cs.version,
 * veltera.file.index.version) have the runtime's own values when nothing else gives them.
 * <p>
 * An instance holds its own set of values; the static getProperty(Config, ...) forms read from
 * it, and from the global settings when it is null.
 */
public class Config {
	/** The prefix of every setting, with its trailing dot. */
	private static final String PREFIX = "veltera.";
	/** Prefix of the SQLCODE translation table: veltera.esql.sqlcode.&lt;code&gt;=&lt;new code&gt; */
	private static final String SQLCODE_PREFIX = PREFIX + "esql.sqlcode.";

	/**
	 * This map is also the lock for unsetProps. Both are only read or changed inside synchronized
	 * (runtimeProps).
	 */
	private static final Map<String, String> runtimeProps = new HashMap<String, String>();
	/**
	 * Names cleared at run time that still have a system property. Holding them here keeps that
	 * property hidden from lookup.
	 */
	private static final Set<String> unsetProps = new HashSet<String>();
	/**
	 * Keyed by ByteBuffer so two arrays with the same bytes are the same name; byte[] keys would
	 * compare by identity.
	 */
	private static final Map<ByteBuffer, byte[]> byteProps = new HashMap<ByteBuffer, byte[]>();
	private static final PropertyChangeSupport changeListeners = new PropertyChangeSupport(Config.class);

	private final Properties props;

	public Config(Properties props) {
		this.props = props;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A name that begins with '.' gets the prefix in front of it.
	 */
	private static String fullName(String name) {
		if (name.startsWith(".")) {
			return PREFIX + name.substring(1);
		}
		return name;
	}

	/**
	 * The value of a setting, or null when it is not set.
	 */
	private static String lookup(String name) {
		String key = fullName(name);
		synchronized (runtimeProps) {
			String value = runtimeProps.get(key);
			if (value != null) {
				return value;
			}
			// A hidden name stops here. An unset setting therefore falls back neither to the
			// system property nor to the built-in version value.
			if (unsetProps.contains(key)) {
				return null;
			}
		}
		String value = System.getProperty(key);
		return value != null ? value : infoProperty(key);
	}

	/**
	 * The settings that tell about the runtime itself, unless given otherwise: its version, the
	 * client/server protocol version and the index file engine's version.
	 */
	private static String infoProperty(String key) {
		if (key.equals(PREFIX + "runtime.version")) {
			return "Runtime " + Version.getVersion();
		} else if (key.equals(PREFIX + "runtime.cs.version")) {
			return Version.getCsVersion();
		} else if (key.equals(PREFIX + "file.index.version")) {
			return IT.gallaza.isam.Isam.version();
		}
		return null;
	}

	private static String lookup(Config cf, String name) {
		if (cf == null) {
			return lookup(name);
		}
		// With an instance, only its own Properties are read: no runtime values, no system
		// properties, no version defaults.
		return cf.props.getProperty(fullName(name));
	}

	private static int toInt(String value, int def) {
		if (value == null) {
			return def;
		}
		try {
			// Surrounding spaces are allowed: " 42 " gives 42. "4x" or "" gives def.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean toBoolean(String value, boolean def) {
		if (value == null) {
			return def;
		}
		// A set value outside isTrue's words is false, not def: "maybe" with def true gives false.
		return isTrue(value);
	}

	/**
	 * "true", "yes", "on", "y", "t", "s", "si" and "1" are true, in any case; anything else, the
	 * empty string and null are false.
	 */
	public static boolean isTrue(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim().toLowerCase();
		return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("y")
				|| v.equals("t") || v.equals("s") || v.equals("si") || v.equals("1");
	}

	public static String getProperty(String name, String def) {
		String value = lookup(name);
		return value != null ? value : def;
	}

	public static int getProperty(String name, int def) {
		return toInt(lookup(name), def);
	}

	public static boolean getProperty(String name, boolean def) {
		return toBoolean(lookup(name), def);
	}

	/**
	 * The first name, else the second (an older name of the same setting), else the default.
	 */
	public static String getProperty(String name, String altName, String def) {
		String value = lookup(name);
		if (value == null) {
			value = lookup(altName);
		}
		return value != null ? value : def;
	}

	public static int getProperty(String name, String altName, int def) {
		// A value under name that does not parse gives def; altName is not consulted, because it
		// is read only when name is unset.
		return toInt(getProperty(name, altName, (String) null), def);
	}

	public static boolean getProperty(String name, String altName, boolean def) {
		return toBoolean(getProperty(name, altName, (String) null), def);
	}

	public static String getProperty(Config cf, String name, String def) {
		String value = lookup(cf, name);
		return value != null ? value : def;
	}

	public static int getProperty(Config cf, String name, int def) {
		return toInt(lookup(cf, name), def);
	}

	public static boolean getProperty(Config cf, String name, boolean def) {
		return toBoolean(lookup(cf, name), def);
	}

	public static void setProperty(String name, String value) {
		String key = fullName(name);
		String old;
		synchronized (runtimeProps) {
			// lookup takes the same lock again, which Java allows. old is the value visible
			// before, even one that came from a system property.
			old = lookup(key);
			if (value == null) {
				runtimeProps.remove(key);
				// Removing only the runtime value would let the system property show through, so
				// the name is marked as hidden. With no system property there is nothing to hide.
				if (System.getProperty(key) != null) {
					unsetProps.add(key);
				}
			} else {
				runtimeProps.put(key, value);
				// A new value cancels an earlier unset.
				unsetProps.remove(key);
			}
		}
		// Listeners run outside the lock. No event fires when old and new are equal and not null.
		changeListeners.firePropertyChange(key, old, value);
	}

	public static void unsetProperty(String name) {
		setProperty(name, null);
	}

	/**
	 * Loads settings given as the text of a properties file ("name=value" lines).
	 */
	public static void loadProperties(String text) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(text));
		} catch (IOException e) {
			throw new VelteraRuntimeException(e);
		}
		// Each name goes through setProperty, so listeners get one event per setting.
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			setProperty(name, p.getProperty(name));
		}
	}

	/**
	 * Stores a value under a name given as bytes. Both are kept as given.
	 */
	public static void putProperty(byte[] name, byte[] value) {
		synchronized (byteProps) {
			// Both arrays are copied, so later changes by the caller alter neither the key nor the
			// stored value. A null name fails; a null value is stored.
			byteProps.put(ByteBuffer.wrap(name.clone()), value == null ? null : value.clone());
		}
	}

	/**
	 * Listeners get the full name of each setting that changes, e.g. "veltera.tracelevel".
	 */
	public static void addPropertyChangeListener(PropertyChangeListener l) {
		changeListeners.addPropertyChangeListener(l);
	}

	/**
	 * The SQLCODE translation table, from the settings veltera.esql.sqlcode.&lt;code&gt;=&lt;new
	 * code&gt;: decimal code text to decimal code text.
	 */
	public static Hashtable getSqlDecode() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		Properties sys = System.getProperties();
		for (String key : sys.stringPropertyNames()) {
			if (key.startsWith(SQLCODE_PREFIX)) {
				addSqlCode(table, key);
			}
		}
		Set<String> keys;
		synchronized (runtimeProps) {
			// The keys are copied under the lock. addSqlCode then runs lookup, which locks again,
			// outside it.
			keys = new HashSet<String>(runtimeProps.keySet());
		}
		for (String key : keys) {
			if (key.startsWith(SQLCODE_PREFIX)) {
				addSqlCode(table, key);
			}
		}
		return table;
	}

	private static void addSqlCode(Hashtable<String, String> table, String key) {
		String value = lookup(key);
		// Code and value must both parse as ints. The code is normalised and the value kept as
		// trimmed text: veltera.esql.sqlcode.-0803= 100 gives "-803" -> "100". A code of exactly
		// Integer.MIN_VALUE is dropped, since it equals the failure marker.
		String code = key.substring(SQLCODE_PREFIX.length()).trim();
		if (value != null && toInt(code, Integer.MIN_VALUE) != Integer.MIN_VALUE
				&& toInt(value, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
			table.put(String.valueOf(Integer.parseInt(code)), value.trim());
		}
	}
}
