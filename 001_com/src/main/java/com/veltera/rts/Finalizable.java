package com.veltera.rts;

/**
 * An object kept in a VelteraSystem environment that releases its resources when the environment
 * is destroyed (VelteraSystem.destroyAndFinalizeEnv).
 */
public interface Finalizable {
	/**
	 * Runs for each Finalizable value only after every stopRun call and after the environment has
	 * been dropped.
	 */
	void myFinalize();
}
