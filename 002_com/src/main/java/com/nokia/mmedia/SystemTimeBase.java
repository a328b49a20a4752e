/*
 * Reports the current time by scaling System.currentTimeMillis to microseconds, so the resolution
 * is one millisecond.
 */
package com.nokia.mmedia;

import javax.microedition.media.TimeBase;

/**
 * The system time base: the wall clock of the device, in microseconds. Manager hands out one
 * instance, and SimulatorPlayer accepts no other kind of time base.
 */
public class SystemTimeBase implements TimeBase {

    public SystemTimeBase() {
    }

    public long getTime() {
        // For example, a reading of 1500 ms becomes 1500000; the last three digits are always
        // zero.
        return System.currentTimeMillis() * 1000L;
    }
}
