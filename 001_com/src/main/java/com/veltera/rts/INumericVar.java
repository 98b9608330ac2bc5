package com.veltera.rts;

/**
 * Marks a numeric data item (com.veltera.types.NumericVar), so that code working on ICobolVar
 * can tell numbers from text, as a JSON writer does to leave them unquoted.
 */
public interface INumericVar {

}
