package IT.gallaza.isam;

import java.io.RandomAccessFile;

public interface ILocking {
    void close() throws IsamException;

    void fcntl(int a0, FLock a1) throws IsamException;

    void init(RandomAccessFile a0);

    boolean isOpen();
}
