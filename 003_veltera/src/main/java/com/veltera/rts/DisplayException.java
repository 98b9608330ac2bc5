/*
 * Unchecked exception carrying an integer key status; the shared instance go carries status zero.
 */
package com.veltera.rts;

// Carries a key status
public class DisplayException extends java.lang.RuntimeException {
	private int keyStatus;
	public static final DisplayException go = new DisplayException(0); // key status 0

	public DisplayException(int ks) {
		keyStatus = ks;
	}
	public int getKeyStatus() {
		return keyStatus;
	}
}
