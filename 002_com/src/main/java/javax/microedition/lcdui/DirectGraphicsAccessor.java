/*
 * Keeps a single accessor that is created lazily. Package code calls init, which creates the
 * accessor only on its first call, and getInstance returns it from then on, or null before that.
 * Both methods synchronize on the class.
 */
package javax.microedition.lcdui;

/**
 * The single accessor for direct drawing from outside this package. Display creates it once, in
 * its static initializer; until then getInstance() gives null.
 */
public final class DirectGraphicsAccessor {

    private static DirectGraphicsAccessor instance;

    private DirectGraphicsAccessor() {
    }

    static synchronized void init() {
        if (instance == null) {
            instance = new DirectGraphicsAccessor();
        }
    }

    public static synchronized DirectGraphicsAccessor getInstance() {
        return instance;
    }
}
