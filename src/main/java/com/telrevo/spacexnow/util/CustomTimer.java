/*
 * Holds a single public start time and has no behaviour of its own.
 */
package com.telrevo.spacexnow.util;

public class CustomTimer {
    public long startTime;
}
