/*
 * Three callbacks, each given the MIDlet concerned, so one listener can serve several MIDlets.
 */
package com.sun.midp.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * Told by the display manager when a MIDlet whose display it holds is to be paused, started
 * again or destroyed (pause, resume and kill from the phone, the END key).
 */
public interface MIDletEventListener {

    void pauseMIDlet(MIDlet m);

    void startMIDlet(MIDlet m);

    void destroyMIDlet(MIDlet m);
}
