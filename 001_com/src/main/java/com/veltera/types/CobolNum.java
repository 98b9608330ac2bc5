package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.Memory;
import java.math.BigDecimal;

public abstract class CobolNum {
    public static final CobolNum INFINITY = null;

    public BigCobolDec OVERFLOW_BD;

    public static long[] fact;

    public static long[][] factBytes;

    public static BigCobolInt[][] factBytesBigInt;

    public static double[] factDouble;

    public static double[] factMax;

    public static double[] factMin;

    public long lnUnscValue;

    public int type;

    public CobolNum(byte a0) {
    }

    public CobolNum add(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum add1() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum addBd(BigCobolDec a0, BigCobolDec a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum addLn(long a0, int a1, long a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void addToMe(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void addToMe(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void addToMe(long a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public BigCobolDec bigCobDecValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public BigDecimal bigDecimalValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareBd(BigCobolDec a0, BigCobolDec a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareLn(long a0, int a1, long a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareTo(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int compareTo(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public short computeUnscValue(long a0, int a1, int a2, boolean a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divide(boolean a0, CobolNum a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divide(boolean a0, CobolNum a1, int a2, boolean a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divideBd(boolean a0, BigCobolDec a1, BigCobolDec a2, int a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divideDouble(boolean a0, double a1, double a2, int a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divideDouble(boolean a0, float a1, double a2, int a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divideFloat(boolean a0, float a1, float a2, int a3, boolean a4) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void divideIntoMe(boolean a0, short a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void divideIntoMe(boolean a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void divideIntoMe(boolean a0, long a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void divideIntoMeByZero(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum divideLn(boolean a0, long a1, int a2, long a3, int a4, int a5, boolean a6) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public double doubleValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public double doubleValue(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int evalCompare(double a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int evalCompare(float a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public float floatValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public float floatValue(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum get(int a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum get(String a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getNumDigits(long a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public long getUnscaledLong() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public long getUnscaledLong(boolean[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int intValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int intValue(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum integerFunc() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum integerPart() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean isLongOverflow(long a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isLongOverflowByte(long a0, int a1, boolean a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isNegative() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isOverflow(CobolNum a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isOverflowByte(CobolNum a0, int a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public long longValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public long longValue(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum multiply(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum multiply36(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum multiplyBd(BigCobolDec a0, BigCobolDec a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void multiplyByMe(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void multiplyByMe(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void multiplyByMe(long a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum multiplyLn(long a0, int a1, long a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum negate() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void negateMe() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum noo(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum noo(double a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum noo(float a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static CobolNum noo(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int precision() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void roundUpIfNeeded(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void roundUpIfNeeded(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static long roundUpIfNeeded(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int scale() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum set(BigCobolDec a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum set(float a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum set(double a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void set(long a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum set(CobolNum a0, boolean a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum set(long a0, int a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setScale(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setScale(int a0, boolean a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setSizeByteSigned(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setSizeByteUnsigned(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setSizeDigit(int a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void shift(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void shift(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int shortValue() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int shortValue(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int signum() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void subFromMe(short a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void subFromMe(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void subFromMe(long a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum subtract(CobolNum a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum subtract1() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void toBinaryByteArray(Memory a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void toBinaryByteArray(byte[] a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int toByteArray(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int toByteArray(long a0, int a1, byte[] a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void toCobolByteArray(byte[] a0, int a1, byte[] a2) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
