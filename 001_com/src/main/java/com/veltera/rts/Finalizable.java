package com.veltera.rts;

public interface Finalizable {

}
