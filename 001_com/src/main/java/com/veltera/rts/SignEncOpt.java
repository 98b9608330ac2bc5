package com.veltera.rts;

public interface SignEncOpt {

}
