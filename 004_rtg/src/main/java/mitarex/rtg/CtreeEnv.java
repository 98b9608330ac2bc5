package mitarex.rtg;

public class CtreeEnv {
    public boolean close(CtreeFile a0, long a1, CtreeStatus a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean delete(long a0, byte[] a1, int a2, CtreeStatus a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean info(long a0, int a1, byte[] a2, CtreeStatus a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int next(long a0, byte[] a1, int a2, short a3, CtreeStatus a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int previous(long a0, byte[] a1, int a2, short a3, CtreeStatus a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int read(long a0, byte[] a1, int a2, int a3, short a4, CtreeStatus a5) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean rewrite(long a0, byte[] a1, int a2, int a3, short a4, CtreeStatus a5) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean sqlinfo(long a0, String a1, byte a2, CtreeStatus a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean start(long a0, byte[] a1, int a2, int a3, int a4, int a5, CtreeStatus a6) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean unlock(long a0, CtreeStatus a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean write(long a0, byte[] a1, int a2, int a3, short a4, CtreeStatus a5) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
