package com.veltera.rts;

/**
 * Marks the classes that report runtime error numbers: the COBOL file error numbers 100 to 149
 * (mapped to file status codes by com.veltera.io.FileStatusDefault) and the runtime errors of
 * VelteraRuntimeException. It declares no members.
 */
public interface RuntimeErrorsNumbers {

}
