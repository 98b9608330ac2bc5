package IT.gallaza.isam;

public class SharedFile {
    public String canonicalPath;

    public int cnt;

    public OSFile fd;

    public FLock fileLock;

    public RecordLock lckChain;

    public int mode;

    public SharedFile(String a0) {
    }
}
