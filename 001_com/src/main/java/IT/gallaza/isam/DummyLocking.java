/*
 * Locking that does nothing: every call succeeds silently, and isOpen always reports true.
 */
package IT.gallaza.isam;

import java.io.RandomAccessFile;

public class DummyLocking implements ILocking {
  public void init(RandomAccessFile os) {
  }
  public void fcntl(int cmd, FLock arg) throws IsamException {
  }
  public void close() throws IsamException {}

  public boolean isOpen() {
    return true;
  }
}
