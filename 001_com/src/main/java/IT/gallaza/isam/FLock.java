package IT.gallaza.isam;

public class FLock {
    public int l_len;

    public long l_start;

    public int l_type;

    public int l_whence;
}
