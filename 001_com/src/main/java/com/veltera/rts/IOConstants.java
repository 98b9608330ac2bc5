package com.veltera.rts;

public interface IOConstants {

}
