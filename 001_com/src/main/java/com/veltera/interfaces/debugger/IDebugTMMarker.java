package com.veltera.interfaces.debugger;

/**
 * A position in the tokens of an IDebugTM, given by setMarker and taken back by rewindToMarker.
 */
public interface IDebugTMMarker {
}
