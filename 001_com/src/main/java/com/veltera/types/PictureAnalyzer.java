package com.veltera.types;

public class PictureAnalyzer {
    public byte currencyByte;

    public int currencyChar;

    public static boolean storeValueWithoutEdit;

    public PictureAnalyzer(String a0, boolean a1, char a2) {
    }

    public static String expandParenthesis(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public byte getByte(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getCCStart() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public char getCurrencyChar() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getDecLen() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getDecimalPointPosition() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getFoundCurrencyChar() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getFoundP() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getFoundSign() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getIntLen() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolNum getPNum() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getPOnLeft() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public char[] getPicture() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public byte getReplacementByte() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getReplacementPosition() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getSign() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getSignOnHead() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getSignPosition() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean getSigned() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getTotLen() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isBlankWhenZero() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isStarWhenZero() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int length() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
