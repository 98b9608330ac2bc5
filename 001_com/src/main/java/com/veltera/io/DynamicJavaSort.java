package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicSort;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.SortKey;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provide a dynamic sort.
 * <p>
 * Title: VelteRa
 * </p>
 * <p>
 * Description: Cobol runtime System
 * </p>
 * 
 */
public class DynamicJavaSort implements DynamicSort, RuntimeErrorsNumbers {

	final String rcsid = "$Id: DynamicJavaSort.java 23991 2017-06-21 09:23:42Z devuser $";

	/**
	 * The defined maximum memory usage before to allocate temporary files. Or
	 * you may use the property .sort.memsize to set the default
	 */
	public static final int BUFFERSIZE = Config.getProperty(".sort.memsize", 1048576); //$NON-NLS-1$
	/**
	 * The number of files to merge. Or you may use the property
	 * .sort.maxfiles to set the default
	 */
	public static final int NMERGE = Config.getProperty(".sort.maxfiles", 16); //$NON-NLS-1$

	private Vector array;
	private Vector files;
	private int maxRecSize;
	private int intSize;
	private int totElem;
	private int maxElem;
	private int readElem;
	private int cobErrno;
	private SortKey key;
	private String path;
	private CobolFile giving[];
	private ICobolVar gNames[];
	private ICobolVar record;
	private SortFile finalFile;

	/**
	 * Simple constructor.
	 */
	public DynamicJavaSort() {
		array = new Vector();
		files = new Vector();
	}

	/**
	 * Load the data from the using files.
	 * 
	 * @param fName
	 *            a temp file name.
	 * @param rec
	 *            the sort record.
	 * @param k
	 *            the key description.
	 * @param using
	 *            array of using files.
	 * @param uNames
	 *            file names in using file.
	 * @param giv
	 *            the output files.
	 * @param gNam
	 *            file names in giving files.
	 */
	@Override
	public int initSort(String fName, ICobolVar rec, SortKey k,
			CobolFile using[], ICobolVar uNames[], CobolFile giv[],
			ICobolVar gNam[]) {
		path = fName;
		record = rec;
		key = k;
		giving = giv;
		gNames = gNam;
		cobErrno = 0;
		maxRecSize = record.getMaxLength();
		// Each buffered entry is the record followed by a 4-byte big-endian length. For example,
		// with 1 MiB and a 96-byte record, the entry is 100 bytes and maxElem is 10485.
		intSize = maxRecSize + 4;
		maxElem = BUFFERSIZE / intSize;

		if (using != null && using.length > 0) {
			for (int i = 0; i < using.length; i++) {
				try {
					using[i].open(uNames[i], OPEN_INPUT, LOCK_EXCLUSIVE);
					// The loop ends when readNext throws AtEndException, which closes each input
					// file, or when a record cannot be released. endInput runs only when input
					// files are given; otherwise the caller must call it.
					while ((true)) {
						if (releaseRecord(using[i].readNext(false, record)) != 1) {
							using[i].close();
							return (0);
						}
					}
				} catch (AtEndException e) {
					using[i].close();
				}
			}
			if (endInput() != 1)
				return (0);
		}
		return (1);
	}

	@Override
	public int initMerge(String path, ICobolVar record, SortKey key,
			CobolFile[] using, ICobolVar[] uNames, CobolFile[] giving,
			ICobolVar[] gNames) {
		// A merge's buffers are sorted like a sort's, so the inputs come out merged in key order.
		return (initSort(path, record, key, using, uNames, giving, gNames));
	}

	private static int getRecLen(byte rec[]) {
		// The length is stored in the last 4 bytes of the entry, not after the record data, so the
		// record can be shorter than maxRecSize.
		int offs = rec.length - 4;
		int Return = (rec[offs++] & 0xff) << 24;
		Return |= (rec[offs++] & 0xff) << 16;
		Return |= (rec[offs++] & 0xff) << 8;
		Return |= (rec[offs] & 0xff);
		return (Return);
	}

	private static void putRecLen(byte rec[], int rl) {
		int offs = rec.length - 4;
		rec[offs++] = (byte) (rl >>> 24);
		rec[offs++] = (byte) (rl >>> 16);
		rec[offs++] = (byte) (rl >>> 8);
		rec[offs] = (byte) rl;
	}

	/**
	 * Insert a record in the sort list.If the buffer is full, order it and
	 * write it to disk.
	 * <p>
	 * Memory is allocated in this way: The last 4 bytes contain the lenght of
	 * the record. The rest contain the record itself.
	 * </p>
	 * 
	 * @param rl
	 *            Record length
	 * @return 1 if ok, 0 otherwise.
	 */
	@Override
	public int releaseRecord(int rl) {
		if (array.size() == maxElem) {
			// Sorted before it is spilled, for a merge too: a full buffer can hold the end of one
			// input followed by the start of the next.
			Collections.sort(array);
			try {
				writeBuffer();
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return (0);
			}
		}
		byte nrec[] = new byte[intSize];

		// A record longer than the sort record (a long USING line) is cut to it.
		if (rl > maxRecSize)
			rl = maxRecSize;
		// The copy comes from the shared record variable, so the caller must fill record before
		// each release.
		System.arraycopy(record.getBytes(), 0, nrec, 0, rl);
		putRecLen(nrec, rl);
		array.addElement(new ItemToSort(key.keyArray, nrec));
		++totElem;
		return (1);
	}

	/**
	 * Finish the input records. Sort internal buffer and if a file occurred do
	 * the merge job.
	 * 
	 * @return 1 if ok, 0 otherwise.
	 */
	@Override
	public int endInput() {
		// If runs were spilled, all of them together with the remaining memory buffer are merged
		// into one file, and records are then returned from that file.
		if (array.size() > 1)
			Collections.sort(array);
		if (files.size() > 0)
			try {
				merge();
				finalFile = (SortFile) files.elementAt(0);
				finalFile.openRead();
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return (0);
			}

		if (giving != null && giving.length > 0)
			try {
				for (int g = 0; g < giving.length; g++)
					giving[g].open(gNames[g], OPEN_OUTPUT, LOCK_EXCLUSIVE);

				int rl;
				while ((true)) {
					rl = returnRecord();
					if (rl < 0) {
						// Status 110 means the end of the records and ends the copy to the giving
						// file normally. Any other error returns 0.
						if (cobErrno == 110)
							break;
						else
							return (0);
					}
					for (int g = 0; g < giving.length; g++) {
						giving[g].updateBuffer(record.getBytes());
						giving[g].write(false, rl);
					}
				}
			} catch (CobolIOException ex) {
				cobErrno = ex.getErrNum();
				return (0);
			} finally {
				for (int g = 0; g < giving.length; g++)
					giving[g].close();
				// Temporary files and the buffer are freed after the giving files are written, even
				// if a write failed.
				finalize();
			}
		return (1);
	}

	/**
	 * Get back a record from the sort. To know if there is no more records in
	 * list, you have to check the cobol errno returned with the procedure
	 * getCobErrno()
	 */
	@Override
	public int returnRecord() {
		byte mem[] = null;
		int Return = -1;

		if (finalFile == null) {
			// A return value of -1 means no record, and cobErrno then tells end of data (110) from
			// an I/O error.
			if (readElem == array.size()) {
				cobErrno = 110; // Non ci sono più
							// elementi nella
							// lista
				return (Return);
			}
			mem = ((ItemToSort) array.elementAt(readElem++)).memory;
			Return = getRecLen(mem);
		} else {
			try {
				finalFile.read();
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return (Return);
			}
			if (finalFile.isAtEnd()) {
				cobErrno = 110; // Non ci sono più
								// elementi nella
								// lista
				return (Return);
			}
			mem = finalFile.buffer.memory;
			Return = getRecLen(mem);
		}
		record.set(mem, 0, Return, true);
		return (Return);
	}

	/**
	 * Release all resources associated with this.
	 */
	@Override
	public int endOutput() {
		finalize();
		return (1);
	}

	/**
	 * Write the buffer memory to disk.
	 */
	private void writeBuffer() throws IOException {
		SortFile sf;

		// When NMERGE runs already exist, the current buffer is merged into them and cleared
		// instead of being written as a new run.
		if (files.size() == NMERGE) {
			merge();
		} else {
			// Create temp file
			sf = new SortFile(intSize, key.keyArray);
			sf.create();
			files.addElement(sf);
			// Put the sorted data into file
			for (Iterator it = array.iterator(); it.hasNext();)
				sf.write((ItemToSort) it.next());
			sf.close();
			array.removeAllElements(); // Free memory
		}
	}

	/**
	 * Merge all the temporary files into one.
	 */
	private void merge() throws IOException {
		SortFile sf, minSf = null;
		ItemToSort minLine, memLine;
		Iterator it;
		int nElem = 0;

		// Nothing to merge when there are no runs, or when there is a single run and an empty
		// buffer.
		if ((array.size() == 0 && files.size() < 2) || files.size() < 1)
			return;

		SortFile newFile = new SortFile(intSize, key.keyArray);
		newFile.create();

		for (it = files.iterator(); it.hasNext();) {
			sf = (SortFile) it.next();
			sf.openRead();
			sf.read(); // Leggo la prima riga
		}

		// Each pass takes the smallest of all run heads and the next memory item. When two are
		// equal, the earlier run wins and the run wins over memory, so equal keys keep their
		// order. Runs that are used up are deleted as the pass goes on.
		do {
			minLine = null;
			for (it = files.iterator(); it.hasNext();) {
				sf = (SortFile) it.next();
				if (sf.isAtEnd()) {
					sf.finalize();
					it.remove();
				} else {
					if (minLine != null) {
						if (minLine.compareTo(sf.buffer) > 0) {
							minLine = sf.buffer;
							minSf = sf;
						}
					} else {
						minLine = sf.buffer;
						minSf = sf;
					}
				}
			}
			// Controllo se la memoria contiene elementi da comparare
			if (nElem < array.size()) {
				memLine = (ItemToSort) array.elementAt(nElem);
				if (minLine == null || minLine.compareTo(memLine) > 0) {
					minLine = memLine;
					minSf = null;
				}
			}

			if (minLine != null) {
				newFile.write(minLine);
				if (minSf != null)
					minSf.read();
				else
					nElem++;
			}
		} while (minLine != null);

		// The loop removes used-up runs only while scanning, so the last run emptied may still be
		// in the list and is deleted here before the merged file is added.
		if (files.size() == 1) { // Close last file
			sf = (SortFile) files.elementAt(0);
			sf.finalize();
			files.remove(0);
		}
		files.addElement(newFile);
		newFile.close();

		array.removeAllElements();
	}

	/**
	 * Delete all associated files.
	 */
	@Override
	public void finalize() {
		// Close and delete all open files
		for (Iterator it = files.iterator(); it.hasNext();)
			((SortFile) it.next()).finalize();

		array.clear();
		readElem = 0;
	}

	/**
	 * Get the cobol errno associated to the operation.
	 * 
	 * @return the cobol errno
	 */
	@Override
	public int getCobErrno() {
		return (cobErrno);
	}
}
