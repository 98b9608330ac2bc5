package IT.gallaza.isam;

/**
 * The result of a node split: the new lower node with its highest key, and the old node that
 * keeps the upper keys.
 */
class NewNodes {
	/** highest key of the new lower node (the separator pushed up to the parent) */
	byte[] keyValMin = new byte[256];
	/** address of the new lower node */
	long nodeAddrKMin;
	/** address of the old node */
	long nodeAddrKMax;
}
