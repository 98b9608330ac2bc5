package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.ICobolVar;

public abstract class NumericVar extends CobolVar {
    public int checkNC;

    public byte[][] dca_encoded_sign;

    public byte[][] dcb_encoded_sign;

    public byte[][] dci_encoded_sign;

    public byte[][] dcm_encoded_sign;

    public byte[][] dcr_encoded_sign;

    public short decLen;

    public static byte[] encoded_digits;

    public int end;

    public short intLen;

    public int len;

    public boolean lenInBytes;

    public boolean signed;

    public CobolNum theValue;

    public NumericVar(byte[] a0, int a1, int a2, int a3, boolean a4, int a5, int[] a6, int[] a7, String a8, boolean a9) {
        super(a0, a1, a2, a6, a7, a8, a9);
    }

    public NumericVar(CobolVar a0, int a1, int a2, int a3, boolean a4, int a5, int[] a6, int[] a7, String a8, boolean a9) {
        super(a0, a1, a2, a6, a7, a8, a9);
    }

    public NumericVar at(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void checkNumericContent() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareTo(NumericVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareTo(NumericVar a0, int[] a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void defaultInitialize() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean existsDynamicElement(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public BigCobolDec getBD(char[] a0, int a1, boolean a2, short a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getDynamicCapacity(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void initialize(int[] a0, CobolVar[] a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int intLength() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int integer() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int internalCompare(ICobolVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void internalSet(CobolVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isInDynamicTable() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isSigned() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static NumericVar literal(int a0, int a1, int a2, boolean a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolVar moveTo(PicNumEdit a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolVar moveTo(PicN a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum num() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int scale() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(Object a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(byte a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(char a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(long a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(float a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(double a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(CobolNum a0, boolean a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean set(long a0, int a1, boolean a2, boolean a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean toboolean() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public byte tobyte() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public char tochar() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public double todouble() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public float tofloat() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int toint() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public long tolong() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public short toshort() {
        throw new UnsupportedOperationException("SKELETON");
    }

    void updateMemory(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
