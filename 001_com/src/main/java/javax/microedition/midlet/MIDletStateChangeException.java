/*
 * A checked exception, with or without a message, that startApp and destroyApp in MIDlet declare.
 */
package javax.microedition.midlet;

/**
 * Thrown by startApp or destroyApp when the MIDlet can't change its state now.
 */
public class MIDletStateChangeException extends Exception {

    public MIDletStateChangeException() {
        super();
    }

    public MIDletStateChangeException(String s) {
        super(s);
    }
}
