package IT.gallaza.isam;

public class RecordLock {
    public Isam isfd;

    public RecordLock next;

    public long numRec;

    public boolean readLock;

    public RecordLock(Isam a0, long a1, boolean a2) {
    }
}
