/*
 * Single bytes, in CobolVar.encoding, of the digits, letters, signs and punctuation the items
 * write; each is looked up once through CobolVar.getEncByte when the interface is first
 * initialized.
 */
package com.veltera.types;

/**
 * The characters the items write, as bytes in CobolVar.encoding.
 */
public interface EncBytes {
	byte C_0 = CobolVar.getEncByte("0");
	byte C_9 = CobolVar.getEncByte("9");
	byte C_B = CobolVar.getEncByte("B");
	byte C_C = CobolVar.getEncByte("C");
	byte C_D = CobolVar.getEncByte("D");
	byte C_R = CobolVar.getEncByte("R");
	byte C_COMMA = CobolVar.getEncByte(",");
	byte C_POINT = CobolVar.getEncByte(".");
	byte C_MINUS = CobolVar.getEncByte("-");
	byte C_PLUS = CobolVar.getEncByte("+");
	byte C_SLASH = CobolVar.getEncByte("/");
	byte C_SPACE = CobolVar.getEncByte(" ");
	byte C_STAR = CobolVar.getEncByte("*");
}
