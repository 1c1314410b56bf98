/*
 * Declares a class with no fields or methods.
 */
package com.garnerel.audio.util;

public class TimeUtil {
}
