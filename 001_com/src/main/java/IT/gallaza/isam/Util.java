/*
 * Byte-array helpers for index records: compare, fill and copy ranges, and read or write
 * big-endian 16-, 32- and 64-bit integers. Callers must keep offsets and lengths within the
 * arrays.
 */
package IT.gallaza.isam;

public class Util {  
	
	/**
	 * Compares only the first len bytes, so a len of 0 gives true.
	 */
	static final boolean equals(byte[] a, byte[] b, final int len) {
		for (int i=0; i<len; i++) {
			if (a[i]!=b[i]) {
				return false;
			}
		} 
		return true;
	}
	
	static final boolean equals(byte[] a, int startA, byte[] b, int startB, int len) {
		len += startA;
		while (startA < len) {
			if (a[startA]!=b[startB]) {
				return false;
			}
			startA++;
			startB++;
		} 
		return true;
	}

	/**
	 * Compares bytes as unsigned and returns the difference at the first mismatch. For example,
	 * 0x80 against 0x01 gives 127, where signed bytes would give a negative result. It returns 0
	 * when all len bytes match.
	 */
	static final int memcmp(byte[] a, int startA, byte[] b, int startB, int len) {
		int Return;
		len += startA;
		while (startA < len) {
			if ((Return=(a[startA]&0xff)-(b[startB]&0xff))!=0) {
				return Return;
			}
			startA++;
			startB++;
		} 
		return 0;
	}

	static final void memset(byte[] a, byte c, int len) {
		for (int i=0; i<len; i++) {
			a[i]=c;
		}
	}

	static final void memset(byte[] a, int i, byte c, int len) {
		len+=i;
		for (; i<len; i++) {
			a[i]=c;
		}
	}

	/**
	 * The destination comes first, the reverse of System.arraycopy's order.
	 */
	static final void memcpy(byte[] a, int startA, byte[] b, int startB, int len) {
		System.arraycopy(b, startB, a, startA, len);
	}


	/**
	 * Reads high byte first, so bytes 0x01 0x02 give 258.
	 */
	static final short getShort(byte[] buf, int start) {
		short Return;

		Return = (short)((buf[start++]&0xff)<<8);
		Return|=buf[start]&0xff;
		return Return;
	}

	static final int getInt(byte[] buf, int start) {
		int Return;

		Return = (buf[start++]&0xff)<<24;
		Return|= (buf[start++]&0xff)<<16;
		Return|= (buf[start++]&0xff)<<8;
		Return|=buf[start]&0xff;
		return Return;
	}
	static final long getLong(byte[] buf, int start) {
		long Return;

		Return = (buf[start++]&0xffL)<<56;
		Return|= (buf[start++]&0xffL)<<48;
		Return|= (buf[start++]&0xffL)<<40;
		Return|= (buf[start++]&0xffL)<<32;
		Return|= (buf[start++]&0xffL)<<24;
		Return|= (buf[start++]&0xffL)<<16;
		Return|= (buf[start++]&0xffL)<<8;
		Return|=buf[start]&0xffL;
		return Return;
	}
	static final void putShort(byte[] buf, int start, short n) {
		buf[start++]= (byte)(n>>>8&0xff);
		buf[start]= (byte)(n&0xff);		
	}

	static final void putInt(byte[] buf, int start, int n) {
		buf[start++]= (byte)(n>>>24&0xff);
		buf[start++]= (byte)(n>>>16&0xff);
		buf[start++]= (byte)(n>>>8&0xff);
		buf[start]= (byte)(n&0xff);		
	}         

	/**
	 * Keeps only the low 32 bits of n.
	 */
	static final void putInt(byte[] buf, int start, long n) {
		putInt(buf, start, (int)n);		
	}
	
	static final void putLong(byte[] buf, int start, long n) {
		buf[start++]= (byte)(n>>>56&0xff);
		buf[start++]= (byte)(n>>>48&0xff);
		buf[start++]= (byte)(n>>>40&0xff);
		buf[start++]= (byte)(n>>>32&0xff);
		buf[start++]= (byte)(n>>>24&0xff);
		buf[start++]= (byte)(n>>>16&0xff);
		buf[start++]= (byte)(n>>>8&0xff);
		buf[start]= (byte)(n&0xff);
	}

}
