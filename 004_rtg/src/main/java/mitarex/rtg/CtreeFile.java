/*
 * Wraps one handle to a file opened through a CtreeEnv and forwards record reads, positioning,
 * writes, deletes, unlocks and info queries to that environment together with the handle. Each
 * forwarded call runs while holding a private lock object, so calls on one instance never overlap.
 * Closing takes the handle out under the same lock, replaces it with -1, and hands the old value
 * to the environment, which makes a repeated close a no-op that reports success; finalization also
 * closes.
 */
package mitarex.rtg;

public class CtreeFile
{
    /**
     * -1 means no handle is attached; the constructor sets the real one and detachFile resets it.
     */
    private long fileHandle = -1;
    private CtreeEnv env = null;
    /**
     * Lock object shared by detachFile and every forwarding method.
     */
    private Object serializer = null;


    protected CtreeFile(CtreeEnv ctreeEnv, long handle)
    {
        this.fileHandle = handle;
        this.serializer = new Object();
        this.env = ctreeEnv;
    }


    /**
     * Runs close when the object is collected, with a throwaway status, so env.close is still
     * called for a file never closed explicitly.
     */
    @Override
    protected void finalize()
    {
        CtreeStatus state = new CtreeStatus();
        this.close(state);
        this.env = null;
    }

    /**
     * Reads and clears the handle in one locked step, so when two threads close at once only one
     * of them gets the real handle.
     */
    protected long detachFile()
    {
        long fh = 0;

        synchronized(this.serializer)
        {
            fh = this.fileHandle;
            this.fileHandle = -1;
        }

        return fh;
    }


    public boolean close(CtreeStatus status)
    {
        boolean rv = true;
        long fh = this.detachFile();

        // A -1 here means an earlier close already detached the handle, so true is returned
        // without calling the environment.
        if(fh != -1)
        {
            rv = this.env.close(this, fh, status);
        }

        return rv;
    }


    /**
     * Result is whatever env.read returns for the current handle; the other forwarding methods
     * below follow the same pattern.
     */
    public int read(byte[] record, int start, int keynum, short f_no_lock, CtreeStatus status)
    {
        int rv = 0;

        synchronized(this.serializer)
        {
            rv = this.env.read(this.fileHandle, record, start, keynum, f_no_lock, status);
        }

        return rv;
    }


    public int next(byte[] record, int start, short f_no_lock, CtreeStatus status)
    {
        int rv = 0;

        synchronized(this.serializer)
        {
            rv = this.env.next(this.fileHandle, record, start, f_no_lock, status);
        }

        return rv;
    }


    public int previous(byte[] record, int start, short f_no_lock, CtreeStatus status)
    {
        int rv = 0;

        synchronized(this.serializer)
        {
            rv = this.env.previous(this.fileHandle, record, start, f_no_lock, status);
        }

        return rv;
    }


    public boolean start(byte[] record, int start, int keynum, int keysize, int mode, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.start(this.fileHandle, record, start, keynum, keysize, mode, status);
        }

        return rv;
    }


    public boolean write(byte[] record, int start, int size, short f_no_lock, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.write(this.fileHandle, record, start, size, f_no_lock, status);
        }

        return rv;
    }


    public boolean rewrite(byte[] record, int start, int size, short f_no_lock, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.rewrite(this.fileHandle, record, start, size, f_no_lock, status);
        }

        return rv;
    }


    public boolean delete(byte[] record, int start, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.delete(this.fileHandle, record, start, status);
        }

        return rv;
    }


    public boolean unlock(CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.unlock(this.fileHandle, status);
        }

        return rv;
    }


    public boolean info(int mode, byte[] result, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.info(this.fileHandle, mode, result, status);
        }

        return rv;
    }


    public boolean sqlinfo(String sql, byte sign, CtreeStatus status)
    {
        boolean rv = false;

        synchronized(this.serializer)
        {
            rv = this.env.sqlinfo(this.fileHandle, sql, sign, status);
        }

        return rv;
    }
}
