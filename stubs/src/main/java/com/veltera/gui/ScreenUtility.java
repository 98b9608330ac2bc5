/*
 * Stand-in for the GUI client's screen utilities. The GUI client is outside this project; only
 * the member the runtime calls is here. Without a screen to show the error on, it goes to the
 * standard error.
 */
package com.veltera.gui;

import java.io.IOException;

public class ScreenUtility {
	/**
	 * Tells the user about an I/O error (DeviceFile: a print spool that cannot be opened).
	 */
	public static void handleIOException(IOException e) {
		System.err.println(e);
	}
}
