package com.veltera.rts;

public interface IPicAnyLength {

}
