package IT.gallaza.isam;

/**
 * This class represent the keys discription structure
 *
 */
public class KeyDesc implements IsamConst
{
    public final static int NPARTS = 8;

    public short k_flags;	/* dups[0] */
    public short k_nparts;
    public KeyPart[] k_part;
    
    protected short k_len;	/* length of the static key part */
    protected long k_rootnode;
    protected int tksz;         // total length of key (static, ptr, dat)
    protected int btksz;        // btree part of key
    protected int psz;          // pointer sizes
    
    protected KeyDesc(boolean dummy) {}

    public KeyDesc() {
        k_part = new KeyPart[NPARTS];
    }

    public void assign(KeyDesc k) {

        k_flags = k.k_flags;
        k_nparts = k.k_nparts;
        int i = 0;
        for (i = 0; i < k_nparts; i++) {
          k_part[i] = new KeyPart(k.k_part[i]);
        }
        // Slots past k_nparts are cleared so no parts from an earlier key stay behind.
        for (; i < NPARTS; i++) {
          k_part[i] = null;
        }
        k_len = k.k_len;	/* length of the static key part */
        k_rootnode = k.k_rootnode;
        psz = k.psz;
        btksz = k.btksz;
        tksz = k.tksz;
    }

   /**
    *
    * this function initialize total keys length (ptr, dat)
    */
    void setRootNode(long rn) {
        k_rootnode = rn;
        // A key that allows duplicates (flag bit 1) adds a 4-byte pointer. For example, k_len 10
        // with dups gives btksz 14 and tksz 18.
        psz = ((k_flags & 1) == 1 ? 4 : 0);
        btksz = k_len + 4;
        tksz = k_len + 4 + psz;
    }

    int getRootNode() {
        // The 64-bit root address is cut down to int here.
        return (int) k_rootnode;
    }

   	/*
    * Some checks
    */
    void check () throws IsamException {
          switch (k_flags & 1) {
          case 0:
          case 1:
            break;
          default:
            throw new IsamException(IsamException.EBADKEY);
          }
          // The number of parts must be from 0 to NPARTS (8). Each part type, with its descending
          // bit removed, must be 0 or 1.
          if (k_nparts < 0 || k_nparts > NPARTS) {
            throw new IsamException(IsamException.EBADKEY);
          }
          for (int i = 0; i < k_nparts; i++) {
              if ((k_part[i].kp_type & ~0x80) >= 2) {
                throw new IsamException(IsamException.EBADKEY);
              }
          }
    }
    // return pack key like isam key
    void buildKey(byte[] rec, int offs, byte[] key) {
        // This copies the parts one after another into key and stops when key is full. The last
        // part may be cut short.
        int i = 0;
        int j = 0;
        int leng;
        while (i < this.k_nparts && j < key.length) {
          leng = key.length - j;
          if (leng > k_part[i].kp_leng) {
            leng = k_part[i].kp_leng;
          }
          Util.memcpy(key, j, rec, k_part[i].kp_start+offs, leng);
          j += leng;
          i += 1;
        }
    }

}//class KeyDesc
