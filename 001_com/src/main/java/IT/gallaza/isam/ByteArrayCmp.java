package IT.gallaza.isam;

public interface ByteArrayCmp {
    byte[] getCollatingSequence();

    int memcmp(byte[] a0, int a1, byte[] a2, int a3, int a4);
}
