/*
 * STAND-IN for the c-tree engine behind CtreeEnv. The real engine (the native c-tree environment)
 * is outside this project. This stand-in keeps each file's records in memory, inside this env
 * object, and offers only what CtreeFile calls, plus open() to hand out a CtreeFile.
 *
 * Files: a file has keys, each given as {offset, length} in the record; key 0 is the primary
 * key and is unique, the other keys may hold duplicates (ordered then by the primary key).
 * Calls that take f_no_lock lock the record they touch when f_no_lock is 0; a record locked
 * through another handle gives E_REC_LOCKED; unlock and close release the handle's locks.
 * Errors are the E_* codes of CtreeConstant, set in the CtreeStatus (0 when the call succeeds);
 * a missing record and the end of the file give E_NOT_FOUND, a handle that is not open
 * (e.g. -1 after close) gives E_PARAM_ERR.
 */
package mitarex.rtg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CtreeEnv implements CtreeConstant
{
    /**
     * info modes of this stand-in: the answer is written as text into the result, followed by
     * zero bytes.
     */
    public static final int INFO_RECORDS = 0;
    public static final int INFO_KEYS = 1;
    public static final int INFO_SQL = 2;

    private final Map<String, DataFile> files = new HashMap<String, DataFile>();
    private final Map<Long, OpenFile> handles = new HashMap<Long, OpenFile>();
    private long lastHandle = 0;


    private static class DataFile
    {
        final int[][] keys;
        final TreeMap<byte[], byte[]> records = new TreeMap<byte[], byte[]>(Arrays::compareUnsigned);
        final TreeMap<byte[], OpenFile> locks = new TreeMap<byte[], OpenFile>(Arrays::compareUnsigned);
        String sql = "";

        DataFile(int[][] keys)
        {
            this.keys = keys;
        }

        byte[] key(byte[] buf, int start, int keynum)
        {
            int off = start + this.keys[keynum][0];
            return Arrays.copyOfRange(buf, off, off + this.keys[keynum][1]);
        }

        /**
         * Order of a record under a key: the key, then the primary key for duplicates.
         */
        byte[] sortKey(byte[] record, int keynum)
        {
            byte[] k = this.key(record, 0, keynum);
            if(keynum == 0)
            {
                return k;
            }
            byte[] pk = this.key(record, 0, 0);
            byte[] rv = Arrays.copyOf(k, k.length + pk.length);
            System.arraycopy(pk, 0, rv, k.length, pk.length);
            return rv;
        }

        List<byte[]> ordered(int keynum)
        {
            List<byte[]> rv = new ArrayList<byte[]>(this.records.values());
            rv.sort((a, b) -> Arrays.compareUnsigned(this.sortKey(a, keynum), this.sortKey(b, keynum)));
            return rv;
        }

        boolean fits(byte[] record)
        {
            for(int[] k : this.keys)
            {
                if(k[0] + k[1] > record.length)
                {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * One open handle: its file and its position (key in use, the record it is on, and whether
     * the next next/previous returns that record itself, as after start).
     */
    private static class OpenFile
    {
        final DataFile file;
        int keynum = 0;
        byte[] current = null;
        boolean positioned = false;

        OpenFile(DataFile file)
        {
            this.file = file;
        }
    }


    /**
     * Opens a file and hands out its CtreeFile, or returns null with the status set. Foutput
     * creates the file (emptying one that exists) with the given keys; the other modes open an
     * existing file (E_MISSING_FILE if there is none) and ignore keys.
     */
    public synchronized CtreeFile open(String fileName, int mode, int[][] keys, CtreeStatus status)
    {
        status.setError((short) 0);
        DataFile file = this.files.get(fileName);

        if((mode & Fopen_mask) == Foutput)
        {
            if(keys == null || keys.length == 0)
            {
                status.setError(E_PARAM_ERR);
                return null;
            }
            file = new DataFile(keys);
            this.files.put(fileName, file);
        }
        else if(file == null)
        {
            status.setError(E_MISSING_FILE);
            return null;
        }

        long handle = ++this.lastHandle;
        this.handles.put(handle, new OpenFile(file));
        return new CtreeFile(this, handle);
    }


    public synchronized boolean close(CtreeFile ctreeFile, long handle, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        this.release(of);
        this.handles.remove(handle);
        return true;
    }


    /**
     * Reads the record whose key keynum equals the key in record; the record is copied to
     * record at start and its length returned (0 on failure).
     */
    public synchronized int read(long handle, byte[] record, int start, int keynum, short f_no_lock, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null || !this.checkKey(of, keynum, status))
        {
            return 0;
        }
        byte[] want = of.file.key(record, start, keynum);
        for(byte[] r : of.file.ordered(keynum))
        {
            if(Arrays.equals(of.file.key(r, 0, keynum), want))
            {
                return this.deliver(of, r, keynum, record, start, f_no_lock, status);
            }
        }
        status.setError(E_NOT_FOUND);
        return 0;
    }


    public synchronized int next(long handle, byte[] record, int start, short f_no_lock, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return 0;
        }
        for(byte[] r : of.file.ordered(of.keynum))
        {
            int c = of.current == null ? 1 : Arrays.compareUnsigned(of.file.sortKey(r, of.keynum), of.current);
            if(c > 0 || (c == 0 && of.positioned))
            {
                return this.deliver(of, r, of.keynum, record, start, f_no_lock, status);
            }
        }
        status.setError(E_NOT_FOUND);
        return 0;
    }


    public synchronized int previous(long handle, byte[] record, int start, short f_no_lock, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return 0;
        }
        List<byte[]> list = of.file.ordered(of.keynum);
        for(int i = list.size() - 1; i >= 0; i--)
        {
            byte[] r = list.get(i);
            int c = of.current == null ? -1 : Arrays.compareUnsigned(of.file.sortKey(r, of.keynum), of.current);
            if(c < 0 || (c == 0 && of.positioned))
            {
                return this.deliver(of, r, of.keynum, record, start, f_no_lock, status);
            }
        }
        status.setError(E_NOT_FOUND);
        return 0;
    }


    /**
     * Positions on key keynum by the first keysize bytes of the key in record (the whole key if
     * keysize is 0 or larger), by a fetch mode F_EQUALS to F_NOT_GREATER; the next next or
     * previous reads the record found.
     */
    public synchronized boolean start(long handle, byte[] record, int start, int keynum, int keysize, int mode, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null || !this.checkKey(of, keynum, status))
        {
            return false;
        }
        int len = of.file.keys[keynum][1];
        if(keysize > 0 && keysize < len)
        {
            len = keysize;
        }
        byte[] want = Arrays.copyOf(of.file.key(record, start, keynum), len);
        List<byte[]> list = of.file.ordered(keynum);
        byte[] found = null;

        for(byte[] r : list)
        {
            int c = Arrays.compareUnsigned(Arrays.copyOf(of.file.key(r, 0, keynum), len), want);
            boolean hit;
            switch(mode)
            {
            case F_EQUALS:      hit = c == 0; break;
            case F_NOT_LESS:    hit = c >= 0; break;
            case F_GREATER:     hit = c > 0; break;
            case F_LESS:        hit = c < 0; break;
            case F_NOT_GREATER: hit = c <= 0; break;
            default:
                status.setError(E_PARAM_ERR);
                return false;
            }
            if(hit)
            {
                found = r;
                // ascending modes take the first hit, the descending ones the last
                if(mode != F_LESS && mode != F_NOT_GREATER)
                {
                    break;
                }
            }
        }
        if(found == null)
        {
            status.setError(E_NOT_FOUND);
            return false;
        }
        of.keynum = keynum;
        of.current = of.file.sortKey(found, keynum);
        of.positioned = true;
        return true;
    }


    /**
     * Adds the size bytes of record from start as a new record; E_DUPLICATE if its primary key
     * is there already.
     */
    public synchronized boolean write(long handle, byte[] record, int start, int size, short f_no_lock, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        byte[] r = Arrays.copyOfRange(record, start, start + size);
        if(!of.file.fits(r))
        {
            status.setError(E_PARAM_ERR);
            return false;
        }
        byte[] pk = of.file.key(r, 0, 0);
        if(of.file.records.containsKey(pk))
        {
            status.setError(E_DUPLICATE);
            return false;
        }
        of.file.records.put(pk, r);
        this.lock(of, pk, f_no_lock);
        return true;
    }


    /**
     * Replaces the record with the same primary key.
     */
    public synchronized boolean rewrite(long handle, byte[] record, int start, int size, short f_no_lock, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        byte[] r = Arrays.copyOfRange(record, start, start + size);
        if(!of.file.fits(r))
        {
            status.setError(E_PARAM_ERR);
            return false;
        }
        byte[] pk = of.file.key(r, 0, 0);
        if(!this.checkRecord(of, pk, status))
        {
            return false;
        }
        of.file.records.put(pk, r);
        this.lock(of, pk, f_no_lock);
        return true;
    }


    /**
     * Deletes the record whose primary key is in record at start.
     */
    public synchronized boolean delete(long handle, byte[] record, int start, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        byte[] pk = of.file.key(record, start, 0);
        if(!this.checkRecord(of, pk, status))
        {
            return false;
        }
        of.file.records.remove(pk);
        of.file.locks.remove(pk);
        return true;
    }


    public synchronized boolean unlock(long handle, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        this.release(of);
        return true;
    }


    /**
     * Answers INFO_RECORDS (number of records), INFO_KEYS (number of keys) or INFO_SQL (the text
     * given to sqlinfo) as text in result.
     */
    public synchronized boolean info(long handle, int mode, byte[] result, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        String answer;
        switch(mode)
        {
        case INFO_RECORDS: answer = String.valueOf(of.file.records.size()); break;
        case INFO_KEYS:    answer = String.valueOf(of.file.keys.length); break;
        case INFO_SQL:     answer = of.file.sql; break;
        default:
            status.setError(E_PARAM_ERR);
            return false;
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        if(b.length > result.length)
        {
            status.setError(E_PARAM_ERR);
            return false;
        }
        Arrays.fill(result, (byte) 0);
        System.arraycopy(b, 0, result, 0, b.length);
        return true;
    }


    /**
     * Keeps the SQL description of the file (info INFO_SQL gives it back). The stand-in has no
     * SQL layer: it does not use the sign.
     */
    public synchronized boolean sqlinfo(long handle, String sql, byte sign, CtreeStatus status)
    {
        OpenFile of = this.lookup(handle, status);
        if(of == null)
        {
            return false;
        }
        if(sql == null)
        {
            status.setError(E_PARAM_ERR);
            return false;
        }
        of.file.sql = sql;
        return true;
    }


    private OpenFile lookup(long handle, CtreeStatus status)
    {
        status.setError((short) 0);
        OpenFile of = this.handles.get(handle);
        if(of == null)
        {
            status.setError(E_PARAM_ERR);
        }
        return of;
    }


    private boolean checkKey(OpenFile of, int keynum, CtreeStatus status)
    {
        if(keynum < 0 || keynum >= of.file.keys.length)
        {
            status.setError(E_PARAM_ERR);
            return false;
        }
        return true;
    }


    /**
     * The record must exist and not be locked through another handle.
     */
    private boolean checkRecord(OpenFile of, byte[] pk, CtreeStatus status)
    {
        if(!of.file.records.containsKey(pk))
        {
            status.setError(E_NOT_FOUND);
            return false;
        }
        OpenFile owner = of.file.locks.get(pk);
        if(owner != null && owner != of)
        {
            status.setError(E_REC_LOCKED);
            return false;
        }
        return true;
    }


    /**
     * Hands a record found to the caller: locks it if asked, copies it and moves the position
     * onto it.
     */
    private int deliver(OpenFile of, byte[] r, int keynum, byte[] record, int start, short f_no_lock, CtreeStatus status)
    {
        byte[] pk = of.file.key(r, 0, 0);
        OpenFile owner = of.file.locks.get(pk);
        if(f_no_lock == 0 && owner != null && owner != of)
        {
            status.setError(E_REC_LOCKED);
            return 0;
        }
        this.lock(of, pk, f_no_lock);
        System.arraycopy(r, 0, record, start, r.length);
        of.keynum = keynum;
        of.current = of.file.sortKey(r, keynum);
        of.positioned = false;
        return r.length;
    }


    private void lock(OpenFile of, byte[] pk, short f_no_lock)
    {
        if(f_no_lock == 0)
        {
            of.file.locks.put(pk, of);
        }
    }


    private void release(OpenFile of)
    {
        Iterator<OpenFile> it = of.file.locks.values().iterator();
        while(it.hasNext())
        {
            if(it.next() == of)
            {
                it.remove();
            }
        }
    }
}
