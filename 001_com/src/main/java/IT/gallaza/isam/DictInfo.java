package IT.gallaza.isam;

/**
 * Information about the file.
 * 
 */
public class DictInfo {
	public short di_nkeys;
	public short di_recsize;
	public short di_idxsize;
	public int di_nrecords;
	
	public void assign(final DictInfo a, final long deletedRecs) {
		di_nkeys = a .di_nkeys;
		di_recsize = a.di_recsize;
		di_idxsize = a.di_idxsize;
		// The deleted count is cast to int before it is subtracted from the 32-bit record count.
		di_nrecords = a.di_nrecords - (int)deletedRecs;
	}

	/**
	 * Copies this information into d, less deletedRecords records; the mirror of assign.
	 */
	public void moveTo(DictInfo d, long deletedRecords) {
		d.assign(this, deletedRecords);
	}
}
