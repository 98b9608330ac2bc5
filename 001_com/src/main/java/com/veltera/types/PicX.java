package com.veltera.types;

import com.veltera.rts.ICobolVar;

public class PicX extends CobolVar {
    public static final int[] ALL_TO_VALUE = null;

    public CobolVar dynValue;

    public PicX(String a0) {
        super(a0);
    }

    public PicX(byte[] a0) {
        super(a0);
    }

    public PicX(MemMan a0, int a1, int a2, boolean a3) {
        super(a0, a1, a2, a3);
    }

    public PicX(byte[] a0, int a1, int a2, int[] a3, int[] a4, String a5, boolean a6, boolean a7) {
        super(a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public PicX(CobolVar a0, int a1, int a2, int[] a3, int[] a4, String a5, boolean a6, boolean a7) {
        super(a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public void allocMemory(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    protected int checkSubLen(int a0, int a1, int a2) {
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

    public void disableEdit() {
        throw new UnsupportedOperationException("SKELETON");
    }

    protected boolean dynGroupLink(CobolVar a0, int[] a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void enableEdit() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean existsDynamicElement(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getDynamicCapacity(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    protected int getFigurativeType() {
        throw new UnsupportedOperationException("SKELETON");
    }

    MemMan getMemMan() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getMsgIndexOutOfBound(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getPicture() {
        throw new UnsupportedOperationException("SKELETON");
    }

    protected void initialize(int[] a0, CobolVar[] a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    int internalCompare(ICobolVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    void internalSet(CobolVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isInDynamicTable() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isNull() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolVar moveTo(PicNumEdit a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolVar moveTo(PicN a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    String myToString(CobolVar a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    protected void set(PicX a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public PicX set(CobolVar a0) {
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

    public boolean set(byte[] a0, int a1, int a2, int a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setSize(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean string(CobolVar[] a0, CobolVar[] a1, boolean[] a2, NumericVar a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean stringByte(CobolVar[] a0, CobolVar[] a1, boolean[] a2, NumericVar a3, boolean a4) {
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
