/*
 * Holds runtime state shared by the factory, including external variables, shared memory, open
 * external files, the loader and remote connections. Thread-specific data sits in a table keyed by
 * Thread, which is created on the first registration and dropped when the last thread is removed;
 * getTdd falls back to the primary instance for any thread that is not registered. The object
 * listens for configuration and logger property changes and refreshes the resource bundle, the
 * logger and the remote connections in response.
 */
package com.veltera.rts;

import com.veltera.gui.ClientCall;
import com.veltera.gui.ScreenUtility;
import com.veltera.io.CobolFile;
import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ResourceBundle;

import lombok.SneakyThrows;

/**
 * Factory local data used by the factory.
 */
 public class FactoryData implements RuntimeErrorsNumbers, Serializable, PropertyChangeListener {
	// Thread depending data
	private ThreadDependingData ptdd;
	/**
	 * Null until a thread is registered and reset to null when the last one is removed, so getTdd
	 * can skip the lookup.
	 */
	private Hashtable htdd; // Hashtable of ThreadDependingData
	// Runtime specific data
	public Hashtable externVars;
	public final LinkedList monitorList;
	public Hashtable sharedMem;
	public final Hashtable extFiles;
	public String loaderDesc;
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
	/**
	 * Active Resource Bundle
	 */
	public ResourceBundle resource;
	public ResourceBundle systemResource;
	public Factory xArgs;
	public String[] gArgs;
	public String envName;
	public String envValue;

	public FactoryData() {
		ptdd = new ThreadDependingData();
		externVars = new Hashtable();
		monitorList = new LinkedList();
		sharedMem = new Hashtable();
		extFiles = new Hashtable();
		loaderDesc = "";
		xArgs = new Factory();

		Config.addPropertyChangeListener(this);
		log = LoggerFactory.get(2);
		traceLib = LoggerFactory.get(1024) != null;

		LoggerFactory.addPropertyChangeListener(this);
		String prop, itemFile;
		// Runs twice, copying the configured input and output file properties into the GUI
		// factory; an IOException skips only that one property.
		for (int f = 0; f < 2; f++) {
			prop = Config.getPrefix() + (f == 0 ? "file.indd" : "file.outdd");
			if ((itemFile = Config.getProperty(prop, null)) != null) {
				try {
					ScreenUtility.getGuiFactory().setProperty(prop, itemFile);
				} catch (IOException ioex) { // NOPMD
				}
			}
		}
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String key = evt.getPropertyName();
		if (key.startsWith(Config.getPrefix() + "resource.")) {
			// Any resource.* change drops the cached bundle.
			resource = null;
		} else if (key.equals(Config.getPrefix() + "tracelevel")) {
			log = LoggerFactory.get(2);
			traceLib = LoggerFactory.get(1024) != null;
		} else if (key.equals(Config.getPrefix() + "remote.code_prefix")) {
			// Requires remoteConns to have been assigned before this key changes.
			remoteConns.load();
		}
	}

	public RemoteConnections getRemoteConnections() {
		return remoteConns;
	}

	/**
	 * Registering the same thread again replaces its data with a fresh instance.
	 */
	public synchronized void addThreadDependingData(Thread t) {
		if (htdd == null) {
			htdd = new Hashtable();
		}
		htdd.put(t, new ThreadDependingData());
	}
	
	public synchronized void removeThreadDependingData(Thread t) {
		if (htdd != null) {
			if (htdd.remove(t) != null && htdd.isEmpty()) {
			    htdd = null;
			}
		}
	}

	/**
	 * Reads htdd into a local once, because this method is not synchronized and a concurrent
	 * removal may set the field to null between the check and the lookup.
	 */
	public ThreadDependingData getTdd() {
		ThreadDependingData tdd;
		Hashtable h = htdd;
		if (h == null) {
			tdd = ptdd;
		} else {
			tdd = (ThreadDependingData) h.get(Thread.currentThread());
			if (tdd == null) {
				tdd = ptdd;
			}
		}
		return tdd;
	}

	@SneakyThrows
	public void closeExtFiles() {
		// Each external file is finalized and then the table is cleared; @SneakyThrows lets any
		// checked exception from finalize propagate without a throws clause.
		if (!extFiles.isEmpty()) {
			for (Enumeration en = extFiles.elements(); en.hasMoreElements();) {
				((CobolFile) en.nextElement()).finalize();
			}
			extFiles.clear();
		}
	}

}
