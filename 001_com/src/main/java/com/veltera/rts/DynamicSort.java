package com.veltera.rts;

import com.veltera.io.CobolFile;

/**
 * Interfaccia di una classe che implementa l'ordinamento dei dati
 * da parte di un sistema esterno.
 */
public interface DynamicSort extends IOConstants {
	static final String rcsid = "$Id: DynamicSort.java 23991 2017-06-21 09:23:42Z dev_three $";

	public int initSort(String filename, ICobolVar fs, SortKey key,
			CobolFile[] using, ICobolVar[] ImemRec, CobolFile[] giving,
			ICobolVar[] OMemRec);

	public int initMerge(String filename, ICobolVar fs, SortKey key,
			CobolFile[] using, ICobolVar[] ImemRec, CobolFile[] giving,
			ICobolVar[] OMemRec);

	/**
	 * Every method returns an int status; getCobErrno reports the error detail behind it.
	 */
	public int releaseRecord(int numFile);

	public int endInput();

	public int returnRecord();

	public int endOutput();

	public int getCobErrno();
}
