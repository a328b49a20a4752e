/*
 * A singleton that acts as both the MIDlet and the system event listener of the display manager.
 * schedule loads and starts one MIDlet, registers it in the active list, and waits on the
 * scheduler's monitor. midletDestroyed removes each ended MIDlet from that list and wakes the
 * waiter. Pause, start and destroy requests go to each MIDlet's MIDletState through MIDletMap.
 * shutdown marks the run as a shutdown and destroys everything still active, which ends the wait
 * in schedule.
 */
package com.nokia.phone.sdk.concept.midlet;

import com.nokia.phone.sdk.concept.MIDPDomainInfo;
import com.nokia.phone.sdk.concept.event.CoreEventHandler;
import com.nokia.phone.sdk.concept.event.EventDispatcher;
import com.nokia.phone.sdk.concept.event.EventHandler;
import com.nokia.phone.sdk.concept.main.MIDPMain;
import com.nokia.phone.sdk.concept.ui.DisplayManager;
import com.nokia.phone.sdk.concept.ui.DisplayManagerBin;
import com.sun.midp.lcdui.MIDletEventListener;
import com.sun.midp.lcdui.SystemEventListener;
import com.sun.midp.security.SecurityToken;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the MIDlets of one suite: creates them, starts them, and turns the display manager's
 * pause, resume, kill and shutdown into their lifecycle calls. schedule returns once every
 * MIDlet it runs has been destroyed.
 */
public class Scheduler implements MIDletEventListener, SystemEventListener {

    /**
     * Created eagerly at class load, so getScheduler never returns null and there is one instance
     * per class loader.
     */
    private static final Scheduler scheduler = new Scheduler();

    private SecurityToken token;
    private MIDletSuite suite;
    private final Vector active = new Vector();
    private boolean shutdownRequested;

    private Scheduler() {
    }

    public static Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Gives the token with which MIDlet displays are made. Only the first token is kept.
     */
    public void initSecurityToken(SecurityToken t) {
        // Later tokens are ignored, so the first caller decides the token used for trusted-icon
        // marking.
        if (token == null) {
            token = t;
        }
    }

    SecurityToken getSecurityToken() {
        return token;
    }

    /**
     * @return the running suite, or null before schedule
     */
    public MIDletSuite getMIDletSuite() {
        return suite;
    }

    /**
     * @return true on the lcdui event thread
     */
    public boolean isDispatchThread() {
        EventDispatcher dispatcher = MIDPMain.getEventDispatcher();
        EventHandler core = (dispatcher == null) ? null : dispatcher.getEventHandler(0);
        // The dispatcher's handler 0 is taken as the core handler; with no dispatcher, or a
        // handler of another type, the answer is false.
        return (core instanceof CoreEventHandler) && ((CoreEventHandler) core).isDispatchThread();
    }

    /**
     * Creates the MIDlet of the named class, makes its display the active one and starts it,
     * then waits until every running MIDlet has been destroyed.
     *
     * @return true if the run ended because the phone asked for a shutdown
     * @exception Exception if the class cannot be loaded, is no MIDlet, or its constructor
     *            fails
     */
    public boolean schedule(MIDletSuite s, String className) throws Exception {
        suite = s;
        // the context class loader is a suite's JAR loader while MIDPMain runs a suite
        Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        // The type is checked before newInstance, so the constructor of a non-MIDlet class never
        // runs.
        if (!MIDlet.class.isAssignableFrom(c)) {
            throw new ClassCastException(className + " is not a MIDlet");
        }

        DisplayManager dm = DisplayManagerBin.getDisplayManager();
        dm.addSystemEventListener(this);
        try {
            MIDlet m = (MIDlet) c.newInstance();
            MIDletState ms = MIDletMap.getState(m);
            // The state is listed before the MIDlet is activated and started, so a destroy that
            // happens during start still finds it in the list and ends the wait below.
            synchronized (this) {
                active.addElement(ms);
            }
            // The display is activated before startApp runs, and the trusted icon is set with the
            // kept token; if initSecurityToken was never called, that token is null.
            dm.activate(this, m);
            ms.getDisplayAccess().setTrustedIcon(token, MIDPDomainInfo.getInstance().isTrusted());
            ms.start();

            synchronized (this) {
                // The while loop rechecks the list after each wake-up, so spurious wake-ups and
                // notifications for other MIDlets do not end the wait early.
                while (!active.isEmpty()) {
                    wait();
                }
                // Read under the same monitor that shutdown sets it in, so a shutdown requested
                // before the list emptied is reported.
                return shutdownRequested;
            }
        } finally {
            // Runs on every exit, including a failing constructor or start, so the display manager
            // does not keep sending events to a finished run.
            dm.releaseSystemEventListener(this);
        }
    }

    /** Told by a MIDletState whose MIDlet has ended. */
    synchronized void midletDestroyed(MIDletState ms) {
        // Removes by equality and wakes every waiter; a state that is not in the list still causes
        // a notify, and the waiter then rechecks.
        active.removeElement(ms);
        notifyAll();
    }

    public void pauseMIDlet(MIDlet m) {
        MIDletMap.getState(m).pause();
    }

    public void startMIDlet(MIDlet m) {
        MIDletMap.getState(m).start();
    }

    public void destroyMIDlet(MIDlet m) {
        MIDletMap.getState(m).destroy();
    }

    /**
     * The phone asks for a shutdown: every running MIDlet is destroyed.
     */
    public void shutdown() {
        MIDletState[] states;
        synchronized (this) {
            shutdownRequested = true;
            // The list is copied under the monitor and the states are destroyed outside it,
            // because each destroy removes an entry through midletDestroyed and iterating the live
            // Vector while it shrinks would skip elements.
            states = new MIDletState[active.size()];
            active.copyInto(states);
        }
        // destroy runs without the scheduler's monitor held, so other threads can reach
        // midletDestroyed and schedule in the meantime.
        for (int i = 0; i < states.length; i++) {
            states[i].destroy();
        }
    }
}
