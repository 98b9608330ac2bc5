package com.veltera.rts;

public interface Handle {

}
