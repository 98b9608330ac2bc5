package com.veltera.interfaces.debugger;

import java.io.Serializable;

/**
 * A variable tree as the debugger sends it to its client.
 */
public interface ITree extends Serializable {

	/**
	 * The top node; every other variable hangs below it.
	 */
	ITreeNodeExtension getRoot();

	/**
	 * True when the values in the tree are shown in hexadecimal.
	 */
	boolean isHex();
}
