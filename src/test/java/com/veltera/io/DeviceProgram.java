package com.veltera.io;

/**
 * FilesProgram for the printer, device and sort tests: the status is noted as the file holds it
 * (a 9x status keeps its binary second byte), and a record read with only its trailing spaces
 * off, so the form feeds and line ends a printer file reads back stay in it.
 */
abstract class DeviceProgram extends FilesProgram {
	DeviceProgram(int recLen) {
		super(recLen);
	}

	/**
	 * This is the file's own status, not the copy in the two-byte FILE STATUS item.
	 */
	String status(DataStream f) {
		return f.getFileStatus();
	}

	String shown() {
		// Leading spaces and control characters stay, unlike trim() in FilesProgram.
		return rec.toString().replaceAll(" +$", "");
	}
}
