package IT.gallaza.isam;

/**
 * Constants shared by the ISAM classes.
 */
public interface IsamConst {
	/**
	 * Signature in bytes 0-5 of every index file, followed by the 2-byte release level at 6-7.
	 * Writers copy exactly 6 bytes and readers compare SIGN.length bytes, so it must stay 6 bytes
	 * long. The value itself is this runtime's own choice: index files from another source with a
	 * different signature are refused with error 105.
	 */
	byte[] SIGN = { 'J', 'I', 'S', 'A', 'M', 0x1A };
}
