package IT.gallaza.isam;

public class NodeDesc {
    public boolean cached;

    public KeyDesc kdesc;

    public long leftBrot;

    public int maxElem;

    public int mru;

    public long nodeAddr;

    public byte[] nodeArea;

    public byte nodeType;

    public short numElem;

    public long rightBrot;

    public int usableSize;

    public NodeDesc(short a0, KeyDesc a1) {
    }

    public NodeDesc(int a0, NodeDesc a1) {
    }
}
