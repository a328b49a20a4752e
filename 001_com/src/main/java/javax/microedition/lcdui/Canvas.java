/*
 * Turns the Displayable call* hooks that Display drives into the MIDP Canvas callbacks. Each
 * callback runs under Display.calloutLock, and any Throwable from it is passed to
 * Display.handleThrowable. Before painting, colour, font and stroke are reset. Showing paints the
 * title, reports a pending size change and then calls showNotify. reportedWidth and reportedHeight
 * remember the last size given to sizeChanged, compared against the inherited viewport, so
 * sizeChanged fires only when the size really differs; full-screen switches are deferred through
 * callSerially to layoutChanged on the event thread.
 */
package javax.microedition.lcdui;

import com.nokia.phone.sdk.concept.ui.Device;
import com.nokia.phone.sdk.concept.ui.PaneManager;

/**
 * The base class for screens that paint themselves and take low-level key and pointer events.
 * Display delivers its events through the call* hooks of Displayable, which this class turns into
 * the MIDP callbacks; the callbacks run under Display.calloutLock.
 */
public abstract class Canvas extends Displayable {

    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    /**
     * Keypad key codes equal the character codes of the keys, so KEY_NUM0 is '0' (48), KEY_STAR is
     * '*' (42) and KEY_POUND is '#' (35).
     */
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    /** The paint-area size last given to sizeChanged (or taken at construction). */
    private int reportedWidth;
    private int reportedHeight;

    protected Canvas() {
        super();
        // Starting from the viewport size at construction means a later notifySizeChanged calls
        // sizeChanged only if the viewport has changed since.
        reportedWidth = viewport[2];
        reportedHeight = viewport[3];
    }

    public boolean isDoubleBuffered() {
        // These capabilities come from Device and are the same for every canvas.
        return Device.isDoubleBuffered();
    }

    public boolean hasPointerEvents() {
        return Device.hasPointerEvents();
    }

    public boolean hasPointerMotionEvents() {
        return Device.hasPointerMotionEvents();
    }

    public boolean hasRepeatEvents() {
        return Device.hasRepeatEvents();
    }

    /**
     * The key code of a game action, as the phone maps it.
     *
     * @exception IllegalArgumentException if the phone knows no such game action
     */
    public int getKeyCode(int gameAction) {
        return Display.getKeyCode(gameAction);
    }

    /**
     * The name of a key, as the phone names it.
     *
     * @exception IllegalArgumentException if the key code is not valid
     */
    public String getKeyName(int keyCode) {
        return Display.getKeyName(keyCode);
    }

    /**
     * The game action of a key code, as the phone maps it.
     *
     * @exception IllegalArgumentException if the key code is not valid
     */
    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    /**
     * Puts the title in the phone's status zone, unless in full-screen mode.
     */
    void paintTitle() {
        // Both layoutChanged and callShowNotify come through here, so the title disappears as soon
        // as full-screen mode is on.
        if (!fullScreenMode) {
            super.paintTitle();
        }
    }

    /**
     * Switches full-screen mode. On a shown canvas the new pane layout is applied on the event
     * thread, followed by sizeChanged and a repaint.
     */
    public void setFullScreenMode(boolean mode) {
        Display d;
        synchronized (Display.LCDUILock) {
            // Setting the mode already in force returns at once, so no layout change, sizeChanged
            // or repaint happens.
            if (mode == fullScreenMode) {
                return;
            }
            fullScreenMode = mode;
            // currentDisplay is copied under the lock so the check below uses a stable value once
            // the lock is released.
            d = currentDisplay;
        }
        // On a canvas that is not shown only the flag changes; callShowNotify reports any size
        // change when it is next shown.
        if (d != null && d.isShown(this)) {
            // Display applies a layout only on a screen change, and this canvas stays current.
            d.callSerially(new Runnable() {
                public void run() {
                    layoutChanged();
                }
            });
        }
    }

    /**
     * Applies the pane layout for the current mode to the screen graphics and the viewport.
     * Runs on the event thread under calloutLock (from callSerially).
     */
    void layoutChanged() {
        // The canvas may have been replaced between callSerially and this run, in which case the
        // layout is left alone.
        if (!isShown()) {
            return;
        }
        // Passing null selects the full-screen layout; passing the canvas selects its layout in
        // normal mode.
        PaneManager.getPaneManager().changeLayout(fullScreenMode ? null : this);
        // The bounds come as {x, y, width, height}, the order setLayout reads; setLayout also
        // resets the screen graphics' translation and clip.
        int[] layout = PaneManager.getPaneManager().getCurrentBounds();
        Display.screenGraphics.setLayout(layout);
        // Only the size goes into the viewport, where notifySizeChanged compares it with the size
        // last reported.
        viewport[2] = layout[2];
        viewport[3] = layout[3];
        // sizeChanged runs before the clear and the repaint, so the following paint already sees
        // the new size.
        notifySizeChanged();
        paintTitle();
        // As on a screen change to a canvas, the area starts blank before the repaint.
        Display.screenGraphics.clear();
        callRepaint();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    public final void repaint(int x, int y, int width, int height) {
        // An empty or negative area is dropped without queuing any repaint.
        if (width <= 0 || height <= 0) {
            return;
        }
        callRepaint(x, y, width, height, null);
    }

    public final void repaint() {
        // The whole paint area is requested, using the current viewport width and height.
        callRepaint(0, 0, viewport[2], viewport[3], null);
    }

    /**
     * Paints at once any repaint pending for this canvas, if it is shown.
     */
    public final void serviceRepaints() {
        callServiceRepaints();
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    protected abstract void paint(Graphics g);

    /**
     * Paints with the MIDP starting state: black, the default font, a solid stroke; Display has
     * already set the clip to the area to paint and removed the translation.
     */
    void callPaint(Graphics g, Object target) {
        super.callPaint(g, target);
        // Set on every call so paint always starts from the same state, whatever an earlier user
        // of g left on it; setFont(null) selects the default font.
        g.setColor(0);
        g.setFont(null);
        g.setStrokeStyle(Graphics.SOLID);
        // Only paint itself runs under calloutLock; the state resets above happen outside it.
        synchronized (Display.calloutLock) {
            try {
                paint(g);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    /**
     * Shows the title, then tells sizeChanged first if the layout Display gave this canvas changed
     * its size while it was hidden, then showNotify.
     */
    void callShowNotify(Display d) {
        super.callShowNotify(d);
        paintTitle();
        synchronized (Display.calloutLock) {
            try {
                // sizeChanged comes before showNotify, so the MIDlet already knows its new size
                // when told it is visible.
                notifySizeChanged();
                showNotify();
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callHideNotify(Display d) {
        // Hiding only passes the event on; no title is painted and no size is reported.
        super.callHideNotify(d);
        synchronized (Display.calloutLock) {
            try {
                hideNotify();
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    /**
     * Every key and pointer hook below has this same shape: the MIDlet callback under calloutLock,
     * with any Throwable handed to Display.handleThrowable instead of propagating.
     */
    void callKeyPressed(int keyCode) {
        synchronized (Display.calloutLock) {
            try {
                keyPressed(keyCode);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callKeyReleased(int keyCode) {
        synchronized (Display.calloutLock) {
            try {
                keyReleased(keyCode);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callKeyRepeated(int keyCode) {
        synchronized (Display.calloutLock) {
            try {
                keyRepeated(keyCode);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callPointerPressed(int x, int y) {
        synchronized (Display.calloutLock) {
            try {
                pointerPressed(x, y);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callPointerReleased(int x, int y) {
        synchronized (Display.calloutLock) {
            try {
                pointerReleased(x, y);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    void callPointerDragged(int x, int y) {
        synchronized (Display.calloutLock) {
            try {
                pointerDragged(x, y);
            } catch (Throwable t) {
                Display.handleThrowable(t);
            }
        }
    }

    /**
     * Calls sizeChanged when the viewport size differs from the one last reported.
     */
    private void notifySizeChanged() {
        int w = viewport[2];
        int h = viewport[3];
        // For example, if 240 by 291 was reported and the viewport is now 240 by 320, both fields
        // are updated and sizeChanged(240, 320) runs; a second call with no change does nothing.
        if (w != reportedWidth || h != reportedHeight) {
            // The fields are updated before sizeChanged, so a call back in here from inside
            // sizeChanged does not report the same size again.
            reportedWidth = w;
            reportedHeight = h;
            sizeChanged(w, h);
        }
    }
}
