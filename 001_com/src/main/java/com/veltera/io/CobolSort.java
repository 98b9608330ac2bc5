/*
 * Implements a COBOL SORT, either inside this class or through a pluggable DynamicSort. Locally,
 * releaseSort copies each record into an in-memory buffer that is sorted and spilled to a SortFile
 * when full, and merged into one file once NMERGE spill files exist. sort() then sorts what is
 * left, merges any spill files into one and opens it, and returnSort reads back from the buffer or
 * that file. tableSort sorts the occurrences of a table in place. The initSort, releaseRecord,
 * returnRecord, endInput and endOutput path hands all work to the DynamicSort chosen by
 * configuration instead.
 */
package com.veltera.io;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;
import com.veltera.rts.DynamicSort;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.SortKey;
import com.veltera.rts.SortKeyItem;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class CobolSort implements DataStream, RuntimeErrorsNumbers {

	public final String rcsid="$Id: CobolSort.java 23991 2017-06-21 09:23:42Z user_two $";

	/**
	 * Memory budget in bytes for the in-memory buffer, default 1 MiB; maxElem is derived from it.
	 */
	public static final int BUFFERSIZE =
		Config.getProperty(".sort.memsize", 1024 * 1024);
	/**
	 * Number of spill files allowed before writeBuffer merges them instead of adding another.
	 */
	public static final int NMERGE = Config.getProperty(".sort.maxfiles", 16);

	/**
	 * intFileStatus keeps the status only when no fileStatus variable was supplied.
	 */
	private String logicName, intFileStatus = "";
	private ICobolVar path, record, fileStatus;
	private int recSize;
	private Vector keys = new Vector();
	/**
	 * Single SortKey shared by every SortKeyItem and ItemToSort, so its collating sequence applies
	 * to all of them.
	 */
	private SortKey key = new SortKey();		
	private ICobolVar keyTab;
	private int minLen, maxElem;
	private Vector array = new Vector();
	private int totElem, readElem;
	private boolean sorted;

	private SortFile finalFile;
	private String extendedStatus = "00", statusMessage = "";
	private CobolIOException lastException;
	private Logger log;
	/**
	 * Starts as the identity table (byte i maps to i); collatingSequence overwrites entries.
	 */
	private int[] collatingSeq = new int[256];	

	private boolean isInpEnd, isOutEnd;
	private Vector files = new Vector();

	private CobolFile[] using, giving;
	private ICobolVar[] uNames, gNames;

	private DynamicSort sortClass;	

	public CobolSort(
		String lname,
		ICobolVar sname,
		ICobolVar memBuf,
		int mlen,
		ICobolVar fs) {
		this(lname, sname, memBuf, mlen, fs, null);
	}

	public CobolSort(
		String lname,
		ICobolVar sname,
		ICobolVar memBuf,
		int mlen,
		ICobolVar fs,
		byte[] cs) {
		logicName = lname;
		path = sname;
		record = memBuf;
		fileStatus = fs;
		minLen = mlen;
		log = LoggerFactory.get(LoggerFactory.TR_IO);
		recSize = record.getMaxLength();
		// With the default 1048576-byte budget and a 100-byte record, maxElem is 10485 records per
		// spill.
		maxElem = BUFFERSIZE / recSize;
		for (int i = 0; i < collatingSeq.length; i++) {
			collatingSeq[i] = i;
		}		
		collatingSequence(cs);
	}

	public CobolSort (ICobolVar memBuf){
		logicName ="table$sort";		
		record = memBuf;
		recSize = memBuf.getMaxLength();
		minLen=recSize;
		// In table mode maxElem is the number of occurrences to sort, not a memory limit.
		maxElem = memBuf.getLastDimension();
		for (int i = 0; i < collatingSeq.length; i++) {
			collatingSeq[i] = i;
		}
	}

	/**
	 * Bytes are read unsigned via & 0xff; a table shorter than 256 leaves the identity tail, and
	 * entries past 256 are ignored.
	 */
	public CobolSort collatingSequence(byte[] cs) {		
		if (cs != null) {
			for (int i = 0; i < cs.length && i < collatingSeq.length; i++) {
				collatingSeq[i] = cs[i] & 0xff;
			}
		}
		return this;
	}

	/**
	 * Releases spill files and resets buffers, keys and the DynamicSort, so a later sort must add
	 * its keys again and call initSort again.
	 */
	public void finalize() {
		for (Iterator it = files.iterator(); it.hasNext();) {
			((SortFile) it.next()).finalize();
		}
		array = new Vector();
		keys = new Vector();
		key.keyArray = null;
		readElem = 0;
		using = null;
		uNames = null;
		giving = null;
		gNames = null;
		sortClass= null;
	}

	public CobolSort keyAdd(CobolVar k, boolean descending) {
		return keyAdd((ICobolVar) k, descending);
	}

	/**
	 * When k is a table, its first occurrence gives the key offset and length; when it cannot be
	 * subscripted, the exception is swallowed and k is used as is.
	 */
	public CobolSort keyAdd(ICobolVar k, boolean descending) {
		if (maxElem > 0) {
			try {
				k = k.intIAt(1);
			} 
			catch (VelteraRuntimeException e) {
				// ignore
			}
			keys.addElement(
				new SortKeyItem(
					descending,
					k.getType(),
					k.getOffset(),
					k.length(),
					0,
					key));
		}
		return this;
	}

	public void keyTable(CobolVar k) {
		keyTable((ICobolVar) k);
	}

	public void keyTable(ICobolVar k) {
		// Each key descriptor is 7 bytes: ascending flag (1), type (1), offset (2), size (2),
		// digits (1). A 21-byte area gives 3 keys, and trailing bytes beyond a multiple of 7 are
		// ignored.
		int dim = k.length() / 7;
		if (dim > 0) {
			PicX KEY_TABLE =
				(PicX) Factory.getVarAlphanum(
					k.getBytes(),
					0,
					dim * 7,
					false,
					null,
					null,
					null,
					"KEY-TABLE",
					true,
					false);
			PicX SORT_KEY =
				(PicX) Factory.getVarAlphanum(
					KEY_TABLE,
					0,
					7,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"SORT-KEY",
					true,
					false);
			NumericVar KEY_ASCENDING =
				(NumericVar) Factory.getVarCompX(
					SORT_KEY,
					0,
					1,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"KEY-ASCENDING",
					true,
					1,
					0,
					false,
					false,
					false);
			NumericVar KEY_TYPE =
				(NumericVar) Factory.getVarCompX(
					SORT_KEY,
					1,
					1,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"KEY-TYPE",
					true,
					1,
					0,
					false,
					false,
					false);
			NumericVar KEY_OFFSET =
				(NumericVar) Factory.getVarCompX(
					SORT_KEY,
					2,
					2,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"KEY-OFFSET",
					true,
					2,
					0,
					false,
					false,
					false);
			NumericVar KEY_SIZE =
				(NumericVar) Factory.getVarCompX(
					SORT_KEY,
					4,
					2,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"KEY-SIZE",
					true,
					2,
					0,
					false,
					false,
					false);
			NumericVar KEY_DIGITS =
				(NumericVar) Factory.getVarCompX(
					SORT_KEY,
					6,
					1,
					false,
					null,
					new int[] { 7 },
					new int[] { dim },
					"KEY-DIGITS",
					true,
					1,
					0,
					false,
					false,
					false);
			int[] idx = new int[1];
			for (int i = 1; i <= dim; i++) {
				idx[0] = i;
				// The ascending byte is passed as the descending flag, so a zero byte yields a
				// descending key.
				keys.addElement(
					new SortKeyItem(
						KEY_ASCENDING.at(idx).integer() == 0,
						KEY_TYPE.at(idx).integer(),
						KEY_OFFSET.at(idx).integer(),
						KEY_SIZE.at(idx).integer(),
						KEY_DIGITS.at(idx).integer(),
						key));
			}
		}
	}

	public SortKey getKey() {
		getKeyArray();
		return key;
	}

	/**
	 * The array is built once and cached in the shared key, so keys added after the first call are
	 * not included until finalize clears it.
	 */
	public SortKeyItem[] getKeyArray() {
		if (key.keyArray == null && keys.size() > 0) {
			key.keyArray = new SortKeyItem[keys.size()];
			for (int i = 0; i < key.keyArray.length; i++) {
				key.keyArray[i] = (SortKeyItem) keys.elementAt(i);
			}
		}
		return key.keyArray;
	}

	public void releaseSort() {
		if (key.keyArray == null && keys.size() > 0) {
			key.keyArray = new SortKeyItem[keys.size()];
			for (int i = 0; i < key.keyArray.length; i++) {
				key.keyArray[i] = (SortKeyItem) keys.elementAt(i);
			}
		}
		// A full buffer is sorted and spilled before the new record is added, keeping the buffer
		// at most maxElem entries.
		if (array.size() == maxElem) {
			Collections.sort(array);
			writeBuffer();
		}
		// The record is copied because the record variable is reused for the next release.
		byte[] nrec = new byte[recSize];
		Factory.myArraycopy(record.getBytes(), 0, nrec, 0, recSize);
		array.addElement(new ItemToSort(key.keyArray, nrec));
		totElem++;
	}

	public void returnSort(CobolVar into) {
		returnSort((ICobolVar) into);
	}

	public void returnSort(ICobolVar into) {
		byte[] mem = null;
		if (finalFile == null) {
			// Without spill files, records come from the sorted buffer in order until readElem
			// reaches its size.
			if (readElem == array.size()) {
				AtEndException.get(this, 6);
			} 
			else {
				mem = ((ItemToSort) array.elementAt(readElem++)).memory;
			}
		} 
		else {
			try {
				finalFile.read();
			} 
			catch (IOException e) {
				CobolIOException.get(e, this, 6);
			}
			if (finalFile.isAtEnd()) {
				AtEndException.get(this, 6);
			} 
			else {
				mem = finalFile.buffer.memory;
			}
		}
		// Both the sort record and the optional INTO target receive the returned bytes.
		record.set(mem, 0, recSize, true);
		if(into != null){
			into.setUsingMaxLen(mem);
		}
	}

	/**
	 * This overload uses the caller's collating table in place of the one built in the
	 * constructor.
	 */
	public void sort(byte[] collSeq) {
		key.setCollatingSequence(collSeq);
		doSort();
	}

	public void sort() {
		key.setCollatingSequence(collatingSeq);
		doSort();
	}

	private void doSort() {
		if (array.size() > 1) {
			Collections.sort(array);
		}
		// If anything was spilled, the sorted buffer is merged with the files, leaving a single
		// file to read from.
		if (files.size() > 0) {
			merge();
			finalFile = (SortFile) files.elementAt(0);
			try {
				finalFile.openRead();
			} 
			catch (IOException e) {
				CobolIOException.get(e, this, 6);
			}
		}
	}

	public void tableSort() {
		if (maxElem > 0) {
			// With no keys declared, the whole first occurrence becomes one ascending key.
			if (keys.size() == 0)
				keyAdd(record, false);
			getKeyArray();
			// Key offsets were taken relative to the table, so the first occurrence's offset is
			// subtracted to make them relative to each element copy.
			int offs = record.intIAt(1).getOffset();
			for (int i = 0; i < key.keyArray.length; i++) {
				key.keyArray[i].removeOffset(offs);
			}
			recSize = record.intIAt(1).length();
			for (int i = 1; i <= maxElem; i++) {
				ICobolVar cv = record.intIAt(i);
				byte[] nrec = new byte[recSize];
				System.arraycopy(cv.getBytes(), 0, nrec, 0, recSize);
				array.addElement(new ItemToSort(key.keyArray, nrec));
			}
			// Sorted elements are written back to occurrences 1, 2, … in order, then finalize
			// drops the working copies.
			Collections.sort(array);
			Iterator it = array.iterator();
			int i = 1;
			while (it.hasNext()) {
				ICobolVar cv = record.intIAt(i);
				cv.set( ((ItemToSort) it.next()).memory, 0, recSize, true);
				i++;
			}
			finalize();
		}
	}

	private void writeBuffer() {
		// Once NMERGE files exist, merge folds the files and the current buffer into one new file
		// instead of creating another.
		if (files.size() == NMERGE) {
			merge();
		} 
		else {
			SortFile sf = new SortFile(recSize, getKeyArray());
			try {
				sf.create();
			} 
			catch (IOException e) {
				CobolIOException.get(e, this, 1);
			}
			files.addElement(sf);
			for (Iterator it = array.iterator(); it.hasNext();) {
				try {
					sf.write((ItemToSort) it.next());
				} 
				catch (IOException e) {
					CobolIOException.get(e, this, 3);
				}
			}
			sf.close();
			array.removeAllElements();
		}
	}

	private void merge() {
		SortFile minSf;
		ItemToSort memLine;
		SortFile sf;
		int nElem = 0;
		Iterator it;
		// Nothing to merge when there are no files, or just one file and an empty buffer.
		if ((array.size() == 0 && files.size() < 2) || files.size() < 1) {
			return;
		}
		SortFile newFile = new SortFile(recSize, getKeyArray());
		try {
			newFile.create();
		} 
		catch (IOException e) {
			CobolIOException.get(e, this, 1);
		}
		for (it = files.iterator(); it.hasNext();) {
			sf = (SortFile) it.next();
			try {
				sf.openRead();
				sf.read();
			} 
			catch (IOException e) {
				CobolIOException.get(e, this, 6);
			}
		}
		// A k-way merge: each pass picks the smallest head among open files and the next buffered
		// record and writes it. On ties the earlier file wins over later ones and over the buffer,
		// because only a strictly greater comparison replaces the current minimum.
		while (true) {
			ItemToSort minLine = null;
			minSf = null;
			for (it = files.iterator(); it.hasNext();) {
				sf = (SortFile) it.next();
				// Exhausted files are released and dropped from the list here, so after the loop
				// only newFile is left to be added.
				if (sf.isAtEnd()) {
					sf.finalize();
					it.remove();
					continue;
				}
				if (minLine != null) {
					if (minLine.compareTo(sf.buffer) > 0) {
						minLine = sf.buffer;
						minSf = sf;
					}
				} 
				else {
					minLine = sf.buffer;
					minSf = sf;
				}
			}
			// The buffer is already sorted, so nElem walks it as one more merge input.
			if (nElem < array.size()) {
				memLine = (ItemToSort) array.elementAt(nElem);
				if (minLine == null || minLine.compareTo(memLine) > 0) {
					minLine = memLine;
					minSf = null;
				}
			}
			if (minLine == null)
				break;
			try {
				newFile.write(minLine);
			} 
			catch (IOException e) {
				CobolIOException.get(e, this, 3);
			}
			if (minSf != null) {
				try {
					minSf.read();
				} 
				catch (IOException e) {
					CobolIOException.get(e, this, 6);
				}
			} else {
				nElem++;
			}
		}
		if (files.size() == 1) {
			sf = (SortFile) files.elementAt(0);
			sf.finalize();
			files.remove(0);
		}
		// The merged file replaces its inputs and the buffer is emptied because its records are
		// now in the file.
		files.addElement(newFile);
		newFile.close();
		array.removeAllElements();
	}

	/* DataStream interface -- INIZIO */
	public void setFileStatus(String fs) {
		if (fileStatus != null)
			fileStatus.set(fs);
		else
			intFileStatus = fs;
	}

	public String getFileStatus() {
		if (fileStatus != null)
			return fileStatus.toString();
		else
			return intFileStatus;
	}

	/**
	 * Keeps only two characters: null or "" gives "00", "5" gives "05", and "1234" gives "34".
	 */
	public void setExtendedStatus(String fs) {
		int len = (fs == null) ? 0 : fs.length();
		switch (len) {
			case 0 :
				extendedStatus = "00";
				break;
			case 1 :
				extendedStatus = "0" + fs;
				break;
			case 2 :
				extendedStatus = fs;
				break;
			default :
				extendedStatus = fs.substring(len - 2, len);
		}
	}

	public String getExtendedStatus() {
		return extendedStatus;
	}

	public void setStatusMessage(String fs) {
		statusMessage = fs;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setLastException(CobolIOException ex) {
		lastException = ex;
	}

	public CobolIOException getLastException() {
		return lastException;
	}

	public String getLogicName() {
		return logicName;
	}

	public String getOsPath() {
		if (path != null) {
			return path.toString();
		} 
		else {
			return "";
		}
	}

	public Logger getLogger() {
		return log;
	}

	/* DataStream interface -- FINE */

	public void setUsing(CobolFile[] u, ICobolVar[] n) {
		using = u;
		uNames = n;
	}

	public void setGiving(CobolFile[] g, ICobolVar[] n) {
		giving = g;
		gNames = n;
	}

	public void initSort(byte[] collSeq) {
		if (collSeq != null) {
			key.setCollatingSequence(collSeq);
		} 
		else {
			key.setCollatingSequence(collatingSeq);
		}
		
		// The ".sort" property names a DynamicSort class to instantiate; without it the built-in
		// DynamicJavaSort is used.
		String dsort = Config.getProperty(".sort", null);
		if (dsort == null) {
			sortClass= new DynamicJavaSort();
		}
		else{
			try{
				sortClass = (DynamicSort) Class.forName(dsort).newInstance();				
			}
			catch (Exception e){				
				throw new VelteraRuntimeException(5,dsort+" ("+e+")");	
			}
		}
						
		int rc;		
		// A return of 1 means success; anything else is reported with the sorter's error number
		// after the state is cleared.
		if ((rc = sortClass.initSort(getOsPath(),	record,	getKey(),
			using, uNames, giving, gNames)) != 1) {
			rc = sortClass.getCobErrno();
			finalize();
			CobolIOException.get(rc, null, this, 1);
		}
		// With both USING and GIVING files, the sorter is expected to do the whole sort here;
		// finalize nulls sortClass, so later release, return or end calls are rejected.
		if (using != null && using.length > 0 && giving != null && giving.length > 0){
			finalize();
		}		 
		isOutEnd=isInpEnd=false;
	}

	public void endInput() {
		int rc;
		// endInput requires a prior initSort that left sortClass set.
		if(sortClass==null){			
			throw new VelteraRuntimeException(3,"endInput (" + logicName + ")");
		}		
		isInpEnd = true;
		if ((rc = sortClass.endInput()) != 1) {
			rc = sortClass.getCobErrno();
			finalize();
			CobolIOException.get(rc, null, this, 1);
		}		
		// With GIVING files, output is produced by the sorter, so state is dropped and
		// returnRecord is no longer accepted.
		if (giving != null && giving.length > 0){
			finalize();
		}
	}

	public void endOutput() {
		int rc;
		if(sortClass==null){			
			throw new VelteraRuntimeException(3,"endOutput (" + logicName + ")");
		}
		isOutEnd = true;
		if ((rc = sortClass.endOutput()) != 1) {
			rc = sortClass.getCobErrno();			
			finalize();
			CobolIOException.get(rc, null, this, 1);
		}
		// Clears state on success too, so a new sort needs initSort again.
		finalize();		
	}

	public void releaseRecord() {
		releaseRecord(recSize);
	}

	public void releaseRecord(int rl) {
		int rc;
		// Release is refused after endInput or without an active sorter.
		if (isInpEnd||sortClass==null) {
			throw new VelteraRuntimeException(24,logicName);
		}
		if ((rc = sortClass.releaseRecord(rl)) != 1) {
			rc = sortClass.getCobErrno();
			finalize();
			CobolIOException.get(rc, null, this, 1);
		}
	}

	public void returnRecord(CobolVar into) {
		returnRecord((ICobolVar) into);
	}

	public void returnRecord(ICobolVar into) {
		int rc;		
		if (isOutEnd || sortClass==null) {
			throw new VelteraRuntimeException(25,logicName);
		}
		// A negative result with error number 110 is treated as end of data; any other error
		// clears state and is reported.
		if ((rc = sortClass.returnRecord()) < 0) {			
			if(sortClass.getCobErrno() == 110){
				AtEndException.get(this, 1);
			}
			else{
				rc = sortClass.getCobErrno();
				finalize();
				CobolIOException.get(rc, null, this, 1);
			}			
		}
		if (into != null) {
			// The sorter fills the record variable, whose bytes are then copied into the INTO
			// target.
			into.setUsingMaxLen(record.getBytes());
		}
	}

}
