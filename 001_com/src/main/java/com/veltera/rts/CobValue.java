package com.veltera.rts;

public interface CobValue {

}
