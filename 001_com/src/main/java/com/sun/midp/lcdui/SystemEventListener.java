/*
 * Receives a single shutdown notice through shutdown(), with no arguments and no result.
 */
package com.sun.midp.lcdui;

/**
 * Told by the display manager when the phone asks the runtime to shut down.
 */
public interface SystemEventListener {

    void shutdown();
}
