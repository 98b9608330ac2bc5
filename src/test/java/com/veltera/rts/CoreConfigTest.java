package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The settings rules every part of the runtime reads through: relative names, sources and their
 * order, typed values, the two-name form, change events and the built-in version settings.
 */
class CoreConfigTest {
	/**
	 * Settings are shared by the whole runtime; the unique suffix keeps these names apart from
	 * other tests and runs.
	 */
	private final String name = "coretest" + System.nanoTime();

	@Test
	void namesSourcesAndTypes() {
		String full = "veltera." + name;
		System.setProperty(full + ".n", " 42 ");
		try {
			// a relative name reads the system property under the prefix
			assertEquals(42, Config.getProperty("." + name + ".n", 0));
			// The full name returns the raw string with its spaces; only the numeric read ignores
			// them.
			assertEquals(" 42 ", Config.getProperty(full + ".n", "x"));
			// a value set at run time wins over the system property; unset hides both
			Config.setProperty("." + name + ".n", "7");
			assertEquals(7, Config.getProperty(full + ".n", 0));
			Config.unsetProperty(full + ".n");
			assertEquals(-1, Config.getProperty("." + name + ".n", -1));
		} finally {
			// Cleared in finally so the system property does not outlive the test.
			System.clearProperty(full + ".n");
		}
		Config.setProperty("." + name + ".b", "Yes");
		Config.setProperty("." + name + ".i", "12x");
		// "Yes" reads as true.
		assertTrue(Config.getProperty("." + name + ".b", false));
		assertEquals(5, Config.getProperty("." + name + ".i", 5), "not a number: the default");
		// Empty, null and "no" all read as false.
		assertFalse(Config.isTrue("") || Config.isTrue(null) || Config.isTrue("no"));
		// two names: the first, else the older alias, else the default
		Config.setProperty("." + name + ".old", "3");
		assertEquals(3, Config.getProperty("." + name + ".new", "." + name + ".old", 9));
		assertEquals("d", Config.getProperty("." + name + ".x", "." + name + ".y", "d"));
		Config.setProperty("." + name + ".new", "off");
		// The first name, once set, wins over the alias even when its value is false.
		assertFalse(Config.getProperty("." + name + ".new", "." + name + ".old", true));
		// loadProperties takes the text of a properties file
		Config.loadProperties("." + name + ".l1=a\n" + full + ".l2 = b\n");
		// A relative and a full name reach the same setting either way.
		assertEquals("a", Config.getProperty(full + ".l1", null));
		assertEquals("b", Config.getProperty("." + name + ".l2", null));
	}

	@Test
	void eventsCarryTheFullName() {
		List<String> seen = new ArrayList<String>();
		// The listener stays registered, so it keeps only events for this test's names.
		Config.addPropertyChangeListener(e -> {
			if (e.getPropertyName().contains(name)) {
				seen.add(e.getPropertyName() + "=" + e.getNewValue());
			}
		});
		Config.setProperty("." + name + ".ev", "1");
		Config.unsetProperty("veltera." + name + ".ev");
		// Events name the full "veltera." form even when set by a relative name; an unset carries
		// null.
		assertEquals(List.of("veltera." + name + ".ev=1", "veltera." + name + ".ev=null"), seen);
	}

	@Test
	void sqlDecodeAndVersionSettings() {
		Config.setProperty(".esql.sqlcode.-803", "-1");
		try {
			Hashtable t = Config.getSqlDecode();
			// The table keys each entry by the part after ".esql.sqlcode.".
			assertEquals("-1", t.get("-803"));
		} finally {
			Config.unsetProperty(".esql.sqlcode.-803");
		}
		assertEquals("Runtime " + RuntimeProperties.getFullVersionNumber(),
				Config.getProperty(".runtime.version", "version unknown"));
		assertEquals(Version.getCsVersion(), Config.getProperty(".runtime.cs.version", null));
		assertTrue(Config.getProperty(".file.index.version", "").startsWith("JIsam"));
	}
}
