package com.veltera.rts;

public interface INumericVar {

}
