package com.veltera.rts;

/**
 * A callable program: every compiled program class implements it, and a CALL runs call with the
 * USING arguments (null or an empty array when there are none).
 */
public interface VelteraCall {
	/**
	 * argv may be null or empty, so an implementation must check before indexing.
	 */
	Object call(Object[] argv);
}
