/*
 * Tracks one MIDlet's lifecycle as PAUSED, ACTIVE or DESTROYED and routes the transitions to the
 * subclass's startApp, pauseApp and destroyApp. Each transition changes the state under the
 * object's lock, then calls MIDlet code with the lock released. A Throwable from startApp or
 * pauseApp is printed and turns into destroy. notifyDestroyed, reached from destroy or from the
 * MIDlet itself, acts only once: it removes the display from the display manager and tells the
 * Scheduler.
 */
package com.nokia.phone.sdk.concept.midlet;

import com.nokia.phone.sdk.concept.ui.DisplayAccess;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The lifecycle state of one MIDlet (paused, active, destroyed) and its Display. Made by the
 * MIDlet's constructor, which gives the calls into the MIDlet's own startApp, pauseApp and
 * destroyApp. A MIDlet starts paused; the Scheduler starts it.
 */
public abstract class MIDletState {

    static final int PAUSED = 0;
    static final int ACTIVE = 1;
    static final int DESTROYED = 2;

    private final MIDlet midlet;
    private final DisplayAccess displayAccess;
    private int state = PAUSED;

    protected MIDletState(MIDlet m) {
        midlet = m;
        // The display is made with the Scheduler's security token, so the Scheduler must hold its
        // token before any MIDlet is constructed, as MIDPMain arranges.
        displayAccess = DisplayManagerBin.getDisplayManager()
            .createDisplay(Scheduler.getScheduler().getSecurityToken(), m);
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    public Display getDisplay() {
        return displayAccess.getDisplay();
    }

    DisplayAccess getDisplayAccess() {
        return displayAccess;
    }

    /**
     * Starts or resumes a paused MIDlet. A MIDlet whose startApp throws is destroyed.
     */
    void start() {
        synchronized (this) {
            // Only a paused MIDlet starts. The state is ACTIVE before startApp runs, so a second
            // start during startApp returns at once.
            if (state != PAUSED) {
                return;
            }
            state = ACTIVE;
        }
        try {
            startApp();
        } catch (Throwable t) {
            t.printStackTrace();
            destroy();
        }
    }

    /**
     * Pauses an active MIDlet. A MIDlet whose pauseApp throws is destroyed.
     */
    void pause() {
        synchronized (this) {
            if (state != ACTIVE) {
                return;
            }
            state = PAUSED;
        }
        try {
            pauseApp();
        } catch (Throwable t) {
            t.printStackTrace();
            destroy();
        }
    }

    /**
     * Calls destroyApp(true), then ends the MIDlet as notifyDestroyed does.
     */
    void destroy() {
        synchronized (this) {
            // destroyApp(true) is called on a paused or an active MIDlet alike; an exception from
            // it is printed, and the MIDlet is ended anyway.
            if (state == DESTROYED) {
                return;
            }
        }
        try {
            destroyApp(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Ends the MIDlet: its display leaves the display manager and the Scheduler is told.
     */
    public void notifyDestroyed() {
        // The state check makes later calls no-ops, so destroy and notifyDestroyed together tell
        // the Scheduler only once.
        synchronized (this) {
            if (state == DESTROYED) {
                return;
            }
            state = DESTROYED;
        }
        DisplayManagerBin.getDisplayManager().deactivate(midlet);
        Scheduler.getScheduler().midletDestroyed(this);
    }

    public synchronized void notifyPaused() {
        // Only ACTIVE becomes PAUSED, and pauseApp is not called, since the MIDlet paused itself.
        if (state == ACTIVE) {
            state = PAUSED;
        }
    }
}
