package com.veltera.types;

/**
 * A COMP-5 item: native binary whose value is cut to its bytes when lenInBytes, else to the
 * digits of its picture.
 */
public class Pic9Comp_5 extends PicNativeBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_5(byte[] mem, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma, boolean lenInBytes) {
		super(mem, offs, len, signed, intLen, decLen, dimSize, dim, name, pComma);
		// When true, the bytes decide size errors and cuts, whatever the picture: 2 signed bytes
		// hold -32768 to 32767.
		this.lenInBytes = lenInBytes;
	}

	public Pic9Comp_5(CobolVar parent, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma, boolean lenInBytes) {
		super(parent, offs, len, signed, intLen, decLen, dimSize, dim, name, pComma);
		this.lenInBytes = lenInBytes;
	}
}
