package com.veltera.rts;

import com.veltera.types.NumericLiteralAll;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

public class Factory {
    public static byte SPACE;

    public static boolean UTF16LE;

    public static final byte ZERO = 0;

    public static NumericLiteralAll getAllNumLiteral(long a0, int a1, int a2, boolean a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static FactoryData getCurrent() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static NumericVar getNumLiteral(int a0, int a1, int a2, boolean a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static ICobolVar getStrLiteral(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static PicX getVarAlphanum(byte[] a0, int a1, int a2, boolean a3, Object a4, Object a5, Object a6, String a7, boolean a8, boolean a9) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static PicX getVarAlphanum(PicX a0, int a1, int a2, boolean a3, Object a4, Object a5, Object a6, String a7, boolean a8, boolean a9) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static NumericVar getVarCompX(PicX a0, int a1, int a2, boolean a3, Object a4, int[] a5, int[] a6, String a7, boolean a8, int a9, int a10, boolean a11, boolean a12, boolean a13) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static NumericVar getVarNativeBinary(PicX a0, int a1, int a2, boolean a3, Object a4, Object a5, Object a6, String a7, boolean a8, int a9, int a10, boolean a11, boolean a12, boolean a13) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static NumericVar getVarPackedAcu(PicX a0, int a1, int a2, boolean a3, Object a4, Object a5, Object a6, String a7, boolean a8, int a9, int a10, boolean a11, boolean a12, boolean a13) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String leftTrim(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void log(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void myArraycopy(Object a0, int a1, Object a2, int a3, int a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void myFill(byte[] a0, int a1, int a2, byte[] a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void myFill(byte[] a0, int a1, int a2, byte a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String rightTrim(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String rtrim(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void spl(byte[] a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void sps(byte[] a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
