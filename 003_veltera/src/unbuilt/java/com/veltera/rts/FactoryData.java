/*
 * Holds per-program runtime state: call types, external variables and files, loggers, resources
 * and the call loader. It listens to Config and logger property changes to refresh loggers, reset
 * resources or call types, and reload remote connections. getCallLoader rebuilds the CallLoader
 * only when its arguments change, and createCallHandler loads its handler class through it.
 * Thread-depending data is kept per registered thread, with a default instance for every other
 * thread.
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

public class FactoryData implements RuntimeErrorsNumbers, Serializable, PropertyChangeListener {

	// callTypes : map of call types of the called programs
	public Hashtable<String,CallType> callsTypes;

	/**
	 * Records the arguments of the last CallLoader built, so repeated calls with the same
	 * arguments reuse it; it starts as "" and false.
	 */
	private static class LoaderDesc {
		final String codePrefix;
		final boolean applyCodePath;
		LoaderDesc(String cp, boolean acp) {
			codePrefix = cp;
			applyCodePath = acp;
		}
		boolean equals(String cp, boolean acp) {
			return codePrefix.equals(cp) && (applyCodePath == acp);
		}
	}
	private LoaderDesc loaderDesc;

	// program data depending on thread context
	private ThreadDependingData ptdd = new ThreadDependingData();
	/**
	 * Maps each thread to its ThreadDependingData; null until the first thread is added, and set
	 * back to null when the last one is removed.
	 */
	private Hashtable htdd;
	// external variables 
	public Hashtable externVars = new Hashtable();

	// monitor list
	public final LinkedList monitorList = new LinkedList();

	// name space for shared variables
	public Hashtable sharedMem = new Hashtable();

	// external files
	public final Hashtable extFiles = new Hashtable();
	public CallLoader loader;
	public ClientCall clientCall;
	public RemoteConnections remoteConns;
	
	public boolean closeOnExit;
	public Hashtable recurCallList;

	public boolean decimalPointIsComma; // for COBOL decimal point
	
	public char currencyChar;
	
	public Hashtable automatedActionTable = new Hashtable();

	public Logger log,anyLog;
	public boolean traceLib;
	
	// resource bundle
	public ResourceBundle resource;
	public ResourceBundle systemResource;	

	public Factory xArgs = new Factory();
	
	public String gArgs[]; 
	
	public String envName; // environment variable name
	public String envValue; // environment variable value

	public CallHandler callHandler;

	public FactoryData() {
		super();
		callsTypes = new Hashtable<String,CallType>();
		loaderDesc = new LoaderDesc("", false);
		Config.addPropertyChangeListener(this);
		log = LoggerFactory.get(2);
		anyLog = LoggerFactory.get(-1);
		traceLib = LoggerFactory.get(1024) != null;
		LoggerFactory.addPropertyChangeListener(this);
		// Existing indd and outdd settings are forwarded to the GUI factory, and a failing
		// setProperty is ignored.
		for (String prop : new String[] {
				Config.getPrefix() + "file.indd",
				Config.getPrefix() + "file.outdd"
		}) {
			String value = Config.getProperty(prop, null);
			if (value != null) {
				try {
					ScreenUtility.getGuiFactory().setProperty(prop, value);
				} catch(IOException e) {
				}
			}
		}
	}

	/**
	 * Loads the handler class through the code-prefix loader when one exists, otherwise through
	 * Factory.classForName; any failure is printed and leaves callHandler unchanged.
	 */
	public void createCallHandler(String callHdlClassName, String codePrefix, boolean applyCodePath) {
		try {
			Class<CallHandler> cls;
			CallLoader ld = getCallLoader(codePrefix, applyCodePath);
			if (ld != null) {
				cls = (Class<CallHandler>)ld.loadClass(callHdlClassName);
			} else {
				cls = (Class<CallHandler>)Factory.classForName(callHdlClassName);
			}
			callHandler = cls.newInstance();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * On a first call with "" and false the descriptor already matches, so loader stays null; a
	 * prefix with no entries also yields null.
	 */
	public CallLoader getCallLoader(String codePrefix, boolean applyCodePath) {
		if (!loaderDesc.equals(codePrefix, applyCodePath)) {
			loaderDesc = new LoaderDesc(codePrefix, applyCodePath);
			loader = CallLoader.getInstance(codePrefix, applyCodePath);
		}
		return loader;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String key = evt.getPropertyName();
		// Resource keys drop the cached bundle, the trace level refetches the loggers, and a
		// code_prefix change clears the call types so they are determined again.
		if (key.startsWith(Config.getPrefix() + "resource.")) {
			resource = null;
		} else if (key.equals(Config.getPrefix() + "tracelevel")) {
			log = LoggerFactory.get(2);
			anyLog = LoggerFactory.get(-1);
			traceLib = LoggerFactory.get(1024) != null;
		} else if (key.equals(Config.getPrefix()+"remote.code_prefix")) {
			remoteConns.load();
		} else if (key.equals(Config.getPrefix() + "code_prefix")) {
			callsTypes.clear();
		}
	}

	public RemoteConnections getRemoteConnections() {
		return remoteConns;
	}

	public synchronized void addThreadDependingData(Thread t) {
		if (htdd == null) {
			htdd = new Hashtable();
		}
		htdd.put(t, new ThreadDependingData());
	}

	public synchronized void removeThreadDependingData(Thread t) {
		if (htdd != null && htdd.remove(t) != null && htdd.size() == 0) {
			htdd = null;
		}
	}

	public ThreadDependingData getTdd() {
		ThreadDependingData Return;
		// htdd is read once into a local because the synchronized add and remove methods can set
		// it to null meanwhile.
		Hashtable h = htdd;
		if (h == null) {
			Return = ptdd;
		} else {
			Return = (ThreadDependingData) h.get(Thread.currentThread());
			if (Return == null) {
				Return = ptdd;
			}
		}
		return Return;
	}

	public void closeExtFiles() {
		try {
			// Each external file is finalized explicitly and the table is then cleared; anything
			// thrown is rethrown unchanged through sneakyThrow.
			if (!extFiles.isEmpty()) {
				Enumeration en = extFiles.elements();
				while (en.hasMoreElements()) {
					((CobolFile) en.nextElement()).finalize();
				}
				extFiles.clear();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public void log(String str) {
		if (anyLog != null) anyLog.info(str);
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
