package com.veltera.rts;

public interface IPicG {

}
