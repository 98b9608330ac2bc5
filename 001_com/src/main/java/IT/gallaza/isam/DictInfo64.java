/*
 * Extends dictionary info with 64-bit record size and record count. assign pulls values from a
 * source into this object, and moveTo pushes them into a target; both subtract deleted records
 * from the counts.
 */
package IT.gallaza.isam;

public class DictInfo64 extends DictInfo {
  public int di_recsize64; /* 64 bit maximum record length */
  public long di_nrecords64;

  public void assign(DictInfo d, long deletedRecords) {
    di_nkeys = d.di_nkeys;
    di_recsize = d.di_recsize;
    di_idxsize = d.di_idxsize;
    // deletedRecords is narrowed to int here, so only its low 32 bits are subtracted from the
    // 32-bit count.
    di_nrecords = d.di_nrecords - (int) deletedRecords;

    if (d instanceof DictInfo64) {
      di_recsize64 = ((DictInfo64) d).di_recsize64;
      di_nrecords64 = ((DictInfo64) d).di_nrecords64 - deletedRecords;
    } else {
      di_recsize64 = d.di_recsize;
      di_nrecords64 = d.di_nrecords - deletedRecords;
    }
  }

  @Override
  public void moveTo(DictInfo d, long deletedRecords) {
    d.di_nkeys = di_nkeys;
    d.di_recsize = di_recsize;
    d.di_idxsize = di_idxsize;
    d.di_nrecords = di_nrecords - (int) deletedRecords;

    if (d instanceof DictInfo64) {
      ((DictInfo64) d).di_recsize64 = di_recsize64;
      ((DictInfo64) d).di_nrecords64 = di_nrecords64 - deletedRecords;
    } else {
      // Narrowing keeps the low 16 bits, so a 64-bit size of 70000 becomes 4464.
      d.di_recsize = (short) di_recsize64;
      d.di_nrecords = (int) di_nrecords64 - (int) deletedRecords;
    }
  }
}
