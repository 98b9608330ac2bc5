package IT.gallaza.isam;

public class NewNodes {
    public byte[] keyValMin;

    public long nodeAddrKMax;

    public long nodeAddrKMin;
}
