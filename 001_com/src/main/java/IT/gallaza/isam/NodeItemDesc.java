package IT.gallaza.isam;

public class NodeItemDesc {
    public int keyPos;

    public int keyProg;

    public byte[] keyVal;

    public boolean modified;

    public NodeDesc node;

    public long nodeAddr;

    public long numRec;

    public boolean positioned;

    public NodeItemDesc(short a0) {
    }

    public void assign(NodeItemDesc a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
