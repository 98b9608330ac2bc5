package com.veltera.types;

public class Pic9Comp_3 extends NumericVar {
    public Pic9Comp_3(byte[] a0, int a1, int a2, int a3, boolean a4, int a5, int[] a6, int[] a7, String a8, boolean a9) {
        super(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }


}
