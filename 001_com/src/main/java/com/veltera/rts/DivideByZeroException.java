package com.veltera.rts;

public class DivideByZeroException extends RuntimeException {

}
