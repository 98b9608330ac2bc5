package com.veltera.logger;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.veltera.rts.Config;
import com.veltera.rts.FactoryData;
import com.veltera.rts.Factory;
import com.veltera.rts.RuntimeProperties;
import com.veltera.rts.VelteraSystem;

/**
 * Logging as a run sees it: the settings veltera.tracelevel and veltera.logfile, read when the
 * run first asks for a logger. Each run is a thread with its own environment.
 */
class CoreLoggerTest {
	/** Runs the body as a run of its own, and ends the run's environment after it. */
	static <T> T inRun(Callable<T> body) throws Exception {
		// Holds the body's result or the Throwable it threw, handed from the run thread back to
		// the test thread.
		AtomicReference<Object> result = new AtomicReference<Object>();
		Thread t = new Thread(() -> {
			try {
				result.set(body.call());
			} catch (Throwable e) {
				result.set(e);
			} finally {
				// Ended in finally so the log is closed and its lock file released even when the
				// body throws.
				VelteraSystem.destroyAndFinalizeEnv(Thread.currentThread());
			}
		});
		t.start();
		t.join();
		// A failure on the run thread would not fail the test by itself; it is thrown again here.
		if (result.get() instanceof Throwable) {
			throw new AssertionError((Throwable) result.get());
		}
		return (T) result.get();
	}

	/*
	 * The settings are changed inside the runs: their change events reach every run's data, and
	 * whatever a listener opens then belongs to the run and ends with it.
	 */

	@Test
	void traceLevelGivesALoggerWritingToTheLogFile(@TempDir Path dir) throws Exception {
		String file = inRun(() -> {
			Config.setProperty(".logfile", dir + "/logs/%yyyy%mm%dd-veltera%g.log");
			Config.setProperty(".tracelevel", "258"); // C_STACK | ESQL
			try {
				Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL);
				assertNotNull(log);
				assertNull(LoggerFactory.get(LoggerFactory.TR_IO), "bit not in the trace level");
				log.info("EsqlRuntime: CONNECT test");
				Factory.log("CHECK DIVIDE: detected divide by 0");
				return LoggerFactory.getLogFile();
			} finally {
				// Unset in finally so these settings do not reach later runs or tests.
				Config.unsetProperty(".tracelevel");
				Config.unsetProperty(".logfile");
			}
		});
		// %yyyy%mm%dd becomes the BASIC_ISO_DATE form of today; %g stays in the name, and the
		// first file written replaces it with 0.
		String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		assertEquals(dir + "/logs/" + day + "-veltera%g.log", file);
		Path written = dir.resolve("logs").resolve(day + "-veltera0.log");
		String text = Files.readString(written);
		assertTrue(text.contains("] VELTERA " + RuntimeProperties.getFullVersionNumber()), text);
		assertTrue(text.contains("] EsqlRuntime: CONNECT test"), text);
		assertTrue(text.contains("] CHECK DIVIDE: detected divide by 0"), text);
		// the end of the run closed the log and released its lock file
		assertFalse(Files.exists(dir.resolve("logs").resolve(day + "-veltera0.log.lck")));
		// A new run with the settings unset finds no trace level and gets no logger.
		assertNull(inRun(() -> LoggerFactory.get(LoggerFactory.TR_ESQL)), "no trace level, no logger");
	}

	@Test
	void runDataFollowsTraceLevelChanges(@TempDir Path dir) throws Exception {
		inRun(() -> {
			Config.setProperty(".logfile", dir + "/v%g.log");
			Config.setProperty(".tracelevel", "2");
			try {
				FactoryData fd = Factory.getCurrent();
				assertSame(fd, Factory.getCurrent());
				assertNotNull(fd.log);
				// The setting's change event clears the run's logger and its log file.
				LoggerFactory.setTraceLevel(LoggerFactory.TR_NONE);
				assertNull(fd.log, "FactoryData hears veltera.tracelevel");
				assertNull(LoggerFactory.getLogFile());
				LoggerFactory.setTraceLevel(LoggerFactory.TR_C_STACK);
				assertNotNull(fd.log);
				return null;
			} finally {
				Config.unsetProperty(".tracelevel");
				Config.unsetProperty(".logfile");
			}
		});
	}

	@Test
	void setTraceLevelStartsLoggingWithoutAConfiguredLevel(@TempDir Path dir) throws Exception {
		inRun(() -> {
			Config.setProperty(".logfile", dir + "/t%g.log");
			try {
				// No veltera.tracelevel is set; setTraceLevel alone brings up the logger.
				LoggerFactory.setTraceLevel(LoggerFactory.TR_C_STACK);
				assertNotNull(Factory.getCurrent().log);
				return null;
			} finally {
				Config.unsetProperty(".logfile");
			}
		});
	}

	@Test
	void logFileNameHundredths() {
		// Retried until both clock reads fall in the same hundredth, since only then is the
		// expected value certain.
		for (int tries = 0; tries < 100; tries++) {
			long before = System.currentTimeMillis();
			String cc = LoggerFactory.decodeName("%cc");
			long after = System.currentTimeMillis();
			if (before / 10 == after / 10) {
				// For a time ending in .347 seconds, 347 / 10 gives "34".
				assertEquals(String.format("%02d", before % 1000 / 10), cc);
				return;
			}
		}
		fail("clock too busy");
	}

	/**
	 * %t becomes java.io.tmpdir.
	 */
	@Test
	void logFileNameTempFolder() {
		// the default veltera.logfile
		assertEquals(System.getProperty("java.io.tmpdir") + "/veltera%g.log",
				LoggerFactory.decodeName("%t/veltera%g.log"));
	}
}
