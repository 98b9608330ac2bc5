/*
 * Stand-in for the client of remote application servers (remote CALL). The servers and their
 * protocol are outside this project. load() reads the list of remote code locations from
 * veltera.remote.code_prefix (entries split on newline or the path separator), which is all that
 * can be done without a server.
 */
package com.veltera.rts;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RemoteConnections {
	private final List<String> codePrefix = new ArrayList<String>();

	/**
	 * Reads the remote code locations again (FactoryData calls it when the setting changes).
	 */
	public synchronized void load() {
		codePrefix.clear();
		String prefix = Config.getProperty(".remote.code_prefix", null);
		if (prefix != null) {
			StringTokenizer st = new StringTokenizer(prefix, "\n" + java.io.File.pathSeparatorChar);
			while (st.hasMoreTokens()) {
				codePrefix.add(st.nextToken().trim());
			}
		}
	}
}
