package com.veltera.rts;

import com.veltera.io.BaseFile;

/**
 * The data a run keeps per thread (FactoryData.getTdd): the last file used, the lock owner id of
 * the thread's file locks and the thread's SQLCA (an EsqlRuntime.EsqlSqlca).
 */
public class ThreadDependingData {
	public BaseFile lastUsedFile;

	/**
	 * Owner id of this thread's file locks.
	 */
	public long pidLock;

	/**
	 * Held as Object; readers cast it to EsqlRuntime.EsqlSqlca.
	 */
	public Object sqlca;
}
