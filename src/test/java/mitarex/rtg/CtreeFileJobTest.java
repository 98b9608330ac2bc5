/*
 * Exercises CtreeFile through CtreeEnv, which keeps records by file name across opens, using
 * 12-byte records with two keys given as offset and length pairs. Each call reports through a
 * CtreeStatus that holds the error of the last failing call. The tests cover the record
 * operations, failures for absent keys and files, a close that reaches the engine once, and calls
 * from several threads on one file that the engine never sees overlap.
 */
package mitarex.rtg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * CtreeFile over the stand-in engine (stubs/.../CtreeEnv): records of 4-byte id (key 0) and
 * 6-byte name (key 1).
 */
class CtreeFileJobTest {

	/**
	 * Key 0 is bytes 0 to 3 (the id) and key 1 is bytes 4 to 9 (the name); the last two bytes of a
	 * record are not part of any key.
	 */
	static final int[][] KEYS = { {0, 4}, {4, 6} };
	static final short NO_LOCK = 1;

	/**
	 * ASCII gives one byte per character, so string lengths equal record lengths.
	 */
	static byte[] rec(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static String str(byte[] b, int len) {
		return new String(b, 0, len, StandardCharsets.US_ASCII);
	}

	@Test
	void writeReadStartNextPreviousRewriteDeleteClose() {
		CtreeEnv env = new CtreeEnv();
		CtreeStatus st = new CtreeStatus();
		CtreeFile f = env.open("customers", CtreeConstant.Foutput, KEYS, st);
		assertEquals(0, st.getError());
		for (String r : new String[] {"0002BROWN 10", "0001SMITH 20", "0003ADAMS 30"}) {
			assertTrue(f.write(rec(r), 0, r.length(), NO_LOCK, st));
		}
		// Id 0001 already exists, so the write fails with E_DUPLICATE.
		assertFalse(f.write(rec("0001OTHER 99"), 0, 12, NO_LOCK, st));
		assertEquals(CtreeConstant.E_DUPLICATE, st.getError());

		// The key bytes in the buffer pick the record, and the read overwrites the buffer with it.
		byte[] buf = rec("0002        ");
		assertEquals(12, f.read(buf, 0, 0, NO_LOCK, st));
		assertEquals("0002BROWN 10", str(buf, 12));

		// by name: ADAMS, BROWN, SMITH
		byte[] key = rec("0000B           ");
		// A name starting with B and padded with spaces, at offset 4, positions at the first name
		// not less than it, BROWN.
		assertTrue(f.start(key, 0, 1, 1, CtreeConstant.F_NOT_LESS, st));
		assertEquals(12, f.next(buf, 0, NO_LOCK, st));
		assertEquals("0002BROWN 10", str(buf, 12));
		assertEquals(12, f.next(buf, 0, NO_LOCK, st));
		assertEquals("0001SMITH 20", str(buf, 12));
		assertEquals(0, f.next(buf, 0, NO_LOCK, st));
		assertEquals(CtreeConstant.E_NOT_FOUND, st.getError());
		// After the end is hit, previous returns BROWN, the record before the last one read.
		assertEquals(12, f.previous(buf, 0, NO_LOCK, st));
		assertEquals("0002BROWN 10", str(buf, 12));
		// Positioning before names that start with B lets previous return ADAMS.
		assertTrue(f.start(rec("0000B     "), 0, 1, 1, CtreeConstant.F_LESS, st));
		assertEquals(12, f.previous(buf, 0, NO_LOCK, st));
		assertEquals("0003ADAMS 30", str(buf, 12));

		assertTrue(f.rewrite(rec("0003ADAMS 31"), 0, 12, NO_LOCK, st));
		assertTrue(f.delete(rec("0002"), 0, st));
		byte[] info = new byte[8];
		assertTrue(f.info(CtreeEnv.INFO_RECORDS, info, st));
		// The record count comes back as text: three written minus one deleted is 2.
		assertEquals('2', info[0]);
		assertTrue(f.sqlinfo("CREATE TABLE customers (id CHAR(4))", (byte) 0, st));
		assertTrue(f.unlock(st));

		buf = rec("0003        ");
		assertEquals(12, f.read(buf, 0, 0, NO_LOCK, st));
		assertEquals("0003ADAMS 31", str(buf, 12));
		assertTrue(f.close(st));
		// A second close still succeeds.
		assertTrue(f.close(st));

		// the records stay in the env: a new open sees them
		CtreeFile again = env.open("customers", CtreeConstant.Fio, null, st);
		assertEquals(12, again.next(buf, 0, NO_LOCK, st));
		assertEquals("0001SMITH 20", str(buf, 12));
	}

	@Test
	void missingKeyFillsTheStatus() {
		CtreeEnv env = new CtreeEnv();
		CtreeStatus st = new CtreeStatus();
		CtreeFile f = env.open("f", CtreeConstant.Foutput, KEYS, st);
		f.write(rec("0001SMITH "), 0, 10, NO_LOCK, st);
		byte[] buf = rec("0009      ");
		// An absent key returns length 0 with E_NOT_FOUND, as start and rewrite do below.
		assertEquals(0, f.read(buf, 0, 0, NO_LOCK, st));
		assertEquals(CtreeConstant.E_NOT_FOUND, st.getError());
		assertFalse(f.start(buf, 0, 0, 4, CtreeConstant.F_EQUALS, st));
		assertEquals(CtreeConstant.E_NOT_FOUND, st.getError());
		assertFalse(f.rewrite(buf, 0, 10, NO_LOCK, st));
		assertEquals(CtreeConstant.E_NOT_FOUND, st.getError());
		// Opening an unknown file for input yields null and E_MISSING_FILE.
		assertEquals(null, env.open("none", CtreeConstant.Finput, null, st));
		assertEquals(CtreeConstant.E_MISSING_FILE, st.getError());
	}

	/** Counts what reaches the engine, and how many calls are inside it at once. */
	static class CountingEnv extends CtreeEnv {
		final AtomicInteger closes = new AtomicInteger();
		/**
		 * inside counts next calls in progress, and most keeps the highest count seen.
		 */
		final AtomicInteger inside = new AtomicInteger();
		final AtomicInteger most = new AtomicInteger();

		@Override
		public boolean close(CtreeFile file, long handle, CtreeStatus status) {
			closes.incrementAndGet();
			return super.close(file, handle, status);
		}

		@Override
		public int next(long handle, byte[] record, int start, short noLock, CtreeStatus status) {
			most.accumulateAndGet(inside.incrementAndGet(), Math::max);
			try {
				// The short sleep widens the window in which an overlapping call would raise
				// inside above 1.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			inside.decrementAndGet();
			return 0;
		}
	}

	@Test
	void closedHandleReachesTheEngineOnlyOnce() {
		CountingEnv env = new CountingEnv();
		CtreeStatus st = new CtreeStatus();
		CtreeFile f = env.open("f", CtreeConstant.Foutput, KEYS, st);
		assertTrue(f.close(st));
		assertTrue(f.close(st));
		// Two closes on the file, but the engine is closed once.
		assertEquals(1, env.closes.get());
		// after close the calls pass the -1 handle on, and the engine refuses it
		assertEquals(0, f.read(rec("0001      "), 0, 0, NO_LOCK, st));
		assertEquals(CtreeConstant.E_PARAM_ERR, st.getError());
		assertFalse(f.write(rec("0001SMITH "), 0, 10, NO_LOCK, st));
		assertEquals(CtreeConstant.E_PARAM_ERR, st.getError());
	}

	@Test
	void callsOnOneFileNeverOverlap() throws Exception {
		CountingEnv env = new CountingEnv();
		CtreeFile f = env.open("f", CtreeConstant.Foutput, KEYS, new CtreeStatus());
		List<Thread> threads = new ArrayList<>();
		// Four threads each call next 15 times on the same file.
		for (int t = 0; t < 4; t++) {
			Thread th = new Thread(() -> {
				for (int i = 0; i < 15; i++) {
					f.next(new byte[10], 0, NO_LOCK, new CtreeStatus());
				}
			});
			threads.add(th);
			th.start();
		}
		for (Thread th : threads) {
			th.join();
		}
		// A maximum of 1 means CtreeFile let only one call into the engine at a time.
		assertEquals(1, env.most.get());
	}
}
