package com.veltera.rts;

/**
 * A value a program works with: a data item or a literal.
 */
public interface CobValue {

}
