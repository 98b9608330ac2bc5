/*
 * Runs the subclass's launch on a dedicated thread set up in the constructor. Selected environment
 * entries of the creating thread are copied to it and its ClientInfo is captured; run then
 * installs these and loads client properties before calling launch. Active runs are counted in
 * RuntimeInfo, and the thread environment is torn down when launch ends.
 */
package com.veltera.rts;

import com.veltera.as.ClientInfo;
import com.veltera.gui.AppFactory;

public abstract class CallRun implements Runnable {

	private Thread thread;
	private ClientInfo clientInfo;
	private CommandLineArgs commandLineArgs;
		
	public static class CommandLineArgs {
		public String[] commandLineArgs;
		public CommandLineArgs(String[] commandLineArgs) {
			this.commandLineArgs = commandLineArgs;
		}
	}
	
	public CallRun(String[] argv) {
		if (argv != null) {
			this.commandLineArgs = new CommandLineArgs(argv);
		}
		// The thread is created first so that the environment copies below can target it before it
		// starts.
		thread = new Thread(this);
		ThreadName.setName(thread, this);
		VelteraSystem.duplicateVar(AppFactory.class, thread);
		VelteraSystem.duplicateVar(RuntimeInfo.class, thread);
		VelteraSystem.duplicateVar(NoExit.class, thread);
		VelteraSystem.duplicateVar(CallLoader.SharedClassLoader.class, thread);
		clientInfo = (ClientInfo)VelteraSystem.get(ClientInfo.class);
	}

	public void start() {
		thread.start();
		// With .call_run.sync set, start blocks until the run finishes.
		if (Config.getProperty(".call_run.sync", false)) {
			try {
				thread.join();
			} catch(InterruptedException e) {
			}
		}
	}

	public abstract void launch();

	public void run() {
		RuntimeInfo ri = (RuntimeInfo)VelteraSystem.get(RuntimeInfo.class);
		if (ri != null) {
			ri.incrementCallRunCount();
		}
		try {
			VelteraSystem.set(CallRun.class, this);
			if (commandLineArgs != null) {
				VelteraSystem.set(CommandLineArgs.class, commandLineArgs);
			}
			if (clientInfo != null) {
				VelteraSystem.set(ClientInfo.class, clientInfo);
				// Properties passed by client
				String[] clData = clientInfo.getClData();
				if (clData != null && clData.length>0 && clData[0] != null && clData[0].length()>0) {
					Config.loadProperties(clData[0]);
				}
			}
			// StopRunException ends the run quietly, while other exceptions go to handleError; the
			// counter and environment are cleaned up either way.
			launch();
		} catch(StopRunException e) {
			//no-op
		} catch(Exception e) {
			handleError(e);
		} finally {
			if (ri != null) {
				ri.decrementCallRunCount();
			}
			try {
				VelteraSystem.destroyAndFinalizeEnv(thread); //manage thread dependent environment
			} catch(Exception e) {
				//no-op
			}
		}
	}

	protected void handleError(Throwable t) {
		com.veltera.rts.ErrorBox.show(t);
	}

	public Thread getThread() {
		return thread;
	}
}
