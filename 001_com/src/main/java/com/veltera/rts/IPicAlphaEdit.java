package com.veltera.rts;

public interface IPicAlphaEdit {

}
