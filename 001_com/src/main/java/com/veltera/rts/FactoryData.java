/*
 * Holds state shared across calls: external variables, shared memory, open external files, loader
 * and remote settings, and data kept per thread. The object listens to both Config and
 * LoggerFactory events. A trace level change refreshes the cached log and traceLib, a resource key
 * change drops the cached bundle, and a remote code prefix change reloads remoteConns. getTdd
 * gives each registered thread its own ThreadDependingData and uses a shared default for any other
 * thread.
 */
package com.veltera.rts;

import com.veltera.gui.ClientCall;
import com.veltera.io.CobolFile;
import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ResourceBundle;

public class FactoryData implements RuntimeErrorsNumbers, Serializable, PropertyChangeListener {
	public final String rcsid = "$Id: FactoryData.java 24647 2017-10-27 08:04:56Z dev_two $";
	private ThreadDependingData ptdd = new ThreadDependingData();
	private Hashtable htdd;
	public Hashtable externVars = new Hashtable();
	public final LinkedList monitorList = new LinkedList();
	public Hashtable sharedMem = new Hashtable();
	public final Hashtable extFiles = new Hashtable();
	public String loaderDesc = "";
	public CallLoader loader;
	public ClientCall clientCall;
	public RemoteConnections remoteConns;
	public boolean closeOnExit;
	public Hashtable recurCallList;
	public boolean decimalPointIsComma;
	public char currencyChar;
	public Hashtable automatedActionTable = new Hashtable();
	public Logger log;
	public boolean traceLib;
	public ResourceBundle resource;
	public ResourceBundle systemResource;
	public Factory xArgs = new Factory();
	public String[] gArgs;
	public String envName;
	public String envValue;

	/**
	 * log is null unless TR_C_STACK is set, and traceLib is true only when TR_LIB_STACK is set.
	 * The first LoggerFactory.get may build the logger from the global settings.
	 */
	public FactoryData() {
		Config.addPropertyChangeListener(this);
		log = LoggerFactory.get(LoggerFactory.TR_C_STACK);
		traceLib = LoggerFactory.get(LoggerFactory.TR_LIB_STACK) != null;
		LoggerFactory.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String key = evt.getPropertyName();
		if (key.startsWith(Config.getPrefix() + "resource.")) {
			resource = null;
		} else if (key.equals(Config.getPrefix() + "tracelevel")) {
			log = LoggerFactory.get(LoggerFactory.TR_C_STACK);
    		traceLib = LoggerFactory.get(LoggerFactory.TR_LIB_STACK) != null;
    	} else if (key.equals(Config.getPrefix() + "remote.code_prefix")) { //$NON-NLS-1$
			// remoteConns has to be assigned before a code_prefix change arrives, because it is
			// dereferenced here.
			remoteConns.load();
		}
	}

	public RemoteConnections getRemoteConnections() {
		return remoteConns;
	}

	/**
	 * Registering a thread again replaces its data with a fresh instance.
	 */
	public synchronized void addThreadDependingData(Thread t) {
		if (htdd == null) {
			htdd = new Hashtable();
		}
		htdd.put(t, new ThreadDependingData());
	}

	/**
	 * The map is dropped once the last thread is removed, so getTdd returns ptdd without a lookup.
	 */
	public synchronized void removeThreadDependingData(Thread t) {
		if (htdd != null && htdd.remove(t) != null && htdd.isEmpty()) {
			htdd = null;
		}
	}

	/**
	 * Synchronized with add and remove, so htdd cannot become null between the null check and the
	 * lookup.
	 */
	public synchronized ThreadDependingData getTdd() {
		ThreadDependingData tdd;
		if (htdd == null) {
			tdd = ptdd;
		} else {
			tdd = (ThreadDependingData) htdd.get(Thread.currentThread());
			if (tdd == null)
				tdd = ptdd; // nessun dato per questo thread: usa quelli principali
		}
		return tdd;
	}

	/**
	 * Calls finalize on each file, then clears the table. A Throwable is rethrown unchecked, and
	 * in that case the table is left uncleared.
	 */
	public void closeExtFiles() {
		try {
			if (!extFiles.isEmpty()) {
				for (Enumeration e = extFiles.elements(); e.hasMoreElements();) {
					((CobolFile) e.nextElement()).finalize();
				}
				extFiles.clear();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so a checked throwable passes through unwrapped. The return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
