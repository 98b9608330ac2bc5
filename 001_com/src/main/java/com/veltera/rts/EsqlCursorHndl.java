package com.veltera.rts;

public class EsqlCursorHndl {
    public EsqlCursorHndl(int a0, int a1, Object a2) {
    }

    public int getCurSqlType() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getHandle() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setRs(Object a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
