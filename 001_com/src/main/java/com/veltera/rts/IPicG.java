package com.veltera.rts;

/**
 * A DBCS item (PIC G): two bytes per character.
 */
public interface IPicG {

}
