/*
 * Holds one key part: its start offset in the record, its length and a type whose bit 0x80 marks
 * descending order. The check method rejects parts that fall outside the record or use an
 * unsupported type.
 */
package IT.gallaza.isam;

/**
 * This class represent the keys parts
 *
 */

public class KeyPart implements IsamConst {

    public short kp_start;
    public short kp_leng;
    public short kp_type;

    public KeyPart() {}
    public KeyPart(short start, short leng, short type) {
        kp_start = start;
        kp_leng = leng;
        kp_type = type;
    }
    public KeyPart(KeyPart k) {
        kp_start = k.kp_start;
        kp_leng = k.kp_leng;
        kp_type = k.kp_type;
    }
 
    
    // control type, start and length against the record length
    void check(int reclen)  throws IsamException {
          switch (kp_type & 0xf) {
          case 0:
            break;
          default:
            throw new IsamException(IsamException.EBADKEY);
          }
          // The part must lie wholly inside the record. With reclen 100, start 90 and length 10
          // pass, but length 11 throws EBADKEY.
          if (kp_start < 0 || kp_leng < 0
              || (kp_start + kp_leng > reclen)
              || (kp_type & ~0x80) >= 2
              || (kp_type & ~0x80) < 0) {
            throw new IsamException(IsamException.EBADKEY);
          }
    }
}
