package com.veltera.rts;

public interface RuntimeErrorsNumbers {

}
