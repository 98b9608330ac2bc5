package com.veltera.rts;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The run's registry of per-environment objects, keyed by their class. Each thread has its own
 * environment, made on first use and dropped by destroyEnv.
 * <p>
 * Classes registered with setLoaded take part in the end of a thread's run: when its environment
 * is destroyed, their static stopRun(Thread) method, if they have one, is called first.
 */
public class VelteraSystem {
	/**
	 * Weak keys let an ended thread's environment be reclaimed without destroyEnv; WeakHashMap is
	 * not thread-safe, so every access locks envs.
	 */
	private static final Map<Thread, Hashtable<Class, Object>> envs = new WeakHashMap<Thread, Hashtable<Class, Object>>();
	/**
	 * Registration order is the order of the stopRun calls; duplicates are dropped.
	 */
	private static final List<Class> loaded = new ArrayList<Class>();

	private static Hashtable<Class, Object> getEnv(Thread t, boolean create) {
		synchronized (envs) {
			Hashtable<Class, Object> env = envs.get(t);
			if (env == null && create) {
				envs.put(t, env = new Hashtable<Class, Object>());
			}
			return env;
		}
	}

	/**
	 * The object stored for this class in the current thread's environment, or null.
	 */
	public static Object get(Class key) {
		// Even a read makes an environment for the current thread.
		return getEnv(Thread.currentThread(), true).get(key);
	}

	/**
	 * Stores the object for this class in the current thread's environment; null removes it.
	 */
	public static void set(Class key, Object value) {
		Hashtable<Class, Object> env = getEnv(Thread.currentThread(), true);
		if (value == null) {
			// Hashtable rejects null values, so null means removal.
			env.remove(key);
		} else {
			env.put(key, value);
		}
	}

	/**
	 * The object stored for this class in the environment of the given thread, or null; no
	 * environment is made.
	 */
	public static Object getIfExists(Class key, Thread t) {
		// Makes no environment, so looking at another thread leaves nothing behind.
		Hashtable<Class, Object> env = getEnv(t, false);
		return env == null ? null : env.get(key);
	}

	/**
	 * Records a class whose static stopRun(Thread) is to be called when an environment ends.
	 */
	public static void setLoaded(Class clazz) {
		synchronized (loaded) {
			if (!loaded.contains(clazz)) {
				loaded.add(clazz);
			}
		}
	}

	/**
	 * Ends the environment of the thread: the stopRun(Thread) of each loaded class runs, then the
	 * environment is dropped.
	 */
	public static void destroyEnv(Thread t) {
		destroyEnv(t, false);
	}

	/**
	 * As destroyEnv, and each Finalizable object of the environment gets myFinalize().
	 */
	public static void destroyAndFinalizeEnv(Thread t) {
		destroyEnv(t, true);
	}

	private static void destroyEnv(Thread t, boolean finalize) {
		// A thread with no environment gets no stopRun calls.
		if (getEnv(t, false) == null) {
			return;
		}
		Class[] classes;
		synchronized (loaded) {
			// A copy, so stopRun runs without the lock and may register classes; those are not
			// called this time.
			classes = loaded.toArray(new Class[loaded.size()]);
		}
		for (int i = 0; i < classes.length; i++) {
			try {
				// getMethod finds only public methods; an instance stopRun is skipped.
				Method m = classes[i].getMethod("stopRun", new Class[] { Thread.class });
				if (Modifier.isStatic(m.getModifiers())) {
					m.invoke(null, new Object[] { t });
				}
			} catch (NoSuchMethodException e) {
				// nothing to stop for this class
			} catch (Exception e) {
				// The first failing stopRun stops the rest, and the environment is then not
				// removed.
				throw new VelteraRuntimeException(e);
			}
		}
		Hashtable<Class, Object> env;
		synchronized (envs) {
			// Removed only after stopRun, so stopRun can still read the thread's objects.
			env = envs.remove(t);
		}
		// If myFinalize calls get or set on this same thread, a fresh environment is made.
		if (finalize && env != null) {
			for (Iterator it = env.values().iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof Finalizable) {
					((Finalizable) o).myFinalize();
				}
			}
		}
	}
}
