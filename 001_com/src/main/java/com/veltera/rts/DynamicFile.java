package com.veltera.rts;

public interface DynamicFile {
    int begin();

    int build(String a0, String a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, KeyDescription[] a9, byte[] a10, boolean a11);

    int close();

    int commit(int a0);

    long delete(byte[] a0, int a1);

    int getCobErrno();

    long getCurrentRecord();

    String getDescription();

    String getErrMsg();

    KeyDescription getKey(int a0);

    int getMaxRecordSize();

    int getMinRecordSize();

    int getNumKeys();

    long getNumRecords();

    byte[] getSequence();

    String getSysErrno();

    String getVersion();

    boolean isKeySelectedByNum();

    boolean isOpen();

    long next(byte[] a0, int a1, int a2);

    int open(String a0, int a1, int a2, KeyDescription[] a3, int a4, int a5, int a6, int a7, boolean a8, boolean a9);

    long previous(byte[] a0, int a1, int a2);

    long read(byte[] a0, int a1, int a2, int a3);

    long read(byte[] a0, int a1, KeyDescription a2, int a3);

    int recover();

    int remove(String a0);

    int rename(String a0, String a1);

    long rewrite(byte[] a0, int a1, int a2, boolean a3);

    int rollback();

    void setCurrentRecord(long a0);

    long start(byte[] a0, int a1, int a2, int a3, int a4);

    long start(byte[] a0, int a1, KeyDescription a2, int a3, int a4);

    void sync(int a0);

    int unlock();

    long write(byte[] a0, int a1, int a2, boolean a3);
}
