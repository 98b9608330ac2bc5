package com.veltera.rts;

/**
 * Marks an object that a COBOL handle item may refer to (data items are such objects).
 */
public interface Handle {
}
