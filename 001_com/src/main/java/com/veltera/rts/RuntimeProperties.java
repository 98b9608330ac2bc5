package com.veltera.rts;

/**
 * The runtime's own version: version.release.service-pack and the build number. Version prints
 * it, and checkVersion compares a program's required build with the build number.
 */
public class RuntimeProperties {
	private static final int VERSION = 1;
	private static final int RELEASE = 0;
	private static final int SP = 0;
	/**
	 * checkVersion compares a program's required build with this number, so it must never go down.
	 */
	private static final int BUILD = 261;

	public static int getVersionNumber() {
		return VERSION;
	}

	public static int getReleaseNumber() {
		return RELEASE;
	}

	public static int getSpNumber() {
		return SP;
	}

	public static int getBuildMainNumber() {
		return BUILD;
	}

	/**
	 * For example "1.0.0 build 261".
	 */
	public static String getFullVersionNumber() {
		return VERSION + "." + RELEASE + "." + SP + " build " + BUILD;
	}
}
