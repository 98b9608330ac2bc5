package com.veltera.rts;

public interface IPicNumEdit {

}
