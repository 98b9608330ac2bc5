/*
 * Defines a class whose only member is a protected static short field set to one.
 */
package com.veltera.io;

public class DynamicVision {

protected static short dummy_class = 1;

}
