/*
 * Links the abstract MIDP lifecycle methods to a MIDletState created for each instance. The
 * runtime drives the state object, whose overrides call back into this MIDlet's startApp, pauseApp
 * and destroyApp; notifyDestroyed and notifyPaused pass messages the other way. The static block
 * installs a StateMap so runtime code can get from a MIDlet to its state without any public
 * accessor.
 */
package javax.microedition.midlet;

import com.nokia.phone.sdk.concept.midlet.MIDletMap;
import com.nokia.phone.sdk.concept.midlet.MIDletState;

/**
 * A MIDP application. The runtime creates it, starts it with startApp, pauses it with pauseApp
 * and ends it with destroyApp; the MIDlet ends itself with notifyDestroyed. Its state and its
 * Display are made while this constructor runs, so a subclass constructor may already call
 * Display.getDisplay(this).
 */
public abstract class MIDlet {

    static {
        // Runs once, when the class is initialized and before any MIDlet is constructed, so the
        // map is ready for the first instance.
        MIDletMap.setMapImpl(new StateMap());
    }

    /** This MIDlet's lifecycle state and Display; read by StateMap. */
    private final MIDletState state;

    protected MIDlet() {
        // The anonymous subclass forwards each call, so a MIDletStateChangeException from startApp
        // or destroyApp reaches the state object unchanged.
        state = new MIDletState(this) {
            protected void startApp() throws MIDletStateChangeException {
                MIDlet.this.startApp();
            }

            protected void pauseApp() {
                MIDlet.this.pauseApp();
            }

            protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
                MIDlet.this.destroyApp(unconditional);
            }
        };
    }

    /** Called when the MIDlet is started and each time it is resumed. */
    protected abstract void startApp() throws MIDletStateChangeException;

    /** Called when the MIDlet is paused. */
    protected abstract void pauseApp();

    /** Called when the MIDlet is to end; it must give up what it holds. */
    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /**
     * Tells the runtime that the MIDlet has ended. destroyApp is not called.
     */
    public final void notifyDestroyed() {
        state.notifyDestroyed();
    }

    /**
     * Tells the runtime that the MIDlet has paused itself. pauseApp is not called.
     */
    public final void notifyPaused() {
        state.notifyPaused();
    }

    /** Gives the runtime the state of a MIDlet. */
    private static class StateMap extends MIDletMap {
        protected MIDletState getStateImpl(MIDlet m) {
            // As a nested class, StateMap can read the private state field directly.
            return m.state;
        }
    }
}
