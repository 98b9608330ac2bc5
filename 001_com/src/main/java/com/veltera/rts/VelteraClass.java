package com.veltera.rts;

/**
 * A compiled class that tells its object version and the runtime build it requires
 * (Version.checkVersion).
 */
public interface VelteraClass {
	int velteraVersion();

	/**
	 * A build number that Version.checkVersion compares with the runtime's build.
	 */
	int velteraRequired();
}
